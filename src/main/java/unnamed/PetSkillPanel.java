/*
 * Shows one inventory item as a full-screen card, with its name, icon and description, and a
 * confirm/cancel button pair, and carries out what the player picks. draw is called every frame
 * and is both the painter and the key handler. It routes keys to the buttons, to an open yes/no
 * prompt, or to a SkillPanel that takes over while the player picks a skill slot. Confirming goes
 * through performAction, which chooses a handler from the mode set by setTarget and from
 * Counter.instance mode and subMode. Most handlers open a prompt and store an action code in
 * pendingMode, and a yes answer passes that code to applyAction, which sends one network request
 * and clears the inventory slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PetSkillPanel {
   /**
    * Base index into GameTexts.homeTexts for this panel; every text lookup adds a small offset to
    * it.
    */
   private short textOffset;
   /**
    * Indexed by item rarity minus one, so rarity 1 gives "D" and rarity 5 gives "S"; only the
    * grade-too-low notice in attemptLearnSkill reads it.
    */
   private String[] gradeLetters = new String[]{"D", "C", "B", "A", "S"};
   /**
    * Looked up by fixed index in the notices and prompts below, alongside the homeTexts entries
    * that are read relative to textOffset.
    */
   private String[] texts = new String[]{"\u786e\u8ba4\u5bf9\u5f53\u524d\u5ba0\u7269\u4f7f\u7528\u6280\u80fd\u5361\u5417?",
           "\u5f53\u524d\u5ba0\u7269\u5df2\u62e5\u6709\u8fd9\u79cd\u6280\u80fd",
           "\u4e3b\u5ba0\u7684\u7ecf\u9a8c\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7\uff0c\u4e0d\u80fd\u518d\u589e\u52a0",
           "\u8fd9\u91cc\u4e0d\u80fd\u4f7f\u7528\u975e\u6280\u80fd\u5361",
           "\u5408\u6210\u5361\u662f\u5408\u6210\u5ba0\u7269\u65f6\u7684\u5fc5\u9700\u54c1,\u4e0d\u80fd\u5355\u72ec\u4f7f\u7528",
           "\u6280\u80fd\u5361\u548c\u5ba0\u7269\u5143\u7d20\u5c5e\u6027\u76f8\u514b,\u5c06\u524a\u5f31\u653b\u51fb\u3002\u786e\u5b9a\u66ff\u6362?"};
   /**
    * Set only by setTarget; the value 2 sends performAction down the pet-menu branch and makes
    * applyAction clear PetMenuScreen.detailOpen, while any other value defers to Counter.instance.
    */
   private byte mode;
   /**
    * While true, draw sends keys to the MainCanvas yes/no prompt instead of the buttons and paints
    * that prompt over the panel.
    */
   public boolean dialogOpen;
   /**
    * Action code that applyAction runs when the prompt is answered yes; the handlers set it to 1,
    * 2, 3, 5, 8 or 9.
    */
   private byte pendingMode;
   /**
    * True while the confirm button has focus and false after the right-hand key moves focus to
    * cancel; closeDialog uses it to restore the focus that the prompt removed.
    */
   private boolean cancelHighlighted;
   /**
    * While true, draw paints skillPanel and reads keys through confirmButtonPressed, and the item
    * panel is not painted.
    */
   private boolean scrollPanelActive;
   /**
    * Index into GameSession.instance.slots of the item being used; every handler reads the item
    * from this slot.
    */
   private byte sourceIndex;
   /**
    * -1 means no pet was chosen; lookups then fall back to rank 0, and the learn request sends -1
    * as the skill slot.
    */
   private byte petIndex = -1;
   private SkillPanel skillPanel;
   private LabelPanel panel;
   private Button confirmButton;
   private Button cancelButton;
   private ScrollText infoText;

   public PetSkillPanel(int itemId) {
      // textOffset has to be set before buildUI, because every label and description lookup adds
      // to it.
      this.textOffset = GameTexts.getCountOffset((byte)5);
      this.buildUI(itemId);
   }

   /**
    * Layout depends on Counter.instance at build time. Counter mode 3 and mode 4 leave only the
    * confirm button, and so does mode 3 with MailListPanel.viewingDetail, which also strips every action
    * button and skips the rest of the setup.
    */
   private void buildUI(int itemId) {
      Item2 item = ResourceTable.instance.getEntry(itemId);
      this.panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.homeTexts[this.textOffset + 0]);
      this.panel.addChild(new PanelBox(5, 20, 166, 50, 16777215, null, false));
      this.panel.addChild(new TextInputField(75, 38, 10, 20, item.name));
      this.panel.addChild(new PanelBox(15, 27, 50, 36, 5789784, null, false));
      ItemSlot slot;
      (slot = new ItemSlot(itemId + 10000, 25, 30, 30, 30)).background = 5789784;
      this.panel.addChild(slot);
      byte confirmStyle;
      if (Counter.instance != null && Counter.instance.mode == 3) {
         confirmStyle = 28;
      } else {
         confirmStyle = 8;
      }

      this.confirmButton = new Button(confirmStyle, 100, 166, 28, 20);
      this.confirmButton.setLabel(GameTexts.buttonTexts[13]);
      this.cancelButton = new Button((byte)9, 130, 166, 28, 20);
      this.cancelButton.setLabel(GameTexts.buttonTexts[14]);
      this.panel.addChild(this.confirmButton);
      this.panel.addChild(this.cancelButton);
      this.infoText = new ScrollText(5, 75, 166, 97, 1, true, (byte)4, GameTexts.homeTexts[this.textOffset + 1]);
      // A negative extra selects the two-value form, which appends minValue and maxValue, each
      // followed by its own fixed suffix; otherwise extra alone is appended with a different
      // suffix.
      if (item.extra < 0) {
         this.infoText.addText((new StringBuffer(String.valueOf(item.description))).append("\n").append("\u6307\u5bfc").append(GameTexts.homeTexts[this.textOffset + 2]).append(item.minValue).append("\u91d1").append(GameTexts.homeTexts[this.textOffset + 3]).append(item.maxValue).append("\u91d1").toString());
      } else {
         this.infoText.addText((new StringBuffer(String.valueOf(item.description))).append("\n").append(GameTexts.homeTexts[this.textOffset + 2]).append(item.extra).append("\u94bb").toString());
      }

      this.panel.addChild(this.infoText);
      // The shared softkey buttons from GameTexts go on the same panel, so hideButtons can remove
      // GameTexts.confirmButton later.
      this.panel.addChild(GameTexts.confirmButton);
      this.panel.addChild(GameTexts.backButton);
      // The confirm button starts with focus, which is why cancelHighlighted starts true.
      this.confirmButton.setActive(true);
      this.scrollPanelActive = false;
      this.cancelHighlighted = true;
      if (Counter.instance != null && Counter.instance.mode == 3) {
         if (MailListPanel.viewingDetail) {
            this.hideButtons();
            return;
         }

         this.confirmButton.setLabel(GameTexts.buttonTexts[15]);
         this.panel.removeChild(this.cancelButton);
      } else {
         // Without a Counter, both buttons stay and confirm keeps the label from buttonTexts[13].
         if (Counter.instance == null) {
            return;
         }

         if (Counter.instance.mode == 4) {
            // subMode 2 relabels confirm with buttonTexts[15], subMode 1 sets buttonTexts[13]
            // again, and any other subMode keeps the earlier label; the cancel button is removed
            // for every subMode.
            if (Counter.instance.subMode == 2) {
               this.confirmButton.setLabel(GameTexts.buttonTexts[15]);
            } else if (Counter.instance.subMode == 1) {
               this.confirmButton.setLabel(GameTexts.buttonTexts[13]);
            }

            this.panel.removeChild(this.cancelButton);
         }

      }
   }

   /**
    * Call this before the player confirms, because performAction and applyAction read all three
    * values; until then petIndex stays -1 and mode and sourceIndex stay 0.
    */
   public final void setTarget(byte mode, byte petIndex, byte sourceIndex) {
      this.mode = mode;
      this.petIndex = petIndex;
      this.sourceIndex = sourceIndex;
   }

   /**
    * Example: with a prompt open, key 4096 or 1024 runs applyAction(pendingMode) when yes is
    * selected and closes the prompt otherwise. Keys 32768 and 4194304 toggle yes/no, and 2048
    * closes the prompt. With no prompt open, cancelButtonPressed handles the keys. The panel is
    * painted after the input is handled and the prompt is painted last, so the prompt sits on top.
    */
   public final void draw(Graphics graphics) {
      if (this.scrollPanelActive) {
         this.skillPanel.draw(graphics);
         this.confirmButtonPressed();
      } else {
         if (!this.dialogOpen) {
            this.cancelButtonPressed();
         } else if (!GameScreen.checkEvent(4096) && !GameScreen.checkEvent(1024)) {
            if (!GameScreen.checkEvent(32768) && !GameScreen.checkEvent(4194304)) {
               if (GameScreen.checkEvent(2048)) {
                  this.closeDialog();
               }
            } else {
               MainCanvas.instance.toggleYesNo();
            }
         } else if (MainCanvas.instance.yesSelected) {
            this.applyAction(this.pendingMode);
         } else {
            this.closeDialog();
         }

         this.panel.paint(graphics);
      }

      if (this.dialogOpen) {
         MainCanvas.instance.paintPrompt(graphics);
      }
   }

   /**
    * Every handler that opens a prompt deactivates both buttons, so this gives focus back to the
    * button that cancelHighlighted names. clearFlags stops the key that closed the prompt from
    * being read again in the same frame.
    */
   private void closeDialog() {
      this.dialogOpen = false;
      (this.cancelHighlighted ? this.confirmButton : this.cancelButton).setActive(true);
      GameScreen.clearFlags();
   }

   /**
    * Key handler used while the SkillPanel is up. Key 2048 closes an open prompt, or leaves the
    * skill panel when no prompt is open. A prompt opened here always stores pendingMode 9, the
    * replace action. Its body text depends on whether the pet, at petIndex or rank 0, is
    * compatible with the item's slotIndex.
    */
   private void confirmButtonPressed() {
      if (GameScreen.checkEvent(2048)) {
         if (this.dialogOpen) {
            this.dialogOpen = false;
            GameScreen.clearFlags();
         } else {
            this.scrollPanelActive = false;
         }
      }

      if (this.dialogOpen) {
         if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            if (MainCanvas.instance.yesSelected) {
               if (MainCanvas.instance.yesSelected) {
                  this.applyAction(this.pendingMode);
                  return;
               }

               this.dialogOpen = false;
               GameScreen.clearFlags();
               return;
            }

            this.dialogOpen = false;
            GameScreen.clearFlags();
            return;
         }

         if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
            MainCanvas.instance.toggleYesNo();
            return;
         }
      } else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
         this.dialogOpen = true;
         this.pendingMode = 9;
         if (((Pet)GameSession.instance.entries.findByRank(this.petIndex < 0 ? 0 : this.petIndex)).isCompatible(((Item2)GameSession.instance.slots.getSlot(this.sourceIndex)).slotIndex)) {
            MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 4], this.texts[5]);
         } else {
            MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 4], GameTexts.homeTexts[this.textOffset + 5]);
         }
      }

   }

   /**
    * Key handler for the plain item panel; it drops any earlier SkillPanel. Key 32768 moves focus
    * to confirm unless confirm is disabled. Key 4194304 moves focus to cancel only while cancel is
    * still on the panel. Keys 8192 and 16384 scroll the description. Key 1024 opens the main menu.
    * The checks are tested in this order and only the first match runs.
    */
   private void cancelButtonPressed() {
      this.skillPanel = null;
      if (GameScreen.checkEvent(32768)) {
         if (!this.confirmButton.disabled) {
            this.confirmButton.setActive(true);
            this.cancelButton.setActive(false);
            this.cancelHighlighted = true;
         }
      } else if (GameScreen.checkEvent(4194304)) {
         if (this.panel.indexOf(this.cancelButton) >= 0 && !this.cancelButton.disabled) {
            this.confirmButton.setActive(false);
            this.cancelButton.setActive(true);
            this.cancelHighlighted = false;
         }
      } else if (GameScreen.checkEvent(8192)) {
         this.infoText.scrollUp();
      } else if (GameScreen.checkEvent(16384)) {
         this.infoText.scrollDown();
      } else if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack()) {
         if (GameScreen.checkEvent(1024)) {
            MainCanvas.instance.openMainMenu();
            GameScreen.clearFlags();
         }
      } else if (!this.cancelHighlighted) {
         this.dialogOpen = true;
         this.pendingMode = 8;
         MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 28], GameTexts.homeTexts[this.textOffset + 29]);
         this.confirmButton.setActive(false);
         this.cancelButton.setActive(false);
      } else if (this.confirmButton != null && this.panel.indexOf(this.confirmButton) >= 0) {
         this.performAction();
      }

   }

   /**
    * The branch is chosen from the item kind, which is the id divided by 1000 (id 2035 gives kind
    * 2). In mode 2, kinds 1 and 4 are refused with a notice. With no pet chosen, a pet must exist
    * at index 0; kind 5 then goes to processSkillItem, kind 3 to checkPetCompatibility, and kind 2
    * on to attemptLearnSkill. With a pet chosen, only kind 2 goes on. Other modes route by Counter
    * mode and subMode, and Counter mode 0, Counter mode 6 and mode 4 with subMode 3 reach
    * attemptLearnSkill.
    */
   private void performAction() {
      if (this.mode == 2) {
         // item kind is the thousands digit of the item id
         byte kind = (byte)(int)(((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId() / 1000L);
         if (kind == 1) {
            MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 22]);
            return;
         }

         if (kind == 4) {
            // Item 4012 gets its own notice from texts[4] instead of the general kind-4 notice;
            // installSkillPart uses the same test.
            if ((int)GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() == 4012) {
               MainCanvas.showNotice(this.texts[4]);
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 21]);
            }

            return;
         }

         if (this.petIndex < 0) {
            if (GameSession.instance.entries.getPet(0) == null) {
               MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 10]);
               return;
            }

            if (kind == 5) {
               this.processSkillItem();
               return;
            }

            // Any kind other than 2, 3 or 5 ends here with no notice.
            if (kind != 2) {
               if (kind == 3) {
                  this.checkPetCompatibility();
               }

               return;
            }
         } else if (kind != 2) {
            MainCanvas.showNotice(this.texts[3]);
            return;
         }
      } else {
         if (Counter.instance == null) {
            return;
         }

         if (Counter.instance.mode == 1) {
            this.installSkillPart();
            return;
         }

         if (Counter.instance.mode == 4) {
            if (Counter.instance.subMode == 1) {
               this.handleSkillPartLearning();
               return;
            }

            if (Counter.instance.subMode == 2) {
               this.handleSkillWriteAction();
               return;
            }

            if (Counter.instance.subMode != 3) {
               return;
            }
         } else if (Counter.instance.mode == 3) {
            this.processCompoundItem();
            return;
         } else if (Counter.instance.mode != 0 && Counter.instance.mode != 6) {
            return;
         }
      }

      this.attemptLearnSkill();
   }

   /**
    * Attaches the inventory item to the mail open in the Counter's mail screen, recording its slot
    * index and attachment type 1. The list selection is cleared first. If the slot is empty, only
    * the flag reset and the selection clear take effect, and nothing is sent over the network.
    */
   private void processCompoundItem() {
      Mail attachment = Counter.instance.mailScreen.listView.mail;
      EquipScreen.inUsePanel = false;
      Counter.instance.mailScreen.listView.clearSelection();
      if (GameSession.instance.slots.getSlot((int)this.sourceIndex) != null) {
         attachment.adjunctPos = this.sourceIndex;
         attachment.adjunctType = 1;
         attachment.attachment = GameSession.instance.slots.getSlot((int)this.sourceIndex);
      }

   }

   /**
    * Handles Counter mode 1. When no pet exists at index 0, it only shows a notice chosen by kind.
    * Otherwise it uses the same kind dispatch as the mode-2 branch of performAction. With a pet
    * chosen, any kind other than 2 returns without a notice, whereas mode 2 shows texts[3].
    */
   private void installSkillPart() {
      int kind = (int)(GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L);
      if (this.petIndex < 0) {
         if (GameSession.instance.entries.getPet(0) == null) {
            if (kind == 4) {
               if ((int)GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() == 4012) {
                  MainCanvas.showNotice(this.texts[4]);
               } else {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 9]);
               }
            } else if (kind == 1) {
               MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 22]);
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 10]);
            }

            return;
         }

         if (kind == 3) {
            this.checkPetCompatibility();
            return;
         }

         if (kind == 5) {
            this.processSkillItem();
            return;
         }

         if (kind != 2) {
            if (kind == 4) {
               if ((int)GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() == 4012) {
                  MainCanvas.showNotice(this.texts[4]);
               } else {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 21]);
               }

               return;
            }

            if (kind == 1) {
               MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 22]);
            }

            return;
         }
      } else if (kind != 2) {
         return;
      }

      this.attemptLearnSkill();
   }

   /**
    * Opens the prompt from texts 6 and 7 with pendingMode 5; applyAction then sends request
    * (0,3,4) with the slot.
    */
   private void processSkillItem() {
      this.dialogOpen = true;
      this.pendingMode = 5;
      MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 6], GameTexts.homeTexts[this.textOffset + 7]);
      this.confirmButton.setActive(false);
      this.cancelButton.setActive(false);
   }

   /**
    * Handles Counter mode 4, subMode 2, and accepts only kind-4 items other than 4012. It moves
    * the item into Counter.infoScreen, which stores an item id and the inventory index it came
    * from. If that holder is already filled (id above 0), the earlier item is first written back
    * to its recorded inventory index. The source slot is then cleared locally and the info screen
    * is closed.
    */
   private void handleSkillWriteAction() {
      if (GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L != 4L) {
         MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 27]);
      } else {
         if (GameSession.instance.slots.getSlot((int)this.sourceIndex) == null) {
            return;
         }

         if (((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId() / 1000L == 4L && ((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId() != 4012L) {
            if (Counter.infoScreen.getSlot()[0] <= 0) {
               Counter.infoScreen.setSlot((int)((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId(), this.sourceIndex);
            } else {
               GameSession.instance.slots.setSlot(Counter.infoScreen.getSlot()[1], ResourceTable.instance.getEntry(Counter.infoScreen.getSlot()[0]));
               Counter.infoScreen.setSlot((int)GameSession.instance.slots.getSlot((int)this.sourceIndex).getId(), this.sourceIndex);
            }

            GameSession.instance.slots.clearSlot(this.sourceIndex);
            Counter.infoScreen.active = false;
            EquipScreen.inUsePanel = false;
         } else {
            MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 27]);
         }
      }
   }

   /**
    * Handles Counter mode 4, subMode 1. A kind-1 item with room in GameSession.instance.entries
    * opens the pendingMode 1 prompt, unless SkillPanel.open is set. A non-kind-1 item gets notice
    * 25, and a kind-1 item without room gets notice 26.
    */
   private void handleSkillPartLearning() {
      if (GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L == 1L && GameSession.instance.entries.hasRoom()) {
         if (SkillPanel.open) {
            MainCanvas.showNotice(this.texts[3]);
         } else {
            this.dialogOpen = true;
            this.pendingMode = 1;
            MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 23], GameTexts.homeTexts[this.textOffset + 24]);
            this.confirmButton.setActive(false);
            this.cancelButton.setActive(false);
         }
      } else if (GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L != 1L) {
         MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 25]);
      } else {
         MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 26]);
      }

   }

   /**
    * Asks PetBag.isCompatible with the item id. If it passes, the pendingMode 3 prompt opens; if
    * not, only notice 13 is shown.
    */
   private void checkPetCompatibility() {
      if (PetBag.isCompatible((int)((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId())) {
         this.dialogOpen = true;
         this.pendingMode = 3;
         MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 11], GameTexts.homeTexts[this.textOffset + 12]);
         this.confirmButton.setActive(false);
         this.cancelButton.setActive(false);
      } else {
         MainCanvas.showNotice(GameTexts.homeTexts[this.textOffset + 13]);
      }
   }

   /**
    * Checks, in order, that the item is kind 2, that the grade is high enough and that the pet
    * lacks the skill; each failed check ends in one notice. With no pet chosen and the pet's slots
    * full, it opens a SkillPanel on that pet instead of a prompt. The player then picks a slot
    * there, and confirmButtonPressed sends the replace action.
    */
   private void attemptLearnSkill() {
      byte pet = this.petIndex < 0 ? (byte)0 : this.petIndex;
      if (GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L != 2L) {
         MainCanvas.showNotice(this.texts[3]);
         return;
      }

      String message;
      // the pet's grade must reach the card's grade
      if ((byte)(((Pet)GameSession.instance.entries.findByRank(pet)).stance - (((Item2)GameSession.instance.slots.getSlot(this.sourceIndex)).rarity - 1)) >= 0) {
         if (!((Pet)GameSession.instance.entries.findByRank(pet)).hasSkill((int)GameSession.instance.slots.getSlot(this.sourceIndex).getId())) {
            if (this.petIndex < 0 && ((Pet)GameSession.instance.entries.findByRank(pet)).isSlotsFull()) {
               this.scrollPanelActive = true;
               this.skillPanel = new SkillPanel((Pet)GameSession.instance.entries.findByRank(pet));
               return;
            }

            if (GameSession.instance.slots.getSlot((int)this.sourceIndex).getId() / 1000L == 2L) {
               this.dialogOpen = true;
               if (this.petIndex < 0) {
                  this.pendingMode = 2;
                  MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 16], GameTexts.homeTexts[this.textOffset + 17]);
               } else if (((Pet)GameSession.instance.entries.findByRank(this.petIndex)).getEffect(SkillPanel.selectedSlot) != null) {
                  this.pendingMode = 9;
                  if (((Pet)GameSession.instance.entries.findByRank(this.petIndex < 0 ? 0 : this.petIndex)).isCompatible(((Item2)GameSession.instance.slots.getSlot(this.sourceIndex)).slotIndex)) {
                     MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 4], this.texts[5]);
                  } else {
                     MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 16], this.texts[0]);
                  }
               } else {
                  this.pendingMode = 2;
                  if (((Pet)GameSession.instance.entries.findByRank(this.petIndex < 0 ? 0 : this.petIndex)).isCompatible(((Item2)GameSession.instance.slots.getSlot(this.sourceIndex)).slotIndex)) {
                     MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 16], this.texts[5]);
                  } else {
                     MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.textOffset + 16], this.texts[0]);
                  }
               }

               this.confirmButton.setActive(false);
               this.cancelButton.setActive(false);
               return;
            }

            message = this.texts[3];
         } else {
            // Which notice says the skill is already known depends on whether a pet was chosen:
            // homeTexts entry 18 without one, texts[1] with one.
            message = this.petIndex < 0 ? GameTexts.homeTexts[this.textOffset + 18] : this.texts[1];
         }
      } else {
         message = (new StringBuffer(String.valueOf(GameTexts.homeTexts[this.textOffset + 19]))).append(this.gradeLetters[((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).rarity - 1]).append(GameTexts.homeTexts[this.textOffset + 20]).toString();
      }

      MainCanvas.showNotice(message);
   }

   /**
    * Each case writes one request as begin(header), then its fields, then end(), and then clears
    * the inventory slot locally. In Counter mode 1, or while FriendScreen is an input screen, the
    * index sent is sourceIndex after mapIndex, but the local clearSlot still uses the unmapped
    * sourceIndex.
    */
   private void applyAction(byte action) {
      byte slot = this.sourceIndex;
      if (Counter.instance != null && Counter.instance.mode == 1) {
         slot = GameSession.instance.slots.mapIndex(this.sourceIndex);
      } else if (FriendScreen.getInstance().isInputScreen()) {
         slot = GameSession.instance.slots.mapIndex(this.sourceIndex);
      }

      // Request layouts: case 1 (0,4,5) sends the slot, and only if it is still filled. Case 2
      // (0,3,2) sends the pet, the slot and the skill slot, which is -1 with no pet. Case 3
      // (0,3,3) and case 5 (0,3,4) send the slot. Case 8 (0,3,6) sends the slot and the item id.
      // Case 9 uses the layout of case 2 but always sends SkillPanel.selectedSlot, and it also
      // closes the skill panel.
      switch (action) {
         case 1:
            if (GameSession.instance.slots.getSlot((int)this.sourceIndex) != null) {
               NetworkThread.session.begin(0, 4, 5);
               NetworkThread.session.writeByte(slot);
               NetworkThread.session.end();
               GameSession.instance.slots.clearSlot(this.sourceIndex);
               MainCanvas.showBusy();
            }
            break;
         case 2:
            NetworkThread.session.begin(0, 3, 2);
            NetworkThread.session.writeByte(this.petIndex < 0 ? (byte)0 : this.petIndex);
            NetworkThread.session.writeByte(slot);
            NetworkThread.session.writeByte(this.petIndex < 0 ? (byte)-1 : SkillPanel.selectedSlot);
            NetworkThread.session.end();
            GameSession.instance.slots.clearSlot(this.sourceIndex);
            MainCanvas.showBusy();
            break;
         case 3:
            NetworkThread.session.begin(0, 3, 3);
            NetworkThread.session.writeByte(slot);
            NetworkThread.session.end();
            GameSession.instance.slots.clearSlot(this.sourceIndex);
            MainCanvas.showBusy();
            break;
         case 5:
            NetworkThread.session.begin(0, 3, 4);
            NetworkThread.session.writeByte(slot);
            NetworkThread.session.end();
            GameSession.instance.slots.clearSlot(this.sourceIndex);
            MainCanvas.showBusy();
            break;
         case 8:
            if (this.mode == 2) {
               PetMenuScreen.detailOpen = false;
            }

            NetworkThread.session.begin(0, 3, 6);
            NetworkThread.session.writeByte(slot);
            // The item id is read here, before clearSlot empties the slot on the next line.
            NetworkThread.session.writeInt((int)((Item2)GameSession.instance.slots.getSlot((int)this.sourceIndex)).getId());
            NetworkThread.session.end();
            GameSession.instance.slots.clearSlot(this.sourceIndex);
            break;
         case 9:
            this.scrollPanelActive = false;
            NetworkThread.session.begin(0, 3, 2);
            NetworkThread.session.writeByte(this.petIndex < 0 ? (byte)0 : this.petIndex);
            NetworkThread.session.writeByte(slot);
            NetworkThread.session.writeByte(SkillPanel.selectedSlot);
            NetworkThread.session.end();
            GameSession.instance.slots.clearSlot(this.sourceIndex);
            MainCanvas.showBusy();
            break;
         default:
            break;
      }

      // Leaving inUsePanel here makes EquipScreen refresh on its next pass.
      if (EquipScreen.inUsePanel) {
         EquipScreen.inUsePanel = false;
         EquipScreen.refreshPending = true;
      }

      // In mode 2 this runs for every action code, including codes that send nothing.
      if (this.mode == 2) {
         PetMenuScreen.detailOpen = false;
      }

   }

   /**
    * GameTexts.backButton stays on the panel, so the player can still leave after the action
    * buttons are gone.
    */
   public final void hideButtons() {
      this.panel.removeChild(this.confirmButton);
      this.panel.removeChild(this.cancelButton);
      this.panel.removeChild(GameTexts.confirmButton);
   }
}
