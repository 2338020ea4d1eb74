/*
 * Builds and runs a full-screen detail view for one Pet, where the player can spend the pet's free
 * points (petData.exp) across five rows, rename it, and open a SkillPanel. buildUI lays the
 * widgets out into a LabelPanel once. render runs each frame: while skillsShown is set it hands
 * the frame to the SkillPanel, otherwise it reloads the pet when the static needsRefresh flag is
 * set and then calls renderFrame. renderFrame routes GameScreen events through a focus state
 * machine over three groups (the tabs, the five + rows and the name/ok button pair), or through
 * the smaller moveSelection once locked is set. Pending points stay in addedPoints until a confirm
 * prompt sends them through NetworkThread.session, and renaming goes through an LCDUI Form whose
 * commands return to commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import vellavik.GameMidlet;

public final class PetInfoScreen
        implements CommandListener {
    /**
     * Index 0 is the text at the start of the skin row; indices 1, 2 and 3 are appended to the
     * hints of tabs 1, 0 and 2.
     */
    private String[] headerLabels = {
        "潜力", "系", "卡级宠物", "属性"
    };
    /**
     * Indexed by petData.level for tab 1's hint; a level outside 0 to 5 makes buildUI throw.
     */
    private String[] typeNames = {
        "龙", "宠物", "野兽", "金属", "飞行", "鼠"
    };
    /**
     * Indexed by petData.stance for tab 0's hint.
     */
    private String[] rarityNames = {
        "普", "银", "金", "黑"
    };
    /**
     * Indexed by petData.facing for tab 2's hint.
     */
    private String[] elementNames = {
        "水", "火", "风", "地", "无"
    };
    /**
     * Hints for the five + buttons, in row order.
     */
    private String[] skillDescriptions = {
        "加攻，减防", "加防，减攻，减速", "加攻，加速，减防", "加HP，减攻，减速", "加MP，减攻，减速"
    };
    /**
     * Base index of this screen's strings in GameTexts.homeTexts; each lookup adds a fixed offset,
     * from 0 for the title up to 23.
     */
    private short stringOffset;
    private SkillPanel skillPanel;
    private Pet petData;
    /**
     * Selected + row, 0 to 4; it also picks the addedPoints slot that event 4096 raises.
     */
    private byte rowIndex;
    /**
     * Holds petData.rank, which reloadData passes to findByRank to fetch this pet again.
     */
    private byte petRank;
    private byte tabIndex;
    /**
     * 0 for nameButton and 1 for okButton; it is kept across mode changes so that re-entering the
     * button group focuses the same button.
     */
    private byte buttonIndex;
    /**
     * Together with inTabMode it picks one of three focus groups; handleKeys and highlightCurrent
     * test inTabMode first, and both false means row mode.
     */
    private boolean inButtonMode;
    private boolean inTabMode;
    public boolean skillsShown;
    /**
     * When set, the next render outside the skill view reloads the pet from GameSession and clears
     * the flag.
     */
    public static boolean needsRefresh;
    /**
     * While true, renderFrame feeds events to the yes/no prompt instead of handleKeys and paints
     * the prompt over the panel.
     */
    private boolean confirmPending;
    /**
     * Points added per row but not yet sent; an add is allowed only while petData.exp minus their
     * sum is above zero, so the sum stays at or below exp.
     */
    private int[] addedPoints;
    /**
     * Set by focusTabs and cancelEdit and cleared nowhere in this class; it makes renderFrame use
     * moveSelection, so the rows and points stop changing.
     */
    private boolean locked;
    private Form editForm;
    private TextField nameField;
    private LabelPanel panel;
    private ItemSlot titleLabel;
    private PanelBox nameLabel;
    private Button[] rowButtons;
    private TextLabel[] valueLabels;
    private TextLabel pointsLabel;
    private Button okButton;
    private TextLabel[] statLabels;
    private TextLabel[] statValues;
    private Button submitButton;
    private Button clearButton;
    private ItemSlot[] tabs;
    private Button nameButton;

    public PetInfoScreen(Pet petInfo) {
        // The stat arrays and stringOffset must exist before buildUI, which fills and reads them.
        this.statLabels = new TextLabel[5];
        this.statValues = new TextLabel[5];
        this.stringOffset = GameTexts.getCountOffset((byte) 7);
        this.buildUI(petInfo);
    }

    public PetInfoScreen(Pet pet, Pet comparedPet) {
        this(pet);
        if (comparedPet != null) {
            // Runs after buildUI so that the stat labels it recolors exist.
            this.applyDiffColors(pet, comparedPet);
        }
    }

    private void buildUI(Pet petInfo) {
        this.addedPoints = new int[5];
        this.petData = petInfo;
        // Kept so that reloadData can look the same pet up again.
        this.petRank = this.petData.rank;
        this.panel = null;
        this.panel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, GameTexts.homeTexts[this.stringOffset + 0]);

        this.tabs = new ItemSlot[4];
        // Each tab's icon id adds a pet field to a per-tab base, e.g. stance 2 gives 1002; tab 3
        // uses a fixed id.
        this.tabs[0] = new ItemSlot(1000 + this.petData.stance, 68, 15, 14, 14);
        this.tabs[1] = new ItemSlot(1100 + this.petData.level, 68, 29, 14, 14);
        this.tabs[2] = new ItemSlot(1200 + this.petData.facing, 68, 43, 14, 14);
        this.tabs[3] = new ItemSlot(1301, 68, 57, 14, 14);

        this.tabs[0].setHint(new StringBuffer(String.valueOf(this.rarityNames[this.petData.stance])).append(this.headerLabels[2]).toString());
        this.tabs[1].setHint(new StringBuffer(String.valueOf(this.typeNames[this.petData.level])).append(this.headerLabels[1]).toString());
        this.tabs[2].setHint(new StringBuffer(String.valueOf(this.elementNames[this.petData.facing])).append(this.headerLabels[3]).toString());
        // Tab 3's hint is a fixed prefix followed by petData.timestamp.
        this.tabs[3].setHint(new StringBuffer("生成者ID:").append(this.petData.timestamp).toString());

        int slotInit;
        for (slotInit = 0; slotInit < 4; ++slotInit) {
            this.tabs[slotInit].background = LabelPanel.palettes[Constants.settings[1]][0];
            this.panel.addChild(this.tabs[slotInit]);
        }
        // reloadData keeps this slot's icon, and its level taken from speed, in step with the pet.
        this.titleLabel = new ItemSlot(this.petData.getSpriteId(true), 5, 15, 60, 55, this.petData.speed);
        this.titleLabel.borderStyle = 2;
        this.titleLabel.fillStyle = 1;
        this.panel.addChild(this.titleLabel);
        this.nameLabel = new PanelBox(86, 16, 85, 52, 16777215, this.petData.name, true);
        this.panel.addChild(this.nameLabel);
        ProgressBar progressBar = new ProgressBar(16752384, 117, 37, 50, 12, 1);
        progressBar.setPercent(this.petData.tier);
        this.panel.addChild(progressBar);
        progressBar = new ProgressBar(39679, 117, 53, 50, 12, 3);
        progressBar.setPercent(this.petData.color);
        progressBar.iconIndex = this.petData.mood;
        this.panel.addChild(progressBar);
        TextLabel label7 = new TextLabel(GameTexts.homeTexts[this.stringOffset + 1], 91, 36);
        label7.shadow = true;
        this.panel.addChild(label7);
        label7 = new TextLabel(GameTexts.homeTexts[this.stringOffset + 2], 91, 53);
        label7.shadow = true;
        this.panel.addChild(label7);
        this.panel.addChild(new PanelBox(5, 72, 58, 98, 16777215, GameTexts.homeTexts[this.stringOffset + 3], true));
        // This order matches the statLabels texts at offsets 8 to 12, the order reloadData uses
        // and the bonus indices read by applyDiffColors.
        int[] values = new int[]{this.petData.attack, this.petData.defense, this.petData.agilityBonus, this.petData.maxHp, this.petData.maxMp};
        for (int slotInit2 = 0; slotInit2 < 5; ++slotInit2) {
            // Rows sit 16 pixels apart; row 2 is at y 89 + 32 + 2 = 123.
            this.statLabels[slotInit2] = new TextLabel(GameTexts.homeTexts[this.stringOffset + 8 + slotInit2], 10, 89 + 16 * slotInit2 + 2);
            this.statLabels[slotInit2].shadow = true;
            this.statValues[slotInit2] = new TextLabel(String.valueOf(values[slotInit2]), 45, 89 + 16 * slotInit2 + 2);
            this.statLabels[slotInit2].color = 16777215;
            this.statValues[slotInit2].color = 0;
            this.panel.addChild(this.statLabels[slotInit2]);
            this.statValues[slotInit2].align = 17;
            this.panel.addChild(this.statValues[slotInit2]);
        }
        this.panel.addChild(new TextLabel(this.headerLabels[0], 5, 173));
        this.panel.addChild(new PanelBox(35, 173, 27, 14, 16777215, "", false));
        TextLabel label8 = new TextLabel(String.valueOf(petInfo.skin), 48, 175);
        label8.color = 0;
        label8.align = 17;
        this.panel.addChild(label8);
        this.panel.addChild(new PanelBox(66, 72, 25, 32, 16777215, GameTexts.homeTexts[this.stringOffset + 20], true));
        this.panel.addChild(new PanelBox(93, 72, 25, 32, 16777215, GameTexts.homeTexts[this.stringOffset + 21], true));
        this.panel.addChild(new PanelBox(120, 72, 25, 32, 16777215, GameTexts.homeTexts[this.stringOffset + 22], true));
        this.panel.addChild(new PanelBox(147, 72, 25, 32, 16777215, GameTexts.homeTexts[this.stringOffset + 23], true));
        TextLabel[] boxLabel = new TextLabel[4];
        byte[] n = new byte[]{this.petData.strength, this.petData.agility, this.petData.wisdom, this.petData.luck};
        for (int slotInit2 = 0; slotInit2 < boxLabel.length; ++slotInit2) {
            // Value labels center in boxes 27 pixels apart; box 1's label is at x 69 + 27 + 10 =
            // 106.
            boxLabel[slotInit2] = new TextLabel(String.valueOf(n[slotInit2]), 69 + 27 * slotInit2 + 10, 91);
            boxLabel[slotInit2].color = 0;
            boxLabel[slotInit2].align = 17;
            this.panel.addChild(boxLabel[slotInit2]);
        }
        TextLabel[] boxLabel2 = new TextLabel[5];
        this.rowButtons = new Button[5];
        for (int i = 0; i < 5; ++i) {
            // Row i's + button and title sit at y 109 + 16i; the titles use offsets 15 to 19,
            // which describeChanges reuses.
            this.rowButtons[i] = new Button("+", 120, 115 + 16 * i - 6, 14, 14);
            boxLabel2[i] = new TextLabel(GameTexts.homeTexts[this.stringOffset + 15 + i], 75, 115 + 16 * i - 6);
            boxLabel2[i].shadow = true;
            boxLabel2[i].align = 17;
            this.rowButtons[i].setHint(this.skillDescriptions[i]);
            this.panel.addChild(boxLabel2[i]);
            this.panel.addChild(this.rowButtons[i]);
        }
        this.valueLabels = new TextLabel[5];
        (this.valueLabels[0] = new TextLabel(String.valueOf(this.petData.hunger), 104, 111)).color = 0;
        (this.valueLabels[1] = new TextLabel(String.valueOf(this.petData.thirst), 104, 127)).color = 0;
        (this.valueLabels[2] = new TextLabel(String.valueOf(this.petData.happiness), 104, 143)).color = 0;
        (this.valueLabels[3] = new TextLabel(String.valueOf(this.petData.health), 104, 159)).color = 0;
        (this.valueLabels[4] = new TextLabel(String.valueOf(this.petData.energy), 104, 175)).color = 0;
        for (int slotInit2 = 0; slotInit2 < this.valueLabels.length; ++slotInit2) {
            this.panel.addChild(new PanelBox(88, 109 + 16 * slotInit2, 28, 14, 16777215, null, false));
            this.valueLabels[slotInit2].align = 17;
            this.panel.addChild(this.valueLabels[slotInit2]);
        }
        this.panel.addChild(new PanelBox(138, 109, 30, 30, 16777215, GameTexts.homeTexts[this.stringOffset + 4], true));
        // Shows petData.exp at first; updateLabels later shows exp minus the pending points.
        this.pointsLabel = new TextLabel(String.valueOf(this.petData.exp), 152, 128);
        this.pointsLabel.color = 0;
        this.pointsLabel.align = 17;
        this.panel.addChild(this.pointsLabel);
        this.nameButton = new Button((byte) 6, 138, 143, 28, 20);
        // setLabel stores this text as the hint, so the button draws only its icon.
        this.nameButton.setLabel(GameTexts.buttonTexts[27]);
        this.panel.addChild(this.nameButton);
        this.okButton = new Button((byte) 7, 138, 167, 28, 20);
        this.okButton.setLabel(GameTexts.buttonTexts[28]);
        this.panel.addChild(this.okButton);
        this.submitButton = new Button("提交", 0, GameScreen.screenHeight - 18 - 1, 30, 18);
        this.panel.addChild(this.submitButton);
        // Its label switches between GameTexts.backLabel and a clear text as points are added or
        // reset.
        this.clearButton = new Button(GameTexts.backLabel, GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
        this.panel.addChild(this.clearButton);
        // Initial focus is okButton in the button group, and buttonIndex 1 must agree with it.
        this.inButtonMode = true;
        this.okButton.setActive(true);
        buttonIndex = 1;
        needsRefresh = false;
    }

    public final void render(Graphics g) {
        if (this.skillsShown) {
            this.skillPanel.paint(g);
            // Event 2048 leaves the skill view unless SkillPanel.open is set, and returns without
            // further work.
            if (GameScreen.checkEvent(2048) && !SkillPanel.open) {
                this.skillsShown = false;
                GameScreen.clearFlags();
                return;
            }
            // Event 4096 or back opens the skill detail only when no mail-screen menu request or
            // trade detail is showing, and not while MailHandler is in state 2.
            if ((GameScreen.checkEvent(4096) || MainCanvas.consumeBack()) && !SkillPanel.open
                    && (Counter.instance == null || Counter.instance.mailScreen == null || !Counter.instance.mailScreen.menuRequested)
                    && (TradeController.instance == null || !TradeController.instance.detailShown)) {
                if (MailHandler.instance != null) {
                    byte state = MailHandler.instance.getState();
                    if (state == 2) {
                        return;
                    }
                }
                this.skillPanel.openDetail();
            }
        } else {
            // The reload happens before painting, so this frame already shows the reloaded values.
            if (needsRefresh) {
                this.reloadData();
                needsRefresh = false;
            }
            this.renderFrame(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    private void reloadData() {
        // Looks the pet up again by the saved rank and rewrites every label built from it, then
        // drops pending points so that the shown values are the reloaded ones.
        this.petData = (Pet) GameSession.instance.entries.findByRank(this.petRank);
        this.titleLabel.setIconId(this.petData.getSpriteId(true));
        this.titleLabel.level = this.petData.speed;
        int[] values = new int[]{this.petData.attack, this.petData.defense, this.petData.agilityBonus, this.petData.maxHp, this.petData.maxMp};
        for (int i = 0; i < 5; ++i) {
            this.statValues[i].setText(String.valueOf(values[i]));
        }
        this.valueLabels[0].setText(String.valueOf(this.petData.hunger));
        this.valueLabels[1].setText(String.valueOf(this.petData.thirst));
        this.valueLabels[2].setText(String.valueOf(this.petData.happiness));
        this.valueLabels[3].setText(String.valueOf(this.petData.health));
        this.valueLabels[4].setText(String.valueOf(this.petData.energy));
        this.pointsLabel.setText(String.valueOf(this.petData.exp));
        this.resetAdded();
        this.updateLabels();
    }

    /**
     * Locks the screen into tab browsing. The name and ok buttons leave the panel and become null,
     * the rows are deactivated and recolored, focus goes to tab 0, and submit leaves the panel.
     * handleKeys, which dereferences both buttons, no longer runs because locked is set;
     * moveSelection and highlightCurrent check the buttons for null.
     */
    public final void focusTabs() {
        this.panel.removeChild(this.okButton);
        this.panel.removeChild(this.nameButton);
        this.okButton = null;
        this.nameButton = null;
        for (int i = 0; i < 5; ++i) {
            this.rowButtons[i].setActive(false);
            this.rowButtons[i].color = 5789784;
        }
        this.locked = true;
        this.tabIndex = 0;
        this.inTabMode = true;
        this.tabs[this.tabIndex].setActive(true);
        this.panel.removeChild(this.submitButton);
    }

    /**
     * Like focusTabs, but keeps okButton in the panel and focuses it, so that moveSelection can
     * still move between it and the tabs.
     */
    public final void cancelEdit() {
        this.locked = true;
        this.panel.removeChild(this.nameButton);
        this.nameButton = null;
        for (int i = 0; i < 5; ++i) {
            this.rowButtons[i].setActive(false);
            this.rowButtons[i].color = 5789784;
        }
        this.okButton.setActive(true);
        this.panel.removeChild(this.submitButton);
    }

    public final void showSkills() {
        // Opens only from a focused okButton; when submitButton has left the panel (after
        // focusTabs or cancelEdit), the new panel also gets onKey.
        if (this.okButton.active) {
            this.skillPanel = new SkillPanel(this.petData);
            this.skillsShown = true;
            // Pending events are cleared before the skill panel starts taking frames.
            GameScreen.clearFlags();
            if (this.panel.indexOf(this.submitButton) < 0) {
                this.skillPanel.onKey();
            }
        }
    }

    /**
     * While the confirm prompt is up, events 32768 and 4194304 switch its choice. Event 1024 or
     * 4096 closes it, sending only if yesSelected is set at that moment. Event 2048 closes it
     * without sending. addedPoints stays as it is in every case.
     */
    private void renderFrame(Graphics g) {
        if (!this.locked) {
            if (!this.confirmPending) {
                this.handleKeys();
            } else if (!GameScreen.checkEvent(32768) && !GameScreen.checkEvent(4194304)) {
                if (GameScreen.checkEvent(1024) || GameScreen.checkEvent(4096)) {
                    if (MainCanvas.instance.yesSelected) {
                        this.sendChanges();
                    }
                    this.confirmPending = false;
                    // Gives focus back to the widget that matches the current mode, which was
                    // deactivated when the prompt opened.
                    this.highlightCurrent();
                } else if (GameScreen.checkEvent(2048)) {
                    this.confirmPending = false;
                    this.highlightCurrent();
                    GameScreen.clearFlags();
                }
            } else {
                MainCanvas.instance.toggleYesNo();
                GameScreen.clearFlags();
            }
        } else {
            // Once locked, only moveSelection handles input, so no prompt can open.
            this.moveSelection();
        }
        this.panel.paint(g);
        // Painted after the panel so that the prompt sits on top.
        if (this.confirmPending) {
            MainCanvas.instance.paintPrompt(g);
        }
    }

    /**
     * The null checks cover the buttons that focusTabs and cancelEdit remove.
     */
    private void highlightCurrent() {
        if (this.inTabMode) {
            this.tabs[this.tabIndex].setActive(true);
        } else if (this.inButtonMode) {
            if (buttonIndex == 0 && this.nameButton != null) {
                this.nameButton.setActive(true);
            } else if (buttonIndex == 1 && this.okButton != null) {
                this.okButton.setActive(true);
            }
        } else {
            this.rowButtons[this.rowIndex].setActive(true);
        }
    }

    /**
     * Handles at most one event per call, and the first matching check wins. The groups are
     * ordered tabs, rows, buttons: 32768 moves one group toward the tabs and 4194304 one group
     * toward the buttons, while 8192 and 16384 step backward and forward within a group.
     */
    private void handleKeys() {
        if (GameScreen.checkEvent(8192)) {
            if (this.inTabMode) {
                this.tabs[this.tabIndex].setActive(false);
                if (this.tabIndex > 0) {
                    --this.tabIndex;
                }
                this.tabs[this.tabIndex].setActive(true);
            } else if (this.inButtonMode) {
                this.nameButton.setActive(true);
                this.okButton.setActive(false);
                buttonIndex = 0;
            } else if (this.rowIndex > 0) {
                this.rowButtons[this.rowIndex].setActive(false);
                --this.rowIndex;
                this.rowButtons[this.rowIndex].setActive(true);
            } else {
                this.rowButtons[this.rowIndex].setActive(false);
                this.tabIndex = 3;
                this.tabs[this.tabIndex].setActive(true);
                this.inTabMode = true;
            }
        } else if (GameScreen.checkEvent(16384)) {
            if (this.inTabMode) {
                if (this.tabIndex < 3) {
                    this.tabs[this.tabIndex].setActive(false);
                    ++this.tabIndex;
                    this.tabs[this.tabIndex].setActive(true);
                } else {
                    this.inTabMode = false;
                    this.tabs[this.tabIndex].setActive(false);
                    this.rowIndex = 0;
                    this.rowButtons[this.rowIndex].setActive(true);
                }
            } else if (this.inButtonMode) {
                this.nameButton.setActive(false);
                this.okButton.setActive(true);
                buttonIndex = 1;
            } else if (this.rowIndex < 4) {
                this.rowButtons[this.rowIndex].setActive(false);
                ++this.rowIndex;
                this.rowButtons[this.rowIndex].setActive(true);
            }
        } else if (GameScreen.checkEvent(32768)) {
            if (this.inButtonMode) {
                this.inButtonMode = false;
                this.rowButtons[this.rowIndex].setActive(true);
                this.okButton.setActive(false);
                this.nameButton.setActive(false);
            } else if (!this.inTabMode) {
                this.inTabMode = true;
                this.rowButtons[this.rowIndex].setActive(false);
                this.tabs[this.tabIndex].setActive(true);
            }
        } else if (GameScreen.checkEvent(4194304)) {
            if (this.inTabMode) {
                this.inTabMode = false;
                this.tabs[this.tabIndex].setActive(false);
                this.rowButtons[this.rowIndex].setActive(true);
            } else if (!this.inButtonMode) {
                this.inButtonMode = true;
                this.rowButtons[this.rowIndex].setActive(false);
                // Re-enters the button group on whichever button buttonIndex remembers.
                if (buttonIndex == 0) {
                    this.nameButton.setActive(true);
                } else {
                    this.okButton.setActive(true);
                }
            }
        } else if (GameScreen.checkEvent(4096)) {
            if (this.inButtonMode) {
                if (this.okButton.active) {
                    this.showSkills();
                    return;
                }
                if (this.nameButton.active) {
                    // open the rename form
                    this.editForm = null;
                    this.nameField = null;
                    this.editForm = new Form(GameTexts.homeTexts[this.stringOffset + 5]);
                    // Name input is limited to 6 characters, with no input constraints.
                    this.nameField = new TextField(GameTexts.homeTexts[this.stringOffset + 5], this.petData.name, 6, 0);
                    this.editForm.append(this.nameField);
                    // commandAction tells these commands apart by label, not by their OK and BACK
                    // types.
                    this.editForm.addCommand(new Command(GameTexts.getMenuText(38), 4, 1));
                    this.editForm.addCommand(new Command(GameTexts.getMenuText(39), 2, 1));
                    this.editForm.setCommandListener(this);
                    // The form replaces the canvas until commandAction restores it.
                    GameMidlet.instance.display.setCurrent(this.editForm);
                    return;
                }
            } else if (!this.inTabMode) {
                // spend one free point on the selected row
                if (this.petData.exp - this.totalAdded() > 0) {
                    // Example: exp 3 with 2 points pending leaves 1, so this add is accepted; the
                    // next press shows the notice instead.
                    ++this.addedPoints[this.rowIndex];
                    // Any pending point switches the bottom-right button to the clear text,
                    // matching what event 2048 does here.
                    this.clearButton.label = "清除";
                } else {
                    MainCanvas.showNotice(GameTexts.homeTexts[this.stringOffset + 6]);
                }
                this.updateLabels();
            }
        } else if (GameScreen.checkEvent(1024) && this.submitButton != null) {
            // Event 1024 opens the confirm prompt only when some points are pending, lists them
            // through describeChanges, and takes focus off every widget until the prompt closes.
            if (!this.hasChanges()) {
                MainCanvas.showNotice("能力点数没有改变");
                return;
            }
            this.confirmPending = true;
            MainCanvas.instance.setPrompt("提示", new StringBuffer("确认修改吗?\n").append(this.describeChanges()).toString());
            this.tabs[this.tabIndex].setActive(false);
            this.rowButtons[this.rowIndex].setActive(false);
            if (this.nameButton != null) {
                this.nameButton.setActive(false);
            }
            if (this.okButton != null) {
                this.okButton.setActive(false);
            }
        } else if (GameScreen.checkEvent(2048) && this.hasChanges()) {
            // Event 2048 discards pending points; with none pending, the event is left unhandled
            // here.
            this.resetAdded();
            GameScreen.clearFlags();
        }
    }

    /**
     * Lists each row with pending points as its title, a plus sign and the count. Example:
     * addedPoints {2, 0, 1, 0, 3} puts rows 0 and 2 on the first line, then a line break, then row
     * 4.
     */
    private String describeChanges() {
        String result = "";
        byte count = 0;
        for (int i = 0; i < this.addedPoints.length; ++i) {
            if (this.addedPoints[i] > 0) {
                result = new StringBuffer(String.valueOf(result)).append(GameTexts.homeTexts[this.stringOffset + 15 + i]).append("+").append(this.addedPoints[i]).append("    ").toString();
                // two entries per line
                if (++count % 2 == 0) {
                    result = new StringBuffer(String.valueOf(result)).append("\n").toString();
                }
            }
        }
        return result;
    }

    /**
     * Locked-mode input: 4194304 and 32768 swap focus between the current tab and okButton while
     * okButton still exists, and 8192 and 16384 step through tabs 0 to 3 only while a tab has
     * focus.
     */
    private void moveSelection() {
        if (GameScreen.checkEvent(4194304)) {
            if (this.okButton == null || this.okButton.active) {
                return;
            }
            this.okButton.setActive(true);
            this.tabs[this.tabIndex].setActive(false);
            this.inTabMode = false;
        } else if (GameScreen.checkEvent(32768)) {
            if (this.okButton == null || !this.okButton.active) {
                return;
            }
            this.okButton.setActive(false);
            this.tabs[this.tabIndex].setActive(true);
            this.inTabMode = true;
        } else if (GameScreen.checkEvent(8192)) {
            if (this.inTabMode && this.tabIndex > 0) {
                this.tabs[this.tabIndex].setActive(false);
                --this.tabIndex;
                this.tabs[this.tabIndex].setActive(true);
            }
        } else if (GameScreen.checkEvent(16384) && this.inTabMode && this.tabIndex < 3) {
            this.tabs[this.tabIndex].setActive(false);
            ++this.tabIndex;
            this.tabs[this.tabIndex].setActive(true);
        }
    }

    private void sendChanges() {
        if (this.hasChanges()) {
            // Writes a message with header 0, 4, 7 carrying the pet id as an int, then the five
            // pending counts in row order; addedPoints stays as it is until resetAdded or
            // reloadData clears it.
            NetworkThread.session.begin(0, 4, 7);
            NetworkThread.session.writeInt((int) this.petData.id);
            for (int i = 0; i < this.addedPoints.length; ++i) {
                NetworkThread.session.writeInt(this.addedPoints[i]);
            }
            NetworkThread.session.end();
            MainCanvas.showBusy();
        }
    }

    private void updateLabels() {
        // Remaining points are exp minus the pending sum, and each value is its base stat plus
        // that row's pending points, e.g. hunger 10 with 2 pending shows 12.
        this.pointsLabel.setText(String.valueOf(this.petData.exp - this.totalAdded()));
        this.valueLabels[0].setText(String.valueOf(this.petData.hunger + this.addedPoints[0]));
        this.valueLabels[1].setText(String.valueOf(this.petData.thirst + this.addedPoints[1]));
        this.valueLabels[2].setText(String.valueOf(this.petData.happiness + this.addedPoints[2]));
        this.valueLabels[3].setText(String.valueOf(this.petData.health + this.addedPoints[3]));
        this.valueLabels[4].setText(String.valueOf(this.petData.energy + this.addedPoints[4]));
    }

    private int totalAdded() {
        int total = 0;
        for (int i = 0; i < this.addedPoints.length; ++i) {
            total += this.addedPoints[i];
        }
        return total;
    }

    /**
     * True when any slot is positive; slots only grow or reset to zero, so this matches
     * totalAdded() > 0.
     */
    private boolean hasChanges() {
        boolean changed = false;
        for (int i = 0; i < this.addedPoints.length; ++i) {
            if (this.addedPoints[i] > 0) {
                changed = true;
            }
        }
        return changed;
    }

    public final void commandAction(Command cmd, Displayable dis) {
        // Only the command labelled GameTexts.confirmLabel renames; any other command just returns
        // to the canvas.
        if (cmd.getLabel().equals(GameTexts.confirmLabel)) {
            String newName = this.nameField.getString().trim();
            // A name that trims to empty shows a notice and sends nothing; otherwise the caption
            // and petData.name change locally before the rename message, with header 0, 4, 2,
            // carries the id and the name.
            if (newName.length() > 0) {
                this.nameLabel.caption = newName;
                this.petData.name = newName;
                NetworkThread.session.begin(0, 4, 2);
                NetworkThread.session.writeInt((int) this.petData.id);
                NetworkThread.session.writeUTF(newName);
                NetworkThread.session.end();
            } else {
                MainCanvas.showNotice(GameTexts.homeTexts[this.stringOffset + 7]);
            }
        }
        GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
    }

    public final boolean canConfirm() {
        // True while okButton is still a child of the panel; focusTabs removes it.
        return this.panel.indexOf(this.okButton) >= 0;
    }

    private void applyDiffColors(Pet from, Pet to) {
        int[] diff = null;
        // Colors change only when from and to are non-null and from has this screen's pet id;
        // describeBonus fills bonusValues, which is read as one signed difference per stat.
        if (from != null && from.id == this.petData.id && to != null) {
            GameSession.instance.entries.describeBonus(from, to);
            diff = GameSession.instance.entries.bonusValues;
        }
        int len = this.statLabels.length;
        for (int i = 0; i < len; ++i) {
            if (diff != null && i < diff.length) {
                // green for a gain, red for a loss
                int newColor;
                if (diff[i] > 0) {
                    newColor = 9290742;
                } else if (diff[i] < 0) {
                    newColor = 14487040;
                } else {
                    // A zero difference, like a missing one, keeps the colors set in buildUI.
                    continue;
                }

                this.statLabels[i].color = newColor;
                this.statValues[i].color = newColor;
            }
        }
    }

    /**
     * Zeroes the pending points, refreshes the labels and puts the back text back on the
     * bottom-right button.
     */
    private void resetAdded() {
        for (int i = 0; i < this.addedPoints.length; ++i) {
            this.addedPoints[i] = 0;
        }

        this.updateLabels();
        this.clearButton.label = GameTexts.backLabel;
    }
}
