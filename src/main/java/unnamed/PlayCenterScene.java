/*
 * Builds and draws one fixed map scene. The constructor loads the tile image and map, places the
 * hero at a remembered tile, spawns creatures and 50 fixed spawn points, then sets up buttons.
 * Each paint draws the map, a name label, sprites and buttons, then saves the hero's tile and
 * direction in static fields that the next build starts from; `initCaches` resets these to 15, 6
 * and 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayCenterScene extends MapScene {

	/**
	 * Start values for the next `buildMap`, passed as x, y and direction; after each paint they
	 * hold the hero's tile row, tile column and direction.
	 */
	private static int gridCols = 15;

	private static int gridRows = 6;

	private static byte gridDepth = 2;

	private String[] npcNames;

	private short[][] regions;

	public PlayCenterScene() {

		this.tileImage = Util.loadImage("/png.pkg", "playCenter.png");

		this.loadMap("/playCenterMap.dat");

		this.setSwapA(true);

		this.buildMap(gridCols, gridRows, gridDepth);

		this.refresh(false);

		this.initButtons();

		this.npcNames = new String[]{GameTexts.getPlayCenterText(46)};

		this.regions = new short[][]{{104, 252}};

	}

	public final void dispose() {

		super.dispose();

	}

	public final void paintScene(Graphics g) {

		super.paintScene(g);

		this.drawNpcNames(g, this.npcNames, this.regions);

		this.drawSprites(g);

		this.renderAll(g);

		this.drawButtons(g, true, false);

		// Saving here puts the hero of a rebuilt scene back where it was last drawn.
		gridCols = this.hero.tileRow;

		gridRows = this.hero.tileCol;

		gridDepth = this.hero.direction;

	}

	public static void initCaches() {

		gridCols = 15;

		gridRows = 6;

		gridDepth = 2;

	}

	public static void isPaused() {

		if (GameScreen.checkEvent(2048)) {

			MainCanvas.instance.hideOverlay();

			ItemHandler.reset();

		}

	}

	private void buildMap(int x, int y, byte direction) {

		this.release();

        // Marks the session as mode 4 directly rather than through `setModeInternal`, so no mode
        // setup runs.
        GameSession.getInstance().stage = 4;

		this.createHero(x, y, (byte)1, direction, false, false);

		this.spawnFromTable(MapScene.STATE_DIALOG);

        this.spawnTasks();

		short[][] spawnPoints = new short[50][];

		// A new short[2] is zero-filled, so entries 0, 37 and 47 end up as {4, 0}, {13, 0} and
		// {15, 0}.
		spawnPoints[0] = new short[2];

		short[] point = spawnPoints[0];

		point[0] = 4;

		spawnPoints[1] = new short[]{4, 2};

		spawnPoints[2] = new short[]{4, 4};

		spawnPoints[3] = new short[]{4, 6};

		spawnPoints[4] = new short[]{4, 8};

		spawnPoints[5] = new short[]{4, 10};

		spawnPoints[6] = new short[]{4, 12};

		spawnPoints[7] = new short[]{5, 1};

		spawnPoints[8] = new short[]{5, 3};

		spawnPoints[9] = new short[]{5, 5};

		spawnPoints[10] = new short[]{5, 7};

		spawnPoints[11] = new short[]{5, 9};

		spawnPoints[12] = new short[]{5, 11};

		spawnPoints[13] = new short[]{6, 2};

		spawnPoints[14] = new short[]{6, 4};

		spawnPoints[15] = new short[]{6, 6};

		spawnPoints[16] = new short[]{6, 7};

		spawnPoints[17] = new short[]{6, 9};

		spawnPoints[18] = new short[]{6, 11};

		spawnPoints[19] = new short[]{7, 2};

		spawnPoints[20] = new short[]{7, 4};

		spawnPoints[21] = new short[]{7, 6};

		spawnPoints[22] = new short[]{7, 8};

		spawnPoints[23] = new short[]{7, 10};

		spawnPoints[24] = new short[]{8, 3};

		spawnPoints[25] = new short[]{9, 8};

		spawnPoints[26] = new short[]{10, 3};

		spawnPoints[27] = new short[]{10, 9};

		spawnPoints[28] = new short[]{11, 2};

		spawnPoints[29] = new short[]{11, 4};

		spawnPoints[30] = new short[]{11, 8};

		spawnPoints[31] = new short[]{11, 10};

		spawnPoints[32] = new short[]{12, 1};

		spawnPoints[33] = new short[]{12, 3};

		spawnPoints[34] = new short[]{12, 5};

		spawnPoints[35] = new short[]{12, 7};

		spawnPoints[36] = new short[]{12, 9};

		spawnPoints[37] = new short[2];

		point = spawnPoints[37];

		point[0] = 13;

		spawnPoints[38] = new short[]{13, 2};

		spawnPoints[39] = new short[]{13, 4};

		spawnPoints[40] = new short[]{13, 6};

		spawnPoints[41] = new short[]{13, 8};

		spawnPoints[42] = new short[]{13, 10};

		spawnPoints[43] = new short[]{13, 12};

		spawnPoints[44] = new short[]{14, 1};

		spawnPoints[45] = new short[]{14, 9};

		spawnPoints[46] = new short[]{14, 11};

		spawnPoints[47] = new short[2];

		point = spawnPoints[47];

		point[0] = 15;

		spawnPoints[48] = new short[]{15, 2};

		spawnPoints[49] = new short[]{15, 10};

		this.setSpawnPoints(spawnPoints, 16, false);

		this.refillSpawns();

	}

	public final void refresh(boolean reload) {

		this.resetCacheA();

		// With the menu shown, the buttons are not rebuilt even when `reload` is true.
		if (MainCanvas.menuShown)
return;
		if (reload) {

			this.initButtons();

		}

	}

	public final void onResume() {

		this.refresh(true);

	}

	public final int getScrollLimit() {

		// Returns -2147483648 while the menu is shown, 1000 while the hero walks or runs, and the
		// scene's default otherwise.
		return MainCanvas.menuShown ? -2147483648 : (this.hero.isMoving() ? 1000 : this.defaultScrollLimit());

	}

	public final void onUpdate() {

		ItemHandler.requestPlayerList();

	}
	
}
