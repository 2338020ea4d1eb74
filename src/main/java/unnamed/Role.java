package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every sprite on a map or in a battle: world position, facing, the scene it stands in,
 * a hit box relative to the position, and a motion played frame by frame from one of the
 * GameTexts sprite sheets.
 */
public class Role {
	public int posX;
	public int posY;
	public boolean visible = true;
	public boolean dirty;
	// 0 left, 1 right, 2 up, 3 down.
	public byte direction;
	public short layer;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	// The map this actor stands in; null for pets in a battle.
	public MapScene scene;
	// Index into the GameTexts sheet tables, -1 while nothing is loaded.
	public byte sheetIndex = -1;
	public short[] motionFrames;
	public int frameCursor;
	public short currentFrame = -1;

	public final void setClip(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	public final int getScreenX() {
		return this.scene == null ? this.posX : this.scene.worldToScreenX(this.posX);
	}

	public final int getScreenY() {
		return this.scene == null ? this.posY : this.scene.worldToScreenY(this.posY);
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Goes through setPosition so that subclasses keep their tile in step.
	 */
	public final void movePosition(int dx, int dy) {
		this.setPosition(this.posX + dx, this.posY + dy);
	}

	public void setDirection(byte direction) {
		this.direction = direction;
	}

	/**
	 * Loads sheet cat of GameTexts once and keeps its index. A negative cat is ignored.
	 */
	public void loadResources(byte cat) {
		if (cat < 0) {
			return;
		}
		if (GameTexts.pngImages[cat] == null || GameTexts.fdatData[cat] == null) {
			GameTexts.loadResources(cat);
		}
		this.sheetIndex = cat;
	}

	public void setMotion(short motion) {
		this.motionFrames = null;
		if (this.sheetIndex >= 0) {
			short[][] motions = GameTexts.mdatData[this.sheetIndex];
			if (motions != null && motion >= 0 && motion < motions.length) {
				this.motionFrames = motions[motion];
			}
		}
		this.frameCursor = 0;
	}

	public void setFrame(short frame) {
		this.currentFrame = frame;
	}

	/**
	 * Shows the frame under the cursor and moves the cursor on. The cursor wraps to 0 on the
	 * call after the last frame, so isAtFrame(motionFrames.length) holds between those calls.
	 */
	public void nextFrame() {
		if (this.motionFrames == null || this.motionFrames.length == 0) {
			return;
		}
		if (this.frameCursor >= this.motionFrames.length) {
			this.frameCursor = 0;
		}
		this.setFrame(this.motionFrames[this.frameCursor]);
		++this.frameCursor;
	}

	public final boolean isAtFrame(int n) {
		return this.frameCursor == n;
	}

	public void tick() {
		this.nextFrame();
	}

	/**
	 * Draws the current frame with its anchor at (x, y). The sheets face left, so facing right
	 * mirrors the frame.
	 */
	public void paint(Graphics graphics, int x, int y) {
		if (this.sheetIndex < 0 || this.currentFrame < 0) {
			return;
		}
		short[][] frames = GameTexts.fdatData[this.sheetIndex];
		if (frames == null || this.currentFrame >= frames.length) {
			return;
		}
		Util.drawSprite(graphics, GameTexts.pngImages[this.sheetIndex], frames[this.currentFrame], GameTexts.pdatData[this.sheetIndex], x, y, 0, this.direction == 1);
	}

	public void paint(Graphics graphics) {
		this.paint(graphics, this.getScreenX(), this.getScreenY());
	}

	/**
	 * Drops the motion; the sheet itself stays cached in GameTexts for the other actors.
	 */
	public void releaseResources() {
		this.motionFrames = null;
		this.frameCursor = 0;
		this.currentFrame = -1;
		this.sheetIndex = -1;
	}
}
