/*
 * Runs a turn-based pet battle over the tile map. Server messages load the two pets, the results
 * of each round and the final outcome, while the player picks up to three skills whose summed cost
 * must fit the player pet's MP. pendingState holds the battle substate and lastKind the step
 * inside it: selection dialogs 0–3, playback phases 10–22 and result dialogs 30–33. update and
 * paintScene both dispatch on these two values. A battle goes initCaches, onLoad into selection,
 * sendResult, loadRounds for frame-by-frame playback, then either another selection turn or
 * onRestore's outcome. Each exit goes through dispose, so initCaches must run again before the
 * scene is reused.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends MapScene to get the tile map drawing used through super.paintScene. It also inherits the
 * pendingState, lastKind, panel, popup and hasPopup fields that this class drives.
 */
public final class PetBattleScene extends MapScene {
    // --- Battle-mode substates ---
    private static final byte BN_WAIT_START = 0;   // Waiting for the battle to start
    private static final byte BN_SELECT = 1;   // Skill selection
    private static final byte BN_WAIT_ROUND = 2;   // Waiting for round data
    private static final byte BN_PLAYBACK = 3;   // Round playback
    private static final byte BN_RESULT = 4;   // Battle result
    private static final byte BN_EXIT = 5;   // Exit notice
    private static final byte BN_REWARD = 6;   // Reward notice

    // --- Round playback phases ---
    private static final byte FS_IDLE = -1;
    /**
     * Phases 10–15 form the chain used when the player acts first, and 16–21 the chain used when
     * the enemy acts first. setFocus and commitAction pick each successor, so renumbering these
     * values breaks the switch statements in hookState, updateSelection and drawPlayback together.
     */
    private static final byte FS_ATK_ATK = 10;
    private static final byte FS_ATK_DEF = 11;
    private static final byte FS_ATK_DMG = 12;
    private static final byte FS_DEF_ATK = 13;
    private static final byte FS_SKILL_DEF = 14;
    private static final byte FS_DEF_DEF = 15;
    private static final byte FS_BOTH_ATK = 16;
    private static final byte FS_DEF_DMG = 17;
    private static final byte FS_DMG_ATK = 18;
    private static final byte FS_ATK_SKILL = 19;
    private static final byte FS_DMG_DMG = 20;
    private static final byte FS_DMG_DEF = 21;
    private static final byte FS_ROUND_END = 22;  // All rounds finished

    // --- Cached properties ---
    private byte state;
    private Pet playerPet;
    private Pet enemyPet;
    /**
     * Screen id handed to GameScreen.setScreen by exitBattle. In mode 5 it is whichever screen
     * GameScreen.getRecentScreen(0) reports when setMode runs.
     */
    private byte returnMode;
    private int playerX, playerY, enemyX, enemyY;
    /**
     * One entry per skill slot, null when the slot is empty, indexed by selectedSlot 0–2.
     * sendResult serialises all three slots in order, empty ones included.
     */
    private RecordEntry[] selectedSkills = new RecordEntry[3];
    private boolean initialized = false;

    /**
     * Read from the pet message in loadPets. sendResult, sendRewards, sendSkipAck and sendTimeout
     * all write it, so it must be set before any of them runs.
     */
    public int battleId;
    private byte mapId;
    /**
     * actionCounter counts frames spent in the current playback phase and is compared with
     * phaseLimit in nextTurn. setFocus resets both it and effectFrames when a phase starts.
     */
    private byte actionCounter;
    private byte effectFrames;
    private byte rewardType, rewardLevel;

    // --- Widgets ---
    private LabelPanel mainPanel;
    public ProgressBar playerGauge;
    public ProgressBar enemyGauge;
    private TextInputField[] petButtons;
    private ItemSlot[] petSlotIcons;
    /**
     * Holds 0–2 while a skill slot is being filled. handleMenuKey can also set it to 3 or 4 for
     * the two buttons. hookState(0) and checkEscape pass it to findByTag to put focus back on the
     * same widget.
     */
    private byte selectedSlot = 0;

    private LabelPanel resultPanel;
    private ListTable resultTable;

    private ProgressBar expGauge;
    /**
     * Maps a skill entry's category 1–5 to an icon image id through category - 1. For example,
     * category 1 gives 30 and category 5 gives 31. A category outside 1–5 would index past the
     * array in fillResultTable and placeSkill.
     */
    private int[] levelImageIds = new int[5];
    private Image bigNumberImage;

    private String[] roundLabels;

    // --- Round data ---
    private byte actionPoints, rewardFlag;
    /**
     * playerScore, enemyScore and playerBonus are the final player HP, player MP and enemy HP
     * applied at FS_ROUND_END. stepCount is the number of rounds in the last message. slideOffset
     * is the badge cell index and drops by one per round.
     */
    private int playerScore, enemyScore, playerBonus, stepCount, slideOffset;
    private boolean[] isPlayerFirst; // Whether player acts first this round
    /**
     * Per-round arrays, all of length stepCount and indexed by roundIndex. beginRound gives the
     * "player" entries to whichever pet acts first and the "enemy" entries to the other, so they
     * follow turn order rather than side.
     */
    private byte[] playerAtkList, enemyAtkList, playerDefList, enemyDefList;
    private boolean[] firstHiddenList, critFlag;
    /**
     * For round i, playerGains[i] is HP added to the first mover and playerGainsBase[i] is MP it
     * spends. damageList[i] is HP taken from the second mover and damageBase[i] is MP it loses.
     * drawDamage shows playerGains and damageList as floating numbers.
     */
    private int[] playerGains, playerGainsBase, damageList, damageBase;
    /**
     * Set by both loadRounds and onRestore. 0 sends checkRoundReady back to skill selection, while
     * 1 and 2 choose the win-style or loss-style dialogs in hookState(30) and onRestore.
     */
    private byte battleType;
    private String battleTitle, resultText;
    private boolean isLevelUp;
    /**
     * Read by onRestore. The value 2 means a full stat block for the secondary pet followed, and
     * updateResult then adds a second text paragraph for it.
     */
    private byte secondLevelUp = 0;

    /**
     * roundIndex walks 0..stepCount during playback. phaseCounter counts battles loaded so far and
     * is compared with maxPhase by proceedNext and shown by drawRoundCounter.
     */
    private int roundIndex;
    private byte phaseCounter, maxPhase;
    private int timer;
    private boolean playerTurnFirst;
    /**
     * Frames per selection turn, copied into timer on every BN_SELECT entry. drawTimer divides by
     * 7, so the display starts at 210 / 7 = 30.
     */
    private int timeLimit = 0xD2;

    /**
     * Slots 0–2 are the player's icons at x = 2 and slots 3–5 the enemy's at x = 160. They are
     * created in loadPets from the level, facing and stance values.
     */
    private ItemSlot[] statusIcons = new ItemSlot[6];
    /**
     * Counts update calls. Every 75th call resets it and sends a timeout message.
     */
    private short frameCounter;
    private Button menu;
    /**
     * nextPhase is where nextTurn goes once actionCounter reaches phaseLimit. FS_IDLE there means
     * the next round instead of another phase.
     */
    private byte nextPhase = -1, phaseLimit;
    private String opponentName;

    /**
     * Places the player pet 40 px from the left edge and the enemy pet 40 px from the right edge,
     * both at y = 104 (0x68). resetPets restores these positions on every hookState.
     */
    public PetBattleScene() {
        playerX = 40;
        enemyX = GameScreen.screenWidth - 40;
        enemyY = 0x68;
        playerY = 0x68;
    }

    /**
     * Also resets phaseCounter and the action-point fields, so it must run before onLoad starts
     * counting battles.
     */
    public final void setMode(byte mode) {
        state = mode;
        phaseCounter = 0;
        resetTimers();
        // Mode 1 allows three battles in sequence (maxPhase 3) and every other mode allows one.
        // proceedNext compares phaseCounter with this value. Any mode outside 1–5 leaves maxPhase
        // and returnMode unchanged.
        switch (state) {
            case 1:
                maxPhase = 3;
                returnMode = 60;
                break;
            case 2:
                maxPhase = 1;
                returnMode = 0x2C;
                break;
            case 3:
                maxPhase = 1;
                returnMode = 0x18;
                break;
            case 4:
                maxPhase = 1;
                returnMode = 0x2C;
                break;
            case 5:
                maxPhase = 1;
                returnMode = GameScreen.getRecentScreen(0);
                break;
        }
    }

    /**
     * Stored only for sendRewards, which writes both bytes when mode 1 re-enters BN_WAIT_START.
     * Set them before that state is entered.
     */
    public final void setReward(byte rewardType, byte rewardLevel) {
        this.rewardType = rewardType;
        this.rewardLevel = rewardLevel;
    }

    /**
     * Runs once per lifetime of the scene, guarded by initialized. dispose clears the flag so the
     * next call rebuilds every widget and reloads the map.
     */
    public final void initCaches() {
        if (!initialized) {
            // buildMainPanel must come before resetSlots, because resetSlots writes into
            // petButtons and petSlotIcons, which it creates. buildExpGauge must come before
            // loadPets, whose setGauge calls can touch expGauge.
            buildMainPanel();
            buildExpGauge();
            loadBattleAssets();
            // The map viewport is the full screen width and 96 px (0x60) tall, drawn 23 px down
            // from the top.
            setAnchor(GameScreen.screenWidth, 0x60);
            setViewSize(GameScreen.screenWidth, 0x60);
            setScreenOffset(0, 23);
            setCamera(0, 0);
            setSwapB(true);
            levelImageIds[0] = 30;
            levelImageIds[1] = 29;
            levelImageIds[2] = 28;
            levelImageIds[3] = 27;
            levelImageIds[4] = 31;
            bigNumberImage = Util.loadImage("/bigNumber.png");
            HelpNode.setEnabled(false);
            resetSlots();
            selectedSlot = 0;
            hasPopup = false;
            initialized = true;
            frameCounter = 0;
        }
    }

    /**
     * With a non-negative Util.random() the index is 1, 2 or 3, so the map data and its tile image
     * always come from the same numbered pair.
     */
    private void loadBattleAssets() {
        int index = Util.random() % 3 + 1;
        String mapPath = new StringBuffer("/crmap").append(index).append(".dat").toString();
        String imagePath = new StringBuffer("/crmap").append(index).append(".png").toString();
        loadMap(mapPath);
        tileImage = Util.loadImage(imagePath);
    }

    /**
     * Does nothing unless initCaches has run. It drops the widget references and releases both
     * pets, so any call that reads them, such as syncGauges, must not run until initCaches and
     * onLoad have rebuilt them.
     */
    public final void dispose() {
        if (initialized) {
            clearMainPanel();
            clearResultPanel();
            clearExpGauge();
            panel = null;
            activeDialog = null;
            bigNumberImage = null;
            resetCacheB();
            if (playerPet != null) {
                playerPet.releaseResources();
                playerPet = null;
            }
            if (enemyPet != null) {
                enemyPet.releaseResources();
                enemyPet = null;
            }

            // State 7 matches no case in setPendingState, update or the paint switch. paintScene
            // returns at once in this state, so nothing is drawn between dispose and the next
            // battle start.
            setPendingState((byte) 7);
            initialized = false;
        }
    }

    /**
     * Stores the new substate and runs its one-time entry work. The per-frame work for the state
     * lives in update, and the drawing in paintScene.
     */
    public final void setPendingState(byte nextState) {
        this.pendingState = nextState;
        switch (pendingState) {
            case BN_WAIT_START:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne),
                        GameTexts.getCombatRoomText(GameTexts.COMBAT_WAIT_START));
                resetTicks();
                resetTimers();
                // In mode 1 each return to waiting asks the server for the next battle, sending
                // phaseCounter + 1. For example, after the first battle phaseCounter is 1 and the
                // request carries 2.
                if (this.state == 1) {
                    sendRewards();
                }
                break;
            case BN_SELECT:
                syncGauges();
                syncExpGauge();
                // The countdown restarts on every selection turn, including turns that follow a
                // playback where battleType was 0.
                timer = timeLimit;
                hookState((byte) 0);
                break;
            case BN_WAIT_ROUND:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne),
                        GameTexts.getCombatRoomText(GameTexts.COMBAT_WAIT_ROUND));
                break;
            case BN_PLAYBACK:
                // Playback always starts from round 0. If stepCount is 0, beginRound goes straight
                // to FS_ROUND_END.
                roundIndex = 0;
                beginRound();
                break;
            case BN_RESULT:
                hookState((byte) 30);
                break;
            case BN_EXIT:
                panel = createDefaultDialog();
                break;
            case BN_REWARD:
                panel = createConfirmDialog(GameTexts.getCombatRoomText(GameTexts.COMBAT_RESULT_TITLE), resultText);
                break;
        }
    }

    /**
     * Puts both pets back into motion 0 at their home positions, the player with mode 1 and the
     * enemy with mode 0. Both pets must be non-null, which holds once loadPets has run.
     */
    private void resetPets() {
        playerPet.startMotion((byte) 0, (byte) 1);
        playerPet.setPosition(playerX, playerY);
        enemyPet.startMotion((byte) 0, (byte) 0);
        enemyPet.setPosition(enemyX, enemyY);
    }

    /**
     * Sets lastKind and performs the entry work for that step. Values 0–3 are selection screens,
     * FS_ATK_ATK to FS_ROUND_END are playback phases, and 30–33 are result dialogs. Unknown values
     * only record lastKind and reset the pets.
     */
    public final void hookState(byte kind) {
        lastKind = kind;
        resetPets();
        // The menu button is drawn grey for every step except the main selection panel, where it
        // turns white.
        menu.color = 0x777777;
        switch (lastKind) {
            case 0:
                panel = mainPanel;
                setActiveDialog(mainPanel.findByTag(selectedSlot));
                menu.color = 0xffffff;
                break;
            case 1:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo),
                        GameTexts.getCombatRoomText(GameTexts.COMBAT_COST_TOO_HIGH));
                break;
            case 2:
                panel = resultPanel;
                fillResultTable();
                break;
            case 3:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo),
                        GameTexts.getCombatRoomText(GameTexts.COMBAT_COST_TOO_HIGH));
                break;
            // Phases that call setFocus only choose the acting pet and the successor. Phases that
            // call advance or adjust stats apply the round's numbers, and commitAction in
            // updateSelection finishes them.
            case FS_ATK_ATK:
                setFocus(true, true, true);
                break;
            case FS_ATK_DEF:
                playerPet.advance();
                adjustStat(true, true);
                syncGauges();
                break;
            case FS_ATK_DMG:
                setFocus(true, true, false);
                break;
            case FS_DEF_ATK:
                setFocus(false, false, true);
                break;
            case FS_SKILL_DEF:
                enemyPet.advance();
                break;
            case FS_DEF_DEF:
                setFocus(false, false, false);
                break;
            case FS_BOTH_ATK:
                setFocus(false, true, true);
                break;
            case FS_DEF_DMG:
                enemyPet.advance();
                adjustStat(false, true);
                syncExpGauge();
                break;
            case FS_DMG_ATK:
                setFocus(false, true, false);
                break;
            case FS_ATK_SKILL:
                setFocus(true, false, true);
                break;
            case FS_DMG_DMG:
                playerPet.advance();
                break;
            case FS_DMG_DEF:
                setFocus(true, false, false);
                break;
            // Overwrites the values built up round by round with the totals from the round
            // message. The gauges therefore end on the server's numbers even if per-round clamping
            // differed.
            case FS_ROUND_END:
                setGauge(playerScore, true);
                playerPet.mp = enemyScore;
                setGauge(playerBonus, false);
                syncGauges();
                syncExpGauge();
                break;
            // Shows the outcome text and acknowledges with sendSkipAck, then stays here. onRestore
            // later moves on to 31 or 32. If battleType is neither 1 nor 2, the previous title and
            // text are reused.
            case 30:
                if (battleType == 1) {
                    battleTitle = GameTexts.getRoomText(GameTexts.kindOne);
                    resultText = GameTexts.getCombatRoomText(GameTexts.COMBAT_WIN_TEXT);
                } else if (battleType == 2) {
                    battleTitle = GameTexts.getRoomText(GameTexts.kindOne);
                    resultText = GameTexts.getCombatRoomText(GameTexts.COMBAT_LOSE_TEXT);
                }
                panel = createCancelDialog(battleTitle, resultText);
                sendSkipAck();
                return;
            // Dialogs 31 and 32 show opponentName from onRestore. Dialog 33 shows the level-up
            // text that updateResult put into resultText.
            case 31:
                resultText = opponentName;
                panel = createShopDialog("\u80dc\u5229", resultText, GameTexts.getMenuText(38), true,
                        GameTexts.getMenuText(39), false);
                return;
            case 32:
                resultText = opponentName;
                panel = createShopDialog("\u5931\u8d25", resultText, GameTexts.getMenuText(38), true,
                        GameTexts.getMenuText(39), false);
                return;
            case 33:
                panel = createShopDialog(GameTexts.getRoomText(GameTexts.kindThree), resultText,
                        GameTexts.getMenuText(38), true, GameTexts.getMenuText(39), false);
                return;
            default:
                return;
        }
    }

    /**
     * Picks the phase that follows the current one. The first flag selects the acting pet (player
     * uses motion mode 1, enemy mode 0, matching resetPets), and the other two select the
     * branch. A nextPhase of FS_IDLE makes nextTurn move on to the next round.
     */
    private void setFocus(boolean z, boolean z1, boolean z2) {
        // The first flag picks the acting pet. Its motion mode is 1 for the player and 0 for the
        // enemy in every branch below.
        Pet target = z ? playerPet : enemyPet;
        byte mode;
        if (z) {
            if (z1) {
                if (z2) {
                    nextPhase = FS_ATK_DEF;
                    // phaseLimit 0 makes nextTurn move on after a single frame, since
                    // ++actionCounter gives 1 and 1 >= 0. phaseLimit 3 keeps the phase for three
                    // frames, which is also how long drawDamage's numbers get to rise.
                    phaseLimit = 0;
                } else {
                    nextPhase = FS_DEF_ATK;
                    phaseLimit = 3;
                }
            } else if (z2) {
                nextPhase = FS_DMG_DMG;
                phaseLimit = 0;
            } else {
                nextPhase = FS_IDLE;
                phaseLimit = 3;
            }
            mode = 1;
        } else if (z1) {
            if (z2) {
                nextPhase = FS_DEF_DMG;
                phaseLimit = 0;
            } else {
                nextPhase = FS_ATK_SKILL;
                phaseLimit = 3;
            }
            mode = 0;
        } else if (z2) {
            nextPhase = FS_SKILL_DEF;
            phaseLimit = 0;
            mode = 0;
        } else {
            nextPhase = FS_IDLE;
            phaseLimit = 3;
            mode = 0;
        }
        // Motion is always 0 here. Only the mode argument differs between the player and the
        // enemy.
        int motion = 0;
        target.startMotion((byte) motion, (byte) mode);
        actionCounter = 0;
        // Resetting effectFrames lets the next damage phase start its number animation from the
        // bottom again.
        effectFrames = 0;
    }

    /**
     * Runs once per frame. Network keep-alive and the flee prompt come first, then the handler for
     * the current substate.
     */
    public final void update() {
        // frameCounter climbs 1..75, and the 75th call resets it to 0 and sends one timeout
        // message.
        if (++frameCounter > 74) {
            frameCounter = 0;
            sendTimeout();
        }
        // A true result means exitBattle has already disposed the scene, so nothing else may touch
        // the widgets this frame.
        if (checkEscape()) {
            return;
        }
        if (!hasPopup) {
            GameScreen.checkEvent(2048);
        }
        switch (pendingState) {
            case BN_WAIT_START:
                advanceTick(false, (byte) 5);
                break;
            case BN_SELECT:
                tickPhase();
                break;
            case BN_PLAYBACK:
                updateSelection();
                break;
            case BN_WAIT_ROUND:
                break;
            case BN_RESULT:
                updateResult();
                break;
            case BN_EXIT:
                updateExitWait();
                break;
            case BN_REWARD:
                updateFinish();
                break;
        }
    }

    // Prompt to flee during active battle
    private boolean checkEscape() {
        // The flee prompt applies only on the main selection panel (BN_SELECT with lastKind 0).
        // The skill list and cost dialogs never offer it.
        boolean flag = false;
        switch (pendingState) {
            case BN_SELECT:
                if (lastKind == 0) {
                    flag = true;
                    break;
                }

        }
        if (flag) {
            showPopup(GameTexts.getCombatRoomText(GameTexts.COMBAT_FLEE_TITLE),
                    "\u9003\u8dd1\u4f1a\u53d7\u5230\u76f8\u5e94\u7684\u60e9\u7f5a\uff0c\u786e\u8ba4\u9003\u8dd1\uff1f");
            int choice;
            // Choice 0 sends the flee notice and leaves the battle. Choice 1 closes the popup and
            // returns focus to the widget for selectedSlot. Any negative value means no choice has
            // been made yet.
            if (hasPopup && (choice = selectPanelOption(false)) >= 0) {
                hasPopup = false;
                popup = null;
                if (choice == 0) {
                    sendFleeNotice();
                    exitBattle();
                    return true;
                } else if (choice == 1) {
                    setActiveDialog(mainPanel.findByTag(selectedSlot));
                }
            }
        }
        return false;
    }

    /**
     * Drawing order is map, centre divider, status overlay, the mode counters, the substate's
     * panels, the popup and then the HUD. Later calls draw over earlier ones.
     */
    public final void paintScene(Graphics g) {
        // State 7 is set by dispose. Returning here keeps paint from touching the widgets that
        // dispose cleared.
        if (pendingState == 7) {
            return;
        }
        drawBackground(g);
        drawBackdrop(g);
        drawOverlay(g);
        if (state == 4) {
            drawActionPoints(g);
        }
        if (state == 1) {
            drawRoundCounter(g);
        }
        switch (pendingState) {
            case BN_WAIT_START:
            case BN_EXIT:
            case BN_REWARD:
                mainPanel.paint(g);
                drawPanel(g);
                break;
            case BN_SELECT:
                drawPrepare(g);
                break;
            case BN_WAIT_ROUND:
                drawExchange(g);
                break;
            case BN_PLAYBACK:
                drawPlayback(g);
                break;
            case BN_RESULT:
                drawResult(g);
                break;
        }
        drawPopup(g);
        HudRenderer.paint(g);
    }

    // Create main panel with battle gauges and pet buttons
    private LabelPanel buildMainPanel() {
        // Builds the bottom panel. It holds the HP and MP gauges, three skill-slot text fields
        // with icons, and the clear and fight buttons, which carry styles 3 and 4. handleMenuKey
        // uses each widget's style to tell them apart.
        mainPanel = new LabelPanel(0, 0x70, GameScreen.screenWidth, 96);
        PanelBox panelBox = new PanelBox(7, 0x76, 162, 19, 0xffffff, null, false);
        TextLabel label1;
        (label1 = new TextLabel(GameTexts.getCombatRoomText(GameTexts.COMBAT_HP_LABEL), 13, 121)).shadow = true;
        TextLabel label2;
        (label2 = new TextLabel(GameTexts.getCombatRoomText(GameTexts.COMBAT_MP_LABEL), 93, 121)).shadow = true;
        playerGauge = new ProgressBar(0xFF2C00, 28, 120, 52, 15, 2);
        playerGauge.style = 5;
        enemyGauge = new ProgressBar(0x9AFF, 109, 120, 52, 15, 2);
        enemyGauge.style = 6;
        PanelBox panelBox2 = new PanelBox(7, 141, 126, 47, 0xffffff, null, false);
        TextLabel label3;
        (label3 = new TextLabel("\u9009\u62e9", 18, 151)).shadow = true;
        TextLabel label4;
        (label4 = new TextLabel("\u6280\u80fd", 18, 169)).shadow = true;
        petButtons = new TextInputField[3];
        petSlotIcons = new ItemSlot[3];
        // Rows are 14 px apart. Each field's style equals its index, which is how handleMenuKey
        // later learns which slot was chosen.
        for (int idx = 0; idx < petButtons.length; idx++) {
            int offset = 14 * idx;
            petButtons[idx] = new TextInputField(72, 140 + offset, 5, 14,
                    GameTexts.getRoomText(GameTexts.kindFour));
            petButtons[idx].showCursor = false;
            petButtons[idx].style = 0 + idx;
            petSlotIcons[idx] = new ItemSlot(-1, 55, 144 + offset, 12, 12);
            petSlotIcons[idx].borderStyle = 3;
            petSlotIcons[idx].fillStyle = 1;
            petSlotIcons[idx].color = 39679;
        }
        Button button1;
        (button1 = new Button((byte) 3, 139, 142, 28, 21)).style = 3;
        button1.setLabel(GameTexts.getCombatRoomText(GameTexts.COMBAT_CLEAR_BUTTON));
        Button button2;
        (button2 = new Button((byte) 2, 139, 168, 28, 21)).style = 4;
        button2.setLabel(GameTexts.getCombatRoomText(GameTexts.COMBAT_FIGHT_BUTTON));
        // Links the three fields vertically, then the fields to the two buttons and the buttons to
        // each other, so focus moves between them by direction.
        petButtons[0].linkTo(petButtons[1], (byte) 3, true);
        petButtons[1].linkTo(petButtons[2], (byte) 3, true);
        petButtons[0].linkTo(button1, (byte) 1, true);
        petButtons[1].linkTo(button1, (byte) 1, false);
        petButtons[2].linkTo(button2, (byte) 1, true);
        button1.linkTo(button2, (byte) 3, true);
        setActiveDialog(petButtons[0]);
        // Keeps a reference to the right-hand button so hookState can switch its colour between
        // grey and white.
        menu = MapScene.createRightButton(GameTexts.getMenuText(8));
        mainPanel.addChild(menu);
        mainPanel.addChild(panelBox);
        mainPanel.addChild(label1);
        mainPanel.addChild(label2);
        mainPanel.addChild(playerGauge);
        mainPanel.addChild(enemyGauge);
        mainPanel.addChild(panelBox2);
        mainPanel.addChild(label3);
        mainPanel.addChild(label4);
        mainPanel.addChildren(petButtons);
        mainPanel.addChildren(petSlotIcons);
        mainPanel.addChild(button1);
        mainPanel.addChild(button2);
        return mainPanel;
    }

    /**
     * Builds the skill list shown when a slot is being filled, with columns for icon, name and
     * cost. It runs from loadPets, once playerPet is known.
     */
    private LabelPanel buildResultPanel() {
        resultPanel = new LabelPanel(GameTexts.getCombatRoomText(GameTexts.COMBAT_SKILL_LIST_TITLE));
        String[] headers = {
                GameTexts.getCombatRoomText(GameTexts.COMBAT_COLUMN_ICON),
                GameTexts.getCombatRoomText(GameTexts.COMBAT_COLUMN_NAME),
                GameTexts.getCombatRoomText(GameTexts.COMBAT_COLUMN_COST)};
        String[] kinds = {"IMAGEINDEX", "STRING", "STRING"};
        // Uses one row per skill slot of the player pet, or 8 rows when no pet is set.
        byte rows = playerPet != null ? playerPet.slotCount : (byte) 8;
        int[] rowHeights = new int[rows];
        int[] columnWeights = new int[3];
        for (int idx = 0; idx < rows; idx++) {
            rowHeights[idx] = 14;
        }
        columnWeights[0] = 22;
        columnWeights[1] = 69;
        columnWeights[2] = 46;
        // The table grows with its rows. For example, 8 rows of 14 px give 37 + 8 × 14 = 149 px.
        int tableHeight = 37 + (rows * rowHeights[0]);
        resultTable = new ListTable(7, 25, 163, tableHeight, rows, kinds, headers);
        resultTable.setColumnWeights(columnWeights);
        resultTable.setScrollBarShown(true);
        resultPanel.addChild(resultTable);
        resultPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        return resultPanel;
    }

    private void buildExpGauge() {
        expGauge = new ProgressBar(0xFF5757, 114, 95, 52, 15, 2);
        expGauge.showFraction = false;
    }

    private void clearMainPanel() {
        mainPanel = null;
        playerGauge = null;
        enemyGauge = null;
        petButtons = null;
        petSlotIcons = null;
        menu = null;
    }

    private void clearResultPanel() {
        resultPanel = null;
        resultTable = null;
    }

    private void clearExpGauge() {
        expGauge = null;
    }

    /**
     * playerGauge shows the player pet's HP and enemyGauge shows the player pet's MP. Both read
     * only playerPet.
     */
    private void syncGauges() {
        playerGauge.setProgress(playerPet.hp, playerPet.maxHp);
        enemyGauge.setProgress(playerPet.mp, playerPet.maxMp);
    }

    /**
     * expGauge shows the enemy pet's HP. drawPets paints it with the "hp" label next to it.
     */
    private void syncExpGauge() {
        expGauge.setProgress(enemyPet.hp, enemyPet.maxHp);
    }

    /**
     * Refills the list each time the skill list opens (hookState 2). The icon column gets the
     * image id as text, the name column the entry name and the cost column the entry's version.
     */
    private void fillResultTable() {
        if (resultPanel != null && playerPet != null) {
            byte count;
            if ((count = playerPet.usedSlots) > 0) {
                resultTable.clearCells();
                RecordEntry chunk = null;
                String skillName = null;
                String costText = null;
                int levelIdx = 0;
                for (int j = 0; j < count; j++) {
                    skillName = (chunk = playerPet.getEffect((byte) j)).name;
                    costText = Integer.toString(chunk.version);
                    // category 1–5 maps to levelImageIds[0..4].
                    levelIdx = chunk.category - 1;
                    resultTable.setCell(String.valueOf(levelImageIds[levelIdx]), j, 0);
                    resultTable.setCell(skillName, j, 1);
                    resultTable.setCell(costText, j, 2);
                }
            }
            // Runs even when the pet has no skills, so the hint is cleared rather than left from
            // the last pet.
            refreshSkillInfo();
        }
    }

    /**
     * Empties all three slots and their widgets. It runs on first init and when the clear button
     * (style 3) is pressed.
     */
    private void resetSlots() {
        for (int i = 0; i < petButtons.length; i++) {
            petButtons[i].setText(GameTexts.getRoomText(GameTexts.kindFour));
            petSlotIcons[i].setIconId(-1);
        }
        for (int i = 0; i < selectedSkills.length; i++) {
            selectedSkills[i] = null;
        }
    }

    /**
     * One frame of skill selection. Input goes to the active step (main panel, cost warning or
     * skill list), then the countdown runs. The pets animate only on the main panel.
     */
    private void tickPhase() {
        if (lastKind == 0) {
            if (!GameScreen.dialogVisible) {
                handleMenuKey();
            }
            if (playerPet != null) {
                playerPet.tick();
            }
            if (enemyPet != null) {
                enemyPet.tick();
            }
        } else if (lastKind == 1) {
            if (!GameScreen.dialogVisible && handleNavigation(true, (byte) 0)) {
                clearSlots();
            }
        } else if (lastKind == 2) {
            if (!GameScreen.dialogVisible) {
                handleSkillKey();
            }
        } else if (lastKind == 3 && !GameScreen.dialogVisible) {
            handleNavigation(true, (byte) 2);
        }
        // Modes 1 and 3 have no time limit. In other modes, reaching 0 submits whatever is
        // selected.
        if (state != 1 && state != 3) {
            timer--;
            if (timer <= 0) {
                popup = null;
                hasPopup = false;
                // A selection over the MP budget is trimmed before sending, so the server never
                // gets a total above playerPet.mp from a timeout.
                if (!hasRoom()) {
                    clearSlots();
                }
                setPendingState(BN_WAIT_ROUND);
                sendResult();
            }
        }
    }

    /**
     * Clears slots from the last toward the first and stops once the total fits. At least one slot
     * is always cleared. For example, with MP 10 and costs 4, 5, 6 (total 15), clearing slot 2
     * leaves 9, so slots 0 and 1 stay.
     */
    private void clearSlots() {
        for (int idx = selectedSkills.length - 1; idx >= 0; idx--) {
            selectedSkills[idx] = null;
            petSlotIcons[idx].setIconId(-1);
            petButtons[idx].setText(GameTexts.getRoomText(GameTexts.kindFour));
            if (hasRoom()) {
                break;
            }
        }
    }

    /**
     * On event 4096 the focused widget's style decides the action. Styles 0–2 open the skill list
     * for that slot, 3 clears all slots, and 4 submits if the cost fits or shows the cost warning
     * (kind 1).
     */
    private void handleMenuKey() {
        updateDialogSelection();
        if (GameScreen.checkEvent(4096)) {
            int style;
            if ((style = activeDialog.style) == 0) {
                hookState((byte) 2);
            } else if (style == 1) {
                hookState((byte) 2);
            } else if (style == 2) {
                hookState((byte) 2);
            } else if (style == 3) {
                resetSlots();
            } else if (style == 4) {
                if (hasRoom()) {
                    setPendingState(BN_WAIT_ROUND);
                    sendResult();
                } else {
                    hookState((byte) 1);
                }
            }
            // Stored after the hookState calls above, so by the time the skill list reacts,
            // selectedSlot already names the slot being filled.
            selectedSlot = (byte) style;
        }
    }

    /**
     * Event 8192 moves the list up and 16384 moves it down, each refreshing the hint. 4096 or 1024
     * picks the highlighted skill and 2048 returns to the main panel.
     */
    private void handleSkillKey() {
        RecordEntry skill;
        if (GameScreen.checkEvent(8192)) {
            resultTable.moveUp();
            refreshSkillInfo();
            return;
        }
        if (GameScreen.checkEvent(16384)) {
            resultTable.moveDown();
            refreshSkillInfo();
            return;
        }
        if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            if ((skill = selectedRecord()) == null) {
                return;
            }
            // If the skill would push the total cost above the pet's MP, the slot is left as it
            // was and warning dialog 3 is shown.
            if (!tryAddSkill(skill)) {
                hookState((byte) 3);
            } else {
                placeSkill(skill);
                // Moves focus to the next slot after a pick. After the third slot (index 2) it
                // jumps from 3 to 4, the style value of the fight button.
                selectedSlot++;
                if (selectedSlot == 3) {
                    selectedSlot = 4;
                }
                hookState((byte) 0);
            }
            return;
        }
        if (GameScreen.checkEvent(2048)) {
            hookState((byte) 0);
        }
    }

    /**
     * Returns null when no valid row is highlighted, for example with an empty list or a
     * selectedRow of -1.
     */
    private RecordEntry selectedRecord() {
        int row = resultTable.selectedRow;
        RecordEntry entry = null;
        if (row >= 0 && row < playerPet.usedSlots) {
            entry = playerPet.getEffect((byte) row);
        }
        return entry;
    }

    private void refreshSkillInfo() {
        RecordEntry entry;
        if ((entry = selectedRecord()) != null) {
            resultTable.setHint(entry.description);
        } else {
            resultTable.setHint(null);
        }
    }

    /**
     * Only slots 0–2 have widgets. Any other selectedSlot leaves the panel unchanged.
     */
    private void placeSkill(RecordEntry entry) {
        String name = entry.name;
        int levelIdx = entry.category - 1;
        TextInputField field = null;
        ItemSlot slot = null;
        if (selectedSlot == 0) {
            field = petButtons[0];
            slot = petSlotIcons[0];
        } else if (selectedSlot == 1) {
            field = petButtons[1];
            slot = petSlotIcons[1];
        } else if (selectedSlot == 2) {
            field = petButtons[2];
            slot = petSlotIcons[2];
        }
        if (field != null) {
            field.setText(name);
        }
        if (slot != null) {
            slot.setIconId(levelImageIds[levelIdx]);
        }
    }

    // Reject if total cost exceeds MP pool
    private boolean tryAddSkill(RecordEntry entry) {
        boolean flag = false;
        int cost;
        // For example, with MP 10 and slots costing 3 and 5, adding a 2-cost skill to the empty
        // third slot gives 10 and is accepted, while a 3-cost skill gives 11 and is rejected.
        if ((cost = costWith(entry)) <= playerPet.mp) {
            selectedSkills[selectedSlot] = entry;
            flag = true;
        }
        return flag;
    }

    // Whether the total cost of the selected skills fits the player pet's MP
    private boolean hasRoom() {
        boolean flag = false;
        int total;
        // Shared by the fight button, the timeout path and clearSlots's stop test.
        if ((total = totalCost()) <= playerPet.mp) {
            flag = true;
        }
        return flag;
    }

    /**
     * Gives the total cost as if entry replaced whatever sits in selectedSlot. For example, slots
     * costing 3 and 5 with slot 1 selected and a 2-cost entry give 8 − 5 + 2 = 5. A null entry
     * gives the plain total.
     */
    private int costWith(RecordEntry entry) {
        int total = totalCost();
        if (entry != null) {
            byte slot;
            if ((slot = this.selectedSlot) >= 0 && slot < this.selectedSkills.length &&
                    this.selectedSkills[slot] != null) {
                total -= this.selectedSkills[slot].version;
            }
            total += entry.version;
        }
        return total;
    }

    /**
     * Sums the version field of every filled slot. This field is the value the list shows in its
     * cost column.
     */
    private int totalCost() {
        int total = 0;
        for (int idx = 0; idx < selectedSkills.length; idx++) {
            if (selectedSkills[idx] != null) {
                total += selectedSkills[idx].version;
            }
        }
        return total;
    }

    // Advances the round playback by one frame
    private void updateSelection() {
        // Phases that only show motion wait in nextTurn for phaseLimit frames. FS_ATK_DEF,
        // FS_SKILL_DEF, FS_DEF_DMG and FS_DMG_DMG wait in commitAction until the acting pet's
        // animation is ready. FS_ROUND_END waits for the gauges.
        switch (lastKind) {
            case FS_ATK_ATK:
            case FS_DEF_ATK:
            case FS_BOTH_ATK:
            case FS_ATK_SKILL:
                nextTurn();
                break;
            case FS_ATK_DEF:
                commitAction(true, true);
                break;
            case FS_ATK_DMG:
            case FS_DEF_DEF:
            case FS_DMG_ATK:
            case FS_DMG_DEF:
                nextTurn();
                break;
            case FS_SKILL_DEF:
                commitAction(false, false);
                break;
            case FS_DEF_DMG:
                commitAction(false, true);
                break;
            case FS_DMG_DMG:
                commitAction(true, false);
                break;
            case FS_ROUND_END:
                checkRoundReady();
                break;
        }
    }

    /**
     * Starts round roundIndex. It assigns each pet its motion and action for the round and enters
     * the player-first or enemy-first chain.
     */
    private void beginRound() {
        if (stepCount == 0) {
            hookState(FS_ROUND_END);
            return;
        }
        Pet first = null;
        Pet second = null;
        // The first mover always gets the playerAtkList/playerDefList entries and the second mover
        // the enemy entries, whichever side acts first.
        if (isPlayerFirst[roundIndex]) {
            playerTurnFirst = true;
            first = playerPet;
            second = enemyPet;
        } else {
            playerTurnFirst = false;
            first = enemyPet;
            second = playerPet;
        }
        first.setPendingMotion(playerAtkList[roundIndex]);
        first.setAction(playerDefList[roundIndex]);
        second.setPendingMotion(enemyAtkList[roundIndex]);
        second.setAction(enemyDefList[roundIndex]);
        // Only the first mover's hidden flag is set from the round data. drawPets and drawPetNames
        // skip a hidden pet in certain phases.
        first.hidden = firstHiddenList[roundIndex];
        hookState(playerTurnFirst ? FS_ATK_ATK : FS_BOTH_ATK);
    }

    // Flash health bar warning when player or enemy health drops below 20%
    private void setGauge(int value, boolean z) {
        ProgressBar bar;
        Pet target;
        (target = z ? playerPet : enemyPet).hp = value;
        // For example, with maxHp 100 the threshold is 20. HP 20 starts flashing, HP 21 stops it,
        // and HP 0 also stops it because target.hp > 0 fails.
        int fifth = target.maxHp / 5;
        if (target.hp > 0 && value <= fifth) {
            if (z) {
                playerGauge.flashing = true;
            } else {
                bar = expGauge;
                bar.flashing = true;
            }
        } else {
            bar = z ? playerGauge : expGauge;
            bar.flashing = false;
        }
    }

    // Tick both pets per-round, transition to next pending phase
    private void nextTurn() {
        playerPet.tick();
        enemyPet.tick();
        // phaseLimit 0 moves on after one frame and 3 after three. A nextPhase of FS_IDLE ends the
        // round through nextRound instead of entering another phase.
        if (++actionCounter >= phaseLimit) {
            if (nextPhase == FS_IDLE) {
                nextRound();
            } else {
                hookState(nextPhase);
            }
        }
    }

    /**
     * The first flag picks the pet and the second picks gain or damage. For example, (true, true)
     * adds playerGains to the player when it acts first, and (false, false) takes damageList HP
     * and damageBase MP from the enemy as second mover.
     */
    private void commitAction(boolean z, boolean z1) {
        playerPet.tick();
        enemyPet.tick();
        Pet target;
        // Does nothing until the pet's motion reports ready, so the phase can last several frames.
        if ((target = z ? playerPet : enemyPet).isReady()) {
            adjustHp(z, z1);
            // MP for the gain side was already spent when FS_ATK_DEF or FS_DEF_DMG started, so
            // only the damage side adjusts MP here.
            if (!z1) {
                adjustStat(z, z1);
            }
            if (z) {
                syncGauges();
                nextPhase = z1 ? FS_ATK_DMG : FS_DMG_DEF;
            } else {
                syncExpGauge();
                nextPhase = z1 ? FS_DMG_ATK : FS_DEF_DEF;
            }
            hookState(nextPhase);
        }
    }

    /**
     * Clamps the result to 0..maxHp before setGauge stores it. For example, HP 90 + 30 with max
     * 100 gives 100, and HP 10 − 25 gives 0.
     */
    private void adjustHp(boolean target, boolean heal) {
        Pet p;
        int max = (p = target ? playerPet : enemyPet).maxHp;
        int hp = p.hp;
        if (heal) {
            hp += playerGains[roundIndex];
        } else {
            hp -= damageList[roundIndex];
        }
        if (hp < 0) {
            hp = 0;
        }
        if (hp > max) {
            hp = max;
        }
        setGauge(hp, target);
    }

    /**
     * Both branches subtract, playerGainsBase for the acting pet's cost and damageBase for the
     * target's loss. The result is clamped to 0..maxMp.
     */
    private void adjustStat(boolean target, boolean deplete) {
        Pet p;
        int max = (p = target ? playerPet : enemyPet).maxMp;
        int mp = p.mp;
        if (deplete) {
            mp -= playerGainsBase[roundIndex];
        } else {
            mp -= damageBase[roundIndex];
        }
        if (mp < 0) {
            mp = 0;
        }
        if (mp > max) {
            mp = max;
        }
        p.mp = mp;
    }

    /**
     * slideOffset drops by one per round, so the badge cell tracks how many rounds remain. When
     * roundIndex reaches stepCount, playback ends at FS_ROUND_END.
     */
    private void nextRound() {
        roundIndex++;
        slideOffset--;
        if (roundIndex >= stepCount) {
            hookState(FS_ROUND_END);
        } else {
            beginRound();
        }
    }

    // Wait for all gauge animations before round transition
    private void checkRoundReady() {
        if (playerGauge.isAtTarget() && enemyGauge.isAtTarget() && expGauge.isAtTarget()) {
            // Only battleType 0 leads to another selection turn. Any other value waits in
            // BN_RESULT for onRestore. actionPoints stops at 127, the largest byte value.
            if (battleType == 0) {
                if (actionPoints < 127) {
                    actionPoints++;
                }
                setPendingState(BN_SELECT);
            } else {
                setPendingState(BN_RESULT);
            }
        }
    }

    // Forward scroll input to battle result panel
    private void updateResult() {
        switch (lastKind) {
            // Dialog 30 takes no input. The move to 31 or 32 comes only from onRestore.
            case 30:
                return;
            case 31:
            case 32:
                if (GameScreen.checkEvent(8192)) {
                    ScrollText scroll = (ScrollText) panel.findByTag(DIALOG_STYLE);
                    scroll.scrollUp();
                    return;
                }
                if (GameScreen.checkEvent(16384)) {
                    ScrollText scroll = (ScrollText) panel.findByTag(DIALOG_STYLE);
                    scroll.scrollDown();
                    return;
                }
                if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
                    if (lastKind == 31) {
                        // Without a level-up for either pet, confirming goes straight to
                        // proceedNext. Otherwise a text is built for dialog 33 first.
                        if (!isLevelUp && secondLevelUp != 2) {
                            proceedNext();
                            break;
                        }
                        String text1 = "";
                        String text2 = "";
                        // The pet from MapScene.currentDialog(false) supplies the speed value for
                        // the second paragraph, which is used only when secondLevelUp is 2.
                        Pet secondaryPet = MapScene.currentDialog(false);
                        if (isLevelUp) {
                            text1 = new StringBuffer("\u606d\u559c\uff0c\u60a8\u7684\u4e3b\u5ba0\u5347\u5230")
                                    .append(playerPet.speed)
                                    .append("\u7ea7!")
                                    .append("\u83b7\u5f97\u53ef\u5206\u914d\u70b9\u6570\uff0c\u53ef\u5728\u5ba0\u7269\u5c5e\u6027\u754c\u9762\u5206\u914d\n")
                                    .toString();
                        }
                        if (secondLevelUp == 2) {
                            text2 = new StringBuffer("\u606d\u559c\uff0c\u60a8\u7684\u526f\u5ba0\u5347\u5230")
                                    .append(secondaryPet.speed)
                                    .append("\u7ea7!")
                                    .append("\u83b7\u5f97\u53ef\u5206\u914d\u70b9\u6570\uff0c\u53ef\u5728\u5ba0\u7269\u5c5e\u6027\u754c\u9762\u5206\u914d\n")
                                    .toString();
                        }
                        // Joins the paragraphs for the main and the secondary pet. Either may be
                        // empty.
                        resultText = new StringBuffer(String.valueOf(text1)).append(text2).toString();
                        hookState((byte) 33);
                        break;
                    }
                    if (lastKind == 32) {
                        exitBattle();
                    }
                }
                break;
            case 33:
                if (GameScreen.checkEvent(2048)) {
                    return;
                }
                // Event 2048 is ignored in dialog 33. handleNavigation reporting a confirm
                // continues the sequence.
                if (handleNavigation(true, (byte) 31)) {
                    proceedNext();
                    break;
                }
                break;
        }
    }

    /**
     * dispose comes first, which sets pendingState to 7 so no further frame of this scene draws or
     * reads cleared widgets. Then the screen switches to returnMode and the session mode is
     * updated, passing whether the mode was 3.
     */
    private void exitBattle() {
        dispose();
        GameScreen.setScreen(returnMode);
        PlayerList.getInstance().resetMarks();
        boolean flag = state == 3;
        GameSession.getInstance().setModeInternal(GameSession.getInstance().stage, flag);
        HelpNode.setEnabled(false);
    }

    // Leave the battle on confirm
    private void updateExitWait() {
        if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            exitBattle();
        }
    }

    // Scroll the reward text, proceed on confirm
    private void updateFinish() {
        if (GameScreen.checkEvent(8192)) {
            ScrollText scroll = (ScrollText) panel.findByTag(DIALOG_STYLE);
            scroll.scrollUp();
            return;
        }
        if (GameScreen.checkEvent(16384)) {
            ScrollText scroll = (ScrollText) panel.findByTag(DIALOG_STYLE);
            scroll.scrollDown();
            return;
        }
        if (GameScreen.checkEvent(4096)) {
            proceedNext();
        }
    }

    private void proceedNext() {
        // For example, in mode 1 (maxPhase 3) with phaseCounter 1, this returns to BN_WAIT_START
        // to request the next battle. With phaseCounter 3 it exits.
        if (phaseCounter >= maxPhase) {
            exitBattle();
        } else {
            setPendingState(BN_WAIT_START);
        }
    }

    /**
     * Resets the action points to 1 and the reward flag to 0 at the start of each mode and each
     * waiting phase.
     */
    private void resetTimers() {
        actionPoints = 1;
        rewardFlag = 0;
    }

    private void drawPlayback(Graphics g) {
        // At FS_ROUND_END, roundIndex equals stepCount, so drawRoundLabel would index past roundLabels and
        // isPlayerFirst. The badge and label are skipped in that phase for this reason.
        if (lastKind != FS_ROUND_END) {
            drawLevelBadge(g);
            drawRoundLabel(g);
        }
        // Damage numbers appear in FS_ATK_DMG (gain at player), FS_DEF_DEF (damage at enemy),
        // FS_DMG_ATK (gain at enemy) and FS_DMG_DEF (damage at player), each right after
        // commitAction applied that value.
        switch (lastKind) {
            case FS_ATK_ATK:
            case FS_ATK_DEF:
                drawPets(g, false, false);
                break;
            case FS_ATK_DMG:
                drawPets(g, true, false);
                drawDamage(g, true, true);
                break;
            case FS_DEF_ATK:
            case FS_SKILL_DEF:
                drawPets(g, true, false);
                break;
            case FS_DEF_DEF:
                drawPets(g, true, false);
                drawDamage(g, false, false);
                break;
            case FS_BOTH_ATK:
            case FS_DEF_DMG:
                drawPets(g, false, false);
                break;
            case FS_DMG_ATK:
                drawPets(g, false, true);
                drawDamage(g, false, true);
                break;
            case FS_ATK_SKILL:
            case FS_DMG_DMG:
                drawPets(g, false, true);
                break;
            case FS_DMG_DEF:
                drawPets(g, false, true);
                drawDamage(g, true, false);
                break;
            case FS_ROUND_END:
                drawPets(g, true, true);
                drawPetNames(g);
                break;
        }
        mainPanel.paint(g);
    }

    /**
     * The parameter names are misleading. Both flags mean "hide the pet if it is hidden": the
     * first for the player and the second for the enemy. expGauge and its label are drawn in every
     * case.
     */
    private void drawPets(Graphics g, boolean playerOnly, boolean enemyOnly) {
        if (playerPet != null && (!playerOnly || !playerPet.hidden)) {
            for (int idx = 0; idx < 3; idx++) {
                statusIcons[idx].paint(g);
            }
            playerPet.paint(g);
        }
        if (enemyPet != null && (!enemyOnly || !enemyPet.hidden)) {
            for (int idx = 3; idx < 6; idx++) {
                statusIcons[idx].paint(g);
            }
            // The enemy's name is drawn just right of the screen centre at y = 33.
            int midX = GameScreen.screenWidth / 2 + 4;
            UiPainter.drawText(g, enemyPet.name, midX, 33, 0, 0xffffff, 20);
            enemyPet.paint(g);
        }
        expGauge.paint(g);
        Util.drawText(106, 100, g, "hp");
    }

    private void drawRoundLabel(Graphics g) {
        int x;
        int y;
        int size;
        // The label sits just left of centre when the player acts first and just right of it
        // otherwise. The two branches pass different last arguments (24 vs 20) to
        // UiPainter.drawText.
        if (isPlayerFirst[roundIndex]) {
            x = GameScreen.screenWidth / 2 - 4;
            y = 32 + GameScreen.lineHeight + 2;
            size = 24;
        } else {
            x = GameScreen.screenWidth / 2 + 4;
            y = 32 + GameScreen.lineHeight + 2;
            size = 20;
        }
        int fontSize;
        fontSize = size;
        UiPainter.drawText(g, roundLabels[roundIndex], x, y, 0, 0xffffff, fontSize);
    }

    /**
     * Steps 0 and 1 show the pets with the main panel, and 1 adds the cost warning on top. Steps 2
     * and 3 show the skill list, and 3 adds its warning.
     */
    private void drawPrepare(Graphics g) {
        LabelPanel current;
        switch (lastKind) {
            case 0:
                drawPets(g, false, false);
                drawPetNames(g);
                mainPanel.paint(g);
                break;
            case 1:
                drawPets(g, false, false);
                drawPetNames(g);
                current = mainPanel;
                current.paint(g);
                drawPanel(g);
                break;
            case 2:
                resultPanel.paint(g);
                break;
            case 3:
                current = resultPanel;
                current.paint(g);
                drawPanel(g);
                break;
        }
        // The countdown appears only on the main panel or its cost warning, and not in modes 1 and
        // 3, which have no time limit.
        if (state != 1 && state != 3 && (lastKind == 0 || lastKind == 1)) {
            drawTimer(g);
        }
    }

    private void drawExchange(Graphics g) {
        drawPets(g, false, false);
        drawPetNames(g);
        mainPanel.paint(g);
        drawPanel(g);
    }

    /**
     * The map is skipped while the skill list (steps 2 or 3) covers the screen. Every other state
     * draws it.
     */
    private void drawBackground(Graphics g) {
        boolean flag = true;
        switch (pendingState) {
            case BN_SELECT:
                if (lastKind == 2 || lastKind == 3) {
                    flag = false;
                }
                break;
        }
        if (flag) {
            super.paintScene(g);
        }
    }

    private void drawOverlay(Graphics g) {
        boolean flag = true;
        switch (pendingState) {
            case BN_SELECT:
                if (lastKind == 2 || lastKind == 3) {
                    flag = false;
                }
                break;
        }
        if (flag) {
            StatusOverlay.paint(g);
        }
    }

    /**
     * Fills a 3 px black column centred on the screen across its full height, separating the two
     * pets.
     */
    private static void drawDivider(Graphics g) {
        g.setColor(0);
        g.fillRect(GameScreen.screenWidth / 2 - 1, 0, 3, GameScreen.screenHeight);
    }

    private void drawResult(Graphics g) {
        drawPets(g, true, true);
        drawPetNames(g);
        mainPanel.paint(g);
        drawPanel(g);
    }

    // Scrolling damage/healing numbers
    private void drawDamage(Graphics g, boolean target, boolean healing) {
        // A number shows for four frames per phase. effectFrames counts up inside this paint
        // method and setFocus resets it to 0.
        if (effectFrames >= 4) {
            return;
        }
        effectFrames++;
        // The text rises 4 px per frame from 36 px above the pet: −36, −40, −44, then −48.
        int rise = -32 - effectFrames * 4;
        int posX;
        Pet p;
        if (target) {
            posX = playerPet.posX;
            p = playerPet;
        } else {
            posX = enemyPet.posX;
            p = enemyPet;
        }
        int posYOffset = p.posY + rise;
        int color;
        int amount;
        StringBuffer buffer;
        if (healing) {
            color = 65280; // Green
            amount = playerGains[roundIndex];
            buffer = new StringBuffer("+ ");
        } else {
            color = critFlag[roundIndex] ? 16711935 : 16711680; // Magenta for crit, red for normal
            amount = damageList[roundIndex];
            buffer = new StringBuffer("- ");
        }
        String amountText = buffer.append(String.valueOf(amount)).toString();
        // A zero amount draws nothing. On a critical round, a second line sits one font height
        // above the number.
        if (amount != 0) {
            UiPainter.drawText(g, amountText, posX, posYOffset, color, 0, 65);
            if (critFlag[roundIndex]) {
                UiPainter.drawText(g, "\u81f4\u547d\u4e00\u51fb", posX,
                        posYOffset - GameScreen.fonts[1].getHeight(), color, 0, 65);
            }
        }
    }

    /**
     * Draws one 18×18 cell from bigNumberImage, picked by slideOffset, at (79, 67).
     */
    private void drawLevelBadge(Graphics g) {
        Util.drawCell(g, bigNumberImage, 18, 18, 0, slideOffset, 79, 67, Util.TRANS_NONE);
    }

    private void drawRoundCounter(Graphics g) {
        // For example, in mode 1 during the second of three battles the text ends in "2/3".
        String text = new StringBuffer(String.valueOf(GameTexts.getCombatRoomText(GameTexts.COMBAT_ROUND_LABEL)))
                .append(phaseCounter)
                .append("/")
                .append(maxPhase)
                .toString();
        UiPainter.drawText(g, text, 2, 25, 0, 0xffffff, 20);
    }

    private void drawActionPoints(Graphics g) {
        // With rewardFlag 1 the value shown is actionPoints − 10. For example, 13 gives "3/10"
        // followed by the suffix text. Otherwise actionPoints is shown with "/10".
        int points = actionPoints;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(GameTexts.getCombatRoomText(GameTexts.COMBAT_POINTS_LABEL));
        StringBuffer sbRef;
        String suffix;
        if (rewardFlag == 1) {
            points -= 10;
            buffer.append(points);
            buffer.append("/10");
            sbRef = buffer;
            suffix = GameTexts.getCombatRoomText(GameTexts.COMBAT_POINTS_SUFFIX);
        } else {
            buffer.append(points);
            sbRef = buffer;
            suffix = "/10";
        }
        sbRef.append(suffix);
        UiPainter.drawText(g, buffer.toString(), 2, 38, 0, 0xffffff, 20);
    }

    private void drawTimer(Graphics g) {
        // Integer division by 7. For example, timer 210 shows 30, 20 shows 2, and 6 shows 0.
        int seconds = timer / 7;
        String text = new StringBuffer(String.valueOf(GameTexts.getCombatRoomText(GameTexts.COMBAT_TIME_LABEL)))
                .append(seconds)
                .append("\u79d2")
                .toString();
        UiPainter.drawText(g, text, 2, 24, 0, 0xffffff, 20);
    }

    private void drawPetNames(Graphics g) {
        int px = playerX - 10;
        int py = playerY - 49;
        int ex = enemyX - 10;
        int ey = enemyY - 49;
        boolean showPlayer = true;
        boolean showEnemy = true;
        // The hidden flags hide a name only in FS_ROUND_END and BN_RESULT. In other states both
        // numbers are drawn.
        if ((pendingState == BN_PLAYBACK && lastKind == FS_ROUND_END) || pendingState == BN_RESULT) {
            if (playerPet != null && playerPet.hidden) {
                showPlayer = false;
            }
            if (enemyPet != null && enemyPet.hidden) {
                showEnemy = false;
            }
        }
        if (showPlayer) {
            drawNumber(g, px, py, playerPet.speed, 36);
        }
        if (showEnemy) {
            drawNumber(g, ex, ey, enemyPet.speed, 36);
        }
    }

    /**
     * Draws tiles 6, 7 and 8 as a fixed prefix, then each decimal digit d as tile 9 + d, spaced 5
     * px apart. For example, value 12 draws tiles 10 and 11 at x + 15 and x + 20.
     */
    private static void drawNumber(Graphics g, int x, int y, byte value, int size) {
        Util.drawTile(g, 6, x, y, size);
        Util.drawTile(g, 7, x + 5, y, size);
        Util.drawTile(g, 8, x + 10, y, size);
        String text = String.valueOf(value);
        int length = text.length();
        for (int i = 0; i < length; i++) {
            Character ch;
            Util.drawTile(g, 9 + Integer.parseInt((ch = new Character(text.charAt(i))).toString()),
                    x + 15 + (i * 5), y, size);
        }
    }

    /**
     * The centre divider is drawn in every battle state except the skill-list steps of selection.
     */
    private void drawBackdrop(Graphics g) {
        boolean shouldDraw = false;
        switch (pendingState) {
            case BN_WAIT_START:
            case BN_WAIT_ROUND:
            case BN_PLAYBACK:
            case BN_RESULT:
            case BN_EXIT:
            case BN_REWARD:
                shouldDraw = true;
                break;
            case BN_SELECT:
                if (lastKind == 0) {
                    shouldDraw = true;
                    break;
                }

        }
        if (shouldDraw) {
            drawDivider(g);
        }
    }

    /**
     * Reads one fixed-order record: enemy code, speed and HP, then player HP max and MP, battle
     * id, map id, then name, facing, level and stance for each side. The read order must match the
     * sender exactly.
     */
    private void loadPets(DataInputStream stream) throws IOException {
        if (stream == null) {
            return;
        }
        short enemyCode = stream.readShort();
        byte enemySpeed = stream.readByte();
        int enemyHpMax = stream.readInt();
        int enemyHp = stream.readInt();
        int playerHpMax = stream.readInt();
        int playerMp = stream.readInt();
        battleId = stream.readInt();
        mapId = stream.readByte();
        String playerName = stream.readUTF();
        int playerFacing = stream.readInt();
        int playerLevel = stream.readInt();
        int playerStance = stream.readInt();
        String enemyName = stream.readUTF();
        int enemyFacing = stream.readInt();
        int enemyLevel = stream.readInt();
        int enemyStance = stream.readInt();
        // The enemy pet is reused across battles when present. maxHp is set before setGauge so the
        // 20% flash threshold uses the new maximum.
        if (enemyPet == null) {
            enemyPet = new Pet();
        }
        enemyPet.code = enemyCode;
        enemyPet.maxHp = enemyHpMax;
        setGauge(enemyHp, false);
        enemyPet.speed = enemySpeed;
        enemyPet.setType((short) 0);
        // The player pet comes from MapScene.currentDialog(true), or is a new Pet when that
        // returns null. Its HP starts full, at playerHpMax.
        playerPet = MapScene.currentDialog(true);
        if (playerPet == null) {
            playerPet = new Pet();
        }
        playerPet.maxHp = playerHpMax;
        playerPet.maxMp = playerMp;
        setGauge(playerHpMax, true);
        playerPet.mp = playerMp;
        playerPet.setType((short) 0);
        playerPet.name = playerName;
        playerPet.facing = (byte) playerFacing;
        playerPet.level = (byte) playerLevel;
        playerPet.stance = (byte) playerStance;
        enemyPet.name = enemyName;
        enemyPet.facing = (byte) enemyFacing;
        enemyPet.level = (byte) enemyLevel;
        enemyPet.stance = (byte) enemyStance;
        // Icon ids are built from fixed bases plus the read values: 1100 + level, 1200 + facing
        // and 1000 + stance for each side.
        statusIcons[0] = new ItemSlot(1100 + playerLevel, 2, 44, 14, 14);
        statusIcons[1] = new ItemSlot(1200 + playerFacing, 2, 61, 14, 14);
        statusIcons[2] = new ItemSlot(1000 + playerStance, 2, 78, 14, 14);
        statusIcons[3] = new ItemSlot(1100 + enemyLevel, 160, 44, 14, 14);
        statusIcons[4] = new ItemSlot(1200 + enemyFacing, 160, 61, 14, 14);
        statusIcons[5] = new ItemSlot(1000 + enemyStance, 160, 78, 14, 14);
        // Rebuilt for every battle because the row count depends on the player pet's slotCount.
        buildResultPanel();
    }

    /**
     * Each loaded battle counts toward maxPhase, and the scene goes straight into skill selection.
     */
    public final void onLoad(DataInputStream stream) throws Exception {
        loadPets(stream);
        phaseCounter++;
        setPendingState(BN_SELECT);
    }

    public final void loadRounds(DataInputStream stream) throws Exception {
        // The message is dropped unread unless the battle screen is on top and the scene is
        // waiting for round data (BN_WAIT_ROUND). A late or repeated message cannot restart playback.
        if (GameScreen.getRecentScreen(0) != 61) {
            return;
        }
        if (pendingState != BN_WAIT_ROUND) {
            return;
        }
        if (stream == null) {
            return;
        }
        actionPoints = stream.readByte();
        rewardFlag = stream.readByte();
        stream.readInt();
        stream.readInt();
        playerScore = stream.readInt();
        enemyScore = stream.readInt();
        stream.readInt();
        playerBonus = stream.readInt();
        int rounds = stream.readInt();
        // Each round record takes at least 25 bytes of the remaining message
        if (rounds < 0 || rounds > stream.available() / 25) {
            throw new IOException("round count " + rounds);
        }
        // stepCount sizes every per-round array below, so playback indexing by roundIndex stays
        // within them as long as roundIndex < stepCount.
        stepCount = rounds;
        slideOffset = stream.readInt();
        isPlayerFirst = new boolean[stepCount];
        playerAtkList = new byte[stepCount];
        playerDefList = new byte[stepCount];
        enemyAtkList = new byte[stepCount];
        enemyDefList = new byte[stepCount];
        firstHiddenList = new boolean[stepCount];
        critFlag = new boolean[stepCount];
        playerGains = new int[stepCount];
        playerGainsBase = new int[stepCount];
        damageList = new int[stepCount];
        damageBase = new int[stepCount];
        roundLabels = new String[stepCount];
        for (int idx = 0; idx < stepCount; idx++) {
            isPlayerFirst[idx] = stream.readBoolean();
            playerAtkList[idx] = stream.readByte();
            playerDefList[idx] = stream.readByte();
            enemyAtkList[idx] = stream.readByte();
            enemyDefList[idx] = stream.readByte();
            firstHiddenList[idx] = stream.readBoolean();
            critFlag[idx] = stream.readBoolean();
            playerGains[idx] = stream.readInt();
            playerGainsBase[idx] = stream.readInt();
            damageList[idx] = stream.readInt();
            damageBase[idx] = stream.readInt();
            roundLabels[idx] = stream.readUTF();
        }
        // battleType comes after the rounds and decides, once playback ends, whether another turn
        // follows.
        battleType = stream.readByte();
        setPendingState(BN_PLAYBACK);
    }

    /**
     * Applies the end-of-battle update to the session and both pets before checking the screen and
     * state. The stream is therefore fully consumed even when no dialog follows.
     */
    public final void onRestore(DataInputStream stream) throws Exception {
        if (stream == null) {
            return;
        }
        Pet playerCopy = MapScene.currentDialog(true);
        Pet enemyCopy = MapScene.currentDialog(false);
        battleType = stream.readByte();
        opponentName = stream.readUTF();
        isLevelUp = stream.readBoolean();
        stream.readBoolean();
        stream.readBoolean();
        // With battleType 0 only the header is read. Otherwise the message also carries money,
        // item slots and full stats for the player pet.
        if (battleType != 0) {
            hero = GameSession.getInstance();
            hero.count = stream.readInt();
            hero.money = stream.readLong();
            int firstEntryId = stream.readInt();
            int firstSlot = stream.readInt();
            int secondEntryId = stream.readInt();
            int secondSlot = stream.readInt();
            // A slot of -1 means no item for that entry, and the session slot is left as it was.
            if (firstSlot != -1) {
                hero.slots.setSlot(firstSlot, ResourceTable.getInstance().getEntry(firstEntryId));
            }
            if (secondSlot != -1) {
                hero.slots.setSlot(secondSlot, ResourceTable.getInstance().getEntry(secondEntryId));
            }
            stream.readLong();
            playerCopy.mood = stream.readByte();
            playerCopy.strength = (byte) stream.readInt();
            playerCopy.wisdom = (byte) stream.readInt();
            playerCopy.luck = (byte) stream.readInt();
            playerCopy.agility = (byte) stream.readInt();
            stream.readLong();
            playerCopy.speed = (byte) stream.readInt();
            playerCopy.hunger = stream.readInt();
            playerCopy.thirst = stream.readInt();
            playerCopy.happiness = stream.readInt();
            playerCopy.health = stream.readInt();
            playerCopy.energy = stream.readInt();
            playerCopy.attack = stream.readInt();
            playerCopy.defense = stream.readInt();
            playerCopy.agilityBonus = stream.readInt();
            playerCopy.maxHp = stream.readInt();
            playerCopy.maxMp = stream.readInt();
            stream.readInt();
            stream.readInt();
            playerCopy.exp = stream.readInt();
            stream.readInt();
            stream.readInt();
            playerCopy.tier = (byte) stream.readInt();
            playerCopy.color = (byte) stream.readInt();
            // 0 ends the record, 1 carries only a tier update for the second pet, and 2 carries
            // its full stat block. updateResult uses 2 to add the second level-up paragraph.
            secondLevelUp = stream.readByte();
            if (secondLevelUp != 0) {
                if (secondLevelUp == 1) {
                    stream.readLong();
                    enemyCopy.tier = (byte) stream.readInt();
                } else if (secondLevelUp == 2) {
                    stream.readLong();
                    enemyCopy.mood = stream.readByte();
                    enemyCopy.strength = (byte) stream.readInt();
                    enemyCopy.wisdom = (byte) stream.readInt();
                    enemyCopy.luck = (byte) stream.readInt();
                    enemyCopy.agility = (byte) stream.readInt();
                    stream.readLong();
                    enemyCopy.speed = (byte) stream.readInt();
                    enemyCopy.hunger = stream.readInt();
                    enemyCopy.thirst = stream.readInt();
                    enemyCopy.happiness = stream.readInt();
                    enemyCopy.health = stream.readInt();
                    enemyCopy.energy = stream.readInt();
                    enemyCopy.attack = stream.readInt();
                    enemyCopy.defense = stream.readInt();
                    enemyCopy.agilityBonus = stream.readInt();
                    enemyCopy.maxHp = stream.readInt();
                    enemyCopy.maxMp = stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    enemyCopy.exp = stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    enemyCopy.tier = (byte) stream.readInt();
                    enemyCopy.color = (byte) stream.readInt();
                }
            }
        }
        // The result dialog opens only while the battle screen is current and the scene is waiting
        // in BN_RESULT. It plays sound 9 and shows dialog 31 for battleType 1, or sound 10 and
        // dialog 32 for battleType 2.
        if (GameScreen.getRecentScreen(0) != 61) {
            return;
        }
        if (pendingState != BN_RESULT) {
            return;
        }
        byte nextMode;
        if (battleType == 1) {
            SoundManager.getInstance().play((byte) 9, 1);
            nextMode = 31;
        } else if (battleType == 2) {
            SoundManager.getInstance().play((byte) 10, 1);
            nextMode = 32;
        } else {
            return;
        }
        hookState(nextMode);
    }

    /**
     * Reads the reward record: result text, mood, one item slot (skipped when -1), money, count,
     * tier and colour. The fields must be read in exactly this order.
     */
    private void loadPlayerPet(DataInputStream stream) throws IOException {
        if (stream == null) {
            return;
        }
        hero = GameSession.getInstance();
        playerPet = MapScene.currentDialog(true);
        if (playerPet == null) {
            playerPet = new Pet();
        }
        stream.readByte();
        resultText = stream.readUTF();
        stream.readBoolean();
        playerPet.mood = stream.readByte();
        int entryId = stream.readInt();
        int slot = stream.readInt();
        if (slot != -1) {
            hero.slots.setSlot(slot, ResourceTable.getInstance().getEntry(entryId));
        }
        hero.money = stream.readLong();
        hero.count = stream.readInt();
        stream.readLong();
        playerPet.tier = (byte) stream.readInt();
        playerPet.color = (byte) stream.readInt();
    }

    /**
     * Counts the reward as a step toward maxPhase, then shows the reward dialog, whose confirm
     * goes through proceedNext.
     */
    public final void onRestorePlayer(DataInputStream stream) throws Exception {
        loadPlayerPet(stream);
        phaseCounter++;
        setPendingState(BN_REWARD);
    }

    private void sendResult() {
        int length;
        String[] codes = new String[length = selectedSkills.length];
        for (int i = 0; i < length; i++) {
            String[] codeArr;
            int idx;
            String code;
            if (selectedSkills[i] != null) {
                int id;
                // Ids below 10 are padded to two digits: id 7 becomes "CS07" and id 12 becomes
                // "CS12". An empty slot is sent as "CS".
                if ((id = selectedSkills[i].getIntId()) < 10) {
                    code = new StringBuffer("CS0").append(id).toString();
                    idx = i;
                    codeArr = codes;
                } else {
                    code = new StringBuffer("CS").append(id).toString();
                    idx = i;
                    codeArr = codes;
                }
            } else {
                code = "CS";
                idx = i;
                codeArr = codes;
            }
            codeArr[idx] = code;
        }
        // The message carries mapId, battleId and then all three codes in slot order.
        NetworkThread.session.begin(0, 9, 2);
        NetworkThread.session.writeByte(mapId);
        NetworkThread.session.writeInt(battleId);
        for (int i = 0; i < length; i++) {
            NetworkThread.session.writeUTF(codes[i]);
        }
        NetworkThread.session.end();
    }

    private void sendRewards() {
        // Requests the next battle in a sequence. The battle number sent is phaseCounter + 1.
        NetworkThread.session.begin(0, 9, 1);
        NetworkThread.session.writeByte(rewardType);
        NetworkThread.session.writeByte(rewardLevel);
        NetworkThread.session.writeByte((byte) (phaseCounter + 1));
        NetworkThread.session.writeInt(battleId);
        NetworkThread.session.end();
    }

    private static void sendFleeNotice() {
        // Carries no payload, not even battleId.
        NetworkThread.session.begin(0, 9, 24);
        NetworkThread.session.end();
    }

    private void sendSkipAck() {
        // Sent once when the outcome dialog (30) opens.
        NetworkThread.session.begin(0, 9, 25);
        NetworkThread.session.writeInt(battleId);
        NetworkThread.session.end();
    }

    private void sendTimeout() {
        // Sent by update every 75 frames throughout the battle, whatever the substate.
        NetworkThread.session.begin(0, 9, 99);
        NetworkThread.session.writeInt(battleId);
        NetworkThread.session.end();
    }
}
