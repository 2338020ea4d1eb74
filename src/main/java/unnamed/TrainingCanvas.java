package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The training centre (screen 60, session stage 6). The hero walks a map with the three trainer
 * NPCs; FIRE while facing a trainer offers two training courses, and the chosen one is fought in
 * PetBattleScene mode 1, which returns to screen 60. FIRE on the exit tile, facing down, leads
 * back to the city.
 */
public final class TrainingCanvas extends MapScene {
    /** Entrance tile and facing, used on the first visit and after leaving. */
    private static final int ENTRANCE_ROW = 13;
    private static final int ENTRANCE_COL = 7;
    private static final byte ENTRANCE_DIRECTION = 2;

    /** Hero tile and facing, kept while a training battle has the scene released. */
    private int heroRow = ENTRANCE_ROW;
    private int heroCol = ENTRANCE_COL;
    private byte heroDirection = ENTRANCE_DIRECTION;
    private boolean opened;
    /** Trainer being talked to: 1, 2 or 3 for the trainer tiles of type -1, -2 and -3. */
    private byte trainer;
    private String[] exitLabel;
    private short[][] exitPosition = {{112, 220}};
    /** Tiles (row, col) where other players in the centre may appear. */
    private short[][] spawnTiles = {{4, 2}, {4, 5}, {4, 9}, {4, 12}, {5, 3}, {5, 10}, {6, 2}, {6, 4}, {6, 10}, {8, 2}, {8, 4}, {8, 9}, {8, 11}, {10, 2}, {10, 4}, {10, 9}, {10, 11}, {12, 3}, {12, 10}};

    public TrainingCanvas() {
    }

    /**
     * Asks the server to let the hero in. The reply 9/53 (reset) shows the centre.
     */
    public static void sendPing() {
        NetworkThread.session.begin(0, 9, 3);
        NetworkThread.session.end();
    }

    /**
     * Loads the map and places the hero, NPCs and other players. Does nothing while open.
     */
    public final void open() {
        if (!this.opened) {
            GameSession.getInstance().stage = 6;
            this.tileImage = Util.loadImage("/trainMap.png");
            loadMap("/trainMap.dat");
            initView();
            setSwapA(true);
            release();
            this.exitLabel = new String[]{GameTexts.getTrainCenterText(GameTexts.kindSixB)};
            HelpNode.show("6");
            StatusOverlay.renderMessageImage(GameTexts.getTrainCenterText(GameTexts.kindZeroB));
            this.opened = true;
            setPendingState((byte) 0);
        }
    }

    public final void close() {
        dispose();
    }

    public final void dispose() {
        if (this.opened) {
            this.panel = null;
            this.activeDialog = null;
            super.dispose();
            this.opened = false;
        }
    }

    public final void release() {
        super.release();
        GameSession.getInstance().stage = 6;
        createHero(this.heroRow, this.heroCol, (byte) 1, this.heroDirection, false, false);
        // npcTable[3] holds the trainers 旋风王, 巨石王, 闪电王 and the ranking board.
        spawnFromTable((byte) 3);
        setSpawnPoints(this.spawnTiles, 10, false);
        refillSpawns();
        spawnTasks();
    }

    /**
     * The server's reply to sendPing: the centre is ready, so it is shown.
     */
    public final void reset() {
        open();
        GameScreen.setScreen(60);
    }

    /**
     * The players in the centre (S->C 9/33), the reply to onUpdate.
     */
    public final void readList(DataInputStream dis) {
        PlayerList.getInstance().enter(9, 20, dis);
    }

    /** Key 0: asks for the players in the centre. */
    public final void onUpdate() {
        NetworkThread.session.begin(0, 9, 20);
        NetworkThread.session.end();
        PlayerList.getInstance().requestRefresh();
    }

    public final boolean isInputBlocked() {
        return this.pendingState != 0;
    }

    public final void setPendingState(byte state) {
        this.pendingState = state;
        HelpNode.setEnabled(state == 0);
        if (state == 0) {
            this.panel = null;
        }
    }

    /**
     * Per-frame update: walking in state 0, the course dialog in state 1.
     */
    public final void isPaused() {
        if (!this.opened) {
            return;
        }
        handleKeys();
        MapScene.handleSpecialKey();
        pollKeys();
        switch (this.pendingState) {
            case 0:
                if (GameScreen.checkEvent(2048)) {
                    MainCanvas.instance.openMainMenu();
                    return;
                }
                if (!MainCanvas.menuShown) {
                    updateHero();
                }
                updateSprites();
                // Remembered so the hero comes back to the same spot after a battle.
                this.heroRow = this.hero.tileRow;
                this.heroCol = this.hero.tileCol;
                this.heroDirection = this.hero.direction;
                handleActionKey();
                return;
            case 1:
                int choice = getSelectedChoice();
                if (choice == 0 || choice == 1) {
                    startTraining((byte) (choice + 1));
                } else if (choice == 2) {
                    setPendingState((byte) 0);
                    GameScreen.clearFlags();
                }
                return;
            default:
                return;
        }
    }

    private void handleActionKey() {
        if (!GameScreen.checkEvent(4096)) {
            return;
        }
        if (this.hero.isReachable()) {
            // The next visit starts at the entrance again. The reply 9/55 opens the city.
            this.heroRow = ENTRANCE_ROW;
            this.heroCol = ENTRANCE_COL;
            this.heroDirection = ENTRANCE_DIRECTION;
            GameScreen.setScreen(19);
            NetworkThread.session.begin(0, 9, 5);
            NetworkThread.session.end();
            GameScreen.clearBits(4096);
            return;
        }
        byte tile = heroFacingTile();
        if (tile >= -3 && tile <= -1) {
            this.trainer = (byte) -tile;
            this.panel = createTwoOptionDialog(GameTexts.getTrainCenterText(GameTexts.kindTwoB + this.trainer),
                    GameTexts.getTrainCenterText(GameTexts.kindOneB), GameTexts.getTrainCenterText(GameTexts.kindTwoB));
            setPendingState((byte) 1);
            GameScreen.clearBits(4096);
        }
    }

    /**
     * Releases the centre and starts a battle series with the chosen trainer and course. The
     * battle scene sends C->S 0/9/1 and goes back to screen 60 at the end.
     */
    private void startTraining(byte level) {
        setPendingState((byte) 0);
        GameScreen.clearFlags();
        GameSession.getInstance().releaseMode();
        PetBattleScene battle = MainCanvas.instance.battleScene;
        battle.initCaches();
        battle.setMode((byte) 1);
        battle.setReward(this.trainer, level);
        battle.setPendingState((byte) 0);
        GameScreen.setScreen(61);
    }

    public final void paintScene(Graphics g) {
        if (!this.opened) {
            return;
        }
        super.paintScene(g);
        drawNpcNames(g, this.exitLabel, this.exitPosition);
        drawSprites(g);
        StatusOverlay.paint(g);
        renderAll(g);
        if (this.pendingState == 0) {
            drawButtons(g, true, false);
        } else {
            drawPanel(g);
        }
    }
}
