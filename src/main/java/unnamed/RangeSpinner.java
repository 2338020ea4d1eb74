/*
 * Numeric spinner widget that stores its value as the text of a TextLabel. While hovered, paint
 * reads input: event 32768 lowers the value and 4194304 raises it by step, both clamped to
 * minValue and maxValue, and 4096 ends the hover.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RangeSpinner extends Widget {

	public TextLabel valueField;
	public int minValue;
	public int maxValue;
	/**
	 * Set by setHovered so that the key press that moved focus does not also change the value in
	 * the same frame.
	 */
	private boolean skipNextPaint = false;
	private int step;
	public PanelBox frame = null;

	public RangeSpinner(String text, int x, int y, int width, int height, int align) {
		this.valueField = new TextLabel(text, x, y, width, height);
		this.valueField.borderStyle = 2;
		this.valueField.fillStyle = 1;
		this.valueField.align = align;
		this.valueField.color = 0;
		this.step = 1;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		this.frame = new PanelBox(x, y, width, height, 16777215, null, false);
	}

	public final int getValue() {
		// Parses the label text, so non-numeric text throws NumberFormatException.
		return Integer.parseInt(this.valueField.text);
	}

	public final void setRange(int min, int max) {
		this.minValue = min;
		this.maxValue = max;
	}

	public final void setText(String text) {
		this.valueField.setText(text);
	}

	public final void setStep(int newStep) {
		// Negative steps are ignored, but a step of zero is accepted.
		if (newStep < 0) {
			return;
		}
		this.step = newStep;
	}

	public final void setHovered(boolean hovered) {
		super.setHovered(hovered);
		this.skipNextPaint = true;
	}

	public final void paint(Graphics g) {
		this.frame.paint(g);
		// Arrow tiles sit 4 pixels outside each edge, centred as if the tile were 6 pixels tall.
		Util.drawTile(g, 35, this.posX - 4, this.posY + (this.height - 6) / 2, 20, Util.TRANS_MIRROR);
		Util.drawTile(g, 35, this.posX + this.width + 1 - 4, this.posY + (this.height - 6) / 2, 20,
				Util.TRANS_NONE);
		if (this.hovered) {
			if (this.skipNextPaint) {
				this.skipNextPaint = false;
			} else if (GameScreen.checkEvent(32768) || GameScreen.isKeyHeld(32768)) {
				int current = Integer.parseInt(this.valueField.text);
				int lowered;
				// Value 3, step 5, min 0: the result -2 is clamped to 0.
				if ((lowered = current - this.step) < this.minValue) {
					lowered = this.minValue;
				}

				this.valueField.setText(String.valueOf(lowered));
			} else if (!GameScreen.checkEvent(4194304) && !GameScreen.isKeyHeld(4194304)) {
				if (GameScreen.checkEvent(4096)) {
					this.hovered = false;
				}
			} else {
				int raised = Integer.parseInt(this.valueField.text);
				if ((raised += this.step) > this.maxValue) {
					raised = this.maxValue;
				}

				this.valueField.setText(String.valueOf(raised));
			}
		}

		this.valueField.paint(g);
	}
}
