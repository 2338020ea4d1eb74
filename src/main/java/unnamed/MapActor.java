/*
 * Adds tile coordinates and overlays to a Role on a 16-pixel tile grid. setPosition derives the
 * tile from pixels, and setTile derives pixels from the tile. paint draws the shadow, the sprite,
 * the text label, the title and the icon in that order, so later layers cover earlier ones. All
 * instances share one browImage for icons, loaded when the class initialises.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapActor extends Role {
	public int tileCol;
	public int tileRow;


	public byte actionState;
	public boolean lowered;
	public byte stepSize;


	public String text;


	public boolean showText = true;

	public String title;

	public int textBackground = 0;

	public int textColor = 16777215;


	public byte textDx;
	public byte textDy;

	public boolean hasShadow;


	public byte shadowWidth;
	public byte shadowHeight;
	public MapActor() {
		textDx = 0;
		textDy = (byte) -20;
		iconDx = 0;
		// The icon sits 16 pixels above the text line by default.
		iconDy = (byte) (textDy - 16);
	}
	public final boolean isHit() {
		boolean hit = true;
		// With no scene, the actor always counts as hit.
		if (this.scene != null) {
			int left = this.posX + this.clipX;
			int top = this.posY + this.clipY;
			// Tests the actor's clip box, offset by its position, against the scene camera's view
			// rectangle.
			if (!Util.rectsOverlap(left, top, this.clipWidth, this.clipHeight, this.scene.cameraX, this.scene.cameraY, this.scene.viewWidth, this.scene.viewHeight)) {
				hit = false;
			}
		}

		return hit;
	}

	public static Image browImage;


	static {
		loadBrowImage();
	}

	public static Image loadBrowImage() {
		if(browImage==null)
			browImage = Util.loadImage("/bcBrow.png");
		return browImage;
	}


	public byte iconIndex = -1;

	public boolean hasIcon;

	public byte iconDx;

	public byte iconDy;
	public void paint(Graphics graphics) {
		// Dirty or hidden actors are skipped entirely, overlays included.
		if (this.visible && !this.dirty) {
			int x = this.getScreenX();
			int y = this.getScreenY();
			this.drawShadow(graphics, x, y);
			this.paint(graphics, x, y);
			this.drawText(graphics, x, y);
			this.drawTitle(graphics, x, y);
			this.drawIcon(graphics, x, y);
		}

	}

	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		this.tileCol = this.posX / 16;
		this.tileRow = this.posY / 16;
	}

	public final void setTile(int row, int col) {
		this.tileRow = row;
		this.tileCol = col;
		// Puts the actor at the tile centre. For example, row 2, col 3 gives (56, 40), or (56, 46)
		// when lowered.
		this.posX = this.tileCol * 16 + 8;
		this.posY = this.tileRow * 16 + 8;
		if (this.lowered) {
			this.posY += 6;
		}

	}

	public void setText(String text) {
		this.text = text;
	}

	public final void setTextOffset(int dx, int dy) {
		this.textDx = (byte)dx;
		this.textDy = (byte)dy;
	}

	public final boolean isReachable() {
		// Requires a scene, direction 3 and a tile of type -6 at the actor's tile.
		return this.scene != null && this.direction == 3 && this.scene.hasTileType(this.tileRow, this.tileCol, -6) ? true : false;
	}

	public final void drawShadow(Graphics graphics, int x, int y) {
		if (this.hasShadow) {
			int left = x - this.shadowWidth / 2;
			int top = y - this.shadowHeight / 2;
			graphics.setColor(4803145);
			graphics.fillArc(left, top, (int)this.shadowWidth, (int)this.shadowHeight, 0, 360);
		}

	}

	public final void drawText(Graphics graphics, int x, int y) {
		if (this.showText && this.text != null) {
			UiPainter.drawText(graphics, this.text, x + this.textDx, y + this.textDy, this.textBackground, this.textColor, 65);
		}

	}

	public final void drawTitle(Graphics graphics, int x, int y) {

		if (this.title != null) {
			// The title is drawn 13 pixels above the text line at the same offsets.
			UiPainter.drawText(graphics, this.title, x + this.textDx, y + this.textDy - 13, 0xff0000, 0xffffff, 65);
		}

	}

	public final void drawIcon(Graphics graphics, int x, int y) {
		if (this.hasIcon && this.iconIndex != -1) {

			// Draws entry iconIndex of the shared browImage at 14 by 14, moved left 7 and up 14
			// plus the icon offsets. An index of -1 draws nothing.
			Util.drawCell(graphics, browImage, 14, 14, 0, (int)this.iconIndex, x - 7 + this.iconDx, y - 14 + this.iconDy, 0);
		}

	}
}
