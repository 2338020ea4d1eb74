/*
 * Runs the in-game mail screen, both for writing a new mail (constructed with null) and for
 * reading a received one. paint is called every frame: it first reads pending GameScreen key
 * events and then draws one of four layers. These are the header screen (receiver, title, body and
 * three buttons), the attachment panel built by buildLayout once ready is set, a pet or item
 * picker while pickingSource is true, and an attachment viewer while showingPicker is true. Text
 * is typed in an LCDUI Form whose result comes back through commandAction. Server requests are
 * framed with begin, writes and end on NetworkThread.session; the composed mail itself is written
 * by resetForm once loading is true.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import vellavik.GameMidlet;

/**
 * Implements CommandListener only so that the text-entry forms opened by showTextInput and
 * handleEditKeys report back to commandAction.
 */
public final class MailScreen implements CommandListener {
   /**
    * Offset of this screen's strings in GameTexts.homeTexts; every homeTexts lookup below adds a
    * small index to it, so it must be set before init runs.
    */
   private short stringBase;
   /**
    * Index 0 titles the receiver form, index 1 the subject form, and index 2 is appended to both
    * titles in showTextInput.
    */
   private String[] prompts = new String[]{"输入玩家ID", "输入邮件主题", "(不能为空)"};
   /**
    * The mail being written or read; in compose mode a fresh Mail that commandAction and the
    * attachment panel fill in.
    */
   public Mail mail;
   private PetSkillPanel itemView;
   private PetInfoScreen petView;
   private EquipScreen itemPicker;
   private ItemSwapScreen petPicker;
   /**
    * When true, the next paint calls resetForm, which writes the mail to the server and clears the
    * screen.
    */
   public boolean loading;
   /**
    * Fee checked in sendChecked before sending any mail that carries an attachment or money; a
    * value of zero skips the confirmation prompt.
    */
   public static int postage;
   /**
    * True while the pet or item picker opened from the attachment panel is on screen; paint then
    * routes to paintSource.
    */
   public boolean pickingSource;
   /**
    * True while an attached item or pet is being viewed in read mode; paint checks it before
    * pickingSource.
    */
   public boolean showingPicker;
   /**
    * True while a yes/no prompt from MainCanvas is open; key handling then only toggles, confirms
    * or cancels it, and paint draws the prompt last.
    */
   private boolean sending;
   /**
    * Set only when the constructor receives null; it chooses compose behaviour throughout.
    */
   private boolean isNew;
   /**
    * True while amountInput takes typed digits; updateSend then waits only for the keys that end
    * the editing.
    */
   private boolean sendingMode;
   /**
    * Switches paint from the header screen to the attachment panel; buildLayout sets it and
    * resetSend clears it.
    */
   private boolean ready;
   /**
    * True while the read-mode body is scrolled with up and down; handleAttachKeys consumes keys
    * for it.
    */
   private boolean attaching;
   // focused row: 0 receiver, 1 title, 2 body, 3 buttons
   private byte step;
   /**
    * Index of the highlighted bottom button, kept between 0 and 2 by the left and right keys in
    * handleEditKeys.
    */
   private byte selected;
   /**
    * Records which button opened the read-mode prompt: 0 for acceptBtn, 1 for rejectBtn.
    * handleKeys picks the request from it and disableConfirm restores that button's highlight.
    */
   private byte confirmMode;
   /**
    * Last body text typed in compose mode; it is placed in the body TextField when the form opens
    * again.
    */
   private String attachText = "";
   public String subjectText = "";
   private Form form;
   private TextField textField;
   private LabelPanel background;
   private LabelPanel panel;
   private TabMenu menu;
   private ScrollText bodyField;
   private TextInputField idInput;
   private TextInputField titleInput;
   private Button[] buttons;
   private Button localSourceBtn;
   private Button remoteSourceBtn;
   private Button payFeeBtn;
   private Button freeBtn;
   private Button acceptBtn;
   private Button rejectBtn;
   private Button okBtn;
   /**
    * Focused widget in the attachment panel; navigate follows the links set up at the end of
    * buildLayout.
    */
   private Widget cursor;
   /**
    * Replaced by a new field in refreshAmountInput instead of being cleared, so any reference to
    * the old field goes stale.
    */
   private TextInputField amountInput;
   private ItemSlot previewImage;

   public MailScreen(Mail mail) {
      // Must come before init, which reads every string through stringBase.
      this.stringBase = GameTexts.getCountOffset((byte)6);
      this.init(mail);
   }

   private void init(Mail mail) {
      // A null mail selects compose mode with an empty Mail; otherwise the given mail is shown as
      // received.
      if (mail == null) {
         this.isNew = true;
         this.mail = new Mail();
      } else {
         this.mail = mail;
      }

      this.background = new LabelPanel(0, 0, 176, 25);
      this.menu = new TabMenu(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      this.menu.addTab(GameTexts.homeTexts[this.stringBase + 0]);
      this.menu.addTab(GameTexts.homeTexts[this.stringBase + 1]);
      // Compose opens on tab 1 and reading on tab 0.
      this.menu.selectTab(this.isNew ? 1 : 0);
      this.menu.addChild(new PanelBox(5, 20, 166, 40, 16777215, (String)null, false));
      TextLabel label = new TextLabel(this.isNew ? GameTexts.homeTexts[this.stringBase + 2] : GameTexts.homeTexts[this.stringBase + 3], 10, 24);
      label.shadow = true;
      this.menu.addChild(label);
      this.idInput = new TextInputField(63, 22, 12, 7, false, (byte)1);
      this.idInput.showCursor = false;
      this.idInput.setWidth(100);
      // Read mode shows the sender's name followed by the ID in parentheses, for example a sender
      // Lin with ID 1001 appears as Lin(1001).
      this.idInput.setText(this.isNew ? "" : this.mail.sender + "(" + this.mail.senderId + ")");
      this.menu.addChild(this.idInput);
      label = new TextLabel(GameTexts.homeTexts[this.stringBase + 4], 22, 44);
      label.shadow = true;
      this.menu.addChild(label);
      this.titleInput = new TextInputField(63, 41, 12, 15, this.isNew ? "" : this.mail.title);
      this.titleInput.setWidth(100);
      this.titleInput.showCursor = false;
      this.menu.addChild(this.titleInput);
      this.menu.addChild(new PanelBox(5, 63, 166, 105, 16777215, GameTexts.homeTexts[this.stringBase + 5], true));
      this.bodyField = new ScrollText(7, 83, 156, 85, 1, true);
      if (this.mail.content != null) {
         this.bodyField.addText(this.mail.content);
      }

      this.menu.addChild(this.bodyField);
      if (!this.isNew) {
         this.bodyField.setHint("点击查看详情");
      }

      // The three buttons sit at x 48, 78 and 108. In compose mode confirmAction uses them as
      // send, attachments and clear; in read mode as reply, attachments and delete.
      this.buttons = new Button[3];
      this.buttons[0] = new Button(this.isNew ? (byte)12 : (byte)14, 48, 170, 28, 20);
      this.buttons[0].setLabel(this.isNew ? GameTexts.buttonTexts[16] : GameTexts.buttonTexts[17]);
      this.buttons[1] = new Button((byte)11, 78, 170, 28, 20);
      this.buttons[1].setLabel(this.isNew ? GameTexts.buttonTexts[18] : GameTexts.buttonTexts[19]);
      this.buttons[2] = new Button(this.isNew ? (byte)10 : (byte)9, 108, 170, 28, 20);
      this.buttons[2].setLabel(this.isNew ? GameTexts.buttonTexts[20] : GameTexts.buttonTexts[21]);
      this.menu.addChild(this.buttons[0]);
      this.menu.addChild(this.buttons[1]);
      this.menu.addChild(this.buttons[2]);
      this.background.addChild(this.menu);
      this.background.addChild(GameTexts.confirmButton);
      this.background.addChild(GameTexts.backButton);
      this.loading = false;
      // Initial focus matches step: compose starts on the receiver field (step 0), read mode on
      // the body (step 2).
      if (this.isNew) {
         this.idInput.setActive(true);
      } else {
         this.step = 2;
         this.bodyField.setActive(true);
      }

   }

   public final void paint(Graphics g) {
      if (!this.ready) {
         // Keys are handled before drawing so the frame already shows their effect.
         this.handleAttachKeys();
         if (!this.sending) {
            // Event 1024 opens the main menu only while no prompt is open; under a prompt
            // handleAttachKeys treats the same event as a confirm.
            if (GameScreen.checkEvent(1024)) {
               MainCanvas.instance.openMainMenu();
               GameScreen.clearFlags();
            }

            // sendChecked drops the send button's highlight after every attempt; this puts it back
            // on the next frame once no prompt is open and focus is still on that button.
            if (this.isNew && this.step == 3 && this.selected == 0 && !this.buttons[0].active) {
               this.buttons[0].setActive(true);
            }
         }

         this.background.paint(g);
         // The key hint at the bottom is hidden while the body is being read or a prompt is open.
         if (!this.attaching && !this.sending) {
            g.setColor(16777215);
            g.drawString(GameTexts.getMenuText(97), GameScreen.screenWidth / 2, GameScreen.screenHeight - 16, 17);
         }
      } else if (this.showingPicker) {
         this.paintAttach(g);
      } else if (this.pickingSource) {
         this.paintSource(g);
      } else {
         // Panel keys are handled before the panel is drawn.
         this.updateSend();
         this.panel.paint(g);
         // Restores a full-screen clip before drawing the separator, tile and money figure over
         // the panel.
         g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         UiPainter.drawSeparator(g, 0, 82, 176);
         Util.drawTile(g, 33, 85, 101, 0);
         // Shows the current money, the balance that payments are checked against.
         Util.drawText(130, 101, g, "" + GameSession.instance.money, 17);
      }

      // resetForm clears loading, so the mail is written once per set.
      if (this.loading) {
         this.resetForm();
      }

      if (this.sending) {
         MainCanvas.instance.paintPrompt(g);
      }

   }

   private void paintSource(Graphics g) {
      // An active localSourceBtn means the pet picker is open; an active remoteSourceBtn means the
      // item picker is open.
      if (this.localSourceBtn.active) {
         // Back closes the picker without a choice and restores the disabled flags from what is
         // attached: an item keeps remoteSourceBtn disabled, and localSourceBtn stays disabled
         // only if a pet is attached.
         if (GameScreen.checkEvent(2048)) {
            this.pickingSource = false;
            if (this.mail.adjunctType == 1) {
               this.remoteSourceBtn.disabled = true;
               this.localSourceBtn.disabled = false;
            } else {
               this.localSourceBtn.disabled = this.mail.adjunctType == 2;
               this.remoteSourceBtn.disabled = false;
            }

            GameScreen.clearFlags();
         } else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
            byte slot;
            // A negative slot means nothing is chosen, which removes any attachment.
            if ((slot = this.petPicker.getSelectedSlot()) >= 0) {
               // The pick is taken when the slot holds no pet or hasMultiplePets is true;
               // otherwise the picker stays open.
               if (GameSession.instance.entries.getPet(slot) == null || GameSession.instance.entries.hasMultiplePets()) {
                  this.mail.adjunctType = 2;
                  this.mail.attachment = GameSession.instance.entries.getPet(slot);
                  this.mail.adjunctPos = slot;
                  this.pickingSource = false;
               }
            } else {
               this.mail.adjunctType = 0;
               this.pickingSource = false;
               this.mail.attachment = null;
               this.mail.adjunctPos = -1;
               // Money collected from the reader needs an attachment (handleMenuKeys refuses it
               // otherwise), so removing the attachment also drops that request through
               // resetAndWarn.
               if (this.mail.moneyFlag == -1) {
                  this.resetAndWarn();
               }
            }

            // Updates the preview icon and source-button flags for whatever the mail now carries.
            this.refreshPreview();
            GameScreen.clearFlags();
         }

         this.petPicker.paint(g);
      }

      // The item picker, opened by remoteSourceBtn in handleMenuKeys.
      if (this.remoteSourceBtn.active) {
         // The item picker cannot be closed while EquipScreen.inUsePanel is set.
         if (GameScreen.checkEvent(2048) && !EquipScreen.inUsePanel) {
            this.pickingSource = false;
            this.refreshPreview();
            GameScreen.clearFlags();
         }

         this.itemPicker.paint(g);
         // Confirm in the item picker only updates the preview; the picker stays open until back.
         if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
            this.refreshPreview();
         }
      }

   }

   private void paintAttach(Graphics g) {
      if (this.mail.adjunctType == 1) {
         // Back closes the item view; the view keeps its own state until another one is created.
         if (GameScreen.checkEvent(2048)) {
            this.showingPicker = false;
         }

         // Other events are cleared, but up and down stay set so the item view can read them while
         // drawing.
         if (!MainCanvas.menuShown && !GameScreen.checkEvent(8192) && !GameScreen.checkEvent(16384)) {
            GameScreen.clearFlags();
         }

         this.itemView.draw(g);
      } else if (this.mail.adjunctType == 2) {
         // Keys are ignored while the pet view shows its skills. Confirm shows them only if
         // canConfirm allows it.
         if (!this.petView.skillsShown) {
            if (GameScreen.checkEvent(4096)) {
               if (this.petView.canConfirm()) {
                  this.petView.showSkills();
               }
            } else if (GameScreen.checkEvent(2048) && !this.petView.skillsShown) {
               this.showingPicker = false;
            }
         }

         this.petView.render(g);
      }

   }

   /**
    * Handles panel keys each frame before the panel is drawn.
    */
   private void updateSend() {
      // Outside amount editing, keys go to the compose or the read handler.
      if (!this.sendingMode) {
         if (this.isNew) {
            this.handleMenuKeys();
            return;
         }

         this.handleKeys();
         return;
      }

      // Ends amount editing. In pay mode (payFeeBtn disabled) an amount above the current money is
      // refused, and editing continues.
      if ((GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) && !GameScreen.checkEvent(32)) {
         // payFeeBtn.disabled marks the sender-pays option chosen in handleMenuKeys. For example,
         // with money 500 an amount of 800 shows a notice and keeps amountInput open.
         if (this.payFeeBtn.disabled && this.amountInput.getText().length() != 0 && Long.parseLong(this.amountInput.getText()) > GameSession.instance.money) {
            MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 6]);
            return;
         }

         this.sendingMode = false;
         if (this.amountInput.active) {
            this.amountInput.setActive(false);
            Button button;
            if (this.payFeeBtn.disabled) {
               this.payFeeBtn.setActive(true);
               if (this.amountInput.getText().length() > 0) {
                  long amount;
                  // A positive amount is stored as sender-paid money (moneyFlag 1) and payFeeBtn
                  // stays marked; an empty or zero amount falls through and unmarks it.
                  if ((amount = Long.parseLong(this.amountInput.getText())) > 0L) {
                     this.mail.moneyAmount = amount;
                     this.mail.moneyFlag = 1;
                     return;
                  }
               }

               button = this.payFeeBtn;
            } else {
               // Neither option is marked, so no amount is stored.
               if (!this.freeBtn.disabled) {
                  return;
               }

               this.freeBtn.setActive(true);
               if (this.amountInput.getText().length() > 0) {
                  long amount;
                  // A positive amount is stored as money the reader must pay (moneyFlag -1).
                  if ((amount = Long.parseLong(this.amountInput.getText())) > 0L) {
                     this.mail.moneyAmount = amount;
                     this.mail.moneyFlag = -1;
                     return;
                  }
               }

               button = this.freeBtn;
            }

            // An empty or zero amount unmarks the option, zeroes the amount and empties the field;
            // moneyFlag is left as it was.
            button.disabled = false;
            this.mail.moneyAmount = 0L;
            this.amountInput.setText("");
         }
      }

   }

   /**
    * Read-mode panel keys: arrow keys move the focus, confirm acts on the focused button and back
    * leaves the panel.
    */
   private void handleKeys() {
      if (this.sending) {
         if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            if (MainCanvas.instance.yesSelected) {
               // Accept sends message 9 with the ID of the mail selected in the mailbox list, then
               // calls takeAdjunct on that list entry.
               if (this.confirmMode == 0) {
                  NetworkThread.session.begin(0, 5, 9);
                  NetworkThread.session.writeLong(((Mail)GameSession.instance.mailBox.get(MailListPanel.selectedIndex)).mailId);
                  NetworkThread.session.end();
                  ((Mail)GameSession.instance.mailBox.get(MailListPanel.selectedIndex)).takeAdjunct();
                  this.resetSend();
                  this.sending = false;
                  this.disableConfirm();
               } else if (this.confirmMode == 1) {
                  // Reject sends message 10 for this mail, clears its attachment and money flag,
                  // removes it from the mailbox and returns to the list.
                  NetworkThread.session.begin(0, 5, 10);
                  NetworkThread.session.writeLong(this.mail.mailId);
                  NetworkThread.session.end();
                  this.mail.clearAdjunct();
                  this.mail.moneyFlag = 0;
                  GameSession.instance.mailBox.remove(MailListPanel.selectedIndex);
                  this.resetSend();
                  this.sending = false;
                  this.disableConfirm();
                  MailListPanel.showingList = true;
                  Counter.instance.openMailbox(false);
               }

               GameScreen.clearFlags();
            } else {
               // Choosing no closes the prompt and gives the highlight back to the button that
               // opened it.
               this.sending = false;
               this.disableConfirm();
            }
         } else if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
            MainCanvas.instance.toggleYesNo();
         } else if (GameScreen.checkEvent(2048)) {
            this.sending = false;
            this.disableConfirm();
         }

      } else if (GameScreen.checkEvent(8192)) {
         // Up, down, left and right map to navigate directions 2, 3, 0 and 1, the same numbers
         // buildLayout passes to linkTo.
         this.cursor = this.cursor.navigate((byte)2);
      } else if (GameScreen.checkEvent(16384)) {
         this.cursor = this.cursor.navigate((byte)3);
      } else if (GameScreen.checkEvent(32768)) {
         this.cursor = this.cursor.navigate((byte)0);
      } else if (GameScreen.checkEvent(4194304)) {
         this.cursor = this.cursor.navigate((byte)1);
      } else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
         if (this.acceptBtn.active) {
            // An item needs a free inventory place; for example 20 items in 20 slots refuses it.
            // The notice depends on whether GameSession.instance.width is below 40.
            if (this.mail.adjunctType == 1 && Inventory.countAllItems() >= GameSession.instance.slots.size) {
               if (GameSession.instance.width < 40) {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 7]);
               } else {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 46]);
               }

               return;
            }

            // A pet needs room in the pet list; the notice depends on whether the list capacity is
            // below 10.
            if (this.mail.adjunctType == 2 && GameSession.instance.entries.count() >= GameSession.instance.entries.length) {
               if (GameSession.instance.entries.length < 10) {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 8]);
               } else {
                  MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 46]);
               }

               return;
            }

            // Flags 0 and 1 need no payment from the reader. Flag -1 asks for moneyAmount and
            // requires money at least that large.
            if (this.mail.moneyFlag == 1 || this.mail.moneyFlag == 0) {
               MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 9], GameTexts.homeTexts[this.stringBase + 10]);
               this.sending = true;
               this.enableConfirm();
            } else if (this.mail.moneyFlag == -1) {
               if (GameSession.instance.money >= this.mail.moneyAmount) {
                  MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 9], "这是付费邮件，收取附件要支付" + this.mail.moneyAmount + "金，是否确认?");
                  this.sending = true;
                  this.enableConfirm();
               } else {
                  // The reader has less money than moneyAmount, so no prompt opens.
                  MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 11]);
               }
            }
         } else if (this.rejectBtn.active) {
            // Returning a mail needs isReplayable and a questId of zero or more.
            if (this.mail.isReplayable() && this.mail.questId >= 0) {
               MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 12], GameTexts.homeTexts[this.stringBase + 13]);
               this.sending = true;
               this.enableConfirm();
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 14]);
            }
         } else if (!this.localSourceBtn.active) {
            if (this.remoteSourceBtn.active && this.mail.adjunctType == 1) {
               this.itemView = new PetSkillPanel((int)((Item2)this.mail.attachment).getId());
               this.showingPicker = true;
            }
         } else if (this.mail.adjunctType == 2) {
            this.petView = new PetInfoScreen((Pet)this.mail.attachment);
            this.petView.cancelEdit();
            this.showingPicker = true;
         }
      } else if (GameScreen.checkEvent(2048)) {
         // Back returns to the header screen.
         this.resetSend();
      }

   }

   /**
    * Drops the highlight of the button that opened the prompt and records it in confirmMode; if
    * neither is active, confirmMode keeps its old value.
    */
   private void enableConfirm() {
      if (this.acceptBtn.active) {
         this.confirmMode = 0;
         this.acceptBtn.setActive(false);
      } else {
         if (!this.rejectBtn.active) {
            return;
         }

         this.confirmMode = 1;
         this.rejectBtn.setActive(false);
      }

   }

   private void disableConfirm() {
      if (this.confirmMode == 0) {
         this.acceptBtn.setActive(true);
      } else {
         if (this.confirmMode != 1) {
            return;
         }

         this.rejectBtn.setActive(true);
      }

   }

   /**
    * Leaves the attachment panel. In compose mode a reader-pays amount without an attachment is
    * discarded, for example moneyFlag -1 with 300 and nothing attached becomes flag 0 with amount
    * 0.
    */
   private void resetSend() {
      this.ready = false;
      if (this.isNew && this.mail.moneyFlag == -1 && this.mail.adjunctType == 0) {
         this.mail.moneyAmount = 0L;
         this.mail.moneyFlag = 0;
      }

   }

   /**
    * Compose-mode panel keys: the source buttons open pickers, the two money buttons start amount
    * editing and okBtn clears all choices.
    */
   private void handleMenuKeys() {
      if (GameScreen.checkEvent(8192)) {
         this.cursor = this.cursor.navigate((byte)2);
      } else if (GameScreen.checkEvent(16384)) {
         this.cursor = this.cursor.navigate((byte)3);
      } else if (GameScreen.checkEvent(32768)) {
         this.cursor = this.cursor.navigate((byte)0);
      } else if (GameScreen.checkEvent(4194304)) {
         this.cursor = this.cursor.navigate((byte)1);
      } else if (GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) {
         if (this.localSourceBtn.active) {
            // The pet picker opens only when the player has at least one pet; notice 15 is shown
            // otherwise.
            if (GameSession.instance.entries.count() > 0) {
               // A new picker is built each time, so it never shows the previous selection.
               this.petPicker = null;
               this.petPicker = new ItemSwapScreen();
               this.petPicker.hideButtons();
               this.pickingSource = true;
               // The disabled flags mark which source is being picked; paintSource sets them from
               // the real attachment on back.
               this.localSourceBtn.disabled = true;
               this.remoteSourceBtn.disabled = false;
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 15]);
            }
         } else if (this.remoteSourceBtn.active) {
            if (Inventory.countAllItems() > 0) {
               this.itemPicker = null;
               this.itemPicker = new EquipScreen();
               this.pickingSource = true;
               this.localSourceBtn.disabled = false;
               this.remoteSourceBtn.disabled = true;
            } else {
               MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 16]);
            }
         } else if (this.payFeeBtn.active) {
            // A new amount field is used only when coming from the other option; choosing the
            // already marked option keeps the typed amount.
            if (!this.payFeeBtn.disabled) {
               this.refreshAmountInput();
            }

            // Marks sender-pays and unmarks reader-pays, then sets sendingMode so updateSend
            // handles the keys that follow.
            this.payFeeBtn.setActive(false);
            this.payFeeBtn.disabled = true;
            this.freeBtn.disabled = false;
            this.freeBtn.setActive(false);
            this.amountInput.setActive(true);
            this.amountInput.setHovered(true);
            this.sendingMode = true;
         } else if (this.freeBtn.active) {
            // Reader-pays is refused while nothing is attached, matching the check in paintSource.
            if (this.mail.adjunctType == 0) {
               MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 17]);
               return;
            }

            if (!this.freeBtn.disabled) {
               this.refreshAmountInput();
            }

            this.freeBtn.setActive(false);
            this.freeBtn.disabled = true;
            this.payFeeBtn.setActive(false);
            this.payFeeBtn.disabled = false;
            this.amountInput.setActive(true);
            this.amountInput.setHovered(true);
            this.sendingMode = true;
         } else if (this.okBtn.active) {
            this.localSourceBtn.disabled = false;
            this.remoteSourceBtn.disabled = false;
            this.freeBtn.disabled = false;
            this.payFeeBtn.disabled = false;
            this.previewImage.setIcon((Image)null);
            this.refreshAmountInput();
            this.clearSelection();
         }
      } else if (GameScreen.checkEvent(2048)) {
         // Back returns to the header screen.
         this.resetSend();
      }

   }

   /**
    * Swaps in an empty field at the same place, dropping typed digits and focus.
    */
   private void refreshAmountInput() {
      this.panel.removeChild(this.amountInput);
      this.amountInput = new TextInputField(80, 142, 8, 8, false, (byte)1);
      this.panel.addChild(this.amountInput);
   }

   /**
    * Header-screen keys in three states: body reading (attaching), normal editing, and an open
    * prompt.
    */
   private void handleAttachKeys() {
      if (this.attaching) {
         if (GameScreen.checkEvent(8192)) {
            this.bodyField.scrollUp();
         } else if (GameScreen.checkEvent(16384)) {
            this.bodyField.scrollDown();
         } else if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack()) {
            if (GameScreen.checkEvent(2048)) {
               this.attaching = false;
               this.bodyField.setEditing(false);
               if (MailListPanel.viewingDetail) {
                  MailListPanel.viewingDetail = false;
               } else {
                  Counter.instance.setPendingState((byte)0);
               }

               if (this.isNew) {
                  this.clearSelection();
               }
            }
         } else {
            this.attaching = false;
            this.bodyField.setEditing(false);
         }
      } else if (!this.sending) {
         this.handleEditKeys();
      } else if (!GameScreen.checkEvent(4096) && !GameScreen.checkEvent(1024)) {
         if (GameScreen.checkEvent(32768) || GameScreen.checkEvent(4194304)) {
            MainCanvas.instance.toggleYesNo();
         } else if (GameScreen.checkEvent(2048) && (this.isNew && this.selected == 0 || !this.isNew && this.selected == 2)) {
            this.buttons[this.selected].setActive(true);
            this.sending = false;
         }
      } else {
         // yesSelected picks the outcome of the prompt. Compose with button 0 sends the mail; read
         // mode with button 2 deletes it (message 3) and drops it from the list.
         if (MainCanvas.instance.yesSelected) {
            if (this.isNew) {
               if (this.selected == 0) {
                  this.sendMail();
               }

               GameScreen.clearBits(1024);
            } else if (!this.isNew && this.selected == 2) {
               // Message 3 carries the ID of the mail selected in the list; the entry is removed
               // locally at once.
               NetworkThread.session.begin(0, 5, 3);
               NetworkThread.session.writeLong(((Mail)GameSession.instance.mailBox.get(MailListPanel.selectedIndex)).mailId);
               NetworkThread.session.end();
               GameSession.instance.mailBox.remove(MailListPanel.selectedIndex);
               Counter.instance.openMailbox(false);
            }

            this.sending = false;
            GameScreen.clearFlags();
            return;
         }

         if (this.isNew && this.selected == 0 || !this.isNew && this.selected == 2) {
            this.buttons[this.selected].setActive(true);
            this.sending = false;
            // Without clearing event 1024 here, paint would see no open prompt and open the main
            // menu in the same frame.
            GameScreen.clearBits(1024);
         }
      }

   }

   /**
    * Only the receiver ID is sent with message 11 before the busy indicator shows; the mail itself
    * is written by resetForm once loading is true.
    */
   private void sendMail() {
      NetworkThread.session.begin(0, 5, 11);
      NetworkThread.session.writeUTF(this.mail.receiverId);
      NetworkThread.session.end();
      MainCanvas.showBusy();
   }

   /**
    * Up and down move through the four steps named at the step field; other keys act on the
    * current step.
    */
   private void handleEditKeys() {
      if (GameScreen.checkEvent(8192)) {
         if (this.step == 1) {
            this.titleInput.setActive(false);
            this.step = 0;
            this.idInput.setActive(true);
         } else if (this.step == 2) {
            this.bodyField.setActive(false);
            this.step = 1;
            this.titleInput.setActive(true);
         } else if (this.step == 3) {
            this.buttons[this.selected].setActive(false);
            --this.step;
            this.bodyField.setActive(true);
         }
      } else if (GameScreen.checkEvent(16384)) {
         if (this.step == 0) {
            this.idInput.setActive(false);
            this.step = 1;
            this.titleInput.setActive(true);
         } else if (this.step == 1) {
            this.titleInput.setActive(false);
            this.step = 2;
            this.bodyField.setActive(true);
         } else if (this.step == 2) {
            this.bodyField.setActive(false);
            this.step = 3;
            // Entering the button row highlights the button last selected.
            this.buttons[this.selected].setActive(true);
         }
      } else if (GameScreen.checkEvent(2) || GameScreen.checkEvent(8)) {
         if (MailListPanel.showingList) {
            MailListPanel.showingList = false;
            Counter.instance.openMailbox(true);
         } else {
            MailListPanel.showingList = true;
            Counter.instance.openMailbox(false);
         }
      } else if (GameScreen.checkEvent(4194304)) {
         // Right and left move the highlight, stopping at button 2 and button 0.
         if (this.step == 3) {
            this.buttons[this.selected].setActive(false);
            if (this.selected < 2) {
               ++this.selected;
            }

            this.buttons[this.selected].setActive(true);
         }
      } else if (GameScreen.checkEvent(32768)) {
         if (this.step == 3) {
            this.buttons[this.selected].setActive(false);
            if (this.selected > 0) {
               --this.selected;
            }

            this.buttons[this.selected].setActive(true);
         }
      } else if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack()) {
         if (!this.sending && GameScreen.checkEvent(2048)) {
            if (MailListPanel.viewingDetail) {
               MailListPanel.viewingDetail = false;
               MailListPanel.showingList = true;
               Counter.instance.openMailbox(false);
            } else {
               Counter.instance.setPendingState((byte)0);
            }

            if (this.isNew) {
               this.clearSelection();
            }
         }
      } else {
         // showTextInput opens a form only for steps 0 and 1, so this is harmless on the other
         // steps.
         if (this.isNew) {
            this.showTextInput();
         }

         // The body opens a 254-character form in compose mode; read mode enters body scrolling
         // instead.
         if (this.step == 2) {
            if (this.isNew) {
               this.form = null;
               this.textField = null;
               this.form = new Form(GameTexts.homeTexts[this.stringBase + 19]);
               this.textField = new TextField(GameTexts.homeTexts[this.stringBase + 19], this.attachText.length() <= 0 ? "" : this.attachText, 254, 0);
               this.form.append(this.textField);
               // Types 4 and 2 are Command.OK and Command.BACK; commandAction matches the label
               // against GameTexts.confirmLabel, not the type.
               this.form.addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
               this.form.addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
               this.form.setCommandListener(this);
               // The form replaces the game canvas; commandAction switches back.
               GameMidlet.instance.display.setCurrent(this.form);
               return;
            }

            this.attaching = true;
            this.bodyField.setActive(true);
            this.bodyField.setEditing(true);
         } else if (this.step == 3) {
            this.confirmAction();
         }
      }

   }

   private void showTextInput() {
      if (this.step == 1 || this.step == 0) {
         this.form = null;
         this.textField = null;
         String text;
         String title;
         if (this.step == 0) {
            title = this.prompts[0] + this.prompts[2];
            text = this.idInput.getText();
            this.form = new Form(title);
         } else {
            // The subject form is prefilled from subjectText only when the title field is not
            // empty.
            text = this.titleInput.getText().length() <= 0 ? "" : this.subjectText;
            this.form = new Form(this.prompts[1]);
            title = this.prompts[1] + this.prompts[2];
         }

         // At most 12 characters; constraint 2 is TextField.NUMERIC for the receiver ID and 0 is
         // TextField.ANY for the title.
         this.textField = new TextField(title, text, 12, this.step == 0 ? 2 : 0);
         this.form.append(this.textField);
         this.form.addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
         this.form.addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
         this.form.setCommandListener(this);
         GameMidlet.instance.display.setCurrent(this.form);
      }
   }

   /**
    * Runs the highlighted bottom button; the actions differ between compose and read mode.
    */
   private void confirmAction() {
      if (this.isNew) {
         if (this.selected == 0) {
            this.sendChecked();
         } else if (this.selected == 1) {
            this.buildLayout();
         } else if (this.selected == 2) {
            // The clear button empties all text and resets the mail, but leaves any attachment
            // placed in the mail to mail.reset.
            this.attachText = "";
            this.subjectText = "";
            this.mail.reset();
            this.titleInput.setText("");
            this.idInput.setText("");
            this.bodyField.addText("");
         }
      } else if (this.selected == 0) {
         if (this.mail.isReplayable()) {
            Counter.instance.replyToMail(this.mail);
         } else {
            MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 26]);
         }
      } else if (this.selected == 1) {
         // The attachment panel opens in read mode only if the mail carries an attachment or a
         // money flag.
         if (this.mail.adjunctType == 0 && this.mail.moneyFlag == 0) {
            MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 27]);
         } else {
            this.buildLayout();
         }
      } else if (this.selected == 2) {
         // Deleting is refused while an attachment or a money flag of 1 or -1 remains.
         if (this.mail.adjunctType != 0 || this.mail.moneyFlag == -1 || this.mail.moneyFlag == 1) {
            MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 45]);
            return;
         }

         this.sending = true;
         MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 28], GameTexts.homeTexts[this.stringBase + 29]);
         // The highlight is restored by handleAttachKeys when the prompt closes with no.
         this.buttons[this.selected].setActive(false);
      }

   }

   private void sendChecked() {
      String message;
      // Both receiver and title are required; notice 48 is shown when only the title is missing,
      // 47 when the receiver is missing.
      if (this.idInput.text.length() > 0 && this.titleInput.getText().length() > 0) {
         // The receiver field is numeric-only (constraint 2 in showTextInput), so it parses as a
         // long. An ID equal to GameSession.instance.playerId is rejected.
         if (Long.parseLong(this.idInput.text.trim()) == GameSession.instance.playerId) {
            MainCanvas.showNotice("不能给自己发送邮件");
            return;
         }

         // A plain mail with no attachment and no money skips the postage check and opens the send
         // prompt at once.
         if (this.mail.adjunctType == 0 && this.mail.moneyFlag == 0) {
            this.sending = true;
            MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 20], GameTexts.homeTexts[this.stringBase + 21]);
         } else if (GameSession.instance.money >= (long)postage + (this.mail.moneyFlag == 1 ? this.mail.moneyAmount : 0L)) {
            if (postage > 0) {
               this.sending = true;
               MainCanvas.instance.setPrompt(GameTexts.homeTexts[this.stringBase + 20], GameTexts.homeTexts[this.stringBase + 22] + postage + GameTexts.homeTexts[this.stringBase + 23]);
            } else {
               // With no postage the receiver request goes out without a prompt.
               this.sendMail();
            }
         } else {
            message = GameTexts.homeTexts[this.stringBase + 6] + GameTexts.homeTexts[this.stringBase + 24];
            MainCanvas.showNotice(message);
         }
      } else {
         if (this.idInput.text.length() > 0) {
            message = GameTexts.homeTexts[this.stringBase + 48];
         } else {
            message = GameTexts.homeTexts[this.stringBase + 47];
         }

         MainCanvas.showNotice(message);
      }

      // Runs after every outcome; paint puts the highlight back once no prompt is open.
      this.buttons[this.selected].setActive(false);
   }

   /**
    * Puts an attachment back where it came from: a pet into the pet list at its rank, an item into
    * the inventory at adjunctPos.
    */
   public final void clearSelection() {
      if (this.mail.attachment != null) {
         if (this.mail.attachment instanceof Pet) {
            GameSession.instance.entries.setPet(((Pet)this.mail.attachment).rank, this.mail.attachment);
         } else if (this.mail.attachment instanceof Item2) {
            GameSession.instance.slots.setSlot(this.mail.adjunctPos, this.mail.attachment);
         }

         this.mail.adjunctType = 0;
         this.mail.attachment = null;
      } else if (this.mail.moneyFlag == -1) {
         this.resetAndWarn();
      }

      this.mail.moneyFlag = 0;
      this.pickingSource = false;
   }

   /**
    * Message 12 is used when the mail has a nonzero questId, message 1 otherwise; the mail writes
    * its own fields between begin and end.
    */
   private void resetForm() {
      if (this.mail.questId != 0) {
         NetworkThread.session.begin(0, 5, 12);
      } else {
         NetworkThread.session.begin(0, 5, 1);
      }

      this.mail.write(NetworkThread.session);
      NetworkThread.session.end();
      // After writing, the attachment is released and every field is emptied so the screen starts
      // a new mail.
      this.mail.revokeAdjunct();
      this.mail.reset();
      this.idInput.setText("");
      this.titleInput.setText("");
      this.bodyField.addText("");
      this.loading = false;
      MainCanvas.clearPendingTitle();
      MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 30]);
      this.attachText = "";
      this.subjectText = "";
   }

   // Builds the attachment panel: item/pet sources, money options and the bottom buttons.
   private void buildLayout() {
      // The panel fills the whole screen.
      int width = GameScreen.screenWidth;
      int height = GameScreen.screenHeight;
      this.panel = new LabelPanel(0, 0, width, height, this.isNew ? GameTexts.homeTexts[this.stringBase + 31] : GameTexts.homeTexts[this.stringBase + 32]);
      this.localSourceBtn = new Button(this.isNew ? GameTexts.homeTexts[this.stringBase + 33] : GameTexts.homeTexts[this.stringBase + 34], 10, 30, 60, 20);
      this.remoteSourceBtn = new Button(this.isNew ? GameTexts.homeTexts[this.stringBase + 35] : GameTexts.homeTexts[this.stringBase + 36], 10, 55, 60, 20);
      this.panel.addChild(new PanelBox(80, 25, 86, 55, 16777215, GameTexts.homeTexts[this.stringBase + 37], true));
      this.panel.addChild(this.localSourceBtn);
      this.panel.addChild(this.remoteSourceBtn);
      this.previewImage = new ItemSlot(-1, 109, 45, 30, 30);
      this.previewImage.borderColor = 5789784;
      // Disabled flags mirror the attachment: an item disables remoteSourceBtn and a pet disables
      // localSourceBtn. Read mode relabels the source buttons not matching the attachment, or both
      // when nothing is attached.
      if (this.mail.adjunctType == 1) {
         this.previewImage.setIconId(((Item2)this.mail.attachment).getDisplayId());
         this.remoteSourceBtn.disabled = true;
         if (!this.isNew) {
            this.localSourceBtn.setLabel(GameTexts.buttonTexts[22]);
         }
      } else if (this.mail.adjunctType == 2) {
         this.previewImage.setIconId(((Pet)this.mail.attachment).getImageId());
         this.localSourceBtn.disabled = true;
         if (!this.isNew) {
            this.remoteSourceBtn.setLabel(GameTexts.buttonTexts[22]);
         }
      } else if (!this.isNew) {
         this.remoteSourceBtn.setLabel(GameTexts.buttonTexts[22]);
         this.localSourceBtn.setLabel(GameTexts.buttonTexts[22]);
      }

      this.panel.addChild(this.previewImage);
      TextLabel label = new TextLabel(GameTexts.homeTexts[this.stringBase + 39], 16, 100);
      label.shadow = true;
      this.panel.addChild(label);
      this.panel.addChild(new TextLabel((String)null, 80, 98, 86, 16));
      this.payFeeBtn = new Button(this.isNew ? GameTexts.homeTexts[this.stringBase + 41] : GameTexts.homeTexts[this.stringBase + 43], 10, 120, 60, 20);
      this.panel.addChild(this.payFeeBtn);
      this.freeBtn = new Button(this.isNew ? GameTexts.homeTexts[this.stringBase + 42] : GameTexts.homeTexts[this.stringBase + 44], 10, 145, 60, 20);
      this.panel.addChild(this.freeBtn);
      // The money buttons show the stored choice the same way updateSend marks them.
      if (this.mail.moneyFlag == 1) {
         this.payFeeBtn.disabled = true;
      } else if (this.mail.moneyFlag == -1) {
         this.freeBtn.disabled = true;
      }

      if (!this.isNew) {
         this.payFeeBtn.setLabel(GameTexts.buttonTexts[22]);
         this.freeBtn.setLabel(GameTexts.buttonTexts[22]);
      }

      this.panel.addChild(new PanelBox(80, 121, 86, 42, 16777215, GameTexts.homeTexts[this.stringBase + 40], true));
      this.amountInput = new TextInputField(80, 142, 8, 8, false, (byte)1);
      long amount;
      String amountText;
      // A stored positive amount is shown again, for example 150 appears as 150.
      if ((amount = this.mail.moneyAmount) > 0L && (amountText = String.valueOf(amount)).length() > 0) {
         this.amountInput.setText(amountText);
      }

      this.panel.addChild(this.amountInput);
      // Compose mode shows only okBtn; read mode shows acceptBtn and rejectBtn in its place.
      this.okBtn = new Button((byte)3, 140, 166, 28, 20);
      this.okBtn.setLabel(GameTexts.buttonTexts[23]);
      this.acceptBtn = new Button((byte)15, 110, 166, 28, 20);
      this.acceptBtn.setLabel(GameTexts.buttonTexts[24]);
      this.rejectBtn = new Button((byte)27, 140, 166, 28, 20);
      this.rejectBtn.setLabel(GameTexts.buttonTexts[26]);
      if (this.isNew) {
         this.panel.addChild(this.okBtn);
      } else {
         this.panel.addChild(this.acceptBtn);
         this.panel.addChild(this.rejectBtn);
      }

      this.panel.addChild(GameTexts.confirmButton);
      this.panel.addChild(GameTexts.backButton);
      this.cursor = this.localSourceBtn;
      // Each panel button gets its own style value from 0 to 6.
      this.localSourceBtn.style = 0;
      this.remoteSourceBtn.style = 1;
      this.payFeeBtn.style = 2;
      this.freeBtn.style = 3;
      this.acceptBtn.style = 4;
      this.rejectBtn.style = 5;
      this.okBtn.style = 6;
      // Direction 3 chains the four left-column buttons downward.
      this.localSourceBtn.linkTo(this.remoteSourceBtn, (byte)3, true);
      this.remoteSourceBtn.linkTo(this.payFeeBtn, (byte)3, true);
      this.payFeeBtn.linkTo(this.freeBtn, (byte)3, true);
      Widget from;
      Button to;
      byte direction;
      boolean both;
      // Read mode links freeBtn to acceptBtn to the right and below, acceptBtn to rejectBtn to the
      // right, and rejectBtn back to freeBtn in direction 2 with both false; compose mode links
      // freeBtn to okBtn right and down.
      if (!this.isNew) {
         this.freeBtn.linkTo(this.acceptBtn, (byte)1, true);
         this.acceptBtn.linkTo(this.rejectBtn, (byte)1, true);
         this.freeBtn.linkTo(this.acceptBtn, (byte)3, true);
         both = false;
         direction = 2;
         from = this.rejectBtn;
         to = this.freeBtn;
      } else {
         this.freeBtn.linkTo(this.okBtn, (byte)3, true);
         both = true;
         direction = 1;
         from = this.freeBtn;
         to = this.okBtn;
      }

      from.linkTo(to, direction, both);
      // Setting ready makes the next paint draw this panel; focus starts on localSourceBtn, where
      // cursor points.
      this.ready = true;
      this.localSourceBtn.setActive(true);
   }

   /**
    * Shows the receiver ID when composing and the sender ID when reading, together with the title.
    */
   public final void refreshHeader() {
      this.idInput.setText(String.valueOf(this.isNew ? this.mail.receiverId : this.mail.senderId));
      this.titleInput.setText(this.mail.title);
   }

   /**
    * Brings the preview icon and the source buttons in line with adjunctType; values other than 0,
    * 1 and 2 change nothing.
    */
   final void refreshPreview() {
      if (this.mail.adjunctType == 1) {
         this.previewImage.setIconId(((Item2)this.mail.attachment).getDisplayId());
         this.remoteSourceBtn.disabled = true;
         this.localSourceBtn.disabled = false;
      } else if (this.mail.adjunctType == 2) {
         this.previewImage.setIconId(((Pet)this.mail.attachment).getImageId());
         this.remoteSourceBtn.disabled = false;
         this.localSourceBtn.disabled = true;
      } else {
         if (this.mail.adjunctType != 0) {
            return;
         }

         this.previewImage.setIcon((Image)null);
         this.remoteSourceBtn.disabled = false;
         this.localSourceBtn.disabled = false;
      }

   }

   /**
    * Drops any money choice and attachment preview, enables both source buttons, empties the
    * amount field and shows notice 17.
    */
   private void resetAndWarn() {
      this.mail.moneyAmount = 0L;
      this.mail.moneyFlag = 0;
      this.previewImage.setIcon((Image)null);
      this.remoteSourceBtn.disabled = false;
      this.localSourceBtn.disabled = false;
      this.freeBtn.disabled = false;
      this.refreshAmountInput();
      MainCanvas.showNotice(GameTexts.homeTexts[this.stringBase + 17]);
   }

   /**
    * Only a command whose label equals GameTexts.confirmLabel stores the typed text; any other
    * command just returns to the canvas.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command.getLabel().equals(GameTexts.confirmLabel)) {
         if (this.step == 0) {
            // The receiver ID is stored in the mail and shown as typed.
            this.mail.setReceiverId(this.textField.getString());
            this.idInput.setText(this.textField.getString());
         } else if (this.step == 1) {
            // The title is trimmed; an empty result sets an empty title.
            this.subjectText = this.textField.getString().trim();
            if (this.subjectText.length() > 0) {
               this.mail.title = this.subjectText;
               this.titleInput.setText(this.mail.title);
            } else {
               this.mail.title = "";
               this.titleInput.setText(this.mail.title);
            }
         } else if (this.step == 2) {
            // The body text is kept both for the mail and for reopening the form.
            this.attachText = this.textField.getString();
            this.mail.content = this.attachText;
            this.bodyField.currentLine = 1;
            this.bodyField.addText(this.attachText);
            this.bodyField.scrollDown();
            this.bodyField.scrollUp();
         }
      }

      // Runs for every command, so the canvas comes back whether the input was confirmed or
      // cancelled.
      GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
   }
}
