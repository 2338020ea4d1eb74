/*
 * Plays timed sprite effects from one image sheet. Each of fifteen slots holds a sequence index or
 * a control code, a start delay in ticks, a frame counter and an offset. The tables come either
 * from a shared resource bundle or from files named after the effect, and a copy shares them with
 * its source. Callers queue work with addSlot or startEffect, then call draw once per tick. draw
 * counts down delays, draws the next frames, stores event values for takeEventA and takeEventB,
 * and records the direction code that getDirection reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectPlayer   {
	/**
	 * Sequences are indexed by slot type and list one sprite index per tick. That sprite index
	 * picks a row of frames, which is drawn from sheet together with lookup.
	 */
	private short[][] frames;
	private short[] lookup;
	private short[][] sequences;
	private Image sheet;
	private final static int MAX_SLOTS = 15;
	/**
	 * Integer.MIN_VALUE marks a free slot, and any non-negative type is active.
	 */
	private int[] slotTypes = new int[MAX_SLOTS];
	private int[] slotDurations = new int[MAX_SLOTS];
	private int[] slotFrames = new int[MAX_SLOTS];
	private int[] slotX = new int[MAX_SLOTS];
	private int[] slotY = new int[MAX_SLOTS];
	public boolean flipped;
	/**
	 * Control codes share the type field with sequence indices, so draw and sequenceLengthOf test
	 * for them before treating a type as a sequence.
	 */
	public static int CODE_FORWARD = 1001; // 0x03E9
	public static int CODE_BACKWARD = 1002; // 0x03EA
	public static int CODE_EVENT_A = 2001; // 0x07D1
	public static int CODE_EVENT_B = 2002; // 0x07D2
	/**
	 * Set by draw and cleared to zero when taken, so an event carrying zero looks the same as no
	 * event.
	 */
	private int eventA;
	private int eventB;
	/**
	 * Each slot-driven draw sets this to the forward or backward code of the last such slot, in
	 * slot order, that came due, or else to Integer.MIN_VALUE.
	 */
	public int lastCode;
	// Used when a pet carries this player: where paint draws, the sequence set up by setPendingSequence
	// and the sequence started by resume (-1 for none).
	private int posX;
	private int posY;
	private int pendingSequence = -1;
	public int currentSequence = -1;

	public  EffectPlayer()  {
		this(null);
	}
	public  EffectPlayer( EffectPlayer source) {
		this.clearSlots();
		if (source == null) {
			String dir = "";
			String name = "effect";
			// Bundle 6 supplies all four tables. When its image is missing, the player loads the
			// package instead.
			GameTexts.loadResources((byte) 6);
			this.sheet = GameTexts.pngImages[6];
			this.frames = GameTexts.fdatData[6];
			this.lookup = GameTexts.pdatData[6];
			this.sequences = GameTexts.mdatData[6];
			if (this.sheet == null) {
				// With an empty dir this passes "/effect.pkg" as the directory.
				this.loadPackage(dir, name);
				return;
			}
		} else {
			// Only array references are assigned, so both players draw from the same tables while
			// keeping separate slots.
			this.frames = source.frames;
			this.lookup = source.lookup;
			this.sequences = source.sequences;
			this.sheet = source.sheet;
		}
	}

	public  EffectPlayer( String dir,  String name) {
		// Loads nothing. Both draw methods return at once until loadPackage or loadFiles fills the
		// tables.
		this.clearSlots();
	}
	public final void loadPackage( String dir,  String name)  {
		System.gc();
		// For dir "fx" and name "fire" the directory passed on is "fx/fire.pkg", and fire.png,
		// fire.fdat, fire.pdat and fire.mdat are looked up in it.
		this.loadResources(new StringBuffer(String.valueOf(dir)).append("/").append(name).append(".pkg").toString(), name);
	}
	public final void loadFiles(String dir,  String name)  {
		System.gc();
		this.loadResources(dir, name);
	}
	private void loadResources(String dir,  String name)  {
		this.sheet = Util.loadImage(dir, new StringBuffer(String.valueOf(name)).append(".png").toString());
		this.frames = Util.loadFrames(dir, new StringBuffer(String.valueOf(name)).append(".fdat").toString());
		this.lookup = Util.loadShortArray(dir, new StringBuffer(String.valueOf(name)).append(".pdat").toString());
		this.sequences = Util.loadSequences(dir, new StringBuffer(String.valueOf(name)).append(".mdat").toString());
	}
	public final int takeEventA() {
		int event = this.eventA;
		this.eventA = 0;
		return event;
	}
	public final int takeEventB() {
		int event = this.eventB;
		this.eventB = 0;
		return event;
	}
	public final boolean isIdle() {
		if(this.firstActiveType() == Integer.MIN_VALUE ) {
			return true;
		}
		return false;
	}
	public final int firstActiveType() {
		// Scans in slot order, so the lowest-numbered active slot wins, whatever its type.
		for (int slot = 0; slot < this.slotTypes.length; slot++) {
			int type;
			if ((type = this.slotTypes[slot]) >= 0) {
				return type;
			}
		}
		return Integer.MIN_VALUE;
	}
	public final void clearSlots() {
		for (int slot = 0; slot < this.slotTypes.length; slot++) {
			this.slotTypes[slot] = Integer.MIN_VALUE ;
		}
	}
	public final void startEffect(int duration,  int type) {
		this.addSlot(0, 0, duration, type);
	}
	/**
	 * When all 15 slots are taken the request is dropped without notice. For event codes x
	 * carries the value later handed out by takeEventA or takeEventB, not a position.
	 */
	public final void addSlot(int x, int y, int duration,  int type) {
		// Takes the first free slot and restarts its frame counter at zero.
		for (int slot = 0; slot < this.slotTypes.length; slot++) {
			if (this.slotTypes[slot] < 0) {
				this.slotTypes[slot] = type;
				this.slotDurations[slot] = duration;
				this.slotFrames[slot] = 0;
				this.slotX[slot] = x;
				this.slotY[slot] = y;
				return;
			}
		}
	}
	public final int getSequenceLength(int index) {
		if (this.sequences == null || index < 0 || index >= this.sequences.length) {
			return 0;
		}
		short[] seq;
		if ((seq = this.sequences[index]) == null) {
			return 0;
		}
		return seq.length;
	}
	public final int getDuration() {
		int max = 0;
		for (int slot = 0; slot < this.slotTypes.length; slot++) {
			int end;
			// A slot's end is its remaining delay plus its sequence length, with codes counting as
			// zero. For example, delay 3 with a 10-entry sequence gives 13.
			if ((end = this.sequenceLengthOf(this.slotTypes[slot]) + this.slotDurations[slot]) > max) {
				max = end;
			}
		}
		return max;
	}
	private int sequenceLengthOf(int type) {
		if (type == CODE_FORWARD || type == CODE_BACKWARD || type == CODE_EVENT_A || type == CODE_EVENT_B) {
			return 0;
		}
		return this.getSequenceLength(type);
	}
	public final int getDirection() {
		int dir = 0;
		int step;
		// Forward gives 1, backward gives -1 and anything else gives 0. The sign is then inverted
		// unless flipped, so forward while not flipped returns -1.
		if (this.lastCode == CODE_FORWARD) {
			dir = (step = 1);
		} else if (this.lastCode == CODE_BACKWARD) {
			dir = (step = -1);
		}
		if (!this.flipped) {
			dir = -dir;
		}
		return dir;
	}
	// Advances every active slot by one tick; a slot stays active only while its sequence has frames left.
	public final void draw(int x, int y, Graphics graphics) {
		if (this.frames == null || this.lookup == null || this.sheet == null) {
			return;
		}
		int code = Integer.MIN_VALUE;
		try {
			for (int slot = 0; slot < this.slotTypes.length; slot++) {
				int type;
				if ((type = this.slotTypes[slot]) >= 0) {
					// A delayed slot only counts down, so delay 2 first acts on the third call.
					if (this.slotDurations[slot] > 0) {
						this.slotDurations[slot]--;
						continue;
					} else if (type == CODE_FORWARD || type == CODE_BACKWARD) {
						// Control and event slots act once, then fall through to be freed below.
						code = type;
					} else if (type == CODE_EVENT_A) {
						this.eventA = this.slotX[slot];
					} else if (type == CODE_EVENT_B) {
						this.eventB = this.slotX[slot];
					} else if (this.sequences != null && type >= 0 && type < this.sequences.length) {
						int spriteIndex = Integer.MIN_VALUE;
						short[] seq = this.sequences[type];
						// Post-increment: this tick draws the entry at frame, and the next tick
						// reads frame + 1.
						int frame = this.slotFrames[slot]++;
						if (seq != null && frame >= 0 && frame < seq.length) {
							spriteIndex = seq[frame];
						} else {
							this.slotTypes[slot] = Integer.MIN_VALUE;
						}
						if (spriteIndex >= 0 && spriteIndex < this.frames.length) {
							short[] frameData = this.frames[spriteIndex];
							// Sequence 44 is always drawn unmirrored.
							boolean flip = type == 44 ? false : this.flipped;
							Util.drawSprite(graphics, this.sheet, frameData, this.lookup, x + this.slotX[slot], y + this.slotY[slot], 0, flip);
						} else {
							this.slotTypes[slot] = Integer.MIN_VALUE;
						}
						// The slot stays active only while entries remain. A 3-entry sequence
						// draws entries 0, 1 and 2, and the slot is freed right after entry 2.
						if (seq != null && frame >= 0 && frame < seq.length - 1) {
							continue;
						}
					}
				}
				this.slotTypes[slot] = Integer.MIN_VALUE;
			}
		} catch (Exception e) {
		}
		this.lastCode = code;
	}
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}
	public final void paint(Graphics graphics) {
		this.draw(this.posX, this.posY, graphics);
	}
	/**
	 * Sets up the sequence that the next resume starts.
	 */
	public final void setPendingSequence(int sequence) {
		this.pendingSequence = sequence;
	}
	public final void resume() {
		if (this.pendingSequence >= 0) {
			// Starts the pending sequence with no delay. A negative value starts nothing but still
			// becomes current.
			this.startEffect(0, this.pendingSequence);
		}
		this.currentSequence = this.pendingSequence;
	}
	/**
	 * The frames advance as they are drawn; this only forgets a sequence that has ended.
	 */
	public final void advance() {
		if (this.isIdle()) {
			this.currentSequence = -1;
		}
	}
	public final void releaseResources() {
		// Frees slots and forgets the current sequence, but keeps the loaded tables.
		this.clearSlots();
		this.currentSequence = -1;
	}
	/**
	 * Draws one chosen frame directly, without touching any slot, delay or frame counter.
	 */
	public final void draw(int sequence,  int frame, Graphics graphics, int x, int y,  boolean flip) {
		if (this.frames == null || this.lookup == null || this.sheet == null) {
			return;
		}
		int code = Integer.MIN_VALUE ;
		try {
			int seqIndex = sequence;
			if (sequence < 0) {
				return;
			}
			if (this.sequences == null || seqIndex < 0 || seqIndex >= this.sequences.length) {
				return;
			}
			int spriteIndex = Integer.MIN_VALUE;
			short[] seq = this.sequences[seqIndex];
			int frameIndex = frame;
			if (seq != null && frameIndex >= 0 && frameIndex < seq.length) {
				spriteIndex = seq[frameIndex];
			}
			if (spriteIndex >= 0 && spriteIndex < this.frames.length) {
				short[] frameData = this.frames[spriteIndex];
				Util.drawSprite(graphics, this.sheet, frameData, this.lookup, x, y, 0, flip);
			}
		} catch (Exception e) {
		}
		// Reaching this point resets lastCode to Integer.MIN_VALUE, so getDirection then reports
		// 0. The early returns leave lastCode unchanged.
		this.lastCode = code;
	}
}
