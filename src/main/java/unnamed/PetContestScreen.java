/*
 * Runs a map scene with a menu-driven contest flow built as a two-level state machine.
 * pendingState picks the update and paint branch, and lastKind, set by hookState, picks the panel
 * or dialog shown. Pressing event 4096 while facing certain tiles calls setPendingState, which
 * jumps to the first hookState step of that branch. Many steps send a request through sendRequest
 * and show a cancel dialog, and onPacket then parses the server reply, fills parallel arrays and
 * calls hookState for the next screen. The fixed panels are built in initCaches and dropped in
 * dispose, while the match panel and its per-player arrays are built per match in openResult and
 * initRounds and dropped in closeResult.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Depends on fields inherited from MapScene (pendingState, lastKind, panel, caption, subtitle,
 * popup, hasPopup, activeDialog, hero). Every dialog built here reads caption and subtitle at the
 * moment hookState runs, so packet handlers set those two fields before they call hookState.
 */
public final class PetContestScreen extends MapScene {

    /**
     * pendingState 0 is the map-walking state. Only in this state is HelpNode enabled, can event
     * 2048 open the main menu, and do drawButtons get true. isPlaying also returns false here.
     */
    private static final byte STATE_IDLE = 0;

    /**
     * Set while a match request is pending; cleared when the player backs out.
     */
    private boolean waiting = false;
    /**
     * Static and filled by every constructor call with one text. drawMapLayer pairs it by index
     * with centreNpcPositions, so both arrays must keep the same length.
     */
    private static String[] centreNpcNames;
    /**
     * Positions of the NPC name labels.
     */
    private static short[][] centreNpcPositions = {{79, 252}};
    /**
     * Public shared texts read by index here: texts[0] in hookState 5, texts[1] in hookState 33
     * and texts[2] for group 9 code 46 type 0. Nothing in this class writes them.
     */
    public static String[] texts = {"", "", ""};
    /**
     * Written only by setLayout. getRankName picks a room text by it: 0, 1, or any other value.
     */
    private byte 民;
    private boolean loaded;
    /**
     * handleRankQuery accepts a pet speed in the half-open range [星Min, 星Max). The messages
     * therefore print 星Max - 1 as the top value. For example, 星Min 10 and 星Max 20 accept 10 to 19
     * and show 19.
     */
    private int 星Min;
    private int 星Max;
    /**
     * Only used as the first value inserted into buildStatusText.
     */
    private int 积分;
    /**
     * Serial number sent with a match request and echoed back by the server.
     */
    private int requestSerial = 0;
    /**
     * Map tiles handed to the scene when it is reset.
     */
    private static short[][] pairTable = {
            {2, 0}, {2, 2}, {2, 4}, {2, 6}, {2, 8}, {2, 10}, {2, 12},
            {3, 1}, {3, 3}, {3, 5}, {3, 7}, {3, 9}, {3, 11},
            {4, 4}, {4, 8}, {5, 11}, {6, 4}, {6, 8},
            {7, 0}, {7, 2}, {7, 4}, {7, 10}, {7, 12},
            {8, 1}, {8, 3}, {8, 9}, {8, 11},
            {9, 0}, {9, 2}, {9, 4}, {9, 6}, {9, 8},
            {10, 5}, {10, 7}, {11, 6}, {11, 8}, {12, 7},
            {13, 6}, {13, 8}, {13, 10}, {13, 12},
            {14, 5}, {14, 7}, {14, 9}, {14, 11}, {15, 2}
    };
    /**
     * Pet shown on the info panel. buildInfoPanel creates it if it is null and clearInfoPanel
     * drops it. updateRankSelect sets its type, and group 9 code 49 loads its data before
     * hookState 37 shows it.
     */
    private Pet 宠;
    private LabelPanel mainPanel;
    private LabelPanel contestPanel;
    private TextLabel confirmButton;
    private ListTable petList;
    /**
     * entryNames, entryScores, myScore, entryCount and timestamp all come from the group 9 code 39
     * reply. timestamp is sent back in the group 9 code 9 request.
     */
    private String[] entryNames;
    private int[] entryScores;
    private String myScore;
    private int entryCount;
    /**
     * When the reply's error flag is true these fields keep their previous values, so
     * refreshContest shows the last successful data.
     */
    private long timestamp;

    private LabelPanel rankPanel;
    private ListTable rankList;
    /**
     * Parallel arrays from group 9 code 40, each sized to petCount. They are all indexed by
     * rankList.selectedRow, so the table rows and these arrays must stay in the same order.
     */
    private String[] petNames;
    private int[] petLevels;
    private long[] petIds;
    private int petCount;
    /**
     * Echoed back unchanged in the group 9 code 10 request.
     */
    private long totalTime;

    /**
     * First row shown in the list view.
     */
    private int arrayCount;
    /**
     * Selected row in the list view.
     */
    private int listCursor;

    /**
     * The order of addChild calls in buildInfoPanel fixes child indexes. hookState 35 relies on
     * child 7 being the first focusable button.
     */
    private LabelPanel infoPanel;
    private ProgressBar levelBar;
    private ProgressBar statBar;
    private TextLabel countLabel;
    private TextLabel scoreLabel;
    private PanelBox nameLabel;
    /**
     * Range runs from CityScreen.minBid to CityScreen.maxBid in steps of 100. Its value is read
     * into pendingCost only when the group 9 code 12 request is written.
     */
    private RangeSpinner costField;
    private short[] petTypes;
    private String[] petTitles;
    private int[] petAttrA;
    private int[] petAttrB;
    private byte[] petFlags;
    private int[] petWins;
    private int[] petLosses;
    /**
     * Captured when the bid request is sent, then added to petLosses of the selected row when
     * group 9 code 42 reports kind 2.
     */
    private int pendingCost;
    /**
     * Created by hookState 37 and rendered by paintSelect while lastKind is 37. closeEvent nulls
     * it when event 2048 arrives.
     */
    private PetInfoScreen eventScreen;

    private LabelPanel listPanel;
    private ScrollText listScroll;
    private TextLabel[] rowButtons;
    private TextInputField[] rowIcons;
    private PanelBox[] rowLabels;
    private SliderBar scrollBar;
    /**
     * listTitle, listSize, listNames and listValues come from group 14 code 1. Group 14 code 11
     * may lower listSize without reallocating the arrays, so the arrays can be longer than
     * listSize.
     */
    private String listTitle;
    private byte listSize;
    private String[] listValues;
    private String[] listNames;

    private LabelPanel resultPanel;
    private ScrollText resultScroll;
    private ItemSlot[] stepIcons;
    private TextLabel stepLabel;
    /**
     * Fee for entering the contest.
     */
    public static int entryFee;
    /**
     * Must be filled by loadRoundImages before buildResultPanel runs, because that builder reads
     * one id per step icon.
     */
    private int[] iconIds;
    private Image icon;
    /**
     * Set to 23 by loadRoundImages and passed to Util.drawTile by drawSelector.
     */
    private int iconY;
    /**
     * playerCount and myIndex come from group 6 code 2. Every per-player array is sized to
     * playerCount, and myIndex indexes into them.
     */
    private byte playerCount;
    private byte myIndex;
    private int[] playerIds;
    /**
     * roundCount sizes the five roundTitles/roundLine arrays, and stepLabel shows it as the
     * denominator.
     */
    private byte roundCount;
    private String[] roundTitles;
    private String[] roundLine1;
    private String[] roundLine2;
    private String[] roundLine3;
    private String[] roundLine4;
    /**
     * Set by group 6 code 8 and sent in each group 6 code 3 choice. Group 6 code 4 updates are
     * dropped when their round byte differs from it.
     */
    private byte roundIndex;
    /**
     * Marks which palette colours are already taken.
     */
    private boolean[] playerActive;
    /**
     * playerColors[myIndex] always gets colorPalette[0]. The other players get the slots that
     * nextColor hands out.
     */
    private int[] playerColors;
    private Creature[] playerSprites;
    private static int[] colorPalette = {16312320, 11125503, 11125503, 11125503, 11125503};
    /**
     * Counted by tickIdle and reset to 0 when a group 6 code 10 kind 1 result arrives.
     */
    private int idleTicks;
    /**
     * playerStamina holds one byte per player from group 6 code 2, later replaced per player by
     * group 6 code 4. The own entry at or below zero blocks column moves and submissions.
     */
    private byte[] playerStamina;
    private String[] playerStatus;
    private byte[] playerMood;
    private boolean[] playerBlink;
    private byte[] blinkTimer;
    private boolean[] playerHidden;
    private boolean[] playerDone;
    /**
     * selectedCol stays in 1..4 and skips pickedCol. pickedCol 0 means no picked column is drawn.
     */
    private byte selectedCol;
    private byte pickedCol;
    /**
     * Toggled on every drawCursor call, so the cursor frame changes size every painted frame.
     */
    private boolean cursorFlip;
    /**
     * Set once a choice is sent, by key or by countdown, so each round submits at most one choice
     * from this side. resetRoundState clears it.
     */
    private boolean turnLocked;
    /**
     * hookState 66 sets it to 10. updateTimeout decrements it first and tests below zero, so the
     * switch to 67 happens on the eleventh update.
     */
    private byte timeoutTicks;
    /**
     * Set to 222 when the step phase starts. drawScore shows countdown / 7, so the first frame
     * shows 31.
     */
    private short countdown;

    /**
     * centreNpcNames is static, so each new instance overwrites the single shared name.
     */
    public PetContestScreen() {
        centreNpcNames = new String[1];
        centreNpcNames[0] = GameTexts.getPkCenterText(67);
    }

    /**
     * Guarded by loaded, so repeated calls do nothing until dispose clears it. Group 9 code 52
     * relies on this when it calls initCaches before switching screens.
     */
    public final void initCaches() {
        if (!loaded) {
            GameSession.getInstance().stage = 5;
            // The panels are built before the map loads. setPendingState at the end needs
            // mainPanel, and later hookState calls need the other panels to exist.
            buildMainPanel();
            buildContestPanel();
            buildRankPanel();
            buildInfoPanel();
            buildListPanel();
            loadMap("/pcmap.dat");
            tileImage = Util.loadImage("/pcmap.png");
            initView();
            setSwapA(true);
            // release spawns the hero and NPCs on the map just loaded, so it must follow loadMap
            // and initView.
            release();
            HelpNode.show("5");
            HelpNode.setEnabled(true);
            StatusOverlay.renderMessageImage("PK中心");
            loaded = true;
            hasPopup = false;
            setPendingState(STATE_IDLE);
        }
    }

    /**
     * Clears all five panel sets and the inherited panel and activeDialog before super.dispose.
     * loaded = false lets a later initCaches rebuild everything.
     */
    public final void dispose() {
        if (loaded) {
            clearMainPanel();
            clearContestPanel();
            clearRankPanel();
            clearInfoPanel();
            clearListPanel();
            panel = null;
            activeDialog = null;
            super.dispose();
            loaded = false;
        }
    }

    /**
     * Maps each branch to its first lastKind: 1 to 0, 2 to 20, 3 to 30, 4 to 41, 6 to 69, 8 to 70.
     * State 7 only shows a cancel dialog and leaves lastKind alone. State 0 and unknown values
     * change nothing else.
     */
    public final void setPendingState(byte n) {
        pendingState = n;
        HelpNode.setEnabled(pendingState == STATE_IDLE);
        switch (pendingState) {
            case 0:
                return;
            case 1:
                // Resets the main option list to its first entry so each visit starts at the top.
                OptionList ol = (OptionList) mainPanel.getChild(MapScene.OPTIONLIST_STYLE);
                ol.selectedIndex = 0;
                hookState((byte) 0);
                break;
            case 2:
                hookState((byte) 20);
                break;
            case 3:
                hookState((byte) 30);
                break;
            case 4:
                hookState((byte) 41);
                break;
            case 6:
                hookState((byte) 69);
                break;
            case 7:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(0));
                return;
            case 8:
                hookState((byte) 70);
                break;
            default:
                return;
        }
    }

    /**
     * Every case sets panel, except 37, which opens eventScreen. Cases that send a request also
     * show a cancel dialog and usually call resetTicks. The matching reply in onPacket calls
     * hookState again with a later code, and the update methods drive advanceTick while the
     * request is open.
     */
    public final void hookState(byte cmd) {
        lastKind = cmd;
        switch (lastKind) {
            case 0:
                panel = mainPanel;
                return;
            case 1:
                // Cases 1 and 2 show whatever subtitle handleRankQuery set just before.
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo), subtitle);
                return;
            case 2:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo), subtitle);
                return;
            case 3:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(3));
                resetTicks();
                // Group 9 code 9 carries timestamp. Its reply, group 9 code 39, leads to 5 or 6.
                sendRequest(9, 9);
                return;
            case 4:
                panel = createDefaultDialog();
                return;
            case 5:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo), texts[0]);
                return;
            case 6:
                panel = contestPanel;
                return;
            case 7:
                // The subtitle is rebuilt here so it reflects 积分 and the current pet name at the
                // moment of confirmation.
                subtitle = buildStatusText();
                panel = createConfirmDialog(GameTexts.getPkCenterText(5), subtitle);
                return;
            case 8:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(6));
                resetTicks();
                sendRequest(9, 8);
                return;
            case 9:
                panel = createDefaultDialog();
                return;
            case 10:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 11:
                // A cancel-choice dialog shown while the match request in the lines below is
                // pending.
                panel = createCancelChoiceDialog(GameTexts.getPkCenterText(7), GameTexts.getPkCenterText(8), GameTexts.getMenuText(38), false, "\u53d6\u6d88", true);
                resetTicks();
                // Wraps back to 0 once the counter passes 2147483637, so ++ never overflows an
                // int. From 2147483637 the next value is 2147483638, which is then reset to 0. The
                // serial is sent in group 9 code 6 and must match the int in group 9 code 62.
                requestSerial++;
                if (requestSerial > 2147483637) {
                    requestSerial = 0;
                }
                sendRequest(9, 6);
                // Group 9 code 62 is acted on only while this is true. updateIntro clears it when
                // the request is withdrawn.
                waiting = true;
                return;
            case 12:
                panel = createDefaultDialog();
                return;
            case 13:
                panel = createConfirmDialog(GameTexts.getPkCenterText(9), GameTexts.getPkCenterText(10));
                return;
            case 20:
                panel = createCancelDialog(GameTexts.getPkCenterText(11), GameTexts.getPkCenterText(12));
                resetTicks();
                // The reply, group 14 code 1, fills the list arrays and moves on to 23.
                sendRequest(14, 1);
                return;
            case 21:
                panel = createDefaultDialog();
                return;
            case 22:
                panel = createConfirmDialog(GameTexts.getPkCenterText(13), subtitle);
                return;
            case 23:
                panel = listPanel;
                // Repaints the rows for the current listCursor and arrayCount without resetting
                // them. Returning here from 25 or 26 keeps the scroll position.
                refreshListView();
                return;
            case 24:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(14));
                resetTicks();
                // Sends listCursor as a single byte, so cursor values above 127 would arrive
                // negative.
                sendRequest(14, 2);
                return;
            case 25:
                panel = createDefaultDialog();
                return;
            case 26:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 27:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo), GameTexts.getPkCenterText(15));
                return;
            case 30:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(16));
                resetTicks();
                // Carries totalTime. The reply, group 9 code 40, fills the rank arrays and moves
                // on to 34.
                sendRequest(9, 10);
                return;
            case 32:
                panel = createDefaultDialog();
                return;
            case 33:
                panel = createConfirmDialog(GameTexts.getRoomText(GameTexts.kindTwo), texts[1]);
                return;
            case 34:
                panel = rankPanel;
                return;
            case 35:
                panel = infoPanel;
                // child 7 is the "view pet" button, linked down to the amount and the support button
                // (child 0 is the back button, which links nowhere)
                setActiveDialog(infoPanel.getChild(7));
                return;
            case 36:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(46));
                // Sends the selected row's pet id without resetTicks. updateSelect does nothing
                // while lastKind is 36, so only a later hookState call, such as the one in the
                // group 9 code 49 handler, leaves this dialog.
                sendRequest(9, 18);
                return;
            case 37:
                // panel is left unchanged here. paintSelect renders eventScreen directly while
                // lastKind is 37.
                eventScreen = new PetInfoScreen(宠);
                eventScreen.focusTabs();
                return;
            case 38:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(18));
                resetTicks();
                // Writing group 9 code 12 reads costField into pendingCost, which the group 9 code
                // 42 handler later uses.
                sendRequest(9, 12);
                return;
            case 39:
                panel = createDefaultDialog();
                return;
            case 40:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 41:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(19));
                // Like 36, this sends without resetTicks. updatePause returns at once for 41, so a
                // reply such as group 9 code 46 must move the state on.
                sendRequest(9, 17);
                return;
            case 42:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 43:
                panel = createCancelDialog(caption, subtitle);
                return;
            case 60:
                // openResult must come before the request. The group 6 code 2 reply calls
                // initRounds, which writes stepLabel and stepIcons created by buildResultPanel.
                openResult();
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(20));
                resetTicks();
                sendRequest(6, 1);
                return;
            case 61:
                panel = createDefaultDialog();
                return;
            case 62:
                panel = createCancelChoiceDialog(caption, subtitle, GameTexts.getMenuText(38), false, "\u53d6\u6d88", true);
                return;
            case 63:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 66:
                // The round is shown one-based, so roundIndex 0 appears as 1.
                panel = createCancelDialog(GameTexts.getPkCenterText(77), GameTexts.getPkCenterText(78) + (roundIndex + 1) + GameTexts.getPkCenterText(79));
                timeoutTicks = 10;
                return;
            case 67:
                // With panel null, paintResult case 67 draws only the result panel and the HUD.
                panel = null;
                return;
            case 68:
                // Drops any quit popup left open by checkQuit before the final result dialog is
                // shown; then falls into the 72 case.
                hasPopup = false;
                popup = null;
                // fall through
            case 72:
                panel = createConfirmDialog(caption, subtitle);
                return;
            case 69:
                // The two literals plus entryFee form the question. confirmExit reads choice 0 or
                // 1 from this dialog.
                panel = createChoiceDialog("提示", "参加选美比赛需要交纳费用" + entryFee + "，是否参加？");
                return;
            case 70:
                panel = createCancelDialog(GameTexts.getRoomText(GameTexts.kindOne), GameTexts.getPkCenterText(19));
                resetTicks();
                sendRequest(9, 26);
                return;
            case 71:
                panel = createDefaultDialog();
                return;
            default:
                return;
        }
    }

    /**
     * Input is read first so that the event checks below see this frame's keys. The busy check
     * skips the state branches except in state 6, so a running match keeps ticking.
     */
    public final void update() {
        handleKeys();
        if (!hasPopup && GameScreen.checkEvent(2048)) {
            if (pendingState == STATE_IDLE) {
                MainCanvas.instance.openMainMenu();
            }
        }
        // MainCanvas.isBusy returning true freezes every branch except the match in state 6.
        if (MainCanvas.isBusy() && pendingState != 6) {
            return;
        }
        switch (pendingState) {
            case 0:
                updateHero();
                MapScene.handleSpecialKey();
                updateSprites();
                handleActionKey();
                pollKeys();
                return;
            case 1:
                updateIntro();
                return;
            case 2:
                updateStart();
                return;
            case 3:
                updateSelect();
                return;
            case 4:
                updatePause();
                return;
            case 6:
                updateTerminal();
                return;
            case 7:
                return;
            case 8:
                updateFinal();
                break;
            default:
                break;
        }
    }

    /**
     * Paints in layers: map (unless covered), buttons, the state's panel, then the status overlay
     * on top.
     */
    public final void paintScene(Graphics g) {
        drawMapLayer(g);
        paintMiddle(g);
        switch (pendingState) {
            case 1:
                drawPanel(g);
                break;
            case 2:
                paintStart(g);
                break;
            case 3:
                paintSelect(g);
                break;
            case 4:
                drawPanel(g);
                break;
            case 6:
                paintResult(g);
                break;
            case 7:
                drawPanel(g);
                break;
            case 8:
                drawPanel(g);
                break;
            default:
                break;
        }
        drawStatusOverlay(g);
    }

    /**
     * Draws the map, NPCs and hero unless a full-screen panel covers them.
     */
    private void drawMapLayer(Graphics g) {
        // drawMap is cleared for the lastKind values that use a full-screen panel. For example,
        // state 1 with lastKind 6 shows contestPanel and state 3 with lastKind 35 shows infoPanel.
        boolean drawMap = true;
        switch (pendingState) {
            case 1:
                if (lastKind == 6) {
                    drawMap = false;
                }
                break;
            case 2:
                if (lastKind == 23 || lastKind == 26 || lastKind == 24) {
                    drawMap = false;
                }
                break;
            case 3:
                if (lastKind == 34 || lastKind == 35 || lastKind == 37 || lastKind == 38 || lastKind == 40) {
                    drawMap = false;
                }
                break;
            case 6:
                if (lastKind == 67 || lastKind == 66 || lastKind == 68) {
                    drawMap = false;
                }
                break;
            default:
                break;
        }
        if (drawMap) {
            super.paintScene(g);
            drawNpcNames(g, centreNpcNames, centreNpcPositions);
            drawSprites(g);
            renderAll(g);
        }
    }

    /**
     * Uses the same lists as drawMapLayer except for state 6, so the overlay stays visible over
     * the match screens.
     */
    private void drawStatusOverlay(Graphics g) {
        boolean drawOverlay = true;
        switch (pendingState) {
            case 1:
                if (lastKind == 6) {
                    drawOverlay = false;
                }
                break;
            case 2:
                if (lastKind == 23 || lastKind == 26 || lastKind == 24) {
                    drawOverlay = false;
                }
                break;
            case 3:
                if (lastKind == 34 || lastKind == 35 || lastKind == 37 || lastKind == 38 || lastKind == 40) {
                    drawOverlay = false;
                }
                break;
            default:
                break;
        }
        if (drawOverlay) {
            StatusOverlay.paint(g);
        }
    }

    private void paintMiddle(Graphics g) {
        // Passes true only in the idle state.
        drawButtons(g, pendingState == STATE_IDLE, false);
    }

    /**
     * Called from group 9 code 52 with the CityScreen contest values before this screen is shown.
     */
    private void setLayout(byte tier, int min, int max, int points) {
        民 = tier;
        星Min = min;
        星Max = max;
        积分 = points;
    }

    public final void release() {
        super.release();
        // Sets stage 5 again after super.release, then rebuilds the hero at (15, 4), the spawns,
        // and the tile table pairTable.
        GameSession.getInstance().stage = 5;
        createHero(15, 4, (byte) 1, (byte) 2, false, false);
        spawnFromTable((byte) 4);
        spawnTasks();
        setSpawnPoints(pairTable, 10, false);
        refillSpawns();
        MapScene.currentDialog(true);
    }

    // ===== builders =====

    private LabelPanel buildMainPanel() {
        // The three options map to the choices 0, 1 and 2 that handleRankQuery reads while
        // lastKind is 0.
        mainPanel = createTwoOptionDialog(GameTexts.getPkCenterText(22), GameTexts.getPkCenterText(23), GameTexts.getPkCenterText(7));
        return mainPanel;
    }

    private void clearMainPanel() {
        mainPanel = null;
    }

    /**
     * Child order: right button, two titles, the score label, the confirm button, then the
     * eight-row table. refreshContest writes the score label and table after each group 9 code 39
     * reply.
     */
    private LabelPanel buildContestPanel() {
        contestPanel = new LabelPanel(GameTexts.getPkCenterText(23));

        TextLabel title1 = new TextLabel(GameTexts.getPkCenterText(24), 9, 173);
        title1.shadow = true;
        TextLabel title2 = new TextLabel(GameTexts.getPkCenterText(25), 71, 173);
        title2.shadow = true;
        confirmButton = new TextLabel(GameTexts.getRoomText(GameTexts.kindZero), 48, 171, 22, 16);
        confirmButton.shadow = true;

        Button confirm = new Button((byte) 1, 140, 169, 27, 20);
        confirm.setLabel(GameTexts.getPkCenterText(5));
        confirm.setActive(true);

        // The same two headers are used by buildRankPanel, so both tables share column titles.
        String[] headers = {GameTexts.getPkCenterText(26), GameTexts.getPkCenterText(27)};
        String[] types = new String[]{"STRING", "STRING"};
        int[] rows = new int[8];
        int[] weights = new int[2];
        for (int i = 0; i < rows.length; i++) rows[i] = 14;
        weights[0] = 90;
        weights[1] = 51;

        petList = new ListTable(9, 18, 151, 148, 8, types, headers);
        petList.setColumnWeights(weights);
        petList.setHovered(true);

        contestPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        contestPanel.addChild(title1);
        contestPanel.addChild(title2);
        contestPanel.addChild(confirmButton);
        contestPanel.addChild(confirm);
        contestPanel.addChild(petList);
        return contestPanel;
    }

    private void clearContestPanel() {
        contestPanel = null;
        confirmButton = null;
        petList = null;
    }

    /**
     * Empties the table and returns the selection to row 0 before refreshContest refills it. The
     * null checks cover calls after dispose.
     */
    private void resetContest() {
        if (petList != null) {
            petList.clearCells();
            petList.setSelectedRow(0);
        }
        if (confirmButton != null) {
            confirmButton.setText(GameTexts.getRoomText(GameTexts.kindZero));
        }
    }

    /**
     * Rows are written only when entryCount is positive, so an empty reply leaves the table
     * cleared by resetContest. The label always gets myScore.
     */
    private void refreshContest() {
        if (contestPanel == null) {
            return;
        }
        if (entryCount > 0) {
            petList.setRowStrings(0, entryNames);
            petList.setRowInts(1, entryScores);
        }
        confirmButton.setText(myScore);
    }

    /**
     * Full-height rank table with nine rows. Its selectedRow indexes every pet array from group 9
     * code 40.
     */
    private LabelPanel buildRankPanel() {
        rankPanel = new LabelPanel(GameTexts.getPkCenterText(28));

        String[] headers = {GameTexts.getPkCenterText(26), GameTexts.getPkCenterText(27)};
        String[] types = new String[]{"STRING", "STRING"};
        int[] rows = new int[9];
        int[] weights = new int[2];
        for (int i = 0; i < rows.length; i++) rows[i] = 14;
        weights[0] = 106;
        weights[1] = 51;

        rankList = new ListTable(9, 18, 167, 165, 9, types, headers);
        rankList.setColumnWeights(weights);
        rankList.setHovered(true);

        rankPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        rankPanel.addChild(rankList);
        return rankPanel;
    }

    private void clearRankPanel() {
        rankPanel = null;
        rankList = null;
    }

    /**
     * Clears cells and selection before refreshRankList refills the rows.
     */
    private void resetRankList() {
        if (rankList != null) {
            rankList.clearCells();
            rankList.setSelectedRow(0);
        }
    }

    /**
     * With petCount 0 nothing is written and the cleared table stays empty.
     */
    private void refreshRankList() {
        if (rankPanel == null) {
            return;
        }
        if (petCount > 0) {
            rankList.setRowStrings(0, petNames);
            rankList.setRowInts(1, petLevels);
        }
    }

    /**
     * Child index 7 is the button named rename (style 0, which leads to hookState 36). The button
     * named log has style 1, which leads to hookState 38, and costField has style 2.
     * updateInfoView dispatches on these styles.
     */
    private LabelPanel buildInfoPanel() {
        infoPanel = new LabelPanel(GameTexts.getPkCenterText(29));

        PanelBox avatarFrame = new PanelBox(9, 32, 57, 35, 0xffffff, null, true);
        nameLabel = new PanelBox(76, 20, 90, 48, 0xffffff, null, true);
        TextLabel levelText = new TextLabel(GameTexts.getPkCenterText(30), 80, 38);
        levelText.color = 0;
        TextLabel statText = new TextLabel(GameTexts.getPkCenterText(31), 80, 53);
        statText.color = 0;

        levelBar = new ProgressBar(0xff9f00, 108, 40, 52, 9, 1);
        statBar = new ProgressBar(0x9aff, 108, 54, 52, 9, 3);

        Button rename = new Button(GameTexts.getPkCenterText(32), 96, 71, 70, 18);
        rename.style = 0;
        rename.setLabel(GameTexts.getPkCenterText(33));
        rename.setActive(true);

        PanelBox countFrame = new PanelBox(8, 100, 61, 32, 0xffffff, GameTexts.getPkCenterText(34), true);
        countLabel = new TextLabel(GameTexts.getRoomText(GameTexts.kindZero), 37, 130);
        countLabel.color = 0;
        countLabel.align = 65;

        PanelBox scoreFrame = new PanelBox(77, 100, 92, 32, 0xffffff, GameTexts.getPkCenterText(35), true);
        scoreLabel = new TextLabel(GameTexts.getRoomText(GameTexts.kindZero), 118, 130);
        scoreLabel.color = 0;
        scoreLabel.align = 65;

        TextLabel costText = new TextLabel(GameTexts.getPkCenterText(36), 7, 150);
        costText.shadow = true;
        costField = new RangeSpinner(String.valueOf(CityScreen.minBid), 64, 147, 54, 18, 65);
        costField.setRange(CityScreen.minBid, CityScreen.maxBid);
        costField.setStep(100);
        costField.style = 2;

        Button log = new Button((byte) 8, 140, 163, 28, 21);
        log.style = 1;
        log.setLabel(GameTexts.getPkCenterText(29));

        // Links focus in direction 3 from rename to costField and from costField to log, so the
        // focus runs down the panel in that order.
        rename.linkTo(costField, (byte) 3, true);
        costField.linkTo(log, (byte) 3, true);

        infoPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        infoPanel.addChild(avatarFrame);
        infoPanel.addChild(nameLabel);
        infoPanel.addChild(levelText);
        infoPanel.addChild(statText);
        infoPanel.addChild(levelBar);
        infoPanel.addChild(statBar);
        infoPanel.addChild(rename);
        infoPanel.addChild(countFrame);
        infoPanel.addChild(countLabel);
        infoPanel.addChild(scoreFrame);
        infoPanel.addChild(scoreLabel);
        infoPanel.addChild(costText);
        infoPanel.addChild(costField);
        infoPanel.addChild(log);

        // 宠 is created once and reused for every row the player opens.
        if (宠 == null) {
            宠 = new Pet();
        }
        return infoPanel;
    }

    private void clearInfoPanel() {
        infoPanel = null;
        nameLabel = null;
        countLabel = null;
        scoreLabel = null;
        levelBar = null;
        statBar = null;
        宠 = null;
    }

    /**
     * Copies row row of the pet arrays into the info widgets, so row must be below petCount. The
     * level is narrowed to a byte for 宠.speed. petWins 3 shows as "1 : 3", and the bid resets to
     * CityScreen.minBid each time.
     */
    private void getSprite(int row) {
        if (infoPanel == null) {
            return;
        }
        宠.speed = (byte) petLevels[row];

        levelBar.setPercent(petAttrA[row]);

        statBar.setPercent(petAttrB[row]);
        statBar.iconIndex = petFlags[row];

        nameLabel.caption = petTitles[row];
        countLabel.setText("1 : " + String.valueOf(petWins[row]));
        scoreLabel.setText(String.valueOf(petLosses[row]));

        costField.setText(String.valueOf(CityScreen.minBid));
    }

    /**
     * Builds four row buttons at x 10 and y 102, 125, 148, 171 (dy 23), plus four boxes and text
     * fields at x 57 starting at y 101.
     */
    private LabelPanel buildListPanel() {
        listPanel = new LabelPanel(GameTexts.getPkCenterText(38));

        PanelBox listFrame = new PanelBox(8, 19, 160, 75, 0xffffff, GameTexts.getPkCenterText(39), true);
        listScroll = new ScrollText(10, 37, 156, 52, 1, false);

        rowButtons = makeButtons(4, 10, 102, 43, 15, 0, 23, 65, true);
        makeRows(57, 101, 102, 17, 0, 23);

        scrollBar = new SliderBar(164, 103, 83, 1, 4, (byte) 1);
        // makeRows must run first because it creates rowIcons. The first field starts active.
        rowIcons[0].setActive(true);

        listPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        listPanel.addChild(listFrame);
        listPanel.addChild(listScroll);
        listPanel.addChildren(rowButtons);
        listPanel.addChildren(rowLabels);
        listPanel.addChildren(rowIcons);
        listPanel.addChild(scrollBar);
        return listPanel;
    }

    private void clearListPanel() {
        listPanel = null;
        listScroll = null;
        rowButtons = null;
        rowIcons = null;
    }

    /**
     * Returns the window and cursor to the top and blanks all four rows. The slider max is at
     * least 4: listSize 2 gives 4 and listSize 7 gives 7.
     */
    private void refreshListPanel() {
        if (listPanel == null) {
            return;
        }
        arrayCount = 0;
        listCursor = 0;
        listScroll.addText(GameTexts.getRoomText(GameTexts.kindZero));

        for (int i = 0; i < rowButtons.length; i++) {
            rowButtons[i].setText(GameTexts.getRoomText(GameTexts.kindZero));
            rowIcons[i].setText(GameTexts.getRoomText(GameTexts.kindZero));
        }
        byte max = listSize > 4 ? listSize : (byte) 4;
        scrollBar.setMax(max);
        scrollBar.setValue(0);
    }

    /**
     * Shows at most four rows starting at arrayCount. The active field is rowIcons[listCursor -
     * arrayCount], so the cursor must lie inside the window (0 to 3 rows below arrayCount), which
     * updateListSelect keeps.
     */
    private void refreshListView() {
        if (listPanel == null) {
            return;
        }
        listScroll.addText(listTitle);

        if (listSize > 0) {
            // Counts the rows left in the window. For listSize 6 and arrayCount 4, the test 4 + 3
            // > 5 holds, giving 6 - 1 - 4 + 1 = 2 rows. For listSize 10 and arrayCount 2 it gives
            // 4.
            int count = arrayCount + 4 - 1 > listSize - 1 ? listSize - 1 - arrayCount + 1 : 4;
            // Blanks every row first, so rows past the end of a short list do not keep older text.
            for (int i = 0; i < rowButtons.length; i++) {
                rowButtons[i].setText(GameTexts.getRoomText(GameTexts.kindZero));
                rowIcons[i].setText(GameTexts.getRoomText(GameTexts.kindZero));
            }
            for (int i = 0; i < count; i++) {
                rowButtons[i].setText(listValues[arrayCount + i]);
                rowIcons[i].setText(listNames[arrayCount + i]);
            }
        }
        setActiveDialog(rowIcons[listCursor - arrayCount]);
        byte max = listSize > 4 ? listSize : (byte) 4;
        scrollBar.setMax(max);
        scrollBar.setValue(listCursor);
    }

    /**
     * Full-screen match panel. Step icons sit at x 49, 72, 95, 118 and y 130, the same offsets
     * drawSelector and drawCursor use with 23 * (column - 1).
     */
    private LabelPanel buildResultPanel() {
        resultPanel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        PanelBox box = new PanelBox(6, 30, 160, 99, 16777215, GameTexts.getRoomText(GameTexts.kindZero), true);
        TextLabel t1 = new TextLabel(GameTexts.getPkCenterText(43), 12, 32);
        TextLabel t2 = new TextLabel(GameTexts.getPkCenterText(44), 98, 32);
        TextLabel t3 = new TextLabel(GameTexts.getPkCenterText(58), 148, 32);

        stepLabel = new TextLabel(GameTexts.getRoomText(GameTexts.kindZero), 77, 32);
        stepLabel.align = 24;

        resultScroll = new ScrollText(9, 50, 156, 78, 1, true);

        stepIcons = new ItemSlot[4];
        for (int i = 0; i < stepIcons.length; i++) {
            stepIcons[i] = new ItemSlot(null, 49 + 23 * i, 130, 15, 15);
            stepIcons[i].setIconId(iconIds[i]);
        }

        resultPanel.addChild(box);
        resultPanel.addChild(t1);
        resultPanel.addChild(t2);
        resultPanel.addChild(t3);
        resultPanel.addChild(stepLabel);
        resultPanel.addChild(resultScroll);
        resultPanel.addChildren(stepIcons);

        resultPanel.addChild(MapScene.createRightButton(GameTexts.getMenuText(39)));
        return resultPanel;
    }

    /**
     * Releases each player sprite's resources before dropping the array, then nulls the panel and
     * step label.
     */
    private void clearResultPanel() {
        resultPanel = null;
        stepLabel = null;

        if (playerSprites != null) {
            for (int i = 0; i < playerSprites.length; i++) {
                if (playerSprites[i] != null) {
                    playerSprites[i].releaseResources();
                }
            }
            playerSprites = null;
        }
    }

    // ===== round control =====

    private void showRound() {
        // Joins the round's title and four lines with newlines into the scroll text and jumps to
        // its top. The step label becomes, for example, "2/5" for roundIndex 1 of 5. Then the
        // round and player state are reset.
        StringBuffer sb = new StringBuffer();
        sb.append(roundTitles[roundIndex]);
        sb.append('\n');
        sb.append(roundLine1[roundIndex]);
        sb.append('\n');
        sb.append(roundLine2[roundIndex]);
        sb.append('\n');
        sb.append(roundLine3[roundIndex]);
        sb.append('\n');
        sb.append(roundLine4[roundIndex]);

        resultScroll.addText(sb.toString());
        resultScroll.scrollTo(0);

        stepLabel.setText(String.valueOf(roundIndex + 1) + "/" + String.valueOf(roundCount));

        resetRoundState();
        resetPlayerStates();
    }

    /**
     * The cursor starts on column 1 unless pickedCol is 1, in which case it starts on 2.
     */
    private void resetRoundState() {
        selectedCol = 1;
        if (selectedCol == pickedCol) {
            selectedCol = 2;
        }
        turnLocked = false;
        updateStepColors();
    }

    /**
     * Mood -1 is kept across rounds. Every other mood becomes 2, each blink timer goes to 16, and
     * no player starts hidden. The arrays must already be allocated by initRounds.
     */
    private void resetPlayerStates() {
        for (int i = 0; i < playerCount; i++) {
            playerBlink[i] = true;
            if (playerMood[i] != -1) {
                playerMood[i] = 2;
            }
            blinkTimer[i] = 16;

            playerHidden[i] = false;
        }
    }

    /**
     * Called from group 6 code 2. resetRoundState runs before the per-player arrays are allocated;
     * it only needs playerStamina, which the packet has already filled, and stepIcons.
     */
    private void initRounds() {
        roundIndex = 0;

        stepLabel.setText(String.valueOf(roundIndex + 1) + "/" + String.valueOf(roundCount));

        playerColors = new int[playerCount];
        playerActive = new boolean[playerCount];
        // Palette slot 0 is reserved for this player. nextColor then hands out slots 1, 2 and so
        // on in player order. With 3 players and myIndex 1, player 1 gets slot 0, player 0 gets
        // slot 1 and player 2 gets slot 2.
        playerColors[myIndex] = colorPalette[0];
        playerActive[0] = true;

        for (int i = 0; i < playerCount; i++) {
            if (i == myIndex) {
                continue;
            }
            playerColors[i] = nextColor();
        }
        playerSprites = new Creature[playerCount];
        for (int i = 0; i < playerCount; i++) {
            playerSprites[i] = new Creature();
            // The sprite id is the player id plus 1792. Sprites sit at x 17 + 32 * i, inside the
            // boxes that drawPlayers draws at x 9 + 32 * i.
            playerSprites[i].init((short) (playerIds[i] + 1792), (short) 8, false);
            playerSprites[i].setState((byte) 1, (byte) 3);
            playerSprites[i].setPosition(17 + 32 * i, 175);
        }

        resetRoundState();

        playerMood = new byte[playerCount];
        playerStatus = new String[playerCount];
        blinkTimer = new byte[playerCount];
        playerHidden = new boolean[playerCount];
        playerBlink = new boolean[playerCount];
        playerDone = new boolean[playerCount];

        for (int i = 0; i < playerCount; i++) {
            // Each status starts as "0" until a group 6 code 4 update replaces it.
            playerStatus[i] = "0";
        }

        resetPlayerStates();
    }

    /**
     * Only the selected column is highlighted, and only while this player still has stamina. All
     * other icons get the base colour.
     */
    private void updateStepColors() {
        for (int i = 0; i < stepIcons.length; i++) {
            int color = 1613525;
            if (i == selectedCol - 1 && playerStamina[myIndex] > 0) {
                color = 16312320;
            }
            stepIcons[i].background = color;
        }
    }

    /**
     * Takes the first palette colour that is still free.
     */
    private int nextColor() {
        // Returns 0 when every slot is already marked taken. Slots are marked as they are handed
        // out, so repeated calls never repeat a slot.
        int c = 0;
        for (int i = 0; i < playerActive.length; i++) {
            if (!playerActive[i]) {
                c = colorPalette[i];
                playerActive[i] = true;
                break;
            }
        }
        return c;
    }

    /**
     * Draws nothing while pickedCol is 0. Column 3 draws at x 49 + 46 = 95.
     */
    private void drawSelector(Graphics g) {
        if (pickedCol != 0) {
            Util.drawTile(g, iconY, 49 + 23 * (pickedCol - 1), 130, 20);
        }
    }

    /**
     * Hidden after this turn is submitted or when stamina is gone. Column 3 gives x 46, so the
     * large frame starts at 93 and the small one at 95.
     */
    private void drawCursor(Graphics g) {
        if (turnLocked || playerStamina[myIndex] <= 0) {
            return;
        }
        cursorFlip = !cursorFlip;
        int x = 23 * (selectedCol - 1);
        g.setColor(2424576);
        // The cursor alternates between a large and a small frame
        if (cursorFlip) {
            g.drawRect(48 + x - 1, 128, 18, 18);
        } else {
            g.drawRect(48 + x + 1, 130, 14, 14);
        }
    }

    /**
     * Each player always gets a box, with a frame on this player's own box. Players marked done by
     * group 6 code 7 show only the box.
     */
    private void drawPlayers(Graphics g) {
        for (int i = 0; i < playerCount; i++) {
            int x = i * 32;
            drawBox(g, 9 + x, 148, 32, 40, playerColors[i], i == myIndex);
            if (playerDone[i]) {
                continue;
            }
            playerSprites[i].paint(g);

            if (playerBlink[i]) {
                drawIcon(g, playerMood[i], 25 + x, 160);
            }
            // Stamina is drawn against a fixed maximum of 100.
            drawBar(g, 14 + x, 151, 24, 4, playerStamina[i], 100);
            drawText(g, playerStatus[i], 38 + x, 176);
        }
    }

    private void drawScore(Graphics g) {
        // Integer division by 7: 222 shows 31, and any countdown below 7 shows 0.
        int sec = countdown / 7;
        g.setColor(0xffffff);
        g.drawString(sec + "", 146, 32, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * The cursor is drawn after the selector so it appears over it, and the players come last.
     */
    private void drawHud(Graphics g) {
        drawScore(g);
        drawSelector(g);
        drawCursor(g);
        drawPlayers(g);
    }

    // ===== static helpers =====

    private static void drawBox(Graphics g, int x, int y, int w, int h, int color, boolean highlight) {
        // The border uses w - 1 and h - 1 so it stays inside the filled area.
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (highlight) {
            g.setColor(0xFF0000);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * The outline skips the four corner pixels. The fill width is (w - 2) * value / max, so w 24,
     * value 50 and max 100 gives 22 * 50 / 100 = 11 pixels.
     */
    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max) {
        int x2 = x;
        int y2 = y;
        int x3 = x + w - 1;
        int y3 = y + h - 1;

        g.setColor(0x000000);
        g.drawLine(x2 + 1, y2, x3 - 1, y2);
        g.drawLine(x2 + 1, y3, x3 - 1, y3);
        g.drawLine(x2, y2 + 1, x2, y3 - 1);
        g.drawLine(x3, y2 + 1, x3, y3 - 1);
        g.setColor(0x585858);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x64FF86);
        g.fillRect(x + 1, y + 1, (w - 2) * value / max, h - 2);
    }

    /**
     * Maps moods to cells of the 14-pixel strip: 0 to 3, 1 to 2, -1 to 4, and 2 or any other value
     * to 1.
     */
    private void drawIcon(Graphics g, byte kind, int x, int y) {
        int index = 1;
        if (kind == 0) {
            index = 3;
        } else if (kind == 1) {
            index = 2;
        } else if (kind == -1) {
            index = 4;
        } else if (kind == 2) {
            index = 1;
        }
        Util.drawCell(g, icon, 14, 14, 0, index, x, y, Util.TRANS_NONE);
    }

    private static void drawText(Graphics g, String text, int x, int y) {
        UiPainter.drawText(g, text, x, y, 0xffffff, 0, 24);
    }

    /**
     * Loads the icon ids and image before the panel is built, because buildResultPanel reads
     * iconIds.
     */
    private void openResult() {
        loadRoundImages();
        buildResultPanel();

        hasPopup = false;
    }

    /**
     * Drops the image, then the panel and sprites, and closes any popup. Every exit from the match
     * path calls this.
     */
    private void closeResult() {
        freeImages();
        clearResultPanel();

        hasPopup = false;
    }

    private void loadRoundImages() {
        iconIds = new int[4];
        iconIds[0] = 27;
        iconIds[1] = 28;
        iconIds[2] = 29;
        iconIds[3] = 30;

        icon = Util.loadImage("/bcBrow.png");

        iconY = 23;
    }

    private void freeImages() {
        icon = null;
    }

    private String buildStatusText() {
        // A null pet gives an empty name instead of failing. The text alternates fixed pieces with
        // 积分, the pet name and the tier name from getRankName.
        Pet pet = MapScene.currentDialog(true);
        String petName = pet != null ? pet.name : "";

        return GameTexts.getPkCenterText(80) + 积分
                + GameTexts.getPkCenterText(81) + petName
                + GameTexts.getPkCenterText(82) + getRankName()
                + GameTexts.getPkCenterText(83);
    }

    /**
     * 民 0 and 1 have their own texts; every other value shares GameTexts.kindEleven.
     */
    private String getRankName() {
        int id;
        if (民 == 0) {
            id = GameTexts.kindNine;
        } else if (民 == 1) {
            id = GameTexts.kindTen;
        } else {
            id = GameTexts.kindEleven;
        }
        return GameTexts.getRoomText(id);
    }

    /**
     * Each label starts with the kindZero room text and is offset by (dx * i, dy * i). A shadow is
     * set when shadow is true; otherwise the text colour is set to 0.
     */
    private static TextLabel[] makeButtons(int count, int x, int y, int w, int h, int dx, int dy, int align, boolean shadow) {
        TextLabel[] buttons = new TextLabel[count];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new TextLabel(GameTexts.getRoomText(GameTexts.kindZero), x + dx * i, y + dy * i, w, h);
            buttons[i].align = align;
            if (shadow) {
                buttons[i].shadow = shadow;
            } else {
                buttons[i].color = 0;
            }
        }
        return buttons;
    }

    /**
     * Creates rowLabels and rowIcons together, four of each. Each field is inset 2 pixels on both
     * sides of its box.
     */
    private void makeRows(int x, int y, int w, int h, int dx, int dy) {
        rowLabels = new PanelBox[4];
        rowIcons = new TextInputField[4];
        for (int i = 0; i < 4; i++) {
            int px = x + dx * i;
            int py = y + dy * i;
            rowLabels[i] = new PanelBox(px, py, w, h, 0xffffff, null, false);
            rowIcons[i] = new TextInputField(px + 2, py, w - 4, null);
        }
    }

    // ===== input =====

    private void handleActionKey() {
        // Does nothing unless event 4096 is set. When hero.isReachable is true it switches to
        // screen 19 and sends group 9 code 5 without checking the facing tile.
        if (!GameScreen.checkEvent(4096)) {
            return;
        }
        if (hero.isReachable()) {
            GameScreen.setScreen(19);
            sendRequest(9, 5);
            GameScreen.clearBits(4096);
            return;
        }
        // Tile codes pick the branch: -5 to 3, -4 to 2, -3 to 6, -2 to 1, -1 to 4, and 3 to 8.
        byte tile = heroFacingTile();
        boolean handled = true;
        switch (tile) {
            case -5:
                setPendingState((byte) 3);
                break;
            case -4:
                setPendingState((byte) 2);
                break;
            case -3:
                setPendingState((byte) 6);
                break;
            case -2:
                setPendingState((byte) 1);
                break;
            case -1:
                setPendingState((byte) 4);
                break;
            case 3:
                setPendingState((byte) 8);
                break;
            default:
                handled = false;
                break;
        }
        // The event bit is cleared only when a tile was handled; for other tiles it is left set.
        if (handled) {
            GameScreen.clearBits(4096);
        }
    }

    /**
     * Sends group 9 code 19 and asks the player list for a refresh.
     */
    public final void onUpdate() {
        sendRequest(9, 19);
        PlayerList.instance.requestRefresh();
    }

    /**
     * Dispatches on lastKind for branch 1. Most dialog steps close back to idle through
     * handleNavigation, while 3 and 8 wait on advanceTick for their reply.
     */
    private void updateIntro() {
        switch (lastKind) {
            case 0:
                handleRankQuery();
                return;
            case 1:
            case 2:
            case 4:
            case 5:
            case 9:
            case 10:
            case 12:
            case 13:
                handleNavigation(false, (byte) 0);
                return;
            case 3:
                advanceTick(true, (byte) 4);
                return;
            case 6:
                updateConfirm();
                return;
            case 7:
                handleNavigationAll(true, (byte) 8, true, (byte) 6);
                return;
            case 8:
                advanceTick(true, (byte) 9);
                return;
            case 11:
                // Withdrawing the match request sends group 9 code 23 and clears waiting, so a
                // late group 9 code 62 with the same serial is ignored.
                if (GameScreen.checkEvent(2048)) {
                    sendRequest(9, 23);
                    setPendingState(STATE_IDLE);
                    GameScreen.clearFlags();
                    waiting = false;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Branch 3: the rank table, then the info panel, then bid and view sub-steps. Results from 39
     * and 40 return to the info panel at 35 instead of idle.
     */
    private void updateSelect() {
        switch (lastKind) {
            case 30:
                advanceTick(true, (byte) 32);
                return;
            case 32:
            case 33:
                handleNavigation(false, (byte) 0);
                return;
            case 34:
                updateRankSelect();
                return;
            case 35:
                updateInfoView();
                return;
            case 36:
                return;
            case 37:
                closeEvent();
                return;
            case 38:
                advanceTick(true, (byte) 39);
                return;
            case 39:
            case 40:
                handleNavigation(true, (byte) 35);
                return;
            default:
                return;
        }
    }

    /**
     * 41 waits for its reply and does nothing meanwhile.
     */
    private void updatePause() {
        switch (lastKind) {
            case 41:
                return;
            // 43 is the sign-up success notice; it closes like the other answers
            case 43:
            case 42:
                handleNavigation(false, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Branch 2: the list at 23, a pick at 24, then results at 25 or 26 that return to the list.
     */
    private void updateStart() {
        switch (lastKind) {
            case 20:
                advanceTick(true, (byte) 21);
                return;
            case 21:
                // Leaving the first list reply also sends group 14 code 3, the same request sent
                // when backing out of the list.
                if (handleNavigation(false, (byte) 0)) {
                    sendRequest(14, 3);
                }
                return;
            case 22:
                handleNavigation(false, (byte) 0);
                return;
            case 23:
                updateListSelect();
                return;
            case 24:
                advanceTick(true, (byte) 25);
                return;
            case 25:
            case 26:
                handleNavigation(true, (byte) 23);
                return;
            case 27:
                handleNavigation(false, (byte) 0);
                return;
            default:
                return;
        }
    }

    /**
     * The quit prompt is handled first, so a confirmed quit in 66 or 67 skips the rest of the
     * frame.
     */
    private void updateTerminal() {
        if (checkQuit()) {
            return;
        }
        boolean idleTick = false;
        switch (lastKind) {
            case 62:
            case 66:
            case 67:
                idleTick = true;
                break;
            default:
                break;
        }
        // During 62, 66 and 67 a keep-alive is counted every frame.
        if (idleTick) {
            tickIdle();
        }
        switch (lastKind) {
            case 60:
                advanceTick(true, (byte) 61);
                return;
            case 61:
                // Closing the result frees the match panel before group 6 code 7 is sent.
                if (handleNavigation(false, (byte) 0)) {
                    closeResult();
                    sendRequest(6, 7);
                    return;
                }
                break;
            case 62:
                finishRank();
                return;
            case 63:
                handleNavigation(false, (byte) 0);
                return;
            case 66:
                updateTimeout();
                return;
            case 67:
                updateStepSelect();
                return;
            case 68:
                updateNotice();
                break;
            case 69:
                confirmExit();
                return;
            default:
                break;
        }
    }

    /**
     * Asks whether to leave a running contest; leaving ends it without reward.
     */
    private boolean checkQuit() {
        // The prompt applies only during the round intro (66) and step phase (67). Choice 0
        // returns to idle, frees the match panel and sends group 6 code 7; other choices only
        // close the popup.
        boolean inMatch = false;
        switch (lastKind) {
            case 66:
            case 67:
                inMatch = true;
                break;
            default:
                break;
        }
        if (inMatch) {
            showPopup("是否退出选美", "中途退出比赛没有任何奖励，确定退出？");
            int choice;
            if (hasPopup && (choice = selectPanelOption(false)) >= 0) {
                hasPopup = false;
                popup = null;
                if (choice == 0) {
                    setPendingState(STATE_IDLE);
                    closeResult();
                    sendRequest(6, 7);
                    return true;
                }
            }
        }
        return false;
    }

    private void confirmExit() {
        // Choice 0 enters 60, which opens the match panel and sends group 6 code 1. Choice 1
        // returns to idle. Any other value waits.
        int choice = selectPanelOption(false);
        if (choice == 0) {
            hookState((byte) 60);
            return;
        }
        if (choice == 1) {
            setPendingState(STATE_IDLE);
        }
    }

    /**
     * Sends a keep-alive request every 59 ticks.
     */
    private void tickIdle() {
        // The request goes out on the 59th call and the counter restarts at 0.
        idleTicks++;
        if (idleTicks >= 59) {
            sendRequest(0, 3);
            idleTicks = 0;
        }
    }

    /**
     * Acts only once the main option list reports a choice. Choice 0 checks the pet speed, choice
     * 1 needs a pet before requesting a match, and choice 2 returns to idle.
     */
    private void handleRankQuery() {
        int n = getSelectedChoice();
        if (n == -1) {
            return;
        }

        Pet pet = MapScene.currentDialog(true);
        if (n == 0) {
            byte speed = 0;
            if (pet != null) {
                speed = pet.speed;
            }
            // A missing pet and a speed of 0 are treated the same way.
            if (speed == 0) {
                subtitle = GameTexts.getPkCenterText(1);
                hookState((byte) 1);
                return;
            }
            if (speed >= 星Min && speed < 星Max) {
                hookState((byte) 3);
                return;
            }
            // For 星Min 10, 星Max 20 and speed 20, the message shows 10 and 19.
            subtitle = getRankName() + GameTexts.getPkCenterText(84)
                    + 星Min + GameTexts.getPkCenterText(85) + (星Max - 1) + GameTexts.getPkCenterText(86);
            hookState((byte) 2);
            return;
        }
        if (n == 1) {
            if (pet == null) {
                hookState((byte) 1);
                return;
            }
            hookState((byte) 11);
            return;
        }
        if (n == 2) {
            setPendingState(STATE_IDLE);
        }
    }

    private void updateListSelect() {
        // Moving up pulls the window start down to the cursor. Moving down past the last visible
        // row shifts the window so the cursor is its bottom row. With the cursor at 5 and
        // arrayCount 2, the window becomes 2 to 5.
        if (MapScene.anyKeyPressed(8192)) {
            listCursor--;
            if (listCursor < 0) {
                listCursor = 0;
            }
            if (listCursor < arrayCount) {
                arrayCount = listCursor;
            }
            refreshListView();
        } else if (MapScene.anyKeyPressed(16384)) {
            short max = scrollBar.max;
            listCursor++;
            // The cursor is capped by the slider max, which is never below 4. For a list shorter
            // than four, the cursor can therefore reach an empty row.
            if (listCursor > max - 1) {
                listCursor = max - 1;
            }
            if (listCursor > arrayCount + 4 - 1) {
                arrayCount = listCursor - 4 + 1;
            }
            refreshListView();
        } else if (GameScreen.checkEvent(4096)) {
            // Only rows below listSize can be picked, so empty padding rows do nothing.
            if (listCursor >= 0 && listCursor < listSize) {
                hookState((byte) 24);
            }
        } else if (GameScreen.checkEvent(2048)) {
            setPendingState(STATE_IDLE);
            sendRequest(14, 3);
        }
    }

    /**
     * Scrolls the contest table; event 4096 asks for confirmation (7) and event 2048 goes back to
     * the main options (0).
     */
    private void updateConfirm() {
        if (MapScene.anyKeyPressed(8192)) {
            petList.moveUp();
        } else if (MapScene.anyKeyPressed(16384)) {
            petList.moveDown();
        } else if (GameScreen.checkEvent(4096)) {
            hookState((byte) 7);
        } else if (GameScreen.checkEvent(2048)) {
            hookState((byte) 0);
        }
    }

    /**
     * The selected row is checked against petTypes before any pet array is read.
     */
    private void updateRankSelect() {
        if (MapScene.anyKeyPressed(8192)) {
            rankList.moveUp();
        } else if (MapScene.anyKeyPressed(16384)) {
            rankList.moveDown();
        } else if (GameScreen.checkEvent(4096)) {
            int row = rankList.selectedRow;
            if (row < 0 || row >= petTypes.length) {
                return;
            }
            if (宠 != null) {
                宠.setTypeAndReset(petTypes[row]);
                宠.setPosition(37, 55);
            }
            getSprite(row);
            hookState((byte) 35);
        } else if (GameScreen.checkEvent(2048)) {
            setPendingState(STATE_IDLE);
        }
    }

    /**
     * Moves focus between the linked widgets, then acts on the focused one by its style. A style-2
     * spinner is set hovered on the first press.
     */
    private void updateInfoView() {
        updateDialogSelection();
        if (GameScreen.checkEvent(4096)) {
            int style = activeDialog.style;
            if (style == 0) {
                hookState((byte) 36);
            } else if (style == 1) {
                hookState((byte) 38);
            } else if (style == 2 && !((RangeSpinner) activeDialog).hovered) {
                ((RangeSpinner) activeDialog).setHovered(true);
            }
        } else if (GameScreen.checkEvent(2048)) {
            // Releases the pet's resources before leaving, because returning to 34 drops the pet
            // from view.
            if (宠 != null) {
                宠.releaseResources();
            }
            hookState((byte) 34);
        }
    }

    /**
     * The pet screen is dropped and the info panel shown again on event 2048.
     */
    private void closeEvent() {
        if (GameScreen.checkEvent(2048)) {
            eventScreen = null;
            hookState((byte) 35);
        }
    }

    /**
     * Returns to idle, frees the match panel and sends group 6 code 6, then clears every input
     * flag.
     */
    private void finishRank() {
        if (GameScreen.checkEvent(2048)) {
            setPendingState(STATE_IDLE);
            closeResult();
            sendRequest(6, 6);
            GameScreen.clearFlags();
        }
    }

    /**
     * 10 counts down to -1 over eleven calls. Then the step phase starts with a countdown of 222.
     */
    private void updateTimeout() {
        timeoutTicks--;
        if (timeoutTicks < 0) {
            hookState((byte) 67);
            countdown = 222;
        }
    }

    /**
     * Runs the countdown and blink timers every frame. Event 32768 moves the column down by one,
     * event 4194304 moves it up, 8192 and 16384 scroll the round text, and 4096 submits.
     */
    private void updateStepSelect() {
        tickCountdown();
        tickBlink();

        if (GameScreen.checkEvent(32768)) {
            if (!turnLocked && playerStamina[myIndex] > 0) {
                // Steps over pickedCol. With pickedCol 2, column 3 goes to 1. With pickedCol 1,
                // column 2 tries 1 and bounces back to 2. Below 1 it returns to 1.
                selectedCol--;
                if (selectedCol == pickedCol) {
                    if (selectedCol > 1) {
                        selectedCol--;
                    } else {
                        selectedCol++;
                    }
                } else if (selectedCol < 1) {
                    selectedCol++;
                }
                updateStepColors();
            }
        } else if (GameScreen.checkEvent(4194304)) {
            if (!turnLocked && playerStamina[myIndex] > 0) {
                // Mirrors the downward move with 4 as the top. With pickedCol 4, column 3 tries 4
                // and bounces back to 3.
                selectedCol++;
                if (selectedCol == pickedCol) {
                    if (selectedCol < 4) {
                        selectedCol++;
                    } else {
                        selectedCol--;
                    }
                } else if (selectedCol > 4) {
                    selectedCol--;
                }
                updateStepColors();
            }
        } else if (GameScreen.checkEvent(8192)) {
            resultScroll.scrollUp();
        } else if (GameScreen.checkEvent(16384)) {
            resultScroll.scrollDown();
        } else if (GameScreen.checkEvent(4096)) {
            // Submits the current column once per round. turnLocked also stops tickCountdown from
            // sending it again.
            if (!turnLocked && playerStamina[myIndex] > 0) {
                turnLocked = true;
                sendRequest(6, 3);
            }
        }
    }

    /**
     * Scrolls the final notice in the current dialog. Event 4096 returns to idle and frees the
     * match panel.
     */
    private void updateNotice() {
        if (GameScreen.checkEvent(8192)) {
            ScrollText scroll = (ScrollText) panel.getChild(MapScene.DIALOG_STYLE);
            scroll.scrollUp();
        } else if (GameScreen.checkEvent(16384)) {
            ScrollText scroll = (ScrollText) panel.getChild(MapScene.DIALOG_STYLE);
            scroll.scrollDown();
        } else if (GameScreen.checkEvent(4096)) {
            setPendingState(STATE_IDLE);
            closeResult();
        }
    }

    /**
     * Counts the turn down and submits the current choice when time runs out.
     */
    private void tickCountdown() {
        // When the count reaches 0 the current choice is submitted, unless one has already been
        // sent or stamina is gone. The count then stays at 0.
        if (countdown > 0) {
            countdown--;
            if (countdown <= 0) {
                countdown = 0;
                if (!turnLocked && playerStamina[myIndex] > 0) {
                    turnLocked = true;
                    sendRequest(6, 3);
                }
            }
        }
    }

    /**
     * Only players marked hidden by group 6 code 4 flash. A timer of 16 toggles seventeen times,
     * ending visible once it drops below zero.
     */
    private void tickBlink() {
        for (int i = 0; i < playerCount; i++) {
            if (playerDone[i] || !playerHidden[i]) {
                continue;
            }
            blinkTimer[i]--;
            playerBlink[i] = !playerBlink[i];
            if (blinkTimer[i] < 0) {
                playerHidden[i] = false;
                playerBlink[i] = true;
            }
        }
    }

    /**
     * Branch 8: waits for the request from 70, then closes 71 or 72 back to idle.
     */
    private void updateFinal() {
        switch (lastKind) {
            case 70:
                advanceTick(true, (byte) 71);
                return;
            case 71:
            case 72:
                handleNavigation(false, (byte) 0);
                return;
            default:
                return;
        }
    }

    // ===== painting =====

    private void paintStart(Graphics g) {
        // List steps 24 to 26 paint listPanel under their dialog. lastKind values not listed
        // return without painting any dialog.
        switch (lastKind) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 27:
                break;
            case 24:
            case 25:
            case 26:
                if (listPanel != null) {
                    listPanel.paint(g);
                }
                break;
            default:
                return;
        }
        drawPanel(g);
    }

    /**
     * 35 paints the info frame and pet without a dialog. 38 to 40 add the dialog on top, and 37
     * paints only eventScreen.
     */
    private void paintSelect(Graphics g) {
        switch (lastKind) {
            case 30:
            case 32:
            case 33:
            case 34:
            case 36:
                break;
            case 35:
                paintFrame(g);
                paintPetInfo(g);
                return;
            case 37:
                eventScreen.render(g);
                return;
            case 38:
            case 39:
            case 40:
                paintFrame(g);
                paintPetInfo(g);
                break;
            default:
                return;
        }
        drawPanel(g);
    }

    /**
     * The two separator lines sit at y 88 and 132 across the full width.
     */
    private void paintFrame(Graphics g) {
        infoPanel.paint(g);
        UiPainter.drawSeparator(g, 0, 88, GameScreen.screenWidth);
        UiPainter.drawSeparator(g, 0, 132, GameScreen.screenWidth);
    }

    /**
     * The speed is drawn next to the fixed label, the same value getSprite copied from petLevels.
     */
    private void paintPetInfo(Graphics g) {
        if (宠 != null) {
            宠.paint(g);
            UiPainter.drawText(g, "等级", 15, 64, 0, 0xffffff, 36);
            UiPainter.drawText(g, String.valueOf(宠.speed), 57, 64, 0, 0xffffff, 40);
        }
    }

    /**
     * 60, 62, 63 and 69 show only the dialog. 66 and 68 layer the dialog over the match, 67 shows
     * the bare match, and those three also draw the quit popup last.
     */
    private void paintResult(Graphics g) {
        switch (lastKind) {
            case 60:
            case 62:
            case 63:
            case 69:
                drawPanel(g);
                return;
            case 66:
            case 68:
                resultPanel.paint(g);
                drawHud(g);
                drawPanel(g);
                break;
            case 67:
                resultPanel.paint(g);
                drawHud(g);
                break;
            default:
                return;
        }
        drawPopup(g);
    }

    /**
     * Any non-idle branch counts as playing, including dialog-only states.
     */
    public final boolean isPlaying() {
        return pendingState != STATE_IDLE;
    }

    // ===== network =====

    public final void sendRequest(int group, int code) {
        // Writes the header, then the payload for the few codes that carry one, then ends the
        // packet. Codes without a case send only the header.
        PacketWriter writer = NetworkThread.session;
        writer.begin(0, group, code);

        switch (group) {
            case 6:
                switch (code) {
                    case 3:
                        writer.writeByte(roundIndex);
                        writer.writeByte(selectedCol);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (code) {
                    case 6:
                        writer.writeInt(requestSerial);
                        break;
                    case 9:
                        writer.writeLong(timestamp);
                        break;
                    case 10:
                        writer.writeLong(totalTime);
                        break;
                    case 12:
                        pendingCost = costField.getValue();
                        // Both pet requests index petIds by rankList.selectedRow, so the rank
                        // arrays must still match the table when they are sent.
                        writer.writeLong(petIds[rankList.selectedRow]);
                        writer.writeInt(pendingCost);
                        break;
                    case 18:
                        writer.writeLong(petIds[rankList.selectedRow]);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (code) {
                    case 2:
                        writer.writeByte((byte) listCursor);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        writer.end();
    }

    /**
     * A null stream is ignored. Each case reads its fields in a fixed order, so a case that
     * returns early leaves the rest of that packet unread.
     */
    public final void onPacket(DataInputStream in, int group, int code) throws Exception {
        if (in == null) {
            return;
        }
        switch (group) {
            case 6:
                switch (code) {
                    case 2: {
                        // Group 6 code 2 starts a match. An out-of-range myIndex aborts before any
                        // array is replaced.
                        playerCount = in.readByte();
                        myIndex = in.readByte();
                        if (myIndex < 0 || myIndex >= playerCount) {
                            return;
                        }
                        playerStamina = new byte[playerCount];
                        for (int i = 0; i < playerCount; i++) {
                            playerStamina[i] = in.readByte();
                        }
                        playerIds = new int[playerCount];
                        for (int i = 0; i < playerCount; i++) {
                            playerIds[i] = in.readInt();
                        }
                        roundCount = in.readByte();
                        roundTitles = new String[roundCount];
                        roundLine1 = new String[roundCount];
                        roundLine2 = new String[roundCount];
                        roundLine3 = new String[roundCount];
                        roundLine4 = new String[roundCount];

                        for (int i = 0; i < roundCount; i++) {
                            roundTitles[i] = in.readUTF();
                            roundLine1[i] = in.readUTF();
                            roundLine2[i] = in.readUTF();
                            roundLine3[i] = in.readUTF();
                            roundLine4[i] = in.readUTF();
                        }
                        // The packet ends with the money value. initRounds then sizes the
                        // per-player state to playerCount.
                        GameSession.getInstance().money = in.readLong();
                        initRounds();
                        return;
                    }
                    case 4: {
                        // All five fields are read before the checks. Updates for another round,
                        // or for an index outside the arrays, are dropped.
                        byte round = in.readByte();
                        byte index = in.readByte();
                        byte mood = in.readByte();
                        byte stamina = in.readByte();
                        short status = in.readShort();
                        if (round != roundIndex) {
                            return;
                        }
                        if (!isPlayerIndex(index)) {
                            return;
                        }
                        playerMood[index] = mood;
                        playerStamina[index] = stamina;
                        playerStatus[index] = String.valueOf(status);
                        // Marks the player hidden so tickBlink flashes their mood icon.
                        playerHidden[index] = true;
                        return;
                    }
                    case 5: {
                        // Group 6 code 5 is the final result: money, a byte stored as the pet's
                        // luck, and an optional item placed into a hero slot. The notice text then
                        // opens 68.
                        long seed = in.readLong();
                        int config = in.readInt();
                        boolean hasItem = in.readBoolean();
                        if (hasItem) {
                            int itemId = in.readInt();
                            byte slot = in.readByte();
                            if (hero != null) {
                                hero.slots.setSlot(slot, ResourceTable.getInstance().getEntry(itemId));
                            }
                        }
                        if (hero != null) {
                            hero.money = seed;
                        }
                        Pet pet = MapScene.currentDialog(true);
                        if (pet != null) {
                            pet.luck = (byte) config;
                        }
                        caption = GameTexts.getPkCenterText(61);
                        subtitle = in.readUTF();
                        hookState((byte) 68);
                        return;
                    }
                    case 7: {
                        // The index is checked before writing, so this works only after group 6
                        // code 2 has allocated the arrays.
                        byte index = in.readByte();
                        if (!isPlayerIndex(index)) {
                            return;
                        }
                        playerDone[index] = true;
                        return;
                    }
                    case 8: {
                        // A new round is accepted only in branch 6 and only for a round index
                        // inside roundTitles. It then resets the round state and shows the intro
                        // at 66.
                        if (pendingState != 6) {
                            return;
                        }
                        byte round = in.readByte();
                        byte col = in.readByte();
                        if (roundTitles == null || round < 0 || round >= roundTitles.length) {
                            return;
                        }
                        roundIndex = round;
                        pickedCol = col;
                        showRound();
                        hookState((byte) 66);
                        return;
                    }
                    case 10: {
                        // Kind 1 carries text and money and opens 62 with the idle counter reset.
                        // Kind 0 carries only text and opens 63. Other kinds are ignored.
                        byte kind = in.readByte();
                        if (kind == 1) {
                            caption = GameTexts.getPkCenterText(48);
                            subtitle = in.readUTF();
                            long seed = in.readLong();
                            if (hero != null) {
                                hero.money = seed;
                            }
                            hookState((byte) 62);
                            idleTicks = 0;
                            return;
                        }
                        if (kind == 0) {
                            caption = GameTexts.getPkCenterText(49);
                            subtitle = in.readUTF();
                            hookState((byte) 63);
                            return;
                        }
                        return;
                    }
                    default:
                        return;
                }
            case 9:
                switch (code) {
                    case 36:
                        // Hands the rest of the stream to the player list.
                        PlayerList.getInstance().enter(9, 19, in);
                        return;
                    case 37: {
                        byte result = in.readByte();
                        subtitle = in.readUTF();
                        long seed = in.readLong();
                        if (hero != null) {
                            hero.money = seed;
                        }
                        int textId;
                        // Result 4 selects caption text 50; every other result selects 51.
                        if (result != 4) {
                            textId = 51;
                        } else {
                            textId = 50;
                        }
                        caption = GameTexts.getPkCenterText(textId);
                        hookState((byte) 10);
                        return;
                    }
                    case 38:
                        hookState((byte) 13);
                        return;
                    case 39: {
                        byte result = in.readByte();
                        // Result 0 shows texts[0]. Result 1 refills the contest table, unless the
                        // error flag is set, in which case the old data is shown again.
                        if (result == 0) {
                            hookState((byte) 5);
                            return;
                        }
                        if (result == 1) {
                            boolean error = in.readBoolean();
                            if (!error) {
                                timestamp = in.readLong();
                                myScore = String.valueOf(in.readInt());
                                entryCount = in.readInt();
                                entryNames = new String[entryCount];
                                entryScores = new int[entryCount];
                                for (int i = 0; i < entryCount; i++) {
                                    // One long per entry is read and discarded before the name and
                                    // score.
                                    in.readLong();
                                    entryNames[i] = in.readUTF();
                                    entryScores[i] = in.readInt();
                                }
                            }
                            resetContest();
                            refreshContest();
                            hookState((byte) 6);
                        }
                        return;
                    }
                    case 40: {
                        byte result = in.readByte();
                        // Result 0 shows texts[1]. Result 1 refills the rank arrays, unless the
                        // flag is set, and opens the rank table.
                        if (result == 0) {
                            hookState((byte) 33);
                            return;
                        }
                        if (result == 1) {
                            boolean flag = in.readBoolean();
                            if (!flag) {
                                totalTime = in.readLong();
                                // An int after totalTime is read and discarded.
                                in.readInt();
                                petCount = in.readInt();
                                petIds = new long[petCount];
                                petNames = new String[petCount];
                                petLevels = new int[petCount];
                                petTypes = new short[petCount];
                                petTitles = new String[petCount];
                                petFlags = new byte[petCount];
                                petAttrA = new int[petCount];
                                petAttrB = new int[petCount];
                                petWins = new int[petCount];
                                petLosses = new int[petCount];
                                for (int i = 0; i < petCount; i++) {
                                    petIds[i] = in.readLong();
                                    petNames[i] = in.readUTF();
                                    petLevels[i] = in.readInt();
                                    petTypes[i] = in.readShort();
                                    petTitles[i] = in.readUTF();
                                    petFlags[i] = in.readByte();
                                    petAttrA[i] = in.readInt();
                                    petAttrB[i] = in.readInt();
                                    petWins[i] = in.readInt();
                                    petLosses[i] = in.readInt();
                                }
                            }
                            resetRankList();
                            refreshRankList();
                            hookState((byte) 34);
                        }
                        return;
                    }
                    case 42: {
                        byte kind = in.readByte();
                        subtitle = in.readUTF();
                        long seed = in.readLong();
                        if (hero != null) {
                            hero.money = seed;
                        }
                        // Only kind 2 adds the bid taken when the request was sent to the selected
                        // row and refreshes the info panel. Every kind returns to the result
                        // dialog at 40.
                        if (kind != 2) {
                            caption = GameTexts.getPkCenterText(53);
                        } else {
                            caption = GameTexts.getPkCenterText(52);
                            int row = rankList.selectedRow;
                            petLosses[row] += pendingCost;
                            getSprite(row);
                        }
                        hookState((byte) 40);
                        return;
                    }
                    case 46: {
                        // Builds the notice from a type, a count of seconds and a rank byte. Types
                        // outside 0 to 5 give an empty subtitle. Type 4 opens 43 and every other
                        // type opens 42.
                        byte type = in.readByte();
                        long fee = in.readLong();
                        byte rank = in.readByte();

                        // formatTime turns the seconds into text and getTitle turns the rank into
                        // a name, which is empty for unknown ranks.
                        String feeStr = formatTime(fee);
                        String rankStr = getTitle(rank);
                        final String LF = "离";
                        final String JSHY = "开始还有";

                        StringBuffer sb = new StringBuffer();
                        if (type == 0) {
                            sb.append(texts[2]);
                        } else if (type == 1) {
                            sb.append(LF);
                            sb.append(rankStr);
                            sb.append("报到");
                            sb.append(JSHY);
                            sb.append(feeStr);
                            sb.append("。");
                        } else if (type == 2) {
                            sb.append(LF);
                            sb.append(rankStr);
                            sb.append(JSHY);
                            sb.append(feeStr);
                            sb.append("。\n");
                            sb.append(GameTexts.getPkCenterText(88));
                        } else if (type == 3) {
                            sb.append(LF);
                            sb.append(rankStr);
                            sb.append(JSHY);
                            sb.append(feeStr);
                            sb.append("。\n");
                            sb.append(GameTexts.getPkCenterText(89));
                        } else if (type == 4) {
                            sb.append("报到成功，");
                            sb.append(LF);
                            sb.append(rankStr);
                            sb.append(JSHY);
                            sb.append(feeStr);
                            sb.append("，");
                            sb.append(GameTexts.getPkCenterText(90));
                        } else if (type == 5) {
                            sb.append(LF);
                            sb.append(rankStr);
                            sb.append(JSHY);
                            sb.append(feeStr);
                            // Type 5 reports the upper level as 星Max - 1, the same bound
                            // handleRankQuery uses.
                            sb.append("。报到失败，比赛上限为" + (星Max - 1) + "级，主宠等级超过该上限。");
                        }
                        subtitle = sb.toString();
                        caption = GameTexts.getPkCenterText(59);
                        if (type != 4) {
                            hookState((byte) 42);
                        } else {
                            hookState((byte) 43);
                        }
                        return;
                    }
                    case 47:
                        // Group 9 code 47 switches to the battle scene in mode 4, the same as code
                        // 63, passing the remaining stream to it.
                        GameSession.getInstance().releaseMode();
                        MainCanvas.instance.battleScene.initCaches();
                        MainCanvas.instance.battleScene.setMode((byte) 4);
                        MainCanvas.instance.battleScene.onLoad(in);
                        GameScreen.setScreen(61);
                        return;
                    case 49:
                        if (宠 != null) {
                            // The loaded pet is shown only when 宠 exists, meaning the info panel
                            // has been built.
                            宠.load(in);
                            hookState((byte) 37);
                        }
                        return;
                    case 52:
                        // initCaches comes before setLayout so the panels exist when the screen
                        // switches to 44.
                        initCaches();
                        setLayout((byte) CityScreen.contestTier, CityScreen.contestMinLevel, CityScreen.contestMaxLevel, CityScreen.contestPoints);
                        GameScreen.setScreen(44);
                        return;
                    case 55:
                        GameSession.getInstance().setMode((byte) 1);
                        GameScreen.setScreen(24);
                        return;
                    case 62:
                        // The serial int is read before the comparison, so the stream is consumed
                        // either way. A mismatch or a withdrawn request skips the battle.
                        if (requestSerial == in.readInt() && waiting) {
                            GameSession.getInstance().releaseMode();
                            MainCanvas.instance.battleScene.initCaches();
                            MainCanvas.instance.battleScene.setMode((byte) 2);
                            MainCanvas.instance.battleScene.onLoad(in);
                            GameScreen.setScreen(61);
                        }
                        return;
                    case 63:
                        GameSession.getInstance().releaseMode();
                        MainCanvas.instance.battleScene.initCaches();
                        MainCanvas.instance.battleScene.setMode((byte) 4);
                        MainCanvas.instance.battleScene.onLoad(in);
                        GameScreen.setScreen(61);
                        return;
                    case 66:
                        // The fixed caption and the received text open the 72 dialog, which
                        // returns to idle when closed.
                        caption = "告示板";
                        subtitle = in.readUTF();
                        hookState((byte) 72);
                        return;
                    default:
                        return;
                }
            case 14:
                switch (code) {
                    case 1:
                        // Names come first, then one discarded byte, then one int per row, stored
                        // as text. refreshListPanel resets the window before the list opens.
                        listTitle = in.readUTF();
                        listSize = in.readByte();
                        listNames = new String[listSize];
                        listValues = new String[listSize];
                        for (int i = 0; i < listSize; i++) {
                            listNames[i] = in.readUTF();
                        }
                        in.readByte();
                        for (int i = 0; i < listSize; i++) {
                            listValues[i] = String.valueOf(in.readInt());
                        }
                        refreshListPanel();
                        hookState((byte) 23);
                        return;
                    case 4:
                        hookState((byte) 27);
                        return;
                    case 10:
                        subtitle = in.readUTF();
                        hookState((byte) 22);
                        return;
                    case 11: {
                        byte kind = in.readByte();
                        byte size = in.readByte();
                        // A size above the current arrays or below zero is rejected. Otherwise
                        // listSize can shrink while the arrays keep their length.
                        if (listValues == null || listNames == null || size < 0
                                || size > listValues.length || size > listNames.length) {
                            return;
                        }
                        listSize = size;
                        for (int i = 0; i < listSize; i++) {
                            listValues[i] = String.valueOf(in.readInt());
                        }
                        // Kind 0 takes its text from the packet and kind 1 uses a fixed text. Any
                        // other kind keeps the previous caption and subtitle.
                        if (kind == 0) {
                            caption = GameTexts.getPkCenterText(55);
                            subtitle = in.readUTF();
                        } else if (kind == 1) {
                            caption = GameTexts.getPkCenterText(54);
                            subtitle = GameTexts.getPkCenterText(101);
                        }
                        refreshListView();
                        hookState((byte) 26);
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private boolean isPlayerIndex(int index) {
        // Rejects the index when any per-player array is still null (before group 6 code 2) or
        // shorter than the index.
        return playerMood != null && playerStamina != null && playerStatus != null
                && playerHidden != null && playerDone != null
                && index >= 0 && index < playerMood.length && index < playerStamina.length
                && index < playerStatus.length && index < playerHidden.length
                && index < playerDone.length;
    }

    private static String getTitle(byte rank) {
        // Ranks 0 to 4 map to texts 68 to 72; any other rank returns the empty string.
        int v;
        String fee = "";
        if (rank == 0) {
            v = 68;
        } else if (rank == 1) {
            v = 69;
        } else if (rank == 2) {
            v = 70;
        } else if (rank == 3) {
            v = 71;
        } else if (rank == 4) {
            v = 72;
        } else {
            return fee;
        }
        fee = GameTexts.getPkCenterText(v);
        return fee;
    }

    /**
     * Formats a number of seconds as hours, minutes and seconds.
     */
    private static String formatTime(long fee) {
        // 3725 gives 1 hour, 125 seconds left, hence 2 minutes and 5 seconds. Minutes are also
        // shown as 0 when hours are present, as with 3605. 45 shows only seconds.
        int hours = (int) (fee / 3600L);
        int left;
        int minutes = (left = (int) (fee % 3600L)) / 60;
        int seconds = (int) (fee % 60L);

        StringBuffer sb = new StringBuffer();
        if (hours != 0) {
            sb.append(hours);
            sb.append(GameTexts.getPkCenterText(56));
        }
        if (minutes != 0 || (minutes == 0 && hours != 0)) {
            sb.append(minutes);
            sb.append(GameTexts.getPkCenterText(57));
        }
        sb.append(seconds);
        sb.append(GameTexts.getPkCenterText(58));
        return sb.toString();
    }
}
