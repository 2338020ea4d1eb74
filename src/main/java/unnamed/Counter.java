/*
 * Runs the scene built from the home map files: it loads the map, places the hero and walks a new
 * player through a tutorial driven by the phase field. Each frame, paintScene picks what to draw
 * and which input to handle from mode and subMode, opening sub-screens from the tiles the hero
 * faces and from the menu in handleInteraction. The static handle* methods apply server replies to
 * GameSession and to the shared instance, which replies of update types 5 and 6 require to exist.
 * The static flags messageOpen, doctorMenuOpen, firstVisit and pendingMessage are shared between
 * those handlers and the scene.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Counter extends MapScene {
   /**
    * Index 0 is the tile image and index 1 the map data; the constructor loads the image before
    * loadMap reads the data.
    */
   public final String[] mapResourcePaths = new String[]{"/homeMap.png", "/homeMap.dat"};
   /**
    * Base index into GameTexts.homeTexts, set in the constructor; notices read fixed offsets from
    * it (+1, +4, +5 and +9 to +13).
    */
   private static short textIndexBase;
   /**
    * Looked up by position everywhere, so reordering entries changes which label or message each
    * call shows.
    */
   private static String[] uiStrings = new String[]{"新手提示", "继续", "怪宝贝研究所", "阿笠博士", "离开", "领取宠物", "成功领取宠物", "领取宠物失败，请稍候重试", "已经有宠物，不能再领取", "我是阿笠博士，", "恭喜，主宠升到", "级！", "博士菜单", "领取宠物", "生成宠物", "合成宠物", "您好！", "公告"};
   /**
    * 0 is the map itself, 1 the equip screen, 3 the mail list, 4 a screen chosen by subMode and 6
    * the pet view; any other value paints nothing in the switch.
    */
   public byte mode;
   /**
    * Only read while mode is 4: 1 is the EquipScreen opened by the doctor menu, 2 the DeckScreen
    * and 3 the ItemSwapScreen.
    */
   public byte subMode;
   public MailListPanel mailScreen;
   private static EquipScreen subScreen;
   public static DeckScreen infoScreen;
   public ItemSwapScreen hatchScreen;
   /**
    * Text shown by showPendingMessage; emptied when the message panel closes, and its length also
    * gates the status image in handleServerMessage.
    */
   public static String pendingMessage = "";
   private static boolean messageOpen;
   private boolean petMenuOpen;
   private static boolean doctorMenuOpen;
   /**
    * Stays true until showPendingMessage runs; release uses it to choose the hero's start tile.
    */
   public static boolean firstVisit = true;
   /**
    * Frame counter for the red frame around the back button, drawn in 4 of every 6 frames.
    */
   private int blinkTimer;
   /**
    * Row/column pairs handed to setSpawnPoints with a count of 10 each time release runs.
    */
   private short[][] tileTable;
   private MessageBox petMenu;
   private MessageBox doctorMenu;
   private Button backButton;
   private ScrollText helpBox;
   private LabelPanel helpPanel;
   private LabelPanel messagePanel;
   private ScrollText messageBox;
   public static Counter instance;
   public Pet currentPet;
   public PetInfoScreen petView;
   private String introText = "你收到了怪宝贝研究中心寄来的一只怪宝贝，于是你来到了怪宝贝研究所……";
   private String controlsHelpText = "        操作说明\n方向键(或2/4/6/8键)：控制移动方向\n确认键(或5键)：确认\n左软键：确认\n右软键：调出菜单、取消、返回\n1、3键：标签切换\n#键：调出聊天窗口\n0键：调出玩家列表\n*键：调出角色属性";
   private String welcomeText = "欢迎你加入怪宝贝的世界。";
   private String tutorialText = "我右边是百宝箱，背包里的东西可以寄存在里面。我左边是宠物小屋，身上带不了的宠物可以放在这里。如果需要扩大容量，可以去购物中心找赛鲁班。门口的邮箱可以收发邮件。找百事通去，他会有更多讲解。";
   private String[] introLines;
   /**
    * Frames since the intro started; renderIntro derives all fades and the switch to phase 1 from
    * it.
    */
   private int introTimer;
   // tutorial step: 0 intro, 1 controls help, 2 greeting, 3 tutorial, 4/5 done
   private byte phase = 5;
   private int phaseTimer;
   private String[] bubbleLines;
   private int bubbleX;
   private int bubbleY;
   private int bubbleWidth;
   private int bubbleHeight;
   /**
    * Vertical text shift inside the bubble; renderBubble adds 1 per frame and handleInput adds or
    * removes 3 while a key is held.
    */
   private int scrollOffset;
   private int scrollLimit;
   private boolean bubbleOpen;

   /**
    * Lazily creates the shared scene on first call; only this method assigns instance.
    */
   public static Counter getInstance() {
      if (instance == null) {
         instance = new Counter();
      }

      return instance;
   }

   /**
    * Order matters: textIndexBase must be set before any notice lookup, the tile image before
    * loadMap, and backButton before the help panel adds it as a child.
    */
   public Counter() {
      this.tileTable = new short[][]{{2, 1}, {2, 3}, {2, 5}, {2, 7}, {2, 9}, {2, 11}, {3, 2}, {3, 4}, {3, 6}, {3, 8}, {3, 10}, {3, 12}, {4, 1}, {4, 5}, {4, 7}, {4, 9}, {4, 11}, {5, 0}, {5, 4}, {5, 8}, {5, 10}, {5, 12}, {7, 1}, {8, 0}, {8, 2}, {8, 4}, {8, 6}, {8, 8}, {8, 13}, {9, 1}, {9, 3}, {9, 5}, {9, 7}, {9, 9}, {9, 11}, {9, 13}, {10, 2}, {10, 4}, {10, 6}, {10, 8}, {10, 10}, {10, 12}, {11, 5}, {11, 7}, {11, 9}, {11, 11}, {12, 1}, {12, 5}, {12, 11}, {13, 0}, {13, 2}, {13, 4}, {13, 6}, {13, 10}, {13, 12}, {14, 1}, {14, 3}, {14, 5}, {14, 7}, {14, 9}, {14, 11}, {15, 0}, {15, 2}, {15, 4}, {15, 10}, {15, 12}};
      textIndexBase = GameTexts.getCountOffset((byte)0);
      tileImage = Util.loadImage(this.mapResourcePaths[0]);
      loadMap(this.mapResourcePaths[1]);
      initView();
      this.setSwapA(true);
      this.release();
      this.backButton = new Button(uiStrings[1], 0, GameScreen.screenHeight - 18 - 1, 30, 18);
      // The help panel and phase 0 exist only for a new player. Otherwise phase stays 5
      // and the tutorial never runs.
      if (GameSession.instance.newPlayer) {
         this.phase = 0;
         this.helpPanel = new LabelPanel(5, 33, 166, 152, uiStrings[0]);
         this.helpBox = new ScrollText(15, 50, 146, 138, 1, true, (byte)5, (String)null);
         this.helpBox.addText(this.controlsHelpText);
         this.helpPanel.addChild(this.helpBox);
         this.helpPanel.addChild(this.backButton);
      }

      subScreen = null;
      SkillPanel.open = false;
      HelpNode.show("1");
   }

   /**
    * With a returning player who has already visited (newPlayer and firstVisit both false) the
    * hero starts at 15,7; every other combination starts at 7,6. Spawn points and tasks are then
    * rebuilt from tileTable.
    */
   public final void release() {
      super.release();
      GameSession.getInstance().stage = 2;
      this.createHero(!GameSession.instance.newPlayer && !firstVisit ? 15 : 7, !GameSession.instance.newPlayer && !firstVisit ? 7 : 6, (byte)1, (byte)2, false, false);
      this.spawnFromTable(STATE_NORMAL);
      this.setSpawnPoints(this.tileTable, 10, false);
      this.refillSpawns();
      this.spawnTasks();
   }

   public final void dispose() {
      super.dispose();
   }

   /**
    * Switching back to mode 0 drops every sub-screen and asks for garbage collection; other modes
    * keep the existing references, so callers create the target screen before or right after this
    * call.
    */
   public final void setPendingState(byte newMode) {
      this.mode = newMode;
      if (newMode == 0) {
         this.subMode = 0;
         subScreen = null;
         this.mailScreen = null;
         this.hatchScreen = null;
         infoScreen = null;
         System.gc();
      }

   }

   /**
    * Called once per frame: it handles input and paints for the current mode, then overlays the
    * blinking back button while a tutorial step, bubble or message needs it.
    */
   public final void paintScene(Graphics g) {
      switch (this.mode) {
         case 0:
            // While the message panel is open the session is suspended and only scroll and close
            // events are handled; the map is not redrawn underneath.
            if (messageOpen) {
               GameSession.instance.suspended = true;
               if (GameScreen.checkEvent(8192)) {
                  this.messageBox.scrollUp();
                  GameScreen.restoreFlags();
               } else if (GameScreen.checkEvent(16384)) {
                  this.messageBox.scrollDown();
                  GameScreen.restoreFlags();
               } else if (GameScreen.checkEvent(1024) || GameScreen.checkEvent(4096)) {
                  messageOpen = false;
                  GameSession.instance.suspended = false;
                  if (this.phase <= 5) {
                     HelpNode.setEnabled(true);
                  }

                  pendingMessage = "";
                  // Returning players get the menu-text 71 status image once the message is
                  // closed, the same image showPendingMessage shows when there is no message.
                  if (!GameSession.instance.newPlayer) {
                     StatusOverlay.renderMessageImage(GameTexts.getMenuText(71));
                  }
               }
            } else {
               // Tutorial input runs only for a new player or while a bubble is open, before
               // drawHome, so it can clear events before the hero sees them.
               if (GameSession.instance.newPlayer || this.bubbleOpen) {
                  this.handleInput();
               }

               this.drawHome(g);
            }

            if (messageOpen) {
               this.messagePanel.paint(g);
               this.backButton.paint(g);
            } else if ((GameSession.instance.newPlayer || this.bubbleOpen) && instance != null) {
               this.renderPhase(g);
            }
            break;
         case 1:
            subScreen.paint(g);
            break;
         case 3:
            this.mailScreen.paint(g);
            break;
         case 4:
            if (this.subMode == 2) {
               if (infoScreen != null) {
                  infoScreen.paint(g);
               }
            } else if (this.subMode == 3) {
               this.hatchScreen.paint(g);
            } else if (this.subMode == 1) {
               subScreen.paint(g);
               // Event 2048 leaves the training room, but not while EquipScreen shows a dialog or
               // its use panel, which handle that event themselves.
               if (GameScreen.checkEvent(2048) && !EquipScreen.inDialog && !EquipScreen.inUsePanel) {
                  this.setPendingState((byte)0);
                  this.subMode = 0;
               }
            }
            break;
         case 6:
            this.petView.render(g);
            if (GameScreen.checkEvent(2048) && !this.petView.skillsShown) {
               this.setPendingState((byte)0);
            }
      }

      // Covers phase 1 as well as the bubble and the message because those are the states closed
      // with the back button.
      if ((GameSession.instance.newPlayer || this.bubbleOpen || messageOpen) && instance != null) {
         if (this.bubbleOpen || this.phase == 1 || messageOpen) {
            this.backButton.paint(g);
            ++this.blinkTimer;
            if (this.blinkTimer % 6 < 4) {
               g.setColor(16711680);
               g.drawRect(1, GameScreen.screenHeight - 18 + 1, 25, 14);
            }
         }
      }

   }

   /**
    * Shapes this frame's events for the tutorial and bubble. Confirm-type events are left set so
    * renderPhase can react to them later in the frame; everything else is cleared so the map and
    * hero ignore it.
    */
   private void handleInput() {
      if (this.bubbleOpen) {
         // When none of 1024, 2048 or 4096 is set, events are swallowed and held keys only scroll
         // the bubble text.
         if (!GameScreen.checkEvent(1024) && !GameScreen.checkEvent(2048) && !GameScreen.checkEvent(4096)) {
            if (GameScreen.isKeyHeld(8192)) {
               this.scrollOffset -= 3;
            } else if (GameScreen.isKeyHeld(16384)) {
               this.scrollOffset += 3;
            }

            GameScreen.clearFlags();
            return;
         }
      } else {
         // During the intro, only 1024 or 4096 skips ahead to the controls help; any other event
         // is cleared.
         if (this.phase == 0) {
            if (!GameScreen.checkEvent(1024) && !GameScreen.checkEvent(4096)) {
               GameScreen.clearFlags();
            } else {
               this.phase = 1;
               StatusOverlay.renderMessageImage(uiStrings[2]);
            }
         } else if (this.phase == 1) {
            this.updateIntroChoice();
         }

         // Phases 1 and 2 let the listed events and any open dialog pass through untouched; any
         // other event is cleared.
         if (this.phase == 1 || this.phase == 2) {
            if (GameScreen.checkEvent(1024) || GameScreen.checkEvent(2048) || GameScreen.checkEvent(8192) || GameScreen.checkEvent(16384) || GameScreen.checkEvent(4096) || MainCanvas.isDialogShowing()) {
               return;
            }

            GameScreen.clearFlags();
         }
      }

   }

   /**
    * Draws the map frame and routes input to either the open pet or doctor menu or, with both
    * closed, to tile interaction and the main menu.
    */
   private void drawHome(Graphics g) {
      if (!this.petMenuOpen && !doctorMenuOpen) {
         this.handleAdoptMenu();
         // handleAdoptMenu may end this scene; when instance is null afterwards the frame stops
         // before painting.
         if (instance == null) {
            return;
         }

         // The hero stands still while a bubble or message is shown.
         if (!this.bubbleOpen && !messageOpen) {
            this.hero.update();
         }
      }

      this.renderBase(g);
      this.updateSprites();
      this.drawSprites(g);
      this.drawNpcNames(g, new String[]{uiStrings[4]}, new short[][]{{112, 252}});
      this.drawTabs(g);
      StatusOverlay.paint(g);
      if (!this.petMenuOpen && !doctorMenuOpen) {
         this.drawButtons(g, true, false);
         // Event 2048 opens the main menu only when no menu is open; with a menu open the same
         // event closes that menu instead.
         if (GameScreen.checkEvent(2048)) {
            MainCanvas.instance.openMainMenu();
            GameScreen.clearFlags();
            return;
         }
      } else if (this.petMenuOpen) {
         this.renderSubMenu(g);
      } else if (doctorMenuOpen) {
         this.handleDoctorMenu(g);
      }

   }

   /**
    * On confirm, the selected row is mapped to a fixed action number. Example: with a pet owned
    * the list is generate, combine, talk, so picking row 0 gives choice 1 and opens the training
    * room. The menu still processes input and paints this frame even after being closed.
    */
   private void handleDoctorMenu(Graphics g) {
      if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
         int choice = this.doctorMenu.getSelected();
         // without the adopt entry the menu has three items, so shift the index
         if (this.doctorMenu.getOptionCount() == 3) {
            ++choice;
         }

         if (choice == 0) {
            // Adopting is only requested when no pet is owned; the answer arrives through
            // handleServerMessage type 4, which adds the pet and closes this menu.
            if (GameSession.instance.entries.count() <= 0) {
               NetworkThread.session.begin(0, 15, 4);
               NetworkThread.session.end();
               MainCanvas.showBusy();
            } else {
               MainCanvas.showNotice(uiStrings[8]);
            }
         } else if (choice == 1) {
            // Needs room in entries and at least one category-one slot; with no such slot notice
            // +11 is shown, otherwise the lack of room gives notice +12.
            if (GameSession.instance.entries.hasRoom() && GameSession.instance.slots.countCategoryOne() > 0) {
               this.openTrainingRoom();
            } else if (GameSession.instance.slots.countCategoryOne() < 1) {
               MainCanvas.showNotice(GameTexts.homeTexts[textIndexBase + 11]);
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[textIndexBase + 12]);
            }
         } else if (choice == 2) {
            this.startNewPet();
         } else if (choice == 3) {
            // Repeats the greeting together with the tutorial text as one scrolling bubble, which
            // renderPhase later closes through its last branch.
            this.showBubble("“" + GameSession.instance.nickname + "”" + uiStrings[16] + uiStrings[9] + this.welcomeText + "\n" + this.tutorialText, 82, 35, 85, 44);
            doctorMenuOpen = false;
         }
      }

      if (GameScreen.checkEvent(2048)) {
         doctorMenuOpen = false;
      }

      this.doctorMenu.handleInput();
      this.doctorMenu.paint(g);
   }

   /**
    * Opens the DeckScreen only when findCardIndex finds a card and pets exist at positions 0 and
    * 1. Otherwise a missing card gives notice +9, and with a card, a missing pet at either
    * position gives notice +10.
    */
   private void startNewPet() {
      if (GameSession.instance.slots.findCardIndex() != -1 && GameSession.instance.entries.getPet(0) != null && GameSession.instance.entries.getPet(1) != null) {
         infoScreen = null;
         infoScreen = new DeckScreen();
         this.setPendingState((byte)4);
         this.subMode = 2;
         return;
      }

      if (GameSession.instance.slots.findCardIndex() == -1) {
         MainCanvas.showNotice(GameTexts.homeTexts[textIndexBase + 9]);
      } else if (GameSession.instance.entries.getPet(0) == null || GameSession.instance.entries.getPet(1) == null) {
         MainCanvas.showNotice(GameTexts.homeTexts[textIndexBase + 10]);
      }
   }

   /**
    * Reacts to 4096 or 32 when no bubble is open. If the hero is reachable, it leaves through
    * clearSelectedPet; otherwise the code of the tile the hero faces picks a screen: 1 the equip
    * screen (mode 1), 3 the pet menu, 4 the item swap screen (mode 4, subMode 3); other codes do
    * nothing.
    */
   private void handleAdoptMenu() {
      if ((GameScreen.checkEvent(4096) || GameScreen.checkEvent(32)) && !this.bubbleOpen) {
         if (this.hero.isReachable()) {
            clearSelectedPet();
            GameScreen.clearFlags();
            // Phase 4 sends renderPhase to its last branch, so any tutorial step still running
            // stops.
            this.phase = 4;
            return;
         } else {
            byte choice;
            switch(choice = this.heroFacingTile()) {
               case 1:
                  subScreen = null;
                  subScreen = new EquipScreen();
                  GameSession.instance.slots.buildOrder();
                  this.setPendingState((byte)1);
                  GameScreen.clearFlags();
                  break;
               case 3:
                  this.petMenuOpen = true;
                  // Title comes from homeTexts +1 and the two options from +4 and +5;
                  // renderSubMenu treats option 0 differently from every other option.
                  this.petMenu = new MessageBox(GameTexts.homeTexts[textIndexBase + 1], new String[]{GameTexts.homeTexts[textIndexBase + 4], GameTexts.homeTexts[textIndexBase + 5]});
                  GameScreen.clearFlags();
                  break;
               case 4:
                  this.hatchScreen = null;
                  this.hatchScreen = new ItemSwapScreen();
                  this.setPendingState((byte)4);
                  this.subMode = 3;
                  GameScreen.clearFlags();
            }
         }
      } else if (GameScreen.checkEvent(1)) {
         // Event 1 sends a request and asks PlayerList to refresh.
         this.onUpdate();
      }

      // Special and general key handling run on every call, whether or not an interaction
      // happened.
      handleSpecialKey();
      this.handleKeys();
   }

   /**
    * Rebuilds the doctor menu on every opening so its item count matches the current number of
    * owned pets. Nothing opens when 4096 arrives while a tutorial step or bubble is active.
    */
   public final void handleInteraction() {
      if (!GameScreen.checkEvent(4096) || !this.isDialogActive()) {
         doctorMenuOpen = true;
         this.doctorMenu = null;
         String[] items;
         // With a pet already owned, the adopt entry is left out and the menu has 3 items.
         // handleDoctorMenu shifts the index by one in that case, so the item order here must stay
         // adopt, generate, combine, talk.
         if (GameSession.instance.entries.count() > 0) {
            items = new String[3];
            items[0] = uiStrings[14];
            items[1] = uiStrings[15];
            items[2] = "新手对话";
         } else {
            items = new String[4];
            items[0] = uiStrings[13];
            items[1] = uiStrings[14];
            items[2] = uiStrings[15];
            items[3] = "新手对话";
         }

         this.doctorMenu = new MessageBox(uiStrings[12], items);
         System.out.println(new StringBuffer("doctormenu items:  ").append(this.doctorMenu.getOptionCount()).toString());
         GameScreen.clearFlags();
      }

   }

   public final void onUpdate() {
      NetworkThread.session.begin(0, 15, 3);
      NetworkThread.session.end();
      PlayerList.instance.requestRefresh();
   }

   /**
    * Switches to screen 19, releases the slot images and sends request 0,15,2.
    */
   private static void clearSelectedPet() {
      GameScreen.setScreen(19);
      GameSession.instance.slots.releaseImages();
      NetworkThread.session.begin(0, 15, 2);
      NetworkThread.session.end();
   }

   /**
    * Without a loaded mailbox, confirming only sends request 0,5,4 and nothing opens yet. Once a
    * mailbox exists, option 0 opens the list with false and any other option with true.
    */
   private void renderSubMenu(Graphics g) {
      if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
         if (GameSession.instance.mailBox == null) {
            NetworkThread.session.begin(0, 5, 4);
            NetworkThread.session.end();
         } else {
            this.openMailbox(this.petMenu.getSelected() != 0);
         }
      }

      // Closing the pet menu re-enables HelpNode.
      if (GameScreen.checkEvent(2048)) {
         this.petMenuOpen = false;
         HelpNode.setEnabled(true);
      }

      this.petMenu.handleInput();
      this.petMenu.paint(g);
   }

   private void renderBase(Graphics g) {
      super.paintScene(g);
   }

   private void openTrainingRoom() {
      subScreen = null;
      subScreen = new EquipScreen();
      this.setPendingState((byte)4);
      this.subMode = 1;
   }

   public final void openMailbox(boolean flag) {
      this.mailScreen = null;
      this.mailScreen = new MailListPanel(flag);
      this.setPendingState((byte)3);
   }

   /**
    * Builds the reply subject from the title. Examples: "Hi" becomes "Re:Hi", "News" becomes
    * "Re:News", "Re:Hello" is kept as is, and the bare "Re:" becomes "Re:Re:". Only the first 12
    * characters are shown, so "Re:Weekly report" is displayed as "Re:Weekly re". The copied mail
    * keeps the full subject.
    */
   public final void replyToMail(Mail mail) {
      this.mailScreen = null;
      this.mailScreen = new MailListPanel(true);
      String subject = "Re:";
      if (mail.title.length() < 3) {
         subject = new StringBuffer(String.valueOf(subject)).append(mail.title).toString();
      } else if (mail.title.indexOf("Re:") != 0 || mail.title.length() <= 3) {
         subject = new StringBuffer(String.valueOf(subject)).append(mail.title).toString();
      } else {
         subject = mail.title;
      }

      String fullSubject = subject;
      if (subject.length() > 12) {
         this.mailScreen.listView.subjectText = fullSubject.substring(0, 12);
      } else {
         this.mailScreen.listView.subjectText = fullSubject;
      }

      new Mail();
      this.mailScreen.listView.mail = Mail.copyOf(mail);
      this.mailScreen.listView.mail.title = fullSubject;
      this.mailScreen.listView.refreshHeader();
      // Clearing the static flag before entering mode 3 stops the panel from opening on a single
      // mail's detail view.
      MailListPanel.viewingDetail = false;
      this.setPendingState((byte)3);
   }

   /**
    * Dispatches one message type. Type 1 shows screen 18, type 2 sets session mode 1 and shows
    * screen 24, type 3 passes the stream to PlayerList, and type 4 reads the adopt result. Any
    * exception is swallowed, so a failed read can leave earlier steps applied.
    */
   public static void handleServerMessage(int type, DataInputStream stream) {
      try {
         if (type == 1) {
            GameScreen.setScreen(18);
            return;
         }

         if (type == 2) {
            GameSession.getInstance().setMode((byte)1);
            GameScreen.setScreen(24);
            return;
         }

         if (type == 3) {
            PlayerList.getInstance();
            // The status image is shown only for a returning player past the first visit, with no
            // refresh pending, no pending message and no open message panel.
            if (!PlayerList.instance.needsRefresh && !GameSession.instance.newPlayer && pendingMessage.length() <= 0 && !messageOpen && !firstVisit) {
               StatusOverlay.renderMessageImage(GameTexts.getMenuText(71));
            }

            PlayerList.instance.enter(15, 3, stream);
            return;
         }

         if (type == 4) {
            MainCanvas.clearPendingTitle();
            // A leading true is followed by the pet data; in both cases the doctor menu is closed.
            if (stream.readBoolean()) {
               Pet pet = new Pet(stream);
               GameSession.instance.entries.add(pet);
               MainCanvas.showNotice(uiStrings[6]);
               doctorMenuOpen = false;
            } else {
               doctorMenuOpen = false;
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Type 5 stores the pet at its own rank and type 6 at position 0; both then show it in the pet
    * view (mode 6) and need instance to be non-null. Type 7 skips one byte and replaces the pet
    * with the same id. Read errors propagate to the caller.
    */
   public static void handleServerUpdate(int type, DataInputStream stream) throws IOException {
      if (type == 5) {
         Pet pet = new Pet(stream);
         GameSession.instance.entries.setPet(pet.rank, pet);
         if (MainCanvas.isDialogShowing()) {
            MainCanvas.clearPendingTitle();
         }

         instance.currentPet = pet;
         instance.petView = new PetInfoScreen(instance.currentPet);
         instance.setPendingState((byte)6);
      } else if (type == 6) {
         Pet pet = new Pet(stream);
         GameSession.instance.entries.setPet(0, pet);
         MainCanvas.clearPendingTitle();
         instance.currentPet = pet;
         instance.petView = new PetInfoScreen(instance.currentPet);
         instance.setPendingState((byte)6);
      } else if (type == 7) {
         stream.readByte();
         Pet pet = new Pet(stream);
         GameSession.instance.entries.replaceById(pet.id, pet);
         PetInfoScreen.needsRefresh = true;
         if (instance != null) {
            // The hatch screen is refreshed only while it is the open screen; in every other case
            // the FriendScreen pair text is refreshed instead.
            if (instance.mode == 4 && instance.subMode == 3) {
               instance.hatchScreen.refreshInfoText();
            } else {
               FriendScreen.getInstance().refreshPairText();
            }
         } else {
            FriendScreen.getInstance().refreshPairText();
         }

         MainCanvas.clearPendingTitle();
      } else if (type == 4) {
         MainCanvas.clearPendingTitle();
      }

   }

   /**
    * Handles only type 5. Subtype 4 replaces the whole mailbox, subtype 8 adds one mail and
    * subtype 11 reports a send result; any unread mail turns on the status fade.
    */
   public static void handleServerMail(int type, int subType, DataInputStream stream) throws IOException {
      if (type == 5) {
         Mail mail;
         byte result;
         if (subType == 4) {
            GameSession.instance.mailBox = new MailBox();
            // The count is a signed byte, so a value above 127 reads as negative and the loop adds
            // nothing.
            byte count = stream.readByte();

            for(int index = 0; index < count; ++index) {
               mail = new Mail(stream);
               // Each mail is inserted at the front, so the last one read ends up first in the
               // box.
               GameSession.instance.mailBox.insertItem(mail, 0);
               if (!mail.isRead()) {
                  StatusOverlay.fadeActive = true;
               }
            }
         } else if (subType == 8) {
            mail = new Mail(stream);
            GameSession.instance.mailBox.insertItem(mail, 0);
            if (!mail.isRead()) {
               StatusOverlay.fadeActive = true;
            }

            if (instance != null && instance.mailScreen != null) {
               instance.mailScreen.refreshList();
               // The new mail pushes the others down one place, so the selected index moves by one
               // to stay on the same mail.
               ++MailListPanel.selectedIndex;
            }
         } else if (subType == 11) {
            // Result 1 marks the open mail list as loading and needs both instance and mailScreen.
            // Result 0 shows notice +13, result 2 a blacklist notice, and any other value is
            // ignored.
            if ((result = stream.readByte()) == 1) {
               instance.mailScreen.listView.loading = true;
            } else {
               String notice;
               if (result == 0) {
                  MainCanvas.clearPendingTitle();
                  notice = GameTexts.homeTexts[textIndexBase + 13];
               } else if (result == 2) {
                  MainCanvas.clearPendingTitle();
                  notice = "您在对方的黑名单中,所发邮件对方将无法收到.";
               } else {
                  return;
               }

               MainCanvas.showNotice(notice);
            }
         }
      }

   }

   /**
    * Handles only type 3; each subtype updates one part of the session or resource tables.
    */
   public static void handleServerSync(int type, int subType, DataInputStream stream) {
      if (type == 3) {
         switch (subType) {
            case 2:
               byte row = 0;
               // The skill panel's selected row picks which pet receives the slots; with the panel
               // closed, row 0 is used. The panel is closed and marked dirty either way.
               if (SkillPanel.open) {
                  row = SkillPanel.open ? SkillPanel.selectedRow : 0;
                  SkillPanel.dirty = true;
                  SkillPanel.open = false;
               }

               Pet selected;
               if ((selected = (Pet)GameSession.instance.entries.findByRank(row)) != null) {
                  selected.loadSlots(stream);
               }

               MainCanvas.clearPendingTitle();
               break;
            case 3:
            case 4:
               Pet pet = new Pet(stream);
               // The pet currently at the same rank must exist, since its speed is read without a
               // check. Example: a stored value of 9 and a new value of 10 shows uiStrings 10,
               // then 10, then uiStrings 11.
               if (pet.speed > ((Pet)GameSession.instance.entries.getPet(pet.rank)).speed) {
                  MainCanvas.showNotice(new StringBuffer(String.valueOf(uiStrings[10])).append(pet.speed).append(uiStrings[11]).toString(), true);
               }

               GameSession.instance.entries.setPet(pet.rank, pet);
               MainCanvas.clearPendingTitle();
               break;
            case 5:
               if (MainCanvas.isDialogShowing()) {
                  MainCanvas.clearPendingTitle();
               }
               break;
            case 7:
               ResourceTable.instance.loadEffects(stream);
               break;
            case 8:
               ResourceTable.instance.loadTables(stream);
               break;
            case 9:
               GameSession.instance.slots.readSlots(stream);
               break;
            case 10:
               GameSession.instance.entries.load(stream);
               break;
            case 11:
               // The session must be loaded before the chat screen's onEnter runs.
               GameSession.instance.load(stream);
               ChatScreen.getInstance().onEnter();
               break;
            default:
               break;
         }
      }

   }

   /**
    * True while either menu is open, a sub-screen mode is active, or a tutorial step or bubble is
    * showing.
    */
   public final boolean isInputBlocked() {
      return petMenuOpen || doctorMenuOpen || this.mode != 0 || this.isDialogActive();
   }

   /**
    * Pads the given box and wraps the text to its inner width. Example: 82,35,85,44 gives a box at
    * 80,33 sized 93 by 48 with lines wrapped to 89 pixels. scrollLimit lets the last line travel
    * past the top before the text restarts, and HelpNode stays disabled until the bubble closes.
    */
   private void showBubble(String text, int x, int y, int width, int height) {
      this.scrollOffset = 0;
      this.bubbleX = x - 2;
      this.bubbleY = y - 2;
      this.bubbleWidth = width + 8;
      this.bubbleHeight = height + 4;
      this.bubbleLines = Util.wrapText(text, this.bubbleWidth - 4, GameScreen.fonts[1]);
      this.scrollLimit = this.bubbleLines.length * (GameScreen.fonts[1].getHeight() + 4) + this.bubbleHeight;
      HelpNode.setEnabled(false);
      this.bubbleOpen = true;
      GameScreen.clearFlags();
   }

   /**
    * Uses a fixed 176 by 208 clip for the frame, then clips to the inner area. Lines sit 16 pixels
    * apart starting one bubble height below the top. Example with the box above: at offset 0 the
    * first line is at y 83, just below the clip of 35 to 79, so the text scrolls in from the
    * bottom.
    */
   private void renderBubble(Graphics g) {
      g.setClip(0, 0, 176, 208);
      Util.fillRectAlpha(g, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, -855638047);
      g.setColor(0);
      g.drawRect(this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight);
      g.setClip(this.bubbleX + 2, this.bubbleY + 2, this.bubbleWidth - 4, this.bubbleHeight - 4);
      g.setColor(0);
      // text scrolls upward and restarts once it has left the bubble
      this.scrollOffset = this.scrollOffset < this.scrollLimit ? ++this.scrollOffset : 0;

      for(int line = 0; line < this.bubbleLines.length; ++line) {
         g.drawString(this.bubbleLines[line], this.bubbleX + 2 + 2, this.bubbleY + 2 + line * 16 - this.scrollOffset + this.bubbleHeight, 20);
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Steps the tutorial. Phase 2 waits 10 counted frames, paused while a menu is open, then shows
    * the greeting; confirming moves to phase 3. Phase 3 does the same with the tutorial text, and
    * confirming ends the tutorial by clearing newPlayer and setting phase 5. Later phases only
    * show and close a bubble opened from the doctor menu.
    */
   private void renderPhase(Graphics g) {
      if (this.phase == 0) {
         this.renderIntro(g);
      } else if (this.phase == 1) {
         this.helpPanel.paint(g);
      } else if (this.phase == 2) {
         if (!doctorMenuOpen && !this.petMenuOpen) {
            ++this.phaseTimer;
         }

         // The timer keeps counting past 10, so each phase opens its bubble only once.
         if (this.phaseTimer == 10) {
            this.showBubble("“" + GameSession.instance.nickname + "”" + uiStrings[16] + uiStrings[9] + this.welcomeText, 82, 35, 85, 44);
         }

         if (!this.bubbleOpen) {
            return;
         }

         this.renderBubble(g);
         if (GameScreen.checkEvent(1024) || GameScreen.checkEvent(4096)) {
            this.phase = 3;
            this.bubbleOpen = false;
            HelpNode.setEnabled(true);
            this.phaseTimer = 0;
         }
      } else if (this.phase == 3) {
         if (!MainCanvas.isDialogShowing() && !doctorMenuOpen && !this.petMenuOpen) {
            ++this.phaseTimer;
         }

         if (this.phaseTimer == 10) {
            this.showBubble(this.tutorialText, 82, 35, 85, 44);
         }

         if (!this.bubbleOpen) {
            return;
         }

         this.renderBubble(g);
         if (GameScreen.checkEvent(1024) || GameScreen.checkEvent(4096)) {
            this.bubbleOpen = false;
            HelpNode.setEnabled(true);
            GameSession.instance.newPlayer = false;
            this.phase = 5;
         }
      } else if (this.bubbleOpen) {
         this.renderBubble(g);
         if (!GameScreen.checkEvent(1024) && !GameScreen.checkEvent(4096)) {
            return;
         }

         this.bubbleOpen = false;
         HelpNode.setEnabled(true);
      }

   }

   /**
    * Shows the intro text on black during frames 1 to 59, black alone on frame 60, and switches to
    * phase 1 on frame 70. Overlays use the top byte of the value passed: 255 - 16t gives 239 at
    * frame 1 down to 15 at frame 15. The later shifts wrap, giving 0 rising by 16 to 240 over
    * frames 44 to 59, and 224 falling by 32 to 32 over frames 61 to 67.
    */
   private void renderIntro(Graphics g) {
      if (this.introLines == null) {
         this.introLines = Util.wrapText(this.introText, 156, GameScreen.fonts[1]);
      }

      ++this.introTimer;
      if (this.introTimer <= 60) {
         g.setColor(0);
         g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         g.setColor(16777215);
         if (this.introTimer != 60) {
            for(int line = 0; line < this.introLines.length; ++line) {
               g.drawString(this.introLines[line], 10, 22 + line * 17, 20);
            }
         }
      }

      if (this.introTimer == 70) {
         this.phase = 1;
      }

      if (this.introTimer < 16) {
         Util.fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, 255 - this.introTimer * 16 << 24);
      } else if (this.introTimer >= 44 && this.introTimer <= 60) {
         Util.fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, ((this.introTimer - 84 - 40) * 16 << 24) + 0);
      } else if (this.introTimer >= 60 && this.introTimer < 68) {
         Util.fillRectAlpha(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, ((116 - this.introTimer - 40) * 32 << 24) + 0);
      }

      g.setColor(16711680);
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Blinks the continue label in 3 of every 6 frames; anchor 36 is BOTTOM | LEFT in Graphics.
      if (this.introTimer % 6 < 3) {
         g.drawString(uiStrings[1], 2, GameScreen.screenHeight - 2, 36);
      }

   }

   /**
    * Scrolls the controls help. Confirming drops the help panel and starts phase 2 with its timer
    * reset, and only handled events are cleared.
    */
   private void updateIntroChoice() {
      if (GameScreen.checkEvent(8192)) {
         this.helpBox.scrollUp();
      } else if (GameScreen.checkEvent(16384)) {
         this.helpBox.scrollDown();
      } else {
         if (!GameScreen.checkEvent(1024) && !GameScreen.checkEvent(4096)) {
            return;
         }

         this.helpBox = null;
         this.helpPanel = null;
         this.phase = 2;
         this.phaseTimer = 0;
      }

      GameScreen.clearFlags();
   }

   /**
    * Phases 0 to 2 count as a dialog even without a bubble, which blocks handleInteraction and
    * isInputBlocked.
    */
   public final boolean isDialogActive() {
      return this.bubbleOpen || this.phase < 3;
   }

   /**
    * With text waiting, opens a full-screen panel that paintScene handles until it is closed.
    * Otherwise a returning player gets the menu-text 71 image. firstVisit is cleared in both
    * cases, so a later release puts a returning player at 15,7.
    */
   public final void showPendingMessage() {
      if (pendingMessage.length() > 0) {
         messageOpen = true;
         HelpNode.setEnabled(false);
         this.messagePanel = null;
         this.messageBox = null;
         this.messagePanel = new LabelPanel(0, 0, 176, 208, uiStrings[17]);
         this.messageBox = new ScrollText(10, 23, 156, 168, 1, true, (byte)5, (String)null);
         this.messageBox.addText(pendingMessage);
         this.messagePanel.addChild(this.messageBox);
      } else if (!GameSession.instance.newPlayer) {
         StatusOverlay.renderMessageImage(GameTexts.getMenuText(71));
      }

      firstVisit = false;
   }
}
