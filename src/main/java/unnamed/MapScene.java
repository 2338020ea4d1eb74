/*
 * Keeps one tile-map scene: it loads a grid of 16-pixel tiles, holds a camera kept inside the map,
 * and paints the visible tiles either tile by tile or through two offscreen buffers that every
 * scene shares. It also owns the sprites on the map and the hero. Sprites come from the static NPC
 * table, from the task tables that loadTasks fills, and from a pool of pet spawn points whose use
 * is tracked in spawnSlots. Dialog panels, soft buttons and item slots are built here and driven
 * by GameScreen key events. Confirm and back choices go on through setPendingState or the
 * hookState override. The view must be sized by initView before the caches are made, because the
 * buffers take their size from the anchor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses can override onUpdate, handleInteraction, hookState, setPendingState, release and
 * dispose; the rest of the scene logic is final.
 */
public class MapScene {
    /**
     * Tile sheet laid out in 16×16 cells. drawTile works out the cells per row from its width, and
     * both cached paint paths draw nothing while it is null.
     */
    public Image tileImage;
    public int mapRows;
    public int mapCols;
    /**
     * Indexed [row][col]. The low four bits of each short hold the collision code that getTile and
     * setTile read and write, and the upper bits are read only by drawTile.
     */
    public short[][] tileMap;
    /**
     * Map size in pixels, set by loadMap as columns × 16 and rows × 16; clampCamera keeps the view
     * inside these bounds.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Size of the visible map area. updateAnchor sets it to the anchor minus the chat box offset,
     * and clampCamera and drawTiles use it.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Full size of the map area below the top strip. The shared offscreen buffers take this size
     * when they are first created.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Clip rectangle applied only while a cached buffer image is being drawn; it is reset to the
     * full screen afterwards.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Map pixel shown at the top-left corner of the view.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen position of the view's top-left corner. worldToScreenX/Y add it when turning map
     * pixels into screen pixels.
     */
    public int screenX;
    public int screenY;
    /**
     * The GameSession singleton, bound to this scene by createHero. drawSprites and drawNpcNames
     * do nothing while it is null.
     */
    public GameSession hero;
    /**
     * Created on the first addSprite. Its reference is handed to GameSession.pending after each
     * add and remove.
     */
    private Vector sprites;
    /**
     * Static 16×16 scratch image shared by all scenes. Each drawTile call overwrites it before
     * copying it out.
     */
    private static Image tileBuffer;
    private static Graphics tileGraphics;
    /**
     * Static, so all scenes share both buffers; paintScene re-targets them when their renderer is
     * another scene.
     */
    private static OffscreenBuffer bufferA;
    private static OffscreenBuffer bufferB;
    /**
     * The buffer shown last by a cached paint path; null makes the next cached paint fill bufferA
     * from scratch.
     */
    private OffscreenBuffer currentBuffer;
    /**
     * Selects drawCacheA in paintScene, and it wins over singleBuffered if both are set.
     */
    private boolean doubleBuffered;
    private boolean singleBuffered;
    /**
     * addMessageBubble picks one of these by its kind code.
     */
    private static String[] greetings = { "来啊！全镇最好的各类商品，尽在购物中心。", "在娱乐中心玩游戏得奖券，挺好。", "竞赛中心可以帮你快速提升荣誉，还不快来报名。", "训练中心是你提升宠物等级的不二之选。", "您的意见就是我们改进的方向，祝您游戏愉快。", "年轻人，要去训练中心吗？地图右上角的建筑就是了。不过左下角娱乐中心里的小游戏也挺好玩，获得奖券后还能摇奖呢。", "需要我为您介绍一下吗？" };
    /**
     * Indexed by column 5 of an npcTable row; spawnFromTable passes a null name when that column
     * is -1 or out of range.
     */
    private static String[] npcNames = { "宠物小屋", "百宝箱", "邮箱", "贾金山", "赛鲁班", "拍拍王", "激斗馆", "梦幻馆", "摇奖机", "旋风王", "巨石王", "闪电王", "排行榜", "强中王", "武状元", "阿呆", "幸运星", "张荷官", "怪宝贝研究所", "购物中心", "娱乐中心", "训练中心", "竞赛中心", "在线客服", "空间传送中心", "离开", "公告牌" };
    public static byte STATE_NORMAL = 0;
    public static byte STATE_MENU = 1;
    public static byte STATE_DIALOG = 2;
    public static byte STATE_CONFIRM = 3;
    public static byte STATE_TASK = 4;
    public static byte STATE_LEAVE = 5;
    // Per map, one row per sprite: id, type, x, y, 0 = pixel / 1 = tile position, name index, name offset x, name offset y
    public static short[][][] npcTable = {
            { { 2048, 1, 176, 143, 0, 0, 0, -38 }, { 2049, 1, 48, 95, 0, 1, 0, -27 }, { 2050, 64, 8, 31, 0, -1, 0, 0 }, { 2050, 64, 72, 31, 0, -1, 0, 0 }, { 2050, 64, 184, 31, 0, -1, 0, 0 }, { 2050, 64, 200, 31, 0, -1, 0, 0 }, { 2050, 64, 216, 31, 0, -1, 0, 0 }, { 2051, 64, 48, 31, 0, -1, 0, 0 }, { 2051, 64, 32, 191, 0, -1, 0, 0 }, { 2052, 64, 88, 255, 0, -1, 0, 0 }, { 2052, 64, 136, 255, 0, -1, 0, 0 }, { 2052, 64, 152, 31, 0, -1, 0, 0 }, { 2053, 64, 107, 31, 0, -1, 0, 0 }, { 2054, 1, 64, 191, 0, 2, 0, -25 } },
            { { 2304, 1, 10, 142, 0, 3, 9, -22 }, { 2305, 1, 128, 31, 0, 4, 0, -15 }, { 2306, 64, 7, 72, 0, -1, 0, 0 }, { 2306, 64, 7, 184, 0, -1, 0, 0 }, { 2307, 64, 7, 104, 0, -1, 0, 0 }, { 2307, 64, 7, 216, 0, -1, 0, 0 }, { 2306, 64, 7, 248, 0, -1, 0, 0 }, { 2308, 64, 136, 271, 0, -1, 0, 0 }, { 2308, 64, 88, 271, 0, -1, 0, 0 }, { 2309, 64, 0, 118, 0, -1, 0, 0 }, { 2310, 1, 203, 148, 0, 5, 0, -14 }, { 2311, 64, 113, 124, 0, -1, 0, 0 }, { 2311, 64, 113, 204, 0, -1, 0, 0 } },
            { { 2560, 1, 88, 29, 0, -1, 0, 0 }, { 2560, 1, 120, 29, 0, -1, 0, 0 }, { 2561, 64, 188, 107, 0, -1, 0, 0 }, { 2562, 64, 188, 173, 0, -1, 0, 0 }, { 2563, 64, 188, 202, 0, -1, 0, 0 }, { 2569, 64, 20, 171, 0, -1, 0, 0 }, { 2564, 64, 32, 18, 0, -1, 0, 0 }, { 2565, 64, 176, 19, 0, -1, 0, 0 }, { 2566, 1, 32, 39, 0, 6, 0, -18 }, { 2567, 1, 176, 39, 0, 7, 0, -19 }, { 2568, 64, 9, 46, 0, -1, 0, 0 }, { 2568, 64, 9, 62, 0, -1, 0, 0 }, { 2568, 64, 57, 46, 0, -1, 0, 0 }, { 2568, 64, 153, 46, 0, -1, 0, 0 }, { 2568, 64, 201, 45, 0, -1, 0, 0 }, { 2568, 64, 201, 62, 0, -1, 0, 0 }, { 2568, 64, 153, 254, 0, -1, 0, 0 }, { 2568, 64, 57, 254, 0, -1, 0, 0 }, { 2567, 1, 104, 168, 0, 8, 0, -19 } },
            { { 2816, 1, 176, 41, 0, 11, 0, -22 }, { 2817, 1, 112, 41, 0, 10, 0, -22 }, { 2818, 1, 48, 41, 0, 9, 0, -22 }, { 2819, 64, 201, 118, 0, -1, 0, 0 }, { 2820, 64, 201, 182, 0, -1, 0, 0 }, { 2821, 64, 12, 115, 0, -1, 0, 0 }, { 2822, 64, 105, 124, 0, -1, 0, 0 }, { 2823, 64, 119, 124, 0, -1, 0, 0 }, { 2824, 64, 105, 148, 0, -1, 0, 0 }, { 2825, 64, 119, 148, 0, -1, 0, 0 }, { 2826, 64, 80, 31, 0, -1, 0, 0 }, { 2827, 64, 144, 31, 0, -1, 0, 0 }, { 2828, 1, 110, 176, 0, 12, 0, -24 } },
            { { 3072, 1, 8, 219, 0, 15, 6, -22 }, { 3073, 1, 11, 91, 0, 13, 8, -27 }, { 3074, 1, 8, 185, 0, 14, 10, -22 }, { 3075, 64, 176, 167, 0, -1, 0, 0 }, { 3076, 64, 8, 30, 0, -1, 0, 0 }, { 3076, 64, 24, 30, 0, -1, 0, 0 }, { 3076, 64, 72, 30, 0, -1, 0, 0 }, { 3076, 64, 136, 30, 0, -1, 0, 0 }, { 3076, 64, 184, 30, 0, -1, 0, 0 }, { 3076, 64, 200, 30, 0, -1, 0, 0 }, { 3076, 64, 8, 254, 0, -1, 0, 0 }, { 3076, 64, 136, 254, 0, -1, 0, 0 }, { 3077, 1, 160, 183, 0, 16, -6, -26 }, { 3077, 1, 192, 183, 0, 17, -1, -26 }, { 1894, 1, 7, 6, 1, 26, 0, -21 } },
            { { 3328, 1, 184, 256, 0, 18, 0, -38 }, { 3329, 1, 200, 112, 0, 19, 0, -40 }, { 3330, 1, 352, 80, 0, 21, 0, -28 }, { 3331, 1, 40, 224, 0, 20, 0, -37 }, { 3332, 1, 400, 240, 0, 22, 0, -30 }, { 3333, 64, 3, 7, 0, -1, 0, 0 }, { 3333, 64, 3, 9, 1, -1, 0, 0 }, { 3333, 64, 8, 4, 1, -1, 0, 0 }, { 3333, 64, 11, 4, 1, -1, 0, 0 }, { 3333, 64, 1, 27, 1, -1, 0, 0 }, { 3333, 64, 3, 27, 1, -1, 0, 0 }, { 3333, 64, 13, 27, 1, -1, 0, 0 }, { 3334, 64, 11, 24, 1, -1, 0, 0 }, { 3334, 64, 13, 18, 1, -1, 0, 0 }, { 3334, 64, 17, 26, 1, -1, 0, 0 }, { 3334, 64, 5, 9, 1, -1, 0, 0 }, { 3334, 64, 6, 13, 1, -1, 0, 0 }, { 3335, 64, 11, 0, 1, -1, 0, 0 }, { 3335, 64, 13, 0, 1, -1, 0, 0 }, { 3335, 64, 17, 0, 1, -1, 0, 0 }, { 3335, 64, 14, 9, 1, -1, 0, 0 }, { 3335, 64, 14, 13, 1, -1, 0, 0 }, { 3335, 64, 14, 21, 1, -1, 0, 0 }, { 3335, 64, 14, 23, 1, -1, 0, 0 }, { 3335, 64, 2, 19, 1, -1, 0, 0 }, { 3335, 64, 2, 24, 1, -1, 0, 0 }, { 3336, 64, 6, 11, 1, -1, 0, 0 }, { 3336, 64, 6, 19, 1, -1, 0, 0 }, { 3336, 64, 1, 0, 1, -1, 0, 0 }, { 3336, 64, 3, 0, 1, -1, 0, 0 }, { 4352, 1, 3, 2, 1, 24, 0, -10 }, { 4353, 1, 336, 248, 0, 23, 0, -19 } },
            { { 3584, 1, 184, 256, 0, 18, 0, -45 }, { 3585, 1, 200, 112, 0, 19, 0, -41 }, { 3586, 1, 352, 80, 0, 21, 0, -23 }, { 3587, 1, 40, 224, 0, 20, 0, -27 }, { 3588, 1, 400, 240, 0, 22, 0, -25 }, { 3589, 64, 1, 0, 1, -1, 0, 0 }, { 3589, 64, 3, 0, 1, -1, 0, 0 }, { 3589, 64, 5, 0, 1, -1, 0, 0 }, { 3589, 64, 2, 18, 1, -1, 0, 0 }, { 3589, 64, 4, 18, 1, -1, 0, 0 }, { 3589, 64, 3, 27, 1, -1, 0, 0 }, { 3589, 64, 12, 27, 1, -1, 0, 0 }, { 3590, 64, 8, 4, 1, -1, 0, 0 }, { 3590, 64, 11, 4, 1, -1, 0, 0 }, { 3590, 64, 5, 9, 1, -1, 0, 0 }, { 3590, 64, 13, 18, 1, -1, 0, 0 }, { 3590, 64, 10, 26, 1, -1, 0, 0 }, { 3590, 64, 4, 25, 1, -1, 0, 0 }, { 3591, 64, 112, 112, 0, -1, 0, 0 }, { 4352, 1, 3, 2, 1, 24, 0, -10 }, { 4353, 1, 320, 232, 0, 23, 0, -19 } },
            { { 3840, 1, 184, 240, 0, 18, 0, -20 }, { 3841, 1, 200, 112, 0, 19, 0, -24 }, { 3842, 1, 352, 80, 0, 21, 0, -38 }, { 3843, 1, 40, 224, 0, 20, 0, -25 }, { 3844, 1, 400, 240, 0, 22, 0, -20 }, { 3846, 64, 2, 0, 1, -1, 0, 0 }, { 3846, 64, 4, 0, 1, -1, 0, 0 }, { 3846, 64, 6, 0, 1, -1, 0, 0 }, { 3846, 64, 17, 0, 1, -1, 0, 0 }, { 3846, 64, 19, 0, 1, -1, 0, 0 }, { 3846, 64, 20, 27, 1, -1, 0, 0 }, { 3846, 64, 17, 27, 1, -1, 0, 0 }, { 3846, 64, 1, 14, 1, -1, 0, 0 }, { 3846, 64, 1, 18, 1, -1, 0, 0 }, { 3846, 64, 4, 15, 1, -1, 0, 0 }, { 3846, 64, 4, 18, 1, -1, 0, 0 }, { 3846, 64, 7, 16, 1, -1, 0, 0 }, { 3846, 64, 7, 10, 1, -1, 0, 0 }, { 3845, 64, 10, 4, 1, -1, 0, 0 }, { 3845, 64, 14, 9, 1, -1, 0, 0 }, { 3845, 64, 14, 13, 1, -1, 0, 0 }, { 3845, 64, 14, 18, 1, -1, 0, 0 }, { 3847, 64, 7, 4, 1, -1, 0, 0 }, { 3847, 64, 8, 2, 1, -1, 0, 0 }, { 3847, 64, 2, 8, 1, -1, 0, 0 }, { 3847, 64, 3, 16, 1, -1, 0, 0 }, { 3847, 64, 22, 21, 1, -1, 0, 0 }, { 4352, 1, 3, 2, 1, 24, 0, -10 }, { 4353, 1, 336, 248, 0, 23, 0, -19 } },
            { { 4096, 1, 184, 240, 0, 18, 0, -26 }, { 4097, 1, 200, 112, 0, 19, 0, -24 }, { 4098, 1, 352, 64, 0, 21, 0, -35 }, { 4099, 1, 40, 224, 0, 20, 0, -26 }, { 4100, 1, 400, 240, 0, 22, 0, -20 }, { 4101, 64, 1, 0, 1, -1, 0, 0 }, { 4101, 64, 3, 0, 1, -1, 0, 0 }, { 4101, 64, 5, 0, 1, -1, 0, 0 }, { 4101, 64, 7, 3, 1, -1, 0, 0 }, { 4101, 64, 5, 10, 1, -1, 0, 0 }, { 4101, 64, 7, 10, 1, -1, 0, 0 }, { 4101, 64, 7, 14, 1, -1, 0, 0 }, { 4101, 64, 7, 16, 1, -1, 0, 0 }, { 4101, 64, 7, 18, 1, -1, 0, 0 }, { 4101, 64, 15, 27, 1, -1, 0, 0 }, { 4102, 64, 6, 9, 1, -1, 0, 0 }, { 4102, 64, 5, 23, 1, -1, 0, 0 }, { 4102, 64, 14, 9, 1, -1, 0, 0 }, { 4102, 64, 14, 18, 1, -1, 0, 0 }, { 4102, 64, 11, 24, 1, -1, 0, 0 }, { 4102, 64, 17, 26, 1, -1, 0, 0 }, { 4103, 64, 6, 4, 1, -1, 0, 0 }, { 4103, 64, 9, 4, 1, -1, 0, 0 }, { 4103, 64, 12, 4, 1, -1, 0, 0 }, { 4103, 64, 14, 13, 1, -1, 0, 0 }, { 4352, 1, 3, 2, 1, 24, 0, -10 }, { 4353, 1, 336, 248, 0, 23, 0, -19 } } };
    /**
     * Rows whose first two values spawnPet passes as the pet's tile position.
     */
    public short[][] spawnPoints;
    public boolean spawnFlag;
    /**
     * One row per slot: [pet id, index into spawnPoints], both -1 while the slot is empty.
     */
    public long[][] spawnSlots;
    /**
     * Count of occupied slots; spawnOne adds to it, removeSpriteById takes from it, and
     * clearSprites zeroes it.
     */
    public byte spawnCount;
    /**
     * drawNpcNames shows a name only when the squared distance is at most 2 × 20² = 800, so within
     * about 28 pixels.
     */
    private static byte nameRange = 20;
    public LabelPanel panel;
    /**
     * The focused widget. Navigation replaces it with whatever the widget's navigate call returns.
     */
    public Widget activeDialog;
    public String caption;
    public String subtitle;
    /**
     * Also the tag under which handleNavigationAll finds the dialog's ScrollText, so
     * createDialog's text widget must keep this style.
     */
    public static int DIALOG_STYLE = 1;
    public static int OPTIONLIST_STYLE = 0;
    public Button rightButton;
    public Button leftButton;
    /**
     * Five item slots built by initButtons and painted by drawTabs.
     */
    public ItemSlot[] slots = new ItemSlot[5];
    public LabelPanel popup;
    public boolean hasPopup;
    /**
     * Receives a state code when handleNavigationAll or advanceTick is told not to call hookState.
     */
    public byte pendingState;
    public byte lastKind;
    /**
     * Counter value at which advanceTick starts firing its state action.
     */
    public static int tickLimit = 25200;
    public int tickCounter;
    /**
     * Each row holds 7 ints: task id, sprite id, sprite type, city index, stage, tile row, tile
     * column. Rows line up by index with taskNames, taskDialogs and taskStates.
     */
    public static int[][] taskData;
    public static String[] taskNames;
    public static String[] taskDialogs;
    public static byte[] taskStates;

    /**
     * initView must come before initCaches, because the shared buffers are created with the anchor
     * size that initView sets.
     */
    public MapScene() {
        initView();
        initCaches();
        initButtons();
    }

    /**
     * Each cache is made only the first time any scene reaches this point. Later scenes reuse
     * them, even if their anchor differs.
     */
    private void initCaches() {
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(16, 16);
            tileGraphics = tileBuffer.getGraphics();
        }
        if (bufferA == null) {
            bufferA = OffscreenBuffer.create(this, this.anchorX, this.anchorY);
        }
        if (bufferB == null) {
            bufferB = OffscreenBuffer.create(this, this.anchorX, this.anchorY);
        }
    }

    /**
     * The anchor height leaves 23 pixels for the top strip and room for the chat menu at the
     * bottom. The view then shrinks further by the chat box offset.
     */
    public final void initView() {
        setAnchor(GameScreen.screenWidth, (GameScreen.screenHeight - 23) - ChatScreen.getMenuHeight());
        updateAnchor();
        setScreenOffset(0, 23);
        this.cameraX = 0;
        this.cameraY = 0;
    }

    /**
     * The first character of the path is dropped before reading.
     */
    public final void loadMap(String str) {
        byte[] b2 = Util.readBytes("", str.substring(1));
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b2);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // Layout: int rows, int columns, one ignored int, then rows × columns shorts in
            // row-major order.
            this.mapRows = dataInputStream.readInt();
            this.mapCols = dataInputStream.readInt();
            dataInputStream.readInt();
            this.mapWidth = this.mapCols * 16;
            this.mapHeight = this.mapRows * 16;
            this.tileMap = new short[this.mapRows][this.mapCols];
            for (int i2 = 0; i2 < this.mapRows; i2++) {
                for (int i3 = 0; i3 < this.mapCols; i3++) {
                    this.tileMap[i2][i3] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The camera is clamped straight away, so it can be set to a point centred on the hero without
     * a bounds check.
     */
    public final void setCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        clampCamera();
    }

    public final void setScreenOffset(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public final void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public final void setAnchor(int width, int height) {
        this.anchorX = width;
        this.anchorY = height;
    }

    public final void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * The right and bottom checks run last, so a map smaller than the view ends with a negative
     * camera. For example, mapWidth 160 and viewWidth 176 give cameraX -16.
     */
    public final void clampCamera() {
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        if (this.cameraX + this.viewWidth > this.mapWidth) {
            this.cameraX = this.mapWidth - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        if (this.cameraY + this.viewHeight > this.mapHeight) {
            this.cameraY = this.mapHeight - this.viewHeight;
        }
    }

    /**
     * Codes 0 and -6 come from a stored nibble of 0 or 1. Off-map cells return Byte.MIN_VALUE and
     * so are never passable.
     */
    public final boolean isPassable(int row, int col) {
        byte tile = getTile(row, col);
        if (tile == 0 || tile == -6) {
            return true;
        }
        return false;
    }

    public final boolean hasTileType(int row, int col, int type) {
        if (getTile(row, col) == type) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero nibble is shifted down by 7, so codes range from -6 to 8. For example, a cell
     * ending in nibble 15 gives 8, and nibble 2 gives -5.
     */
    public final byte getTile(int row, int col) {
        if (row < 0 || row >= this.mapRows || col < 0 || col >= this.mapCols) {
            return Byte.MIN_VALUE;
        }
        int type = this.tileMap[row][col] & 15;
        if (type != 0) {
            type -= 7;
        }
        return (byte) type;
    }

    /**
     * This is the inverse of getTile: code 8 is stored as nibble 15. The upper twelve bits are
     * kept, so the tile's image is unchanged.
     */
    public final void setTile(int row, int col, int type) {
        if (row < 0 || row >= this.mapRows || col < 0 || col >= this.mapCols) {
            return;
        }
        if (type != 0) {
            type += 7;
        }
        this.tileMap[row][col] = (short) ((this.tileMap[row][col] & 0xfff0) + type);
    }

    /**
     * Paints the strips above and below the view black, then draws the map by one of three paths
     * chosen by the buffering flags.
     */
    public void paintScene(Graphics graphics) {
        // When the shared buffer was last filled for another scene, it is claimed and refilled at
        // this camera, so the old scene's map does not show.
        if (bufferA != null && bufferA.renderer != this) {
            bufferA.renderer = this;
            bufferA.blit(null, this.cameraX, this.cameraY);
        }
        if (bufferB != null && bufferB.renderer != this) {
            bufferB.renderer = this;
            bufferB.blit(null, this.cameraX, this.cameraY);
        }
        // The strips above and below the map view are cleared every frame, so that the previous
        // screen and sprites that reach out of the map do not stay behind there.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, this.screenY);
        graphics.fillRect(0, this.screenY + this.anchorY, GameScreen.screenWidth, GameScreen.screenHeight);
        if (this.doubleBuffered) {
            drawCacheA(graphics);
        } else if (this.singleBuffered) {
            drawCacheB(graphics);
        } else {
            drawTiles(graphics);
        }
    }

    /**
     * The column range runs from cameraX/16 up to, but not including, (cameraX+viewWidth)/16+1,
     * clamped to the map. For example, cameraX 40 and viewWidth 176 draw columns 2 to 13. The
     * first tile lands at screenX - 8.
     */
    public final void drawTiles(Graphics graphics) {
        int i2 = this.cameraX;
        int i3 = this.cameraY;
        int i4 = this.viewWidth;
        int i5 = this.viewHeight;
        int i6 = i2 / 16;
        int i7 = ((i2 + i4) / 16) + 1;
        int i8 = i3 / 16;
        int i9 = ((i3 + i5) / 16) + 1;
        if (i6 < 0) {
            i6 = 0;
        }
        if (i7 > this.mapCols) {
            i7 = this.mapCols;
        }
        if (i8 < 0) {
            i8 = 0;
        }
        if (i9 > this.mapRows) {
            i9 = this.mapRows;
        }
        // Start position of the first row: its pixel offset from the camera plus the view's screen
        // offset.
        int i10 = (i8 * 16) - this.cameraY + this.screenY;
        for (int i11 = i8; i11 < i9; i11++) {
            int i12 = (i6 * 16) - this.cameraX + this.screenX;
            for (int i13 = i6; i13 < i7; i13++) {
                drawTile(graphics, this.tileMap[i11][i13], i12, i10);
                i12 += 16;
            }
            i10 += 16;
        }
    }

    /**
     * Turns off the alternating-buffer path and forgets the shown buffer, so the next cached paint
     * starts with a fresh fill.
     */
    public final void resetCacheA() {
        this.currentBuffer = null;
        this.doubleBuffered = false;
    }

    /**
     * The clip is reset to the whole screen. A caller wanting a smaller visible area must call
     * setClip after this.
     */
    public final void setSwapA(boolean z) {
        resetCacheA();
        this.doubleBuffered = z;
        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    // Alternates between the two offscreen buffers, each one drawn from the other
    private void drawCacheA(Graphics graphics) {
        if (this.tileImage == null || this.tileMap == null) {
            return;
        }
        // On the first frame, bufferA is filled with no source buffer. After that, each frame
        // fills the buffer not shown last, passing the shown one as its source.
        if (this.currentBuffer == null) {
            bufferA.blit(null, this.cameraX, this.cameraY);
            this.currentBuffer = bufferA;
        } else if (this.currentBuffer == bufferA) {
            bufferB.blit(bufferA, this.cameraX, this.cameraY);
            this.currentBuffer = bufferB;
        } else {
            bufferA.blit(bufferB, this.cameraX, this.cameraY);
            this.currentBuffer = bufferA;
        }
        // The clip limits only this drawImage; the full-screen clip is restored so that later
        // painting is not cut.
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        graphics.drawImage(this.currentBuffer.image, this.screenX, this.screenY, 20);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public final void resetCacheB() {
        this.currentBuffer = null;
        this.singleBuffered = false;
    }

    /**
     * Same as setSwapA, but for the single-buffer path.
     */
    public final void setSwapB(boolean z) {
        resetCacheB();
        this.singleBuffered = z;
        setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private void drawCacheB(Graphics graphics) {
        if (this.tileImage == null || this.tileMap == null) {
            return;
        }
        // bufferA is filled only once here and then shown unchanged, so camera moves do not appear
        // until resetCacheB or setSwapB clears currentBuffer.
        if (this.currentBuffer == null) {
            bufferA.blit(null, this.cameraX, this.cameraY);
            this.currentBuffer = bufferA;
        }
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        graphics.drawImage(this.currentBuffer.image, this.screenX, this.screenY, 20);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    // Tile value: bits 4-7 select the transform, bits 8-15 hold the 1-based image index
    private void drawTile(Graphics graphics, int tile, int x, int y) {
        // Example: tile 0x0312 gives transform code 1, which maps to TRANS_ROT90, and image index
        // 2. On a sheet 64 pixels wide that is 4 cells per row, so the cell is at (32, 0).
        int transform = (tile & 0xff) >>> 4;
        int tileIndex = ((tile >>> 8) & 0xff) - 1;
        switch (transform) {
            case 0:
                transform = Util.TRANS_NONE;
                break;
            case 1:
                transform = Util.TRANS_ROT90;
                break;
            case 2:
                transform = Util.TRANS_ROT180;
                break;
            case 3:
                transform = Util.TRANS_ROT270;
                break;
            case 4:
                transform = Util.TRANS_MIRROR;
                break;
            case 5:
                transform = Util.TRANS_MIRROR_ROT180;
                break;
            default:
                break;
        }
        // Cells per row of the sheet. Index / width gives the cell row and index % width gives the
        // column.
        int width = this.tileImage.getWidth() / 16;
        int sheetX = (tileIndex % width) * 16;
        int sheetY = (tileIndex / width) * 16;
        // The whole sheet is drawn shifted into the 16×16 scratch image, so only the wanted cell
        // stays inside it. That cell is then drawn with the transform.
        tileGraphics.drawImage(this.tileImage, -sheetX, -sheetY, 20);
        Util.drawRegion(graphics, tileBuffer, 0, 0, 16, 16, x, y, transform);
    }

    /**
     * The tile range comes from the region given in map pixels, but tiles are placed relative to
     * the camera without the screen offset. This fits drawing into an image whose origin is the
     * view's top-left corner.
     */
    public final void drawMapRegion(Graphics graphics, int i2, int i3, int i4, int i5) {
        int i6 = i2 / 16;
        int i7 = ((i2 + i4) / 16) + 1;
        int i8 = i3 / 16;
        int i9 = ((i3 + i5) / 16) + 1;
        if (i6 < 0) {
            i6 = 0;
        }
        if (i7 > this.mapCols) {
            i7 = this.mapCols;
        }
        if (i8 < 0) {
            i8 = 0;
        }
        if (i9 > this.mapRows) {
            i9 = this.mapRows;
        }
        int i10 = (i8 * 16) - this.cameraY;
        for (int i11 = i8; i11 < i9; i11++) {
            int i12 = (i6 * 16) - this.cameraX;
            for (int i13 = i6; i13 < i7; i13++) {
                drawTile(graphics, this.tileMap[i11][i13], i12, i10);
                i12 += 16;
            }
            i10 += 16;
        }
    }

    /**
     * Map pixel to screen pixel: subtract the camera, add the view's screen offset.
     */
    public final int worldToScreenX(int x) {
        return (x - this.cameraX) + this.screenX;
    }

    public final int worldToScreenY(int y) {
        return (y - this.cameraY) + this.screenY;
    }

    public static int pixelToTileX(int i2) {
        if (i2 >= 0) {
            return i2 / 16;
        }
        // Rounds negative pixels down instead of toward zero: -1 to -16 give tile -1, -17 gives -2.
        return -((-i2 - 1) / 16) - 1;
    }

    public static int pixelToTileY(int i2) {
        if (i2 >= 0) {
            return i2 / 16;
        }
        return -((-i2 - 1) / 16) - 1;
    }

    /**
     * True for a fresh event or a key still held, so callers can react on every frame while the
     * key is down.
     */
    public static boolean anyKeyPressed(int i2) {
        if (GameScreen.checkEvent(i2) || GameScreen.isKeyHeld(i2)) {
            return true;
        }
        return false;
    }

    /**
     * The view height is the anchor minus the chat box offset; the width is the full anchor width.
     */
    public final void updateAnchor() {
        setViewSize(this.anchorX, this.anchorY - ChatScreen.getInstance().getBoxOffset());
    }

    /**
     * Event 128 opens the chat send form for the chat's pending id and clears all flags, so the
     * press is not handled again. Otherwise event 16777216 enters the chat screen, with this scene
     * passed along.
     */
    public final void handleKeys() {
        if (GameScreen.checkEvent(128)) {
            ChatScreen chat = ChatScreen.getInstance();
            chat.showSendForm(chat.pendingId);
            GameScreen.clearFlags();
        } else if (GameScreen.checkEvent(16777216)) {
            ChatScreen.getInstance().enter(GameScreen.currentScreen(), this);
        }
    }

    public static void handleSpecialKey() {
        if (GameScreen.checkEvent(8388608)) {
            FriendScreen.getInstance().open();
        }
    }

    /**
     * Calls the onUpdate hook on event 1; the hook is empty here.
     */
    public final void pollKeys() {
        if (GameScreen.checkEvent(1)) {
            onUpdate();
        }
    }

    public void onUpdate() {
    }

    /**
     * Called when the hero acts on a task NPC of layer 32 that TaskManager did not handle.
     * Scenes with such an NPC override it.
     */
    public void handleInteraction() {
    }

    /**
     * Default for a subclass's getScrollLimit: no scrolling.
     */
    public int defaultScrollLimit() {
        return 0;
    }

    /**
     * The chat screen is painted first and the item slots after it, so the slots stay on top.
     */
    public final void renderAll(Graphics graphics) {
        ChatScreen.getInstance().paint(graphics);
        drawTabs(graphics);
    }

    /**
     * The reference is handed to the session again on every add, because the Vector is created
     * lazily on the first call.
     */
    private void addSprite(Creature creature) {
        if (creature == null) {
            return;
        }
        if (this.sprites == null) {
            this.sprites = new Vector();
        }
        this.sprites.addElement(creature);
        GameSession.getInstance().pending = this.sprites;
    }

    /**
     * An out-of-range map index spawns nothing. Example row {2054, 1, 64, 191, 0, 2, 0, -25}:
     * sprite 2054 of type 1 at pixel (64, 191), named npcNames[2], with the name drawn 25 pixels
     * up.
     */
    public final void spawnFromTable(byte b2) {
        if (b2 < 0 || b2 >= npcTable.length) {
            return;
        }
        short[][] sArr = npcTable[b2];
        for (int i2 = 0; i2 < sArr.length; i2++) {
            String str = null;
            if (sArr[i2][5] >= 0 && sArr[i2][5] < npcNames.length) {
                str = npcNames[sArr[i2][5]];
            }
            spawnSprite(sArr[i2][0], sArr[i2][1], sArr[i2][2], sArr[i2][3], sArr[i2][4] == 0, str, sArr[i2][6], sArr[i2][7]);
        }
    }

    /**
     * A true z places the sprite at pixel coordinates; false treats the coordinates as a tile
     * position. Every sprite starts in state (1, 0).
     */
    public final void spawnSprite(short s2, short s3, int i2, int i3, boolean z, String title, int i4, int i5) {
        Creature creature = new Creature();
        creature.init(s2, s3, false);
        creature.scene = this;
        creature.setText(title);
        creature.setTextOffset(i4, i5);
        if (z) {
            creature.setPosition(i2, i3);
        } else {
            creature.setTile(i2, i3);
        }
        creature.setState((byte) 1, (byte) 0);
        addSprite(creature);
    }

    /**
     * Kind codes 2 to 7 map to greetings 5, 0, 1, 2, 3, 4. Any other code gets greeting 6. For
     * example, kind 4 shows greetings[1].
     */
    public final void addMessageBubble(int i2, int i3, byte b2) {
        Creature creature = new Creature();
        creature.init((short) 1893, (short) 2, false);
        creature.scene = this;
        creature.setTile(i2, i3);
        byte b3 = 6;
        switch (b2) {
            case 2:
                b3 = 5;
                break;
            case 3:
                b3 = 0;
                break;
            case 4:
                b3 = 1;
                break;
            case 5:
                b3 = 2;
                break;
            case 6:
                b3 = 3;
                break;
            case 7:
                b3 = 4;
                break;
        }
        creature.setCaption(greetings[b3]);
        addSprite(creature);
    }

    /**
     * The task id goes into delay, which is the key findSprite and setSpriteTaskState match on.
     */
    public final void addTaskSprite(int i2, int i3, int i4, int i5, int i6, String str, String str2, byte b2) {
        Creature creature = new Creature();
        creature.init((short) i3, (short) i4, false);
        creature.scene = this;
        creature.delay = i2;
        creature.setTile(i5, i6);
        // The tile under a task NPC gets collision code 8, which isPassable rejects, so the hero
        // cannot walk through it.
        setTile(i5, i6, 8);
        creature.setText(str);
        creature.textColor = 255;
        creature.caption = str2;
        creature.setTaskIcon(b2);
        addSprite(creature);
    }

    /**
     * Only tasks whose city column matches CityScreen.cityIndex and whose stage column matches the
     * session stage are placed. Does nothing before loadTasks has run.
     */
    public final void spawnTasks() {
        if (taskData == null) {
            return;
        }
        for (int i2 = 0; i2 < taskData.length; i2++) {
            int i3 = taskData[i2][0];
            int i4 = taskData[i2][1];
            int i5 = taskData[i2][2];
            int i6 = taskData[i2][3];
            int i7 = taskData[i2][4];
            int i8 = taskData[i2][5];
            int i9 = taskData[i2][6];
            String str = taskNames[i2];
            String str2 = taskDialogs[i2];
            byte b2 = taskStates[i2];
            if (CityScreen.cityIndex == i6 && GameSession.getInstance().stage == i7) {
                addTaskSprite(i3, i4, i5, i8, i9, str, str2, b2);
            }
        }
    }

    /**
     * A null array is ignored and the old points stay. The slot count is the smaller of the point
     * count and the limit; for example, 10 points with a limit of 4 give 4 slots, all empty.
     */
    public final void setSpawnPoints(short[][] sArr, int i2, boolean z) {
        if (sArr == null) {
            return;
        }
        this.spawnPoints = sArr;
        this.spawnFlag = z;
        this.spawnSlots = new long[sArr.length <= i2 ? sArr.length : i2][2];
        for (int i3 = 0; i3 < this.spawnSlots.length; i3++) {
            this.spawnSlots[i3][0] = -1;
            this.spawnSlots[i3][1] = -1;
        }
        this.spawnCount = (byte) 0;
    }

    private static boolean isSpawnDisabled() {
        if (GameScreen.getRecentScreen(0) == 61) {
            return true;
        }
        return false;
    }

    /**
     * Calls spawnOne once per slot. A call made with every slot full does nothing, so this only
     * tops up the free slots.
     */
    public final void refillSpawns() {
        if (this.spawnPoints == null) {
            return;
        }
        for (int i2 = 0; i2 < this.spawnSlots.length; i2++) {
            spawnOne();
        }
    }

    public final void spawnOne() {
        // While GameScreen.getRecentScreen(0) is 61, spawning, removing and clearing pets do nothing.
        if (isSpawnDisabled()) {
            return;
        }
        if (this.spawnPoints == null || this.spawnSlots == null) {
            return;
        }
        // With a free slot, this keeps drawing random point indexes until one is not held by any
        // slot, then puts the new pet in the first empty slot.
        if (this.spawnCount < this.spawnSlots.length) {
            while (true) {
                int a2 = Util.random() % this.spawnPoints.length;
                boolean z = false;
                for (int i2 = 0; i2 < this.spawnSlots.length; i2++) {
                    if (this.spawnSlots[i2][1] == a2) {
                        z = true;
                        break;
                    }
                }
                int i3 = -1;
                if (!z) {
                    int i4 = 0;
                    while (true) {
                        if (i4 >= this.spawnSlots.length) {
                            break;
                        } else if (this.spawnSlots[i4][1] == -1) {
                            i3 = i4;
                            break;
                        } else {
                            i4++;
                        }
                    }
                }
                if (i3 != -1) {
                    long a3 = spawnPet(this.spawnPoints[a2][0], this.spawnPoints[a2][1], this.spawnFlag);
                    // A zero result means no pet record was free or its sprite already exists. The
                    // slot then stays empty and spawnCount is unchanged.
                    if (a3 != 0) {
                        this.spawnSlots[i3][0] = a3;
                        this.spawnSlots[i3][1] = a2;
                        this.spawnCount = (byte) (this.spawnCount + 1);
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the pet id, which becomes the slot key, or 0 when nothing was placed. The sprite id
     * is the pet kind plus 1792, and the sprite is on layer 8.
     */
    private long spawnPet(int i2, int i3, boolean z) {
        PetRecord a2 = PlayerList.getInstance().claimNextPlayer();
        if (a2 == null) {
            return 0;
        }
        // A pet already on the map under this id is not added a second time.
        if (findSprite(a2.id, (byte) 8) == null) {
            Creature creature = new Creature();
            creature.init((short) (a2.kind + 1792), (short) 8, z);
            creature.scene = this;
            creature.setTile(i2, i3);
            creature.delay = a2.id;
            creature.setText(a2.name);
            creature.title = a2.description;
            // Text colour marks the record's active flag; updateSpriteColor applies the same two
            // colours later.
            creature.textColor = a2.active ? 16711935 : 8060997;
            addSprite(creature);
            return a2.id;
        }
        return 0;
    }

    /**
     * Recolours a pet's sprite after its active flag changes. Does nothing when the pet is not on
     * the map.
     */
    public final void updateSpriteColor(PetRecord petRecord) {
        if (petRecord == null) {
            return;
        }
        MapActor findSprite = findSprite(petRecord.id, (byte) 8);
        if (findSprite == null) {
            return;
        }
        findSprite.textColor = petRecord.active ? 16711935 : 8060997;
    }

    /**
     * Removes the pet sprite and frees the slot that held its id, so spawnOne can use that spawn
     * point again.
     */
    public final void removeSpriteById(long j2) {
        if (isSpawnDisabled()) {
            return;
        }
        if (this.sprites == null || this.spawnSlots == null) {
            return;
        }
        Creature found = findSprite(j2, (byte) 8);
        if (found == null) {
            return;
        }
        this.sprites.removeElement(found);
        GameSession.getInstance().pending = this.sprites;
        int i2 = 0;
        while (true) {
            if (i2 >= this.spawnSlots.length) {
                break;
            } else if (this.spawnSlots[i2][0] == j2) {
                this.spawnSlots[i2][0] = -1;
                this.spawnSlots[i2][1] = -1;
                this.spawnCount = (byte) (this.spawnCount - 1);
                break;
            } else {
                i2++;
            }
        }
    }

    /**
     * Walks backwards so that removeElementAt does not shift an unchecked sprite into an index
     * already passed. Only sprites whose layer is exactly 8 are removed.
     */
    public final void clearSprites() {
        if (isSpawnDisabled()) {
            return;
        }
        if (this.sprites == null || this.spawnSlots == null) {
            return;
        }
        for (int size = this.sprites.size() - 1; size >= 0; size--) {
            if (spriteAt(size).layer == 8) {
                this.sprites.removeElementAt(size);
            }
        }
        for (int i2 = 0; i2 < this.spawnSlots.length; i2++) {
            this.spawnSlots[i2][0] = -1;
            this.spawnSlots[i2][1] = -1;
        }
        this.spawnCount = (byte) 0;
    }

    /**
     * Matches when the sprite's layer shares a bit with the filter and its delay equals the id.
     * Filter 8 finds pets; filter 36 finds layers with bit 4 or bit 32.
     */
    private Creature findSprite(long sessionId, byte kindFilter) {
        if (this.sprites == null) {
            return null;
        }
        for (int i2 = 0; i2 < this.sprites.size(); i2++) {
            Creature creature = spriteAt(i2);
            if ((creature.layer & kindFilter) != 0 && creature.delay == sessionId) {
                return creature;
            }
        }
        return null;
    }

    /**
     * The hero's state is the session avatar plus 20. z2 chooses pixel rather than tile placement,
     * and z sets running.
     */
    public final void createHero(int i2, int i3, byte b2, byte b3, boolean z, boolean z2) {
        this.hero = GameSession.getInstance();
        this.hero.scene = this;
        this.hero.changeState((short) (GameSession.instance.avatar + 20));
        this.hero.applyStage(b2, b3);
        this.hero.running = z;
        this.hero.textColor = 16776960;
        this.hero.textBackground = 0;
        if (z2) {
            this.hero.setPosition(i2, i3);
        } else {
            this.hero.setTile(i2, i3);
        }
        // The hero gets the current sprite Vector, which is still null if no sprite has been added
        // yet.
        this.hero.pending = this.sprites;
    }

    /**
     * The base release only drops the sprites; dispose also clears the map and the caches.
     */
    public void release() {
        disposeSprites();
    }

    /**
     * Each sprite releases its resources before the Vector is dropped. The next addSprite starts a
     * new one.
     */
    public final void disposeSprites() {
        if (this.sprites == null) {
            return;
        }
        for (int i2 = 0; i2 < this.sprites.size(); i2++) {
            spriteAt(i2).releaseResources();
        }
        this.sprites = null;
    }

    /**
     * Ticks every sprite once per call; the hero is updated separately by updateHero.
     */
    public final void updateSprites() {
        if (this.sprites == null) {
            return;
        }
        for (int i2 = 0; i2 < this.sprites.size(); i2++) {
            spriteAt(i2).tick();
        }
    }

    public final void updateHero() {
        if (this.hero != null) {
            this.hero.update();
        }
    }

    // Draws the sprites and the hero sorted by their y position
    public final void drawSprites(Graphics graphics) {
        // Nothing is drawn, not even the other sprites, until both the sprite Vector and the hero
        // exist.
        if (this.sprites == null || this.hero == null) {
            return;
        }
        // The extra last row stands for the hero. After sorting by y, the row whose index is the
        // last one is painted as the hero, so sprites further down the screen are drawn over those
        // above.
        int size = this.sprites.size() + 1;
        int[][] iArr = new int[size][2];
        for (int i2 = 0; i2 < size - 1; i2++) {
            iArr[i2][0] = i2;
            iArr[i2][1] = ((Creature) this.sprites.elementAt(i2)).posY;
        }
        iArr[size - 1][0] = size - 1;
        iArr[size - 1][1] = this.hero.posY;
        Util.sortByColumn(iArr, 1);
        for (int i3 = 0; i3 < iArr.length; i3++) {
            int i4 = iArr[i3][0];
            if (i4 == iArr.length - 1) {
                this.hero.paint(graphics);
            } else {
                spriteAt(i4).paint(graphics);
            }
        }
    }

    private Creature spriteAt(int i2) {
        return (Creature) this.sprites.elementAt(i2);
    }

    /**
     * Directions 0 to 3 step left, right, up and down. Any other value checks the hero's own tile,
     * and a step off the map returns Byte.MIN_VALUE.
     */
    public final byte heroFacingTile() {
        int i2 = this.hero.tileRow;
        int i3 = this.hero.tileCol;
        byte b2 = this.hero.direction;
        if (b2 == 0) {
            i3--;
        } else if (b2 == 1) {
            i3++;
        } else if (b2 == 2) {
            i2--;
        } else if (b2 == 3) {
            i2++;
        }
        return getTile(i2, i3);
    }

    /**
     * Each sArr row gives an (x, y) anchor for the name at the same index in strArr. A nearby hero
     * shows the name text, and otherwise a 14×14 marker from the brow image is drawn.
     */
    public final void drawNpcNames(Graphics graphics, String[] strArr, short[][] sArr) {
        int i2;
        int i3;
        int i4;
        int i5;
        if (this.hero == null) {
            return;
        }
        int length = sArr.length;
        for (int i6 = 0; i6 < length; i6++) {
            int i7 = this.hero.posX - sArr[i6][0];
            // Distance is measured to a point 20 pixels below the anchor. For example, hero (100,
            // 140) and anchor (100, 100) give 20² = 400 ≤ 800, so the name is shown; with dx 21 it
            // is 841, so the marker is shown.
            int i8 = this.hero.posY - (sArr[i6][1] + 20);
            int i9 = (i7 * i7) + (i8 * i8);
            int worldToScreenX = worldToScreenX(sArr[i6][0]);
            int worldToScreenY = worldToScreenY(sArr[i6][1]);
            if (i9 <= nameRange * nameRange * 2) {
                UiPainter.drawText(graphics, strArr[i6], worldToScreenX, worldToScreenY, 16777215, 0, 65);
            } else {
                // The last entry passes different cell values to drawCell than all the others.
                if (i6 == length - 1) {
                    i5 = 5;
                    i4 = 0;
                    i2 = 14;
                    i3 = 14;
                } else {
                    i2 = 14;
                    i3 = 14;
                    i4 = 0;
                    i5 = 0;
                }
                // The marker is centred 7 pixels left of the anchor and 12 pixels above it.
                Util.drawCell(graphics, MapActor.loadBrowImage(), i2, i3, i4, i5, worldToScreenX - 7, (worldToScreenY - 14) + 2, Util.TRANS_NONE);
            }
        }
    }

    /**
     * Returns pet 0 or pet 1 of the session's PetBag, or null when there is no session or no bag.
     */
    public static Pet currentDialog(boolean first) {
        GameSession instance = GameSession.getInstance();
        if (instance == null) {
            return null;
        }
        PetBag a2 = instance.entries;
        if (a2 == null) {
            return null;
        }
        return (Pet) a2.getPet(first ? 0 : 1);
    }

    /**
     * A null widget is ignored. Otherwise the old focus is switched off before the new one, so
     * only one widget is active at a time.
     */
    public final void setActiveDialog(Widget widget) {
        if (widget == null) {
            return;
        }
        if (this.activeDialog != null) {
            this.activeDialog.setActive(false);
        }
        widget.setActive(true);
        this.activeDialog = widget;
    }

    /**
     * Four events map to navigate directions 0 to 3. If several are raised together, only the
     * first in this order is handled.
     */
    public final void updateDialogSelection() {
        if (this.activeDialog == null) {
            return;
        }
        if (GameScreen.checkEvent(32768)) {
            this.activeDialog = this.activeDialog.navigate((byte) 0);
        } else if (GameScreen.checkEvent(4194304)) {
            this.activeDialog = this.activeDialog.navigate((byte) 1);
        } else if (GameScreen.checkEvent(8192)) {
            this.activeDialog = this.activeDialog.navigate((byte) 2);
        } else if (GameScreen.checkEvent(16384)) {
            this.activeDialog = this.activeDialog.navigate((byte) 3);
        }
    }

    public final void drawPanel(Graphics graphics) {
        if (this.panel == null) {
            return;
        }
        this.panel.paint(graphics);
    }

    /**
     * Sizes are percentages of the screen. For a 176×208 screen at 80%/40%, the text area is
     * 140×83 at (18, 62), the centre button is 28×22 at (74, 145), and the frame is at (12, 38)
     * with size 152×133.
     */
    public final LabelPanel createDialog(String title, String content, boolean z, int panelWidthPct, int panelHeightPct, byte nButton, String label1, boolean enabled1, String label2, boolean enabled2) {
        int i2 = (GameScreen.screenWidth * panelWidthPct) / 100;
        int i3 = (GameScreen.screenWidth - i2) / 2;
        int i4 = (GameScreen.screenHeight * panelHeightPct) / 100;
        int i5 = (GameScreen.screenHeight - i4) / 2;
        int i6 = 0;
        int i7 = 0;
        // A negative nButton leaves out the centre button and its 22-pixel row, so the frame ends
        // just below the text.
        if (nButton >= 0) {
            i6 = 28;
            i7 = 22;
        }
        int i8 = (GameScreen.screenWidth - i6) / 2;
        int i9 = i5 + i4;
        // The frame is 6 pixels wider than the text on each side and starts 24 pixels above it, in
        // both cases kept on screen.
        int i10 = i3 - 6;
        if (i10 < 0) {
            i10 = 0;
        }
        int i11 = GameScreen.screenWidth - (i10 * 2);
        int i12 = i5 - 24;
        if (i12 < 0) {
            i12 = 0;
        }
        LabelPanel panel = new LabelPanel(i10, i12, i11, ((i9 + i7) + 4) - i12, title);
        ScrollText labelPanel = new ScrollText(i3, i5, i2, i4, 1, z, (byte) 5, "");
        Widget widget = labelPanel;
        labelPanel.setText(content);
        widget.style = DIALOG_STYLE;
        if (nButton >= 0) {
            Button newButton = new Button(nButton, i8, i9, i6, i7);
            newButton.style = 0;
            panel.addChild(newButton);
            setActiveDialog(newButton);
        }
        panel.addChild(widget);
        Widget createLeftButton = createLeftButton(label1);
        // A disabled soft button is still added and only drawn in another colour.
        if (!enabled1) {
            createLeftButton.color = 0x777777;
        }
        Widget createRightButton = createRightButton(label2);
        if (!enabled2) {
            createRightButton.color = 0x777777;
        }
        panel.addChild(createLeftButton);
        panel.addChild(createRightButton);
        return panel;
    }

    /**
     * Confirm dialog: a centre button and both standard soft labels enabled.
     */
    public final LabelPanel createConfirmDialog(String title, String content) {
        return createDialog(title, content, true, 80, 40, (byte) 0, GameTexts.getMenuText(38), true, GameTexts.getMenuText(39), true);
    }

    public final LabelPanel createShopDialog(String title, String content, String label1, boolean enabled1, String label2, boolean enabled2) {
        return createDialog(title, content, true, 80, 40, (byte) 0, label1, enabled1, label2, enabled2);
    }

    /**
     * Shows no centre button, and both soft labels are greyed.
     */
    public final LabelPanel createCancelDialog(String title, String content) {
        return createDialog(title, content, true, 80, 40, (byte) -1, GameTexts.getMenuText(38), false, GameTexts.getMenuText(39), false);
    }

    public final LabelPanel createCancelChoiceDialog(String title, String content, String label1, boolean enabled1, String label2, boolean enabled2) {
        return createDialog(title, content, true, 80, 40, (byte) -1, label1, enabled1, label2, enabled2);
    }

    /**
     * Uses fixed pixel positions that do not scale with the screen.
     */
    public final LabelPanel createTwoOptionDialog(String title, String option1, String option2) {
        LabelPanel panel = new LabelPanel(46, 52, 84, 78, title);
        OptionList optionList = new OptionList(new String[]{option1, option2}, 2, 53, 74, 70, (byte) 0);
        optionList.style = OPTIONLIST_STYLE;
        panel.addChild(optionList);
        panel.addChild(createLeftButton(GameTexts.getMenuText(38)));
        panel.addChild(createRightButton(GameTexts.getMenuText(39)));
        return panel;
    }

    /**
     * Up and down move the selection and return -1. Either confirm event returns the selected
     * index, and event 2048 returns 2, a value neither of the two options can have. The panel must
     * hold the option list under tag OPTIONLIST_STYLE.
     */
    public final int getSelectedChoice() {
        if (GameScreen.checkEvent(8192)) {
            ((OptionList) this.panel.findByTag(OPTIONLIST_STYLE)).moveUp();
            return -1;
        } else if (GameScreen.checkEvent(16384)) {
            ((OptionList) this.panel.findByTag(OPTIONLIST_STYLE)).moveDown();
            return -1;
        } else if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            return ((OptionList) this.panel.findByTag(OPTIONLIST_STYLE)).selectedIndex;
        } else {
            if (!GameScreen.checkEvent(2048)) {
                return -1;
            }
            return 2;
        }
    }

    /**
     * FriendScreen returns the panel and its two buttons. The styles 0 and 1 are the values
     * selectPanelOption returns on confirm.
     */
    public final LabelPanel createChoiceDialog(String title, String content) {
        Object[] parts = FriendScreen.createDialog(title, content);
        LabelPanel panel = (LabelPanel) parts[0];
        Widget first = (Button) parts[1];
        Widget second = (Button) parts[2];
        first.style = 0;
        second.style = 1;
        // The first button is linked to the second in direction 1, and focus starts on the second.
        first.linkTo(second, (byte) 1, true);
        setActiveDialog(second);
        return panel;
    }

    /**
     * left = true reacts to key releases, false to fresh events. Direction keys move the focus and
     * return -1. Confirm returns the focused widget's style, and event 2048 returns 1. For
     * example, confirming on the first choice button gives 0.
     */
    public final int selectPanelOption(boolean left) {
        int i2 = -1;
        if (left) {
            if (GameScreen.isKeyReleased(32768)) {
                i2 = 0;
            } else if (GameScreen.isKeyReleased(4194304)) {
                i2 = 1;
            } else if (GameScreen.isKeyReleased(8192)) {
                i2 = 2;
            } else if (GameScreen.isKeyReleased(16384)) {
                i2 = 3;
            } else if (GameScreen.isKeyReleased(4096) || GameScreen.isKeyReleased(1024)) {
                i2 = 4;
            } else if (GameScreen.isKeyReleased(2048)) {
                i2 = 5;
            }
        } else if (GameScreen.checkEvent(32768)) {
            i2 = 0;
        } else if (GameScreen.checkEvent(4194304)) {
            i2 = 1;
        } else if (GameScreen.checkEvent(8192)) {
            i2 = 2;
        } else if (GameScreen.checkEvent(16384)) {
            i2 = 3;
        } else if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            i2 = 4;
        } else if (GameScreen.checkEvent(2048)) {
            i2 = 5;
        }
        int i3 = -1;
        if (i2 == 0) {
            this.activeDialog = this.activeDialog.navigate((byte) 0);
        } else if (i2 == 1) {
            this.activeDialog = this.activeDialog.navigate((byte) 1);
        } else if (i2 == 2) {
            this.activeDialog = this.activeDialog.navigate((byte) 2);
        } else if (i2 == 3) {
            this.activeDialog = this.activeDialog.navigate((byte) 3);
        } else if (i2 == 4) {
            i3 = this.activeDialog.style;
        } else if (i2 == 5) {
            i3 = 1;
        }
        // Flags are cleared only when a key was handled, so unrelated events stay for other
        // handlers.
        if (i2 >= 0) {
            GameScreen.clearFlags();
        }
        return i3;
    }

    /**
     * Each of the five slots gets id 45 + i, and they are placed 21 pixels apart starting at x 38,
     * along y 193.
     */
    public final void initButtons() {
        this.leftButton = createLeftButton(GameTexts.getMenuText(39));
        this.rightButton = createRightButton(GameTexts.getMenuText(64));
        for (int i2 = 0; i2 < this.slots.length; i2++) {
            this.slots[i2] = new ItemSlot(45 + i2, 38 + (i2 * 21), 193, 17, 13);
            this.slots[i2].borderStyle = 0;
            this.slots[i2].fillStyle = 1;
        }
    }

    /**
     * z draws the right button and z2 the left one.
     */
    public final void drawButtons(Graphics graphics, boolean z, boolean z2) {
        if (z) {
            this.rightButton.paint(graphics);
        }
        if (z2) {
            this.leftButton.paint(graphics);
        }
    }

    public final void drawTabs(Graphics graphics) {
        for (int i2 = 0; i2 < this.slots.length; i2++) {
            this.slots[i2].paint(graphics);
        }
    }

    /**
     * A 30×18 button in the bottom-left corner, 1 pixel above the bottom edge; createRightButton
     * mirrors it 1 pixel in from the right edge.
     */
    public static Button createLeftButton(String text) {
        return new Button(text, 0, (GameScreen.screenHeight - 18) - 1, 30, 18);
    }

    public static Button createRightButton(String text) {
        return new Button(text, (GameScreen.screenWidth - 30) - 1, (GameScreen.screenHeight - 18) - 1, 30, 18);
    }

    /**
     * A popup is built only for event 2048 while none is showing, and the event bit is cleared
     * once used.
     */
    public final void showPopup(String title, String content) {
        if (GameScreen.checkEvent(2048) && !this.hasPopup) {
            this.hasPopup = true;
            this.popup = createChoiceDialog(title, content);
            GameScreen.clearBits(2048);
        }
    }

    public final void drawPopup(Graphics graphics) {
        if (!this.hasPopup || this.popup == null) {
            return;
        }
        this.popup.paint(graphics);
    }

    public void setPendingState(byte b2) {
        this.pendingState = b2;
    }

    /**
     * Empty here; scenes override it to react to a state code at once instead of storing it in
     * pendingState.
     */
    public void hookState(byte b2) {
    }

    public final boolean handleNavigation(boolean z, byte b2) {
        return handleNavigationAll(z, b2, z, b2);
    }

    /**
     * Up and down scroll the dialog text and return false. Confirm uses (z, b2) and back uses (z2,
     * b3): a false flag stores the code in pendingState and a true one calls hookState. True means
     * a confirm or back key was handled.
     */
    public final boolean handleNavigationAll(boolean z, byte b2, boolean z2, byte b3) {
        if (GameScreen.checkEvent(8192)) {
            ((ScrollText) this.panel.findByTag(DIALOG_STYLE)).scrollUp();
            return false;
        } else if (GameScreen.checkEvent(16384)) {
            ((ScrollText) this.panel.findByTag(DIALOG_STYLE)).scrollDown();
            return false;
        } else if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(1024)) {
            if (!z) {
                setPendingState(b2);
            } else {
                hookState(b2);
            }
            return true;
        } else if (GameScreen.checkEvent(2048)) {
            if (!z2) {
                setPendingState(b3);
            } else {
                hookState(b3);
            }
            return true;
        } else {
            return false;
        }
    }

    public final void resetTicks() {
        this.tickCounter = 0;
    }

    /**
     * A notice dialog whose right soft label is greyed.
     */
    public final LabelPanel createDefaultDialog() {
        return createShopDialog(GameTexts.getFriendText(GameTexts.noticeTitle), GameTexts.getFriendText(GameTexts.noticeText), GameTexts.getMenuText(38), true, GameTexts.getMenuText(39), false);
    }

    /**
     * Once the counter reaches tickLimit, every later call fires the state action again until
     * resetTicks sets it back to 0.
     */
    public final void advanceTick(boolean z, byte b2) {
        this.tickCounter++;
        if (this.tickCounter >= tickLimit) {
            if (!z) {
                setPendingState(b2);
            } else {
                hookState(b2);
            }
        }
    }

    /**
     * Clearing the map and image makes both cached paint paths return early. The session's
     * resources are released with the sprites.
     */
    public void dispose() {
        this.tileMap = null;
        this.tileImage = null;
        if (this.singleBuffered) {
            resetCacheB();
        }
        if (this.doubleBuffered) {
            resetCacheA();
        }
        disposeSprites();
        GameSession.getInstance().releaseResources();
    }

    /**
     * Layout: int count, then for each task 7 ints, a UTF name, a UTF dialog and a state byte. The
     * static tables are replaced only after every record has been read, so a failed read leaves
     * the old tables in place.
     */
    public static void loadTasks(DataInputStream dataInputStream) throws Exception {
        if (dataInputStream == null) {
            return;
        }
        int readInt = dataInputStream.readInt();
        if (readInt < 0) {
            throw new IOException("Invalid task count: " + readInt);
        }
        Vector rows = new Vector();
        Vector names = new Vector();
        Vector dialogs = new Vector();
        Vector states = new Vector();
        for (int i2 = 0; i2 < readInt; i2++) {
            int[] row = new int[7];
            for (int j = 0; j < 7; j++) {
                row[j] = dataInputStream.readInt();
            }
            rows.addElement(row);
            names.addElement(dataInputStream.readUTF());
            // Each '$' in a dialog becomes a line break.
            dialogs.addElement(dataInputStream.readUTF().replace('$', '\n'));
            states.addElement(new Byte(dataInputStream.readByte()));
        }
        int size = rows.size();
        int[][] data = new int[size][];
        String[] nameArr = new String[size];
        String[] dialogArr = new String[size];
        byte[] stateArr = new byte[size];
        rows.copyInto(data);
        names.copyInto(nameArr);
        dialogs.copyInto(dialogArr);
        for (int i2 = 0; i2 < size; i2++) {
            stateArr[i2] = ((Byte) states.elementAt(i2)).byteValue();
        }
        taskData = data;
        taskNames = nameArr;
        taskDialogs = dialogArr;
        taskStates = stateArr;
    }

    /**
     * Reads int count, then (int task id, state byte) pairs. Every pair is read even when no tasks
     * are loaded, so the stream stays in step. Each row with that id and a different state is
     * updated, and its sprite icon is changed.
     */
    public final void updateTaskStates(DataInputStream dataInputStream) throws Exception {
        if (dataInputStream == null) {
            return;
        }
        int readInt = dataInputStream.readInt();
        if (readInt < 0) {
            throw new IOException("Invalid task state count: " + readInt);
        }
        for (int i3 = 0; i3 < readInt; i3++) {
            int id = dataInputStream.readInt();
            byte state = dataInputStream.readByte();
            if (taskData == null) {
                continue;
            }
            for (int i4 = 0; i4 < taskData.length; i4++) {
                if (id == taskData[i4][0] && state != taskStates[i4]) {
                    taskStates[i4] = state;
                    setSpriteTaskState(id, state);
                }
            }
        }
        if (taskData == null) {
            Util.log("Error: Room.receiveNpcTaskStateDatas():1");
            return;
        }
    }

    private void setSpriteTaskState(long j2, byte b2) {
        // Filter 36 finds sprites on layer bit 4 or bit 32 whose delay holds the task id.
        Creature creature = findSprite(j2, (byte) 36);
        if (creature == null) {
            return;
        }
        creature.setTaskIcon(b2);
    }

    /**
     * The hero is checked first by playerId, so the hero must exist. Otherwise the first sprite
     * whose delay matches gets the title.
     */
    public final void setSpriteTitle(long j2, String str) {
        if (this.hero.playerId == j2) {
            this.hero.title = str;
            return;
        }
        if (this.sprites == null) {
            return;
        }
        for (int i2 = 0; i2 < this.sprites.size(); i2++) {
            Creature creature = spriteAt(i2);
            MapActor mapActor = creature;
            if (creature.delay == j2) {
                mapActor.title = str;
                return;
            }
        }
    }
}
