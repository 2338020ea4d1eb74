/*
 * Writes small map files through UtilTest.writeResource, loads each into a new MapScene and checks
 * how tile words split into type and picture and which tiles block. It also checks how the hero
 * steps tile by tile under the key mask that updateHero reads from GameScreen.lastKeys, and how
 * the camera follows the hero and stops at the edges. The GameScreen flags are static, so each
 * test clears them first. The last test draws effect slots into off-screen images and compares the
 * pixels.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Map files, tile blocking, the hero walking on the tiles, and the camera. */
public class MapSceneTest {
    /**
     * The right-key bit of that mask, 1 << 22.
     */
    private static final int RIGHT = 4194304;
    private MapScene scene;

    @BeforeClass
    public static void setUp() throws Exception {
        UtilTest.startDevice();
    }

    @Before
    public void newScene() {
        GameScreen.loading = false;
        GameScreen.menuOpen = false;
        GameScreen.listOpen = false;
        GameScreen.clearFlags();
        scene = new MapScene();
    }

    /** Writes a map .dat (int rows, int cols, int unused, rows*cols shorts) and loads it. */
    private void loadMap(String name, int rows, int cols, short... tiles) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(rows);
        out.writeInt(cols);
        // The third header int is written as 99 to show that loadMap skips it; tiles not given are
        // padded with 0.
        out.writeInt(99);
        for (int i = 0; i < rows * cols; i++) {
            out.writeShort(i < tiles.length ? tiles[i] : 0);
        }
        UtilTest.writeResource(name, bytes.toByteArray());
        scene.loadMap("/" + name);
    }

    @Test
    public void loadMapReadsTheHeaderAndTheTilesRowByRow() throws Exception {
        loadMap("maptest-load.dat", 2, 3, (short) 0, (short) 1, (short) 2, (short) 0x0105, (short) 8, (short) 15);
        assertEquals(2, scene.mapRows);
        assertEquals(3, scene.mapCols);
        // Tiles are 16 pixels, so 3 columns give a width of 48 and 2 rows a height of 32. Tiles
        // fill tileMap row by row, so the fourth short is row 1, column 0.
        assertEquals(48, scene.mapWidth);
        assertEquals(32, scene.mapHeight);
        assertEquals(2, scene.tileMap[0][2]);
        assertEquals(0x0105, scene.tileMap[1][0]);
    }

    @Test
    public void onlyOpenAndExitTilesArePassable() throws Exception {
        loadMap("maptest-tiles.dat", 2, 3, (short) 0, (short) 1, (short) 2, (short) 0x0105, (short) 8, (short) 15);
        // The low nibble is the tile type + 7 (0 stays 0); the upper bits are the picture.
        assertEquals(0, scene.getTile(0, 0));
        // Traced: 1 → 1 − 7 = −6, 0x0105 → 5 − 7 = −2, and 15 → 8; the picture bits 0x0100 are
        // dropped.
        assertEquals(-6, scene.getTile(0, 1));
        assertEquals(-2, scene.getTile(1, 0));
        assertEquals(8, scene.getTile(1, 2));
        // Of the six tiles only raw 0 and 1 are passable; 2, 0x0105 and 8 block, and any position
        // outside the 2 × 3 map is refused.
        assertTrue(scene.isPassable(0, 0));
        assertTrue(scene.isPassable(0, 1));
        assertFalse(scene.isPassable(0, 2));
        assertFalse(scene.isPassable(1, 0));
        assertFalse(scene.isPassable(1, 1));
        assertFalse(scene.isPassable(-1, 0));
        assertFalse(scene.isPassable(0, 3));
    }

    @Test
    public void heroWalksTileByTileAndStopsBeforeABlockedTile() throws Exception {
        short[] tiles = new short[30];
        for (int row = 0; row < 3; row++) {
            // Column 6 of every row is type 2, which blocks, so a hero walking right along row 1
            // cannot pass it.
            tiles[row * 10 + 6] = 2;
        }
        loadMap("maptest-walk.dat", 3, 10, tiles);
        scene.createHero(1, 1, (byte) 1, (byte) 1, false, false);
        GameSession hero = scene.hero;
        // The hero stands at the centre of its tile: 1 × 16 + 8 = 24.
        assertEquals(24, hero.posX);

        for (int frame = 0; frame < 3; frame++) {
            GameScreen.lastKeys = RIGHT;
            scene.updateHero();
        }
        // Three frames of holding right move the hero one tile. Twenty more frames, enough for
        // several tiles, still leave it on column 5, beside the blocked column 6.
        assertEquals(2, hero.tileCol);
        for (int frame = 0; frame < 20; frame++) {
            GameScreen.lastKeys = RIGHT;
            scene.updateHero();
        }
        assertEquals(5, hero.tileCol);
        assertEquals(1, hero.tileRow);
    }

    @Test
    public void cameraCentresOnTheHeroAndStopsAtTheMapEdges() throws Exception {
        loadMap("maptest-camera.dat", 20, 30);
        scene.createHero(10, 15, (byte) 1, (byte) 1, false, false);
        GameSession hero = scene.hero;
        scene.updateHero();
        // On the 20 × 30 map the hero is far from the edges, so the camera puts it in the middle
        // of the view.
        assertEquals(hero.posX - scene.viewWidth / 2, scene.cameraX);
        assertEquals(hero.posY - scene.viewHeight / 2, scene.cameraY);

        hero.setTile(0, 0);
        scene.updateHero();
        // At the top-left corner a centred camera would go past the map's edge, so it is held at
        // 0. At the far corner it is held at the map size minus the view.
        assertEquals(0, scene.cameraX);
        assertEquals(0, scene.cameraY);

        hero.setTile(19, 29);
        scene.updateHero();
        assertEquals(scene.mapWidth - scene.viewWidth, scene.cameraX);
        assertEquals(scene.mapHeight - scene.viewHeight, scene.cameraY);
    }

    @Test
    public void effectSlotsDrawnInOneTickEachKeepTheirOwnOffset() {
        // One player draws both slots, 10 and 60, in one tick, while two players made from it draw
        // one slot each. The pictures must match pixel for pixel, so no offset from the first slot
        // may carry into the second.
        EffectPlayer both = new EffectPlayer();
        both.addSlot(10, 0, 0, 0);
        both.addSlot(60, 0, 0, 0);
        EffectPlayer first = new EffectPlayer(both);
        first.addSlot(10, 0, 0, 0);
        EffectPlayer second = new EffectPlayer(both);
        second.addSlot(60, 0, 0, 0);
        Image together = Image.createImage(176, 208);
        both.draw(20, 100, together.getGraphics());
        Image apart = Image.createImage(176, 208);
        first.draw(20, 100, apart.getGraphics());
        second.draw(20, 100, apart.getGraphics());
        int[] expected = new int[176 * 208];
        int[] actual = new int[176 * 208];
        apart.getRGB(expected, 0, 176, 0, 0, 176, 208);
        together.getRGB(actual, 0, 176, 0, 0, 176, 208);
        // an effect frame spans 12 left and right of its point and 30 to 6 above it: (80, 80) is in the second
        assertEquals(0xffff80, expected[80 * 176 + 80] & 0xffffff);
        assertArrayEquals(expected, actual);
    }
}
