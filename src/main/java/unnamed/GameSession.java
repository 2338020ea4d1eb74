/*
 * Holds the signed-in player's state as a lazily created singleton and drives the hero actor on
 * the map. `load` reads the profile from a server stream and sizes the item and pet stores, which
 * `loadSession` and `loadEntries` then fill. Each frame, `update` does three things in order. It
 * turns held direction keys into walk or run stages and one-tile steps with corner sliding,
 * highlights creatures in range and acts on the chosen one, then recentres the camera. `setMode`
 * and `releaseMode` swap screen modes and save the hero's spot as home, while four parallel
 * vectors form a first-in, first-out event queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameSession extends MapActor implements Attachment {

    public boolean newPlayer = false;

    /**
     * Item store, created by `load` with capacity `width + 20`, so it is null until `load` has
     * run.
     */
    public Inventory slots;
    /**
     * Pet store, created by `load` with capacity `height + 2`.
     */
    public PetBag entries;
    public MailBox mailBox;
    public long playerId;
    public String title2 = "";
    public String note = "";
    // Account name and password, set after the judge server accepted them.
    public String userName;
    public String password;
    public String displayName;
    // Run instead of walk (states 5/4 instead of 1/2).
    public boolean running;
    // Where the hero stood when the mode was released, restored after a battle.
    public int homeX;
    public int homeY;
    public byte homeDirection;
    public String nickname = "";
    public char gender = 'm';
    public int avatar = 0;
    public String author = "";
    public String birthYear = "1900";
    public String birthMonth = "1";

    public String birthDay;
    public String signature;
    public long money;
    public int count;
    public int cityIndex;
    public int width;
    public int height;
    public boolean enabled;
    public boolean active;

    public boolean ready;
    public byte flags;
    public long elapsed;
    public long chatCost;
    public String[] labels;
    public long[] ids;
    public int[] counters;
    public String[] codeNames;
    public String[] tags;
    public long[] weights;
    public String[] extras;
    public int[] offsets;

    /**
     * Created on the first `getInstance` call; the static methods `shutdown` and `syncSlotOrder`
     * use it directly.
     */
    public static GameSession instance;

    public int index;

    /**
     * Creatures checked by `interactWithNpcs`; `changeState` and `releaseResources` reset it to
     * null, and while it is null no creature is checked.
     */
    public Vector pending;

    /**
     * Current mode number as stored by `setModeInternal`; `releaseMode` switches on it to decide
     * which screen to dispose.
     */
    public byte stage;

    /**
     * While true, `update` skips input, creatures and camera; `changeState` clears it.
     */
    public boolean suspended;

    
   	/**
   	 * The four queue vectors are kept at equal length by `enqueue`, `dequeue` and `clearQueue`,
   	 * and element 0 of each belongs to the oldest event.
   	 */
   	private Vector names;
   	private Vector values;
   	private Vector times;
   	private Vector priorities;

    /**
     * Timestamp of the last event taken by `dequeue`; `clearQueue` sets it to -2147483648.
     */
    public long nextTime;

    public String currentName;

    /**
     * Creates the singleton on the first call and returns that same object on every later call.
     */
    public static GameSession getInstance() {
        if (instance == null) {
            instance = new GameSession();
        }
        return instance;
    }

    {
        // Defaults for every new session; the four queue vectors start with room for 50 elements
        // and grow past that as needed.
        birthDay = "1";
        signature = "";


        labels = new String[] {"A", "B"};
        ids = new long[] {1L, 2L};
        counters = new int[2];
        codeNames = new String[] {"41", "44"};
        tags = new String[] {"C", "D"};
        weights = new long[] {3L, 4L};
        extras = new String[] {"41", "44"};
        offsets = new int[2];

        names = new Vector(50);
   		values = new Vector(50);
   		times = new Vector(50);
   		priorities = new Vector(50);

    }



    /**
     * Reads the profile in a fixed order that must match the server's byte layout. A read failure
     * prints the trace and leaves every later field, and the stores if not yet reached, unchanged.
     */
    public final void load(DataInputStream dis) {
        try {
            this.playerId = dis.readLong();
            this.nickname = dis.readUTF();
            this.count = dis.readInt();
            // Read as a signed byte, so `cityIndex` lies in -128..127 before it is copied to
            // `CityScreen.cityIndex`.
            this.cityIndex = dis.readByte();
            // The city index is also published to the city screen's static field.
            CityScreen.cityIndex = this.cityIndex;
            this.money = dis.readLong();
            this.gender = dis.readChar();
            this.signature = dis.readUTF();
            this.author = dis.readUTF();
            this.displayName = dis.readUTF();
            this.enabled = dis.readBoolean();
            this.active = dis.readBoolean();
            this.ready = dis.readBoolean();

            this.flags = dis.readByte();
            // Width and height are read as signed bytes and size the stores below: width 10 and
            // height 3 give 30 item slots and 5 pet slots.
            this.width = dis.readByte();
            this.height = dis.readByte();
            this.avatar = dis.readByte();

            this.slots = new Inventory(this.width + 20);
            this.entries = new PetBag(this.height + 2);
            
            this.index = dis.readInt();
            this.elapsed = dis.readLong();
            this.chatCost = dis.readInt();
            // The last two values go into static fields of the mail and pet contest screens, not
            // into this session.
            MailScreen.postage = dis.readInt();
            PetContestScreen.entryFee = dis.readInt();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final long getId() {
        return this.playerId;
    }

    /**
     * Switches the actor to a new layer. States 20..29 load resources of type 7, any other state
     * loads type -1, and pending creatures and the suspended flag are reset each time.
     */
    public final void changeState(short state) {
        byte type = -1;
        switch(state) {
            default:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                type = 7;
        }

        this.setText(this.nickname);
        this.loadResources(type);
        this.pending = null;
        this.layer = state;
        this.suspended = false;
    }

    public final void releaseResources() {
        super.releaseResources();
        this.pending = null;
    }


    /**
     * True when the key mask fired as an event this frame or is still being held.
     */
    private static boolean hasMask(int mask) {
        return GameScreen.checkEvent(mask) || GameScreen.isKeyHeld(mask);
    }

    // Steps one tile in the given direction; when blocked, tries to slide sideways around the corner.
    private void autoMove(byte direction) {
        // Nothing moves without a scene, and `releaseMode` clears it.
        if (this.scene != null) {
            int dy = 0;
            int dx = 0;
            // Direction 0 moves along -x, 1 along +x, 2 along -y and 3 along +y.
            if (direction == 0) {
                dx = -this.stepSize;
            } else if (direction == 1) {
                dx = this.stepSize;
            } else if (direction == 2) {
                dy = -this.stepSize;
            } else if (direction == 3) {
                dy = this.stepSize;
            }

            // The probe looks two steps ahead but the move is one step. With stepSize 6 and
            // direction 1, the tile at posX + 12 is tested and the actor moves 6 pixels.
            dx *= 2;
            dy *= 2;
            int row = MapScene.pixelToTileY(this.posY + dy);
            int col = MapScene.pixelToTileX(this.posX + dx);
            boolean canPass = this.scene.isPassable(row, col);
            GameSession scene = null;
            if (canPass) {
                this.movePosition(dx / 2, dy / 2);
            } else {
                // A blocking tile of index 8 stops the move without any sliding.
                int tileIndex = this.scene.getTile(row, col);
                if (tileIndex != 8) {
                    // Neighbour tiles are taken around the actor's current tile, not the probed
                    // one.
                    int downTileY = this.tileRow + 1;
                    int upTileY = this.tileRow - 1;
                    int rightTileX = this.tileCol + 1;
                    int leftTileX = this.tileCol - 1;
                    int dirA;
                    // Horizontal moves slide up (2) when both the diagonal tile ahead and the tile
                    // above are passable, else down (3) under the same test, else stop. Vertical
                    // moves try left (0) before right (1) the same way.
                    if (direction == 0) {
                        if (this.scene.isPassable(upTileY, leftTileX) && this.scene.isPassable(this.tileRow - 1, this.tileCol)) {
                            dirA = 2;
                            scene = this;
                        } else {
                            if (!this.scene.isPassable(downTileY, leftTileX) || !this.scene.isPassable(this.tileRow + 1, this.tileCol)) {
                                return;
                            }

                            dirA = 3;
                            scene = this;
                        }
                    } else if (direction == 1) {
                        if (this.scene.isPassable(this.tileRow - 1, this.tileCol) && this.scene.isPassable(upTileY, rightTileX)) {
                            dirA = 2;
                            scene = this;
                        } else {
                            if (!this.scene.isPassable(this.tileRow + 1, this.tileCol) || !this.scene.isPassable(downTileY, rightTileX)) {
                                return;
                            }

                            dirA = 3;
                            scene = this;
                        }
                    } else if (direction == 2) {
                        if (this.scene.isPassable(upTileY, leftTileX) && this.scene.isPassable(this.tileRow, leftTileX)) {
                            dirA = 0;
                            scene = this;
                        } else {
                            if (!this.scene.isPassable(upTileY, rightTileX) || !this.scene.isPassable(this.tileRow, rightTileX)) {
                                return;
                            }

                            dirA = 1;
                            scene = this;
                        }
                    } else {
                        // A direction outside 0..3 returns without moving.
                        if (direction != 3) {
                            return;
                        }

                        if (this.scene.isPassable(this.tileRow, leftTileX) && this.scene.isPassable(downTileY, leftTileX)) {
                            dirA = 0;
                            scene = this;
                        } else {
                            if (!this.scene.isPassable(this.tileRow, rightTileX) || !this.scene.isPassable(downTileY, rightTileX)) {
                                return;
                            }

                            dirA = 1;
                            scene = this;
                        }
                    }

                    // The slide calls this method once with the side direction, and that call runs
                    // the same two-step probe and slide test from the start.
                    scene.autoMove((byte)dirA);
                }
            }

        }
    }

    /**
     * Sets action state and direction, then for layers 20..29 picks motion code (layer - 20) * 10
     * plus an offset. The offset is 0, 1, 2 for state 1; 3, 4, 5 for state 2; and 7, 8, 9 for
     * states 4 and 5, by direction 3, 2 or any other. For example, layer 23 in state 2 facing 2
     * gives 34; other states keep the current motion.
     */
    public final void applyStage(byte stage, byte direction) {
        this.actionState = stage;
        this.setDirection(direction);
        switch(this.layer) {
            default:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                int base = (this.layer - 20) * 10;
                short motioncode;

                if (this.actionState == 1) {
                    if (this.direction == 3) {
                        motioncode = (short)(base + 0);
                    } else if (this.direction == 2) {
                        motioncode = (short)(base + 1);
                    } else {
                        motioncode = (short)(base + 2);
                    }
                } else if (this.actionState == 2) {
                    if (this.direction == 3) {
                        motioncode = (short)(base + 3);
                    } else if (this.direction == 2) {
                        motioncode = (short)(base + 4);
                    } else {
                        motioncode = (short)(base + 5);
                    }
                } else if (this.actionState != 4 && this.actionState != 5) {
                    break;
                } else if (this.direction == 3) {
                    motioncode = (short)(base + 7);
                } else if (this.direction == 2) {
                    motioncode = (short)(base + 8);
                } else {
                    motioncode = (short)(base + 9);
                }

                this.setMotion(motioncode);
        }

    }

    /**
     * Only types 20..29 that are not suspended handle input, NPCs and the camera, in that order.
     * `tick` runs for every type.
     */
    public final void update() {
        switch(this.layer) {
            default:
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                if (!this.suspended) {
                    this.handleMoveKeys();
                    this.interactWithNpcs();
                    this.centerCamera();
                }
        }

        this.tick();
    }

    /**
     * Needs `load` to have created the stores first. Reads money, the item slots, then up to two
     * pets, each preceded by a boolean flag and stored at its own rank; a read failure stops
     * quietly and keeps whatever was already stored.
     */
    public final void loadSession(DataInputStream dis) {
        try {
            this.money = dis.readLong();
            this.loadEntries(dis);
            boolean hasPet;
            Pet pet;
            if (hasPet = dis.readBoolean()) {
                pet = new Pet(dis);
                this.entries.setPet(pet.rank, pet);
            }

            if (hasPet = dis.readBoolean()) {
                pet = new Pet(dis);
                this.entries.setPet(pet.rank, pet);
            }
        } catch (IOException e) {
        }

    }

    /**
     * Reads a count, then that many pairs of int item id and byte slot, placing each table entry
     * into its slot; a count of zero or less reads nothing more.
     */
    private void loadEntries(DataInputStream dis) {
        try {
            int sz = dis.readInt();
            for(int i = 0; i < sz; ++i) {
                int id = dis.readInt();
                Item2 data = ResourceTable.instance.getEntry(id);
                byte slot = dis.readByte();
                this.slots.setSlot(slot, data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only in the idle or walk state of the current gait: idle 1 and walk 2, or 5 and 4 when
     * running. Directions are checked in the order 0, 1, 2, 3, each as a pair of key masks, so
     * only the first held direction acts.
     */
    private void handleMoveKeys() {
        byte idleState = (byte)(this.running ? 5 : 1);
        byte walkState = (byte)(this.running ? 4 : 2);
        // Step size is reset to 6 pixels every frame, before any move.
        this.stepSize = 6;
        // From idle, a held direction starts the walk stage in that direction and moves at once.
        if (this.actionState == idleState) {
            if (!hasMask(32768) && !hasMask(16)) {
                if (!hasMask(4194304) && !hasMask(64)) {
                    if (!hasMask(8192) && !hasMask(4)) {
                        if (hasMask(16384) || hasMask(256)) {
                            this.applyStage(walkState, (byte)3);
                            this.autoMove((byte)3);
                        }
                    } else {
                        this.applyStage(walkState, (byte)2);
                        this.autoMove((byte)2);
                    }
                } else {
                    this.applyStage(walkState, (byte)1);
                    this.autoMove((byte)1);
                }
            } else {
                this.applyStage(walkState, (byte)0);
                this.autoMove((byte)0);
            }
        } else if (this.actionState == walkState) {
            if (!hasMask(32768) && !hasMask(16)) {
                if (!hasMask(4194304) && !hasMask(64)) {
                    if (!hasMask(8192) && !hasMask(4)) {
                        if (hasMask(16384) || hasMask(256)) {
                            if (this.direction != 3) {
                                this.applyStage(walkState, (byte)3);
                            }
                            this.autoMove((byte)3);
                        } else {
                            this.applyStage(idleState, this.direction);
                        }
                    } else {
                        if (this.direction != 2) {
                            this.applyStage(walkState, (byte)2);
                        }

                        this.autoMove((byte)2);
                    }
                } else {
                    if (this.direction != 1) {
                        this.applyStage(walkState, (byte)1);
                    }

                    this.autoMove((byte)1);
                }
            } else {
                if (this.direction != 0) {
                    this.applyStage(walkState, (byte)0);
                }

                this.autoMove((byte)0);
            }
        }

    }

    /**
     * Highlights creatures in range and, on either of two action events, acts on one of them.
     */
    private void interactWithNpcs() {
        if (this.pending != null) {
            int sz = this.pending.size();
            if (sz == 0) {
                return;
            }
            Vector vector = new Vector(sz);
            int i;
            Creature npc;
            for(i = 0; i < sz; ++i) {
                npc = (Creature)this.pending.elementAt(i);
                // Creatures on layer 64 are skipped and keep whatever highlight they had.
                if (npc.layer != 64) {
                    if (npc.inRange(this)) {
                        npc.setHighlight(true);
                        vector.addElement(npc);
                    } else {
                        npc.setHighlight(false);
                    }
                }
            }

            // Needs one of the two events this frame; keys that are only held do not count here.
            if (GameScreen.checkEvent(4096) || GameScreen.checkEvent(32)) {
                sz = vector.size();
                if (sz == 0) {
                    return;
                }

                // Among the creatures in range, keep those of the highest kind and act on the nearest one.
                byte max = 0;
                for(i = 0; i < sz; ++i) {
                    npc = (Creature)vector.elementAt(i);
                    byte kind;
                    if ((kind = npc.kind) > max) {
                        max = kind;
                    }
                }

                // Since `max` starts at 0, a set of in-range kinds that are all negative matches
                // nothing and the method returns below.
                Vector topKindNpcs = new Vector(sz);
                for(i = 0; i < sz; ++i) {
                    npc = (Creature)vector.elementAt(i);
                    byte kind;
                    if ((kind = npc.kind) == max) {
                        topKindNpcs.addElement(npc);
                    }
                }

                sz = topKindNpcs.size();
                if (sz == 0) {
                    return;
                }

                int[] distances = new int[sz];
                for(i = 0; i < sz; ++i) {
                    distances[i] = ((Creature)topKindNpcs.elementAt(i)).distanceSq(this);
                }

                int minDist = distances[0];
                int bestIdx = 0;
                // The strict comparison keeps the earliest creature on a distance tie: distances
                // {9, 4, 4} choose index 1.
                for(i = 1; i < sz; ++i) {
                    if (distances[i] < minDist) {
                        minDist = distances[i];
                        bestIdx = i;
                    }
                }

                npc = (Creature)topKindNpcs.elementAt(bestIdx);
                npc.act();
                // Both event bits are cleared so a single press acts only once.
                GameScreen.clearBits(4096);
                GameScreen.clearBits(32);
            }
        }
    }

    /**
     * Matches when the shared city index and this session's mode both equal the arguments.
     */
    public final boolean matchesState(byte cityIndex, byte stage) {
        return CityScreen.cityIndex == cityIndex && this.stage == stage;
    }

    /**
     * Returns true while suspended or while the canvas is busy. Otherwise the active screen number
     * decides: unlisted screens give true, and screen 46 gives false when no overlay exists.
     */
    public final boolean canContinue() {
        if (!this.suspended && !MainCanvas.isBusy()) {
            boolean canContinue;
            switch(GameScreen.currentScreen()) {
                default:
                    canContinue = true;
                    break;
                case 18:
                    canContinue = Counter.getInstance().isInputBlocked();
                    break;
                case 24:
                    canContinue = MainCanvas.instance.city.isInteractive();
                    break;
                case 41:
                    canContinue = MailHandler.getInstance().isInputBlocked();
                    break;
                case 44:
                    canContinue = MainCanvas.instance.contestScreen.isPlaying();
                    break;
                case 46:
                    canContinue = MainCanvas.instance.overlay != null ? MainCanvas.instance.overlay.finished : false;
                    break;
                case 60:
                    canContinue = MainCanvas.instance.trainingScene.isInputBlocked();
            }

            return canContinue;
        } else {
            return true;
        }
    }

    /**
     * Tears down the current mode first, recording the hero's spot as home, then enters the new
     * mode with `save` true, so the hero is not moved back.
     */
    public final void setMode(byte mode) {
        this.releaseMode();
        this.applyMode(mode);
    }

    private void applyMode(byte mode) {
        this.setModeInternal(mode, true);
    }

    /**
     * The mode number is stored before any screen is touched, so a later `releaseMode` knows which
     * screen to dispose.
     */
    public final void setModeInternal(byte mode, boolean save) {
        this.stage = mode;
        switch(mode) {
            default:
                break;
            case 1:
                MainCanvas.instance.city.isPaused();
                break;
            case 2:
                Counter.getInstance();
                break;
            case 3:
                MailHandler.getInstance();
                break;
            case 4:
                ItemHandler.create();
                break;
            case 5:
                MainCanvas.instance.contestScreen.initCaches();
                break;
            case 6:
                MainCanvas.instance.trainingScene.open();
        }

        // A false `save` puts the actor back at home with its home direction and centres the camera on it.
        if (!save) {
            this.setPosition(this.homeX, this.homeY);
            this.applyStage(this.actionState, this.homeDirection);
            this.centerCamera();
        }

    }

    /**
     * Position and direction are saved as home before anything is disposed, so
     * `setModeInternal(mode, false)` can later return the hero there.
     */
    public final void releaseMode() {
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.homeDirection = this.direction;
        switch(this.stage) {
            default:
                break;
            case 1:
                if (MainCanvas.instance.city != null) {
                    MainCanvas.instance.city.dispose();
                }
                break;
            case 2:
                // Modes 2 and 3 also null their instance fields after disposing, and mode 4 always
                // nulls the overlay.
                if (Counter.instance != null) {
                    Counter.instance.dispose();
                    Counter.instance = null;
                }
                break;
            case 3:
                if (MailHandler.instance != null) {
                    MailHandler.instance.close();
                    MailHandler.instance = null;
                }
                break;
            case 4:
                if (MainCanvas.instance.overlay != null) {
                    MainCanvas.instance.overlay.dispose();
                }

                MainCanvas.instance.overlay = null;
                break;
            case 5:
                MainCanvas.instance.contestScreen.dispose();
                break;
            case 6:
                MainCanvas.instance.trainingScene.close();
        }

        // Clears the player list and detaches the scene, so movement and camera code do nothing
        // until a scene is set again, then asks the VM to collect garbage.
        PlayerList.getInstance().clearPlayers();
        this.scene = null;
        System.gc();
    }

    /**
     * Keeps the camera centred on the hero; the scene stops it at the map edges.
     */
    private void centerCamera() {
        if (this.scene != null) {
            // For example, a hero at x 300 in a 240-wide view gives camera x 180.
            this.scene.setCamera(this.posX - this.scene.viewWidth / 2, this.posY - this.scene.viewHeight / 2);
        }
    }

    /**
     * Tears down the current mode before the logout request is sent.
     */
    public static void shutdown() {
        instance.releaseMode();
    }

    /**
     * True in the walk states (2 walk, 4 run).
     */
    public final boolean isMoving() {
        return this.actionState == 2 || this.actionState == 4;
    }

    /**
     * Appends to all four vectors in one call, keeping their indices aligned.
     */
    public final void enqueue(long timestamp, String name, int priority, String value) {
		this.times.addElement(new Long(timestamp));
		this.names.addElement(name);
		this.priorities.addElement(new Integer(priority));
		this.values.addElement(value);
	}

    /**
     * Takes the oldest event, stores its time and name in `nextTime` and `currentName`, removes it
     * from all four vectors and returns true. On an empty queue nothing changes and false is
     * returned.
     */
    public final boolean dequeue() {
        if (!this.times.isEmpty()) {
            this.nextTime = ((Long)this.times.elementAt(0)).longValue();
            this.currentName = (String)this.names.elementAt(0);
            ((Integer)this.priorities.elementAt(0)).intValue();
            this.values.elementAt(0);
            this.times.removeElementAt(0);
            this.names.removeElementAt(0);
            this.priorities.removeElementAt(0);
            this.values.removeElementAt(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties all four vectors and sets `nextTime` to the lowest int value widened to long.
     */
    public final void clearQueue() {
        this.times.removeAllElements();
        this.names.removeAllElements();
        this.priorities.removeAllElements();
        this.values.removeAllElements();
        this.nextTime = -2147483648L;
    }

    /**
     * Sends the item order when the friend screen is in input mode, or otherwise only when the
     * counter is in mode 1. Separately, counter mode 4 with sub-mode 3 also syncs the swap screen,
     * so both can run in one call.
     */
    public static void syncSlotOrder() {
        if (!FriendScreen.getInstance().isInputScreen()) {
            if (Counter.instance != null && Counter.instance.mode == 1) {
                instance.slots.sendOrderChanges();
            }
        } else {
            instance.slots.sendOrderChanges();
        }

        if (Counter.instance != null && Counter.instance.mode == 4 && Counter.instance.subMode == 3) {
            ItemSwapScreen.syncSlotsToServer();
        }
        
    }


}
