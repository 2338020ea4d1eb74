/*
 * Runs the town scene, where the hero walks a tile map and the action key starts whatever event
 * sits under him. The constructor builds one table of seven-byte event rows per city and puts them
 * in cityEventTables, which is indexed by the static cityIndex. isPaused loads that city's tiles
 * and map, calls release to place the hero on the row matching the previous screen, and builds the
 * travel dialog from priceTable. handleInput either dispatches tile events, with pendingState 0,
 * or drives the travel list, with pendingState 1, and sends a travel request through runEvent.
 * handleServerPacket reads the reply and replaces cityIndex, priceTable and the contest values
 * before branching on an event code.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import vellavik.GameMidlet;

/**
 * CityScreen - Town/city exploration scene.
 *
 * <p>The player walks the hero around a tilemap-based town and triggers the
 * buildings' events by standing on their tiles. The scene also shows the
 * travel list with its prices and the feedback forms.
 */
public final class CityScreen extends MapScene implements CommandListener {

    /** Current city index. */
    public static int cityIndex = 0;
    /** City names, indexed by city id. */
    public static String[] cityNames = null;

    /**
     * Created by buildPriceList with optionList as its child, and painted only while pendingState
     * is 1.
     */
    private LabelPanel priceDialog;
    /**
     * Row i of this list mirrors row i of priceTable, so selectedRow is used directly as a
     * priceTable index by handleInput, runEvent and handleServerPacket.
     */
    private ListTable optionList;
    /**
     * This field and the contest and bid fields below are written only in handleServerPacket, from
     * the travel reply, in the order they are declared here.
     */
    public static int statC;
    public static int statAa;
    public static int statAb;
    public static int contestTier;
    public static int contestMinLevel;
    public static int contestMaxLevel;
    public static int contestPoints;
    public static int minBid;
    public static int maxBid;
    /** Rows of destination city id and travel price. */
    public static int[][] priceTable;
    /**
     * Index of the chosen feedback kind, 0 to 2, which runEvent sends as 1 to 3.
     */
    public int feedbackType;
    /**
     * Built again each time the event 34 tile is used, and kept so that the message form's back
     * command can return to it.
     */
    public Form feedbackForm;
    public Form messageForm;
    /**
     * commandAction tells these commands apart by identity, so they must be the same objects that
     * were added to the forms.
     */
    public Command feedbackOk;
    public Command feedbackBack;
    public Command messageOk;
    public Command messageBack;
    public ChoiceGroup feedbackChoice;
    public TextField feedbackText;
    /**
     * This class only adds 135 to it in initCaches and sets it back to 0 in dispose.
     */
    public long elapsedTime;
    /**
     * Event rows per city: tile x, tile y, event type, marker side (-1 for no
     * marker), a further value, marker y offset and the facing that does not
     * trigger the event.
     */
    public byte[][] cityEventsA;
    /**
     * Same row layout as cityEventsA; cityEventTables places this table at city index 1, the next
     * at 2 and cityEventsD at 3.
     */
    public byte[][] cityEventsB;
    public byte[][] cityEventsC;
    public byte[][] cityEventsD;
    /**
     * Indexed by cityIndex, which must be 0 to 3, or release, handleInput and drawEvents throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte[][][] cityEventTables;
    /** Progress trace of the last travel packet. */
    public static String packetTrace = "";

    /** Constructor: builds the event tables of the cities. */
    public CityScreen() {
        // Clears the dialog, feedback and timer state before the event tables are built.
        super();
        priceDialog = null;
        optionList = null;
        feedbackType = 0;
        feedbackChoice = null;
        elapsedTime = 0L;

        byte[][] items_0 = {{2, 15, 3, 4}, {5, 5, 4, 11}, {5, 17, 21, 3}, {9, 9, 14, 3}, {20, 7, 8, 3}};
        // Table for city 0. Any byte not assigned stays 0, because new byte[7] is zero-filled.
        // Index 3 at 0 therefore means a marker with no x shift, and index 5 at 0 means no y
        // offset. Example: the row below is tile (2,14), event 46, marker drawn, further value 2,
        // facing 3 excluded.
        byte[][] items = new byte[13][];
        byte[] items_1 = new byte[7];
        items_1[0] = 2;
        items_1[1] = 14;
        items_1[2] = 46;
        items_1[4] = 2;
        items_1[6] = 3;
        items[0] = items_1;
        byte[] items_2 = new byte[7];
        items_2[0] = 4;
        items_2[1] = 4;
        items_2[2] = 10;
        items_2[4] = 2;
        items_2[5] = 8;
        items_2[6] = 1;
        items[1] = items_2;
        byte[] items_3 = new byte[7];
        items_3[0] = 4;
        items_3[1] = 5;
        items_3[2] = 10;
        // Index 3 at -1 hides the marker of this row. The rows at (4,4) and (4,5) both carry event
        // 10, so only the first of the two tiles shows a marker.
        items_3[3] = -1;
        items_3[4] = 2;
        items_3[6] = 1;
        items[2] = items_3;
        byte[] items_4 = new byte[7];
        items_4[0] = 4;
        items_4[1] = 4;
        items_4[2] = 24;
        items_4[3] = -1;
        items_4[4] = 2;
        items_4[6] = 1;
        items[3] = items_4;
        byte[] items_5 = new byte[7];
        items_5[0] = 4;
        items_5[1] = 5;
        items_5[2] = 24;
        items_5[3] = -1;
        items_5[4] = 2;
        items_5[6] = 1;
        items[4] = items_5;
        byte[] items_6 = new byte[7];
        items_6[0] = 5;
        items_6[1] = 4;
        // Event 61 has no case in handleInput or drawEvents. It only matters in release, where
        // arriving from screen 61 starts the hero on this tile.
        items_6[2] = 61;
        items_6[3] = -1;
        items_6[6] = 3;
        items[5] = items_6;
        byte[] items_7 = new byte[7];
        items_7[0] = 11;
        items_7[1] = 16;
        items_7[2] = 18;
        items_7[4] = 2;
        items_7[6] = 3;
        items[6] = items_7;
        byte[] items_8 = new byte[7];
        items_8[0] = 12;
        items_8[1] = 7;
        items_8[2] = 41;
        items_8[4] = 3;
        items_8[6] = 3;
        items[7] = items_8;
        byte[] items_9 = new byte[7];
        items_9[0] = 21;
        items_9[1] = 6;
        items_9[2] = 60;
        // Event 60 covers two adjacent tiles. This row, with side 1, draws one marker shifted 8 px
        // right, and the row for (22,6) hides its marker with -1.
        items_9[3] = 1;
        items_9[4] = 4;
        items_9[6] = 3;
        items[8] = items_9;
        byte[] items_10 = new byte[7];
        items_10[0] = 22;
        items_10[1] = 6;
        items_10[2] = 60;
        items_10[3] = -1;
        items_10[4] = 4;
        items_10[6] = 3;
        items[9] = items_10;
        byte[] items_11 = new byte[7];
        items_11[0] = 25;
        items_11[1] = 15;
        items_11[2] = 44;
        items_11[4] = 2;
        items_11[6] = 3;
        items[10] = items_11;
        byte[] items_12 = new byte[7];
        items_12[0] = 20;
        items_12[1] = 16;
        items_12[2] = 34;
        items_12[3] = 1;
        items_12[4] = 3;
        items_12[6] = 3;
        items[11] = items_12;
        byte[] items_13 = new byte[7];
        items_13[0] = 21;
        items_13[1] = 16;
        items_13[2] = 34;
        items_13[3] = -1;
        items_13[4] = 3;
        items_13[6] = 3;
        items[12] = items_13;
        cityEventsA = items;

        // Table for city 1, with 12 rows. In this table the tile (5,4) holds three rows, for
        // events 10, 61 and 24, and only event 10 does anything when the action key is pressed.
        byte[][] items_14 = new byte[12][];
        byte[] items_15 = new byte[7];
        items_15[0] = 2;
        items_15[1] = 15;
        items_15[2] = 46;
        items_15[4] = 4;
        items_15[6] = 3;
        items_14[0] = items_15;
        byte[] items_16 = new byte[7];
        items_16[0] = 5;
        items_16[1] = 4;
        items_16[2] = 10;
        items_16[4] = 2;
        items_16[6] = 1;
        items_14[1] = items_16;
        byte[] items_17 = new byte[7];
        items_17[0] = 5;
        items_17[1] = 4;
        items_17[2] = 61;
        items_17[3] = -1;
        items_17[6] = 3;
        items_14[2] = items_17;
        byte[] items_18 = new byte[7];
        items_18[0] = 5;
        items_18[1] = 4;
        items_18[2] = 24;
        items_18[4] = 2;
        items_18[6] = 1;
        items_14[3] = items_18;
        byte[] items_19 = new byte[7];
        items_19[0] = 11;
        items_19[1] = 16;
        items_19[2] = 18;
        items_19[4] = 3;
        items_19[6] = 3;
        items_14[4] = items_19;
        byte[] items_20 = new byte[7];
        items_20[0] = 12;
        items_20[1] = 7;
        items_20[2] = 41;
        items_20[4] = 4;
        items_20[6] = 3;
        items_14[5] = items_20;
        byte[] items_21 = new byte[7];
        items_21[0] = 21;
        items_21[1] = 6;
        items_21[2] = 60;
        items_21[3] = 1;
        items_21[4] = 3;
        // Marker y offset -4 lifts the marker: y = originY + 6*16 + 2 - 4 = originY + 94.
        items_21[5] = -4;
        items_21[6] = 3;
        items_14[6] = items_21;
        byte[] items_22 = new byte[7];
        items_22[0] = 22;
        items_22[1] = 6;
        items_22[2] = 60;
        items_22[3] = -1;
        items_22[4] = 3;
        items_22[6] = 3;
        items_14[7] = items_22;
        byte[] items_23 = new byte[7];
        items_23[0] = 24;
        items_23[1] = 16;
        items_23[2] = 44;
        items_23[3] = 1;
        items_23[4] = 3;
        items_23[5] = -4;
        items_23[6] = 3;
        items_14[8] = items_23;
        byte[] items_24 = new byte[7];
        items_24[0] = 25;
        items_24[1] = 16;
        items_24[2] = 44;
        items_24[3] = -1;
        items_24[4] = 3;
        items_24[6] = 3;
        items_14[9] = items_24;
        byte[] items_25 = new byte[7];
        items_25[0] = 19;
        items_25[1] = 16;
        items_25[2] = 34;
        items_25[3] = 1;
        items_25[4] = 3;
        items_25[5] = -4;
        items_25[6] = 3;
        items_14[10] = items_25;
        byte[] items_26 = new byte[7];
        items_26[0] = 20;
        items_26[1] = 16;
        items_26[2] = 34;
        items_26[3] = -1;
        items_26[4] = 3;
        items_26[6] = 3;
        items_14[11] = items_26;
        cityEventsB = items_14;

        // Table for city 2. It follows city 1's layout, but events 41 and 60 sit on other rows (y
        // 8 and y 5).
        byte[][] items_27 = new byte[12][];
        byte[] items_28 = new byte[7];
        items_28[0] = 2;
        items_28[1] = 15;
        items_28[2] = 46;
        items_28[4] = 3;
        items_28[6] = 3;
        items_27[0] = items_28;
        byte[] items_29 = new byte[7];
        items_29[0] = 5;
        items_29[1] = 4;
        items_29[2] = 10;
        items_29[4] = 2;
        items_29[6] = 1;
        items_27[1] = items_29;
        byte[] items_30 = new byte[7];
        items_30[0] = 5;
        items_30[1] = 4;
        items_30[2] = 61;
        items_30[3] = -1;
        items_30[6] = 3;
        items_27[2] = items_30;
        byte[] items_31 = new byte[7];
        items_31[0] = 5;
        items_31[1] = 4;
        items_31[2] = 24;
        items_31[4] = 2;
        items_31[6] = 1;
        items_27[3] = items_31;
        byte[] items_32 = new byte[7];
        items_32[0] = 11;
        items_32[1] = 16;
        items_32[2] = 18;
        items_32[4] = 4;
        items_32[6] = 3;
        items_27[4] = items_32;
        byte[] items_33 = new byte[7];
        items_33[0] = 12;
        items_33[1] = 8;
        items_33[2] = 41;
        items_33[4] = 4;
        items_33[6] = 3;
        items_27[5] = items_33;
        byte[] items_34 = new byte[7];
        items_34[0] = 21;
        items_34[1] = 5;
        items_34[2] = 60;
        items_34[3] = 1;
        items_34[4] = 4;
        items_34[6] = 3;
        items_27[6] = items_34;
        byte[] items_35 = new byte[7];
        items_35[0] = 22;
        items_35[1] = 5;
        items_35[2] = 60;
        items_35[3] = -1;
        items_35[4] = 4;
        items_35[6] = 3;
        items_27[7] = items_35;
        byte[] items_36 = new byte[7];
        items_36[0] = 24;
        items_36[1] = 16;
        items_36[2] = 44;
        items_36[3] = 1;
        items_36[4] = 3;
        items_36[5] = -4;
        items_36[6] = 3;
        items_27[8] = items_36;
        byte[] items_37 = new byte[7];
        items_37[0] = 25;
        items_37[1] = 16;
        items_37[2] = 44;
        items_37[3] = -1;
        items_37[4] = 3;
        items_37[5] = -4;
        items_37[6] = 3;
        items_27[9] = items_37;
        byte[] items_38 = new byte[7];
        items_38[0] = 20;
        items_38[1] = 16;
        items_38[2] = 34;
        items_38[3] = 1;
        items_38[4] = 3;
        items_38[6] = 3;
        items_27[10] = items_38;
        byte[] items_39 = new byte[7];
        items_39[0] = 21;
        items_39[1] = 16;
        items_39[2] = 34;
        items_39[3] = -1;
        items_39[4] = 3;
        items_39[6] = 3;
        items_27[11] = items_39;
        cityEventsC = items_27;

        // Table for city 3. The event 60 tiles are at y 4, and neither event 44 row lifts its
        // marker.
        byte[][] items_40 = new byte[12][];
        byte[] items_41 = new byte[7];
        items_41[0] = 2;
        items_41[1] = 15;
        items_41[2] = 46;
        items_41[4] = 3;
        items_41[6] = 3;
        items_40[0] = items_41;
        byte[] items_42 = new byte[7];
        items_42[0] = 5;
        items_42[1] = 4;
        items_42[2] = 10;
        items_42[4] = 2;
        items_42[6] = 1;
        items_40[1] = items_42;
        byte[] items_43 = new byte[7];
        items_43[0] = 5;
        items_43[1] = 4;
        items_43[2] = 61;
        items_43[3] = -1;
        items_43[6] = 3;
        items_40[2] = items_43;
        byte[] items_44 = new byte[7];
        items_44[0] = 5;
        items_44[1] = 4;
        items_44[2] = 24;
        items_44[4] = 2;
        items_44[6] = 1;
        items_40[3] = items_44;
        byte[] items_45 = new byte[7];
        items_45[0] = 11;
        items_45[1] = 16;
        items_45[2] = 18;
        items_45[4] = 3;
        items_45[6] = 3;
        items_40[4] = items_45;
        byte[] items_46 = new byte[7];
        items_46[0] = 12;
        items_46[1] = 8;
        items_46[2] = 41;
        items_46[4] = 4;
        items_46[6] = 3;
        items_40[5] = items_46;
        byte[] items_47 = new byte[7];
        items_47[0] = 21;
        items_47[1] = 4;
        items_47[2] = 60;
        items_47[3] = 1;
        items_47[4] = 3;
        items_47[6] = 3;
        items_40[6] = items_47;
        byte[] items_48 = new byte[7];
        items_48[0] = 22;
        items_48[1] = 4;
        items_48[2] = 60;
        items_48[3] = -1;
        items_48[4] = 3;
        items_48[6] = 3;
        items_40[7] = items_48;
        byte[] items_49 = new byte[7];
        items_49[0] = 24;
        items_49[1] = 16;
        items_49[2] = 44;
        items_49[3] = 1;
        items_49[4] = 3;
        items_49[6] = 3;
        items_40[8] = items_49;
        byte[] items_50 = new byte[7];
        items_50[0] = 25;
        items_50[1] = 16;
        items_50[2] = 44;
        items_50[3] = -1;
        items_50[4] = 3;
        items_50[6] = 3;
        items_40[9] = items_50;
        byte[] items_51 = new byte[7];
        items_51[0] = 20;
        items_51[1] = 16;
        items_51[2] = 34;
        items_51[3] = 1;
        items_51[4] = 3;
        items_51[6] = 3;
        items_40[10] = items_51;
        byte[] items_52 = new byte[7];
        items_52[0] = 21;
        items_52[1] = 16;
        items_52[2] = 34;
        items_52[3] = -1;
        items_52[4] = 3;
        items_52[6] = 3;
        items_40[11] = items_52;
        cityEventsD = items_40;
        // The order of this array fixes which table each cityIndex value selects.
        cityEventTables = new byte[][][]{cityEventsA, cityEventsB, cityEventsC, cityEventsD};
        String[] items_53 = {GameTexts.getMenuText(0x47), GameTexts.getMenuText(0x48),
            GameTexts.getMenuText(73), GameTexts.getMenuText(74),
            GameTexts.getMenuText(75), GameTexts.getMenuText(76),
            GameTexts.getMenuText(0x66)};
    }


    /**
     * Sends the request in pairTable row 6. Replies whose type equals that row's third byte are
     * passed on to PlayerList in handleServerPacket.
     */
    public final void onUpdate() {
        runEvent(EventScript.pairTable, 6);
        PlayerList.getInstance().requestRefresh();
    }

    /** Renders the city scene with hero, NPCs, and background. */
    public final void paintScene(Graphics g) {
        // Layers are drawn bottom to top: the map, then the event markers, then the sprites over
        // them, then the status overlay and the remaining layers.
        super.paintScene(g);
        // Only the pass with true draws anything. With false the loop still works out each icon
        // index.
        drawEvents(g, true);
        drawEvents(g, false);
        updateSprites();
        drawSprites(g);
        StatusOverlay.paint(g);
        renderAll(g);
        switch (pendingState) {
            case 0:
                drawButtons(g, true, false);
                break;
            case 1:
                // priceDialog exists only after buildPriceList, which isPaused runs before
                // pendingState can become 1.
                priceDialog.paint(g);
                drawButtons(g, true, true);
                break;
            default:
        }
    }

    public final void initCaches() {
        elapsedTime += 135L;
    }

    /** Builds the travel dialog with the destinations and their prices. */
    private void buildPriceList() {
        // Requires priceTable to have at least one row, with each destination id a valid index
        // into cityNames; otherwise row 0 or the name lookup throws.
        Font items = GameScreen.fonts[1];
        int maxWidth = items.stringWidth(cityNames[priceTable[0][0]]);
        int items_0 = 1;

        for (; items_0 < priceTable.length; items_0++) {
            int items_1 = items.stringWidth(cityNames[priceTable[items_0][0]]);
            if (items_1 > maxWidth) {
                maxWidth = items_1;
            }
        }

        // The dialog is two widest names wide plus 30 px, centred horizontally. Example: maxWidth
        // 60 on a 240 px screen gives width 150 and x = (240 - 150) / 2 = 45.
        int items_2 = (GameScreen.screenWidth - (maxWidth * 2 + 20 + 10)) / 2;
        // The 100 px dialog is centred vertically, then moved 13 px up. Example: on a 320 px
        // screen y = 110 + 13 = 123, and the list starts 24 px lower at 147.
        int items_3 = (GameScreen.screenHeight - 100) / 2 + 23 - 10;
        String[] items_4 = {"STRING", "STRING"};
        String[] items_5 = {GameTexts.getMenuText(0x4D), GameTexts.getMenuText(0x4E)};
        // The list sits 5 px inside the dialog's left edge and is 10 px narrower than the dialog,
        // so example width 150 gives a list 140 wide at x 50.
        optionList = new ListTable(items_2 + 5, items_3 + 24,
                maxWidth * 2 + 10 + 10, 70, 3, items_4, items_5);

        for (items_0 = 0; items_0 < priceTable.length; items_0++) {
            // Column 0 shows the destination name and column 1 the price as a decimal string.
            optionList.setCell(cityNames[priceTable[items_0][0]], items_0, 0);
            optionList.setCell(String.valueOf(priceTable[items_0][1]), items_0, 1);
        }

        priceDialog = new LabelPanel(items_2, items_3,
                maxWidth * 2 + 20 + 10, 100, GameTexts.getMenuText(0x4F));
        priceDialog.addChild(optionList);
        // Without this the list would not be the active element inside the dialog.
        optionList.setActive(true);
    }

    /** Loads the map of the current city and sets the scene up. */
    public final void isPaused() {
        // Closes any open travel dialog before the new map is loaded.
        pendingState = 0;
        // File names are built from cityIndex + 1. Example: city 0 loads "/city_10.png" and
        // "/city_11.dat".
        tileImage = Util.loadImage("/city_" + (cityIndex + 1) + "0.png");
        loadMap("/city_" + (cityIndex + 1) + "1.dat");
        // The view is set up after the map is loaded and before release, because release places
        // bubbles, spawns and the hero on that map.
        initView();
        setSwapA(true);
        release();
        HelpNode.show("0");
        StatusOverlay.renderMessageImage(cityNames[cityIndex]);
        pendingState = 0;
        // Rebuilt on each entry, so the dialog shows the priceTable received in the most recent
        // travel reply.
        buildPriceList();
        System.out.println("bbb");
    }

    /**
     * Resets the scene and the elapsed time.
     */
    public final void dispose() {
        // Clears the base scene; the elapsed time counter is zeroed with it.
        super.dispose();
        elapsedTime = 0L;    }

    /**
     * Places the city's message bubbles, spawn points and the hero.
     */
    public final void release() {
        super.release();
        // Marks the session as being in a town each time the scene is placed.
        GameSession.getInstance().stage = 1;
        // True only in city 1. It is passed to both setSpawnPoints and createHero.
        boolean flag = (cityIndex == 1);
        spawnTasks();
        // Most bubbles sit at the same spot in every city. The ones below change one coordinate
        // per city: city 2 uses 5 instead of 6, city 0 uses 24 instead of 23, and city 1 uses 20
        // instead of 19.
        addMessageBubble(16, 10, (byte) 2);
        MapScene scene = this;
        int items = 6;
        if (cityIndex == 2) {
            items = 5;
        }

        scene.addMessageBubble(items, 20, (byte) 6);
        addMessageBubble(15, cityIndex != 0 ? 23 : 24, (byte) 5);
        addMessageBubble(7, 11, (byte) 3);
        addMessageBubble(14, 3, (byte) 4);
        addMessageBubble(15, cityIndex == 1 ? 20 : 19, (byte) 7);
        // The same spawn list is used for every city; only the flag differs.
        setSpawnPoints(new short[][]{{6, 24}, {6, 26}, {7, 5}, {7, 8}, {8, 10}, {8, 14}, {8, 16}, {8, 18}, {9, 6}, {9, 25}, {9, 27}, {10, 5}, {11, 8}, {11, 10}, {11, 12}, {11, 14}, {11, 18}, {11, 20}, {13, 5}, {13, 8}, {13, 14}, {13, 17}, {15, 5}, {15, 8}, {15, 14}, {15, 17}, {16, 22}, {17, 2}, {18, 4}, {18, 25}, {19, 6}, {19, 8}, {19, 10}, {10, 12}, {19, 14}, {19, 16}, {19, 18}, {19, 20}, {19, 22}}, 16, flag);
        refillSpawns();
        // Each city takes its own spawn table entry, cityIndex positions after STATE_LEAVE.
        spawnFromTable((byte) (cityIndex + STATE_LEAVE));
        // The hero mode is 5 in city 1 and 1 in every other city.
        int heroMode = cityIndex != 1 ? 1 : 5;
        int startRow = 0;
        int startCol = 0;
        byte[][] items_0 = cityEventTables[cityIndex];
        // Start on the tile of the event the player came from
        for (int i = 0; i < items_0.length; i++) {
            // The first row whose event equals the previous screen wins; if none matches, the hero
            // starts at row 0, column 0. Example: back from screen 46 in city 0, the row (2,14)
            // gives startRow 14 and startCol 2. For event 60 the first of its two rows is taken.
            if (items_0[i][2] == GameScreen.screenHistory[1]) {
                startRow = items_0[i][1];
                startCol = items_0[i][0];
                break;
            }
        }

        // The hero faces 1 when arriving from screen 10 or 61, and faces 3 from any other screen.
        createHero((byte) startRow, (byte) startCol, (byte) heroMode, (GameScreen.screenHistory[1] == 10 ||
                GameScreen.screenHistory[1] == 61) ? (byte) 1 : (byte) 3, flag, false);
    }

    /** Handles key input on the map and in the travel dialog. */
    public final void handleInput() {
        // pendingState 0 means the hero is on the map; 1 means the travel dialog is open.
        if (pendingState == 0) {
            if (GameScreen.checkEvent(0x1000)) {
                // The loop has no break, so every matching row on the hero's tile is tried. A row
                // fires only when the hero stands on its x and y and does not face the direction
                // in index 6. Example: on (4,4) in city 0, facing 1 does nothing.
                for (int i = 0; i < cityEventTables[cityIndex].length; i++) {
                    if (hero.tileCol == cityEventTables[cityIndex][i][0] &&
                            hero.tileRow == cityEventTables[cityIndex][i][1] &&
                            hero.direction != cityEventTables[cityIndex][i][6]) {
                        switch (cityEventTables[cityIndex][i][2]) {
                            // Opens the travel dialog. From then on paintScene draws priceDialog
                            // and handleInput takes the dialog branch.
                            case 10:
                                rightButton.label = GameTexts.getMenuText(39);
                                leftButton.label = GameTexts.getMenuText(38);
                                pendingState = 1;
                                break;
                            // This case and the cases 41, 44 and 60 switch to screen 19, set a
                            // hero mode and send a request straight away. Here the request
                            // (0,15,1) is sent with an empty body.
                            case 18:
                                GameScreen.setScreen(19);
                                hero.setMode((byte) 2);
                                NetworkThread.session.begin(0, 15, 1);
                                NetworkThread.session.end();
                                break;
                            case 34:
                                // The form replaces the game canvas on the display, and all
                                // further input goes to commandAction until it hands the display
                                // back.
                                feedbackForm = new Form("在线客服");
                                String[] items_0 = {"游戏问题反馈", "游戏建议反馈", "其它"};
                                feedbackChoice = new ChoiceGroup("请选择问题反馈的种类：", Choice.EXCLUSIVE, items_0, null);
                                feedbackForm.append(feedbackChoice);
                                feedbackOk = new Command("确定", 4, 1);
                                feedbackBack = new Command("返回", 2, 2);
                                feedbackForm.addCommand(feedbackOk);
                                feedbackForm.addCommand(feedbackBack);
                                feedbackForm.setCommandListener(this);
                                GameMidlet.instance.display.setCurrent(feedbackForm);
                                break;
                            case 41:
                                GameScreen.setScreen(19);
                                hero.setMode((byte) 3);
                                NetworkThread.session.begin(0, 12, 0);
                                NetworkThread.session.end();
                                break;
                            case 44:
                                GameScreen.setScreen(19);
                                hero.setMode((byte) 5);
                                MainCanvas.instance.contestScreen.sendRequest(9, 4);
                                break;
                            case 46:
                                GameScreen.setScreen(19);
                                hero.setMode((byte) 4);
                                TrainerPanel.getInstance().open();
                                break;
                            case 60:
                                GameScreen.setScreen(19);
                                hero.setMode((byte) 6);
                                TrainingCanvas.sendPing();
                                break;
                            default:
                        }
                    }
                }

            } else if (GameScreen.checkEvent(0x800)) {
                // The menu key only opens the main menu while no event dialog is open.
                MainCanvas.instance.openMainMenu();
            }
        } else if (pendingState == 1) {
            if (GameScreen.checkEvent(8242)) {
                optionList.moveUp();
            }

            // Down only moves while the selection is above the last priceTable row, so selectedRow
            // stays a valid index for the purchase below.
            if (GameScreen.checkEvent(16440) &&
                    optionList.selectedRow < priceTable.length - 1) {
                optionList.moveDown();
            }

            // Back closes the dialog without sending anything and restores the right button label.
            if (GameScreen.checkEvent(0x800)) {
                pendingState = 0;
                rightButton.label = GameTexts.getMenuText(64);
            }

            if (GameScreen.checkEvent(0x1400)) {
                // The price is only checked against money here. money is reduced when the server's
                // travel reply arrives.
                if (GameSession.instance.money < (long) priceTable[optionList.selectedRow][1]) {
                    MainCanvas.showNotice(GameTexts.getMenuText(0x5A));
                } else {
                    GameScreen.setScreen(10);
                    dispose();
                    runEvent(EventScript.pairTable, 5);
                }
                // Both outcomes close the dialog, so a failed purchase returns the player to the
                // map and not to the list.
                rightButton.label = GameTexts.getMenuText(64);
                pendingState = 0;
            }
        }

    }

    /** Polls the keys and moves the hero while no dialog or menu is open. */
    public final void updateScene() {
        // Keys are polled every frame, so dialog input still works, but the hero moves only with
        // no dialog and no menu open.
        handleKeys();
        MapScene.handleSpecialKey();
        pollKeys();
        if (pendingState == 0 && !MainCanvas.menuShown) {
            updateHero();
        }

    }

    /** Draws the markers above the event tiles. */
    private void drawEvents(Graphics g, boolean flag) {
        // Screen position of world (0,0). Tiles are 16 px, so a tile's pixel position is the
        // origin plus 16 times its coordinate.
        int originX = worldToScreenX(0);
        int originY = worldToScreenY(0);
        byte[][] items1 = cityEventTables[cityIndex];

        for (int i = 0; i < items1.length; i++) {
            // Rows with a side of -1 get no marker at all.
            if (items1[i][3] != -1) {
                int items_0 = -1;
                // Maps the event type to an icon index. Events 24 and 61, and any other type, keep
                // -1 and are never drawn.
                switch (items1[i][2]) {
                    case 10:
                        items_0 = 2;
                        break;
                    case 18:
                        items_0 = 0;
                        break;
                    case 34:
                        items_0 = 6;
                        break;
                    case 41:
                        items_0 = 3;
                        break;
                    case 44:
                        items_0 = 5;
                        break;
                    case 46:
                        items_0 = 1;
                        break;
                    case 60:
                        items_0 = 4;
                        break;
                    default:
                }

                if (flag) {
                    // Markers are drawn only while the blink is on, so they flash.
                    if (GameScreen.isBlinkOn()) {
                        if (items_0 == 2) {
                            // Both branches draw the same 14x14 region at (70,0) of the brow
                            // image, so only whether the index is above -1 decides drawing.
                            // Example: tile (21,6) with side 1 and offset 0 gives x = originX +
                            // 345 and y = originY + 98.
                            Util.drawRegion(g, MapActor.loadBrowImage(), 70, 0, 14, 14, originX + items1[i][0] * 16 + 1 + (items1[i][3] == 0 ? 0 : 8), originY + items1[i][1] * 16 + 2 + items1[i][5], Util.TRANS_NONE);
                        } else if (items_0 > -1) {
                            Util.drawRegion(g, MapActor.loadBrowImage(), 70, 0, 14, 14, originX + items1[i][0] * 16 + 1 + (items1[i][3] == 0 ? 0 : 8), originY + items1[i][1] * 16 + 2 + items1[i][5], Util.TRANS_NONE);
                        }
                    }
                }
            }
        }

    }

    /** Handles the commands of the feedback forms. */
    public final void commandAction(Command command, Displayable displayable) {
        // The list select command is accepted as confirmation too. The selected choice index
        // becomes feedbackType, and a fresh message form with a 255-character text field replaces
        // the choice form.
        if (command == feedbackOk || command == List.SELECT_COMMAND) {
            feedbackType = feedbackChoice.getSelectedIndex();
            messageForm = new Form("留言板");
            feedbackText = new TextField("请输入您要留言的内容:", "", 255, 0);
            messageForm.append(feedbackText);
            messageOk = new Command("确定", 4, 1);
            messageBack = new Command("返回", 2, 2);
            messageForm.addCommand(messageOk);
            messageForm.addCommand(messageBack);
            messageForm.setCommandListener(this);
            GameMidlet.instance.display.setCurrent(messageForm);
        } else if (command == messageOk) {
            String items_0 = feedbackText.getString();
            // An empty message sends nothing, but the display still returns to the canvas and the
            // thanks notice is shown.
            if (!items_0.equals("")) {
                runEvent(EventScript.pairTable, 7);
            }
            GameMidlet.instance.display.setCurrent(MainCanvas.instance);
            MainCanvas.showNotice("感谢您对我们的游戏提出的宝贵意见或建议！：）");
        } else if (command == feedbackBack) {
            GameMidlet.instance.display.setCurrent(MainCanvas.instance);
        } else if (command == messageBack) {
            // Back from the message form reopens the choice form built in handleInput, keeping its
            // selection.
            GameMidlet.instance.display.setCurrent(feedbackForm);
        }

    }

    private void runEvent(byte[][] t, int idx) {
        // The three bytes of the table row open the packet, and end sends it. Row 5 adds the
        // selected destination id, row 7 adds the feedback kind and text, and other rows send an
        // empty body. Example: with selectedRow 2, row 5 writes priceTable[2][0].
        NetworkThread.session.begin(t[idx][0], t[idx][1], t[idx][2]);
        if (idx == 5) {
            NetworkThread.session.writeInt(priceTable[optionList.selectedRow][0]);
        } else if (idx == 7) {
            NetworkThread.session.writeByte((byte) (feedbackType + 1));
            System.out.println("getString: " + feedbackText.getString());
            NetworkThread.session.writeUTF(feedbackText.getString());
        }

        NetworkThread.session.end();
    }

    public final void handleServerPacket(int packetType, DataInputStream dis) {
        try {
            // The travel reply is recognised by the third byte of pairTable row 5, the same row
            // runEvent used to send the request.
            if (packetType == EventScript.pairTable[5][2]) {
                // Replies are ignored unless the resource table holds exactly 146 rows.
                if (Util.getTableRowCount() != 146) {
                    return;
                }
                // This value picks the screen in event case 0 below, where 2 and 1 are handled.
                int items_0 = dis.readInt();
                int items_1 = dis.readInt();
                // Status 1 carries the full new city state; status 2 only shows the same notice as
                // the money check in handleInput.
                if (items_1 == 1) {
                    // cityIndex changes before the rest is read, so a later failure leaves the new
                    // index paired with partly read data.
                    cityIndex = dis.readInt();
                    packetTrace = "";
                    dis.readInt();
                    int items_2 = dis.readInt();
                    packetTrace = packetTrace + "1";
                    // The price of the row selected in the old table is charged before that table
                    // is replaced. The null checks skip the charge when no dialog was ever built.
                    // Example: money 500 and price 120 leave 380.
                    if (priceTable != null && optionList != null) {
                        GameSession.instance.money = GameSession.instance.money -
                                (long) priceTable[optionList.selectedRow][1];
                    }

                    // The new rows take effect when isPaused next rebuilds the dialog. A negative
                    // count throws here and is caught below.
                    priceTable = new int[items_2][2];

                    int items_3;
                    for (items_3 = 0; items_3 < items_2; items_3++) {
                        priceTable[items_3][0] = dis.readInt();
                        priceTable[items_3][1] = dis.readInt();
                    }

                    packetTrace = packetTrace + "2";
                    statC = dis.readInt();
                    statAa = dis.readInt();
                    statAb = dis.readInt();
                    contestTier = dis.readInt();
                    contestMinLevel = dis.readInt();
                    contestMaxLevel = dis.readInt();
                    contestPoints = dis.readInt();
                    packetTrace = packetTrace + "3";
                    PetContestScreen.texts = new String[3];
                    PetContestScreen.texts[0] = dis.readUTF();
                    PetContestScreen.texts[1] = dis.readUTF();
                    PetContestScreen.texts[2] = dis.readUTF();
                    minBid = dis.readInt();
                    maxBid = dis.readInt();
                    items_3 = dis.readInt();
                    // After a full read the trace looks like "12340 1 500": the stage digits, then
                    // event, mode and money.
                    packetTrace = packetTrace + "4" + items_3 + " " + items_0 + " " + GameSession.instance.money;
                    System.out.println("event:" + items_3);
                    // Case 0 returns after changing screen, and the other cases show an EggDialog
                    // message. An unknown code does nothing.
                    switch (items_3) {
                        case 0:
                            if (items_0 == 2) {
                                GameScreen.setScreen(24);
                            } else if (items_0 == 1) {
                                // The new state is the avatar value plus 20.
                                GameSession.instance.changeState((short) (GameSession.instance.avatar + 20));
                                GameScreen.setScreen(18);
                                Counter.getInstance().release();
                                Counter.instance.showPendingMessage();
                            }

                            return;
                        case 1:
                            // The rest of the stream is handed to the battle scene, so nothing may
                            // be read from dis after this call.
                            MainCanvas.instance.battleScene.initCaches();
                            MainCanvas.instance.battleScene.setMode((byte) 3);
                            MainCanvas.instance.battleScene.onLoad(dis);
                            EggDialog.getInstance().returnFlag = true;
                            EggDialog.getInstance().show(GameTexts.getMenuText(0x55));
                            break;
                        case 2:
                            // The first value is an item id and the second a slot. A negative slot
                            // shows the message without setting any slot.
                            int items_4 = dis.readInt();
                            if ((items_2 = dis.readInt()) < 0) {
                                EggDialog.getInstance().show(GameTexts.getMenuText(0x56) +
                                        ResourceTable.instance.getEntry(items_4).name + GameTexts.getMenuText(0x57));
                                return;
                            }

                            GameSession.instance.slots.setSlotFromTable(items_4, items_2);
                            EggDialog.getInstance().show(GameTexts.getMenuText(0x56) +
                                    ResourceTable.instance.getEntry(items_4).name + "。");
                            break;
                        case 3:
                            items_4 = dis.readInt();
                            // The reward is added to money, and its amount is shown in the
                            // message.
                            GameSession.instance.money += (long) items_4;
                            EggDialog.getInstance().show(GameTexts.getMenuText(0x56) + items_4 + GameTexts.getMenuText(0x58));
                            break;
                        case 4:
                            items_4 = dis.readInt();
                            // The slot's name is read for the message before clearSlot empties
                            // that slot; reversing the two calls would lose the name.
                            EggDialog.getInstance().show(GameTexts.getMenuText(0x59) +
                                    ((Item2) GameSession.instance.slots.getSlot(items_4)).name + "。");
                            GameSession.instance.slots.clearSlot(items_4);
                    }
                } else if (items_1 == 2) {
                    EggDialog.getInstance().show(GameTexts.getMenuText(0x5A));
                }
            } else if (packetType == EventScript.pairTable[6][2]) {
                PlayerList.getInstance();
                // Other packets of the PlayerList type are read entirely by PlayerList.
                PlayerList.instance.enter(7, packetType, dis);
            }
        } catch (Exception exception) {
            // Any failure, such as the stream ending early, is printed and dropped. Fields already
            // read keep their new values.
            exception.printStackTrace();
        }

    }

    /** Returns true when the dialog is open and the menu is not. */
    public final boolean isInteractive() {
        // Also true for any pendingState other than 0, not only the travel dialog's 1.
        return pendingState != 0 && !MainCanvas.menuShown;
    }
}
