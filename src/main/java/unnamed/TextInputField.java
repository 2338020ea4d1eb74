/*
 * A one-line text entry widget for keypads that uses multi-tap input. While the field is active,
 * each paint polls key flags, inserts or cycles characters at the caret, and scrolls the text
 * sideways when it outgrows the box. Positions are in pixels: textX is where the first character
 * is drawn and cursorX is where the caret sits. Every character fills one fixed cell, so cell
 * indices come from their difference divided by cellWidth. moveLeft and moveRight keep the caret
 * within the box and the text, scrolling textX one cell at the edges. Style 1 switches to plain
 * digits, and getText then drops leading zeros.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Widget {
	public byte mode = 1;

	private int maxLength;

	public boolean showCursor = true;

	private boolean masked;

	private boolean readOnly;

	private char maskChar = '*';

	private int textX;

	private int cursorX;

	public byte inputMode = 0;

	/**
	 * Every character gets a fixed cell: the width of 'w' plus 2 pixels. A column index is
	 * (cursorX - textX) / cellWidth.
	 */
	private int cellWidth = font.charWidth('w') + 2;

	public PanelBox frame = null;

	public String[] digitChars = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };

	public String[] multiTapChars = { "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "0" };

	public String[] activeChars = multiTapChars;

	public int[] numberKeyCodes = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1 };

	public int[] letterKeyCodes = { 2, 4, 8, 16, 32, 64, 128, 256, 512, 1 };

	public int[] activeKeyCodes = letterKeyCodes;

	public int deleteKey = 33554432;

	public int leftKey = 32768;

	public int rightKey = 4194304;

	public String text = "";

	public long lastKeyTime = 0L;

	public long currentKeyTime = 0L;

	/**
	 * Index of the key whose character is still pending, or -1 when none is. charIndex picks the
	 * character within that key's group.
	 */
	public int keyIndex = -1;

	public int charIndex = 0;

	/**
	 * Counts handleKeys calls. The caret is drawn on one frame in four.
	 */
	private int blinkCounter;

	public TextInputField(int x, int y, int width, int maxLen, boolean masked, byte style) {
		this.background = 1613525;
		this.color = 0;
		this.posX = x;
		this.posY = y;
		this.cursorX = this.posX + 2;
		this.textX = this.posX + 2;
		this.height = Widget.defaultSize + 6;
		// The width argument is in characters, so 10 cells make 10 * cellWidth + 4 pixels.
		this.width = width * this.cellWidth + 4;
		this.maxLength = maxLen;
		this.masked = masked;
		this.inputMode = style;
		if (style == 1) {
			this.activeChars = this.digitChars;
			this.activeKeyCodes = this.numberKeyCodes;
		} else {
			this.activeChars = this.multiTapChars;
			this.activeKeyCodes = this.letterKeyCodes;
		}
		// Both flags start off. moveLeft sets index 0 and moveRight sets index 1, each only when
		// the caret is pushed past the start or end of the text.
		this.enabledDirections[0] = false;
		this.enabledDirections[1] = false;
	}

	public TextInputField(int x, int y, int width, int maxLen, String initText) {
		this(x, y, width, maxLen, false, (byte) 0);
		this.text = initText;
	}

	/**
	 * Display-only form: width is taken in pixels rather than characters and no caret is shown.
	 * While active, paint draws scrolling text instead of taking input.
	 */
	public TextInputField(int x, int y, int width, String text) {
		this(x, y, 1, 20, false, (byte) 0);
		this.width = width;
		this.text = text;
		this.showCursor = false;
	}

	/**
	 * paint draws the frame only when mode is 0. The frame uses the bounds the widget has at the
	 * time of this call.
	 */
	public final void setStyle(byte mode) {
		this.mode = mode;
		this.frame = new PanelBox(this.posX, this.posY, this.width, this.height, 16777215, null, false);
	}

	public final void setHovered(boolean v) {
		super.setHovered(v);
	}

	public final void setReadOnly(boolean v) {
		this.readOnly = v;
		this.showCursor = false;
	}

	public final void setActive(boolean active) {
		super.setActive(active);
		this.scrollOffset = 0;
		this.enabledDirections[0] = false;
		this.enabledDirections[1] = false;
		// Help is switched off while the field is active and back on when it leaves.
		HelpNode.setEnabled(!active);
		// The caret is rebuilt from the left edge by stepping once per character, which puts it at
		// the end of the existing text. textX is left unchanged.
		this.cursorX = this.posX + 2;
		if (this.text != null) {
			for (int i = 0; i < this.text.length(); i++) {
				moveRight();
			}
		}
	}

	public final void setText(String s) {
		this.text = s;
		for (int i = 0; i < s.length(); i++) {
			moveRight();
		}
	}

	public final String getText() {
		byte skipCount = 0;
		if (this.inputMode == 1) {
			// In digit mode "0042" returns "42", and an all-zero text returns "".
			for (int i = 0; i < this.text.length() && this.text.charAt(i) == '0'; i++) {
				skipCount++;
			}
		}
		return this.text.substring(skipCount);
	}

	public final void paint(Graphics g) {
		g.setClip(this.posX + 1, this.posY + 1, this.width - 3, this.height + 4);
		if (this.mode == 0) {
			this.frame.paint(g);
		}
		g.setColor(this.color);
		// An inactive, editable field resets its scroll so it shows from the first character.
		// Masked text here is spaced by the mask character's own width, not by cellWidth.
		if (!this.active && !this.readOnly) {
			this.textX = this.posX + 2;
			g.setColor(this.color);
			if (this.masked) {
				paintMask(g, this.posX + 2, this.posY + 2, 20);
			} else {
				g.drawString(this.text, this.posX + 2, this.posY + 2, 20);
			}
		} else if (this.showCursor) {
			// Input is polled from paint, so keys are handled only on frames where the field is
			// painted active with a caret.
			handleKeys();
			paintText(g, this.posY + 2);
			if (this.blinkCounter % 4 == 0) {
				g.drawLine(this.cursorX - 1, this.posY + 2, this.cursorX - 1, this.posY + this.height - 2);
			}
		} else {
			drawScrollingText(g, this.text, this.posX, this.posY, this.width - 2, this.color);
		}
		g.setColor(0);
		g.setStrokeStyle(1);
		g.drawLine(this.posX + 1, this.posY + this.height - 2, this.posX + this.width - 1, this.posY + this.height - 2);
		g.setStrokeStyle(0);
		g.setClip(0, 0, 176, 208);
	}

	private void paintText(Graphics g, int y) {
		int len = this.text.length();
		if (this.masked) {
			// While a key is pending, the character just left of the caret is drawn in clear so
			// the chosen letter is visible. All other cells are masked.
			if (this.keyIndex >= 0) {
				String charStr = this.activeChars[this.keyIndex];
				char popupChar = charStr.charAt(this.charIndex);
				int curIdx = (this.cursorX - this.textX) / this.cellWidth;
				paintMaskRange(g, this.textX, y, 0, curIdx - 1, 0);
				g.drawChar(popupChar, this.textX + (curIdx - 1) * this.cellWidth, y, 20);
				paintMaskRange(g, this.textX, y, curIdx, len, 0);
			} else {
				paintMaskRange(g, this.textX, y, 0, len, 0);
			}
		} else {
			for (int i = 0; i < len; i++) {
				g.drawChar(this.text.charAt(i), this.textX + i * this.cellWidth, y, 20);
			}
		}
	}

	private void handleKeys() {
		if (this.text.equals("")) {
			this.cursorX = this.posX + 2;
		}
		this.blinkCounter++;
		// A full field still takes repeat presses of the pending key, so its last character can be
		// cycled, but nothing new is appended.
		if (this.text.length() < this.maxLength || (this.text.length() == this.maxLength && this.keyIndex > -1)) {
			if (this.keyIndex < 0) {
				for (int j = 0; j < this.activeKeyCodes.length; j++) {
					if (GameScreen.checkEvent(this.activeKeyCodes[j])) {
						this.lastKeyTime = System.currentTimeMillis();
						this.keyIndex = j;
						this.charIndex = 0;
						// Insertion happens at the caret's cell. With cellWidth 10 and cursorX 30
						// pixels right of textX, the character goes in at index 3 and the caret
						// moves one cell right.
						int insertPos = (this.cursorX - this.textX) / this.cellWidth;
						String before = this.text.substring(0, insertPos);
						String after = this.text.substring(insertPos, this.text.length());
						this.text = new StringBuffer(String.valueOf(before)).append(this.activeChars[this.keyIndex].charAt(this.charIndex)).append(after).toString();
						this.cursorX += this.cellWidth;
						int textLen = this.text.length();
						// If the caret passes the right limit while the text overflows, text and
						// caret both shift one cell left, so the caret stays at the edge.
						if (this.cursorX > this.posX + this.width - 2 && this.textX + textLen * this.cellWidth > this.posX + this.width - 2) {
							this.textX -= this.cellWidth;
							this.cursorX -= this.cellWidth;
						}
						GameScreen.clearFlags();
						break;
					}
				}
			} else {
				this.currentKeyTime = System.currentTimeMillis();
				if (GameScreen.checkEvent(this.activeKeyCodes[this.keyIndex])) {
					// Repeats within 120 ms are ignored. Otherwise the next character of the group
					// replaces the one left of the caret, wrapping around, so "abc2" cycles a, b,
					// c, 2, a.
					if (this.currentKeyTime - this.lastKeyTime > 120L) {
						this.charIndex++;
						if (this.charIndex >= this.activeChars[this.keyIndex].length()) {
							this.charIndex = 0;
						}
						this.lastKeyTime = this.currentKeyTime;
						int idx = (this.cursorX - this.textX) / this.cellWidth;
						char[] textArr = this.text.toCharArray();
						textArr[idx - 1] = this.activeChars[this.keyIndex].charAt(this.charIndex);
						this.text = String.valueOf(textArr);
					}
					GameScreen.clearFlags();
				} else if (this.text.length() < this.maxLength) {
					for (int j = 0; j < this.activeKeyCodes.length; j++) {
						if (GameScreen.checkEvent(this.activeKeyCodes[j])) {
							this.lastKeyTime = System.currentTimeMillis();
							this.keyIndex = j;
							this.charIndex = 0;
							int insertPos = (this.cursorX - this.textX) / this.cellWidth;
							String before = this.text.substring(0, insertPos);
							String after = this.text.substring(insertPos, this.text.length());
							this.text = new StringBuffer(String.valueOf(before)).append(this.activeChars[this.keyIndex].charAt(this.charIndex)).append(after).toString();
							this.cursorX += this.cellWidth;
							int textLen = this.text.length();
							if (this.cursorX > this.posX + this.width - 2 && this.textX + textLen * this.cellWidth > this.posX + this.width - 2) {
								this.textX -= this.cellWidth;
								this.cursorX -= this.cellWidth;
							}
							GameScreen.clearFlags();
							break;
						}
					}
				}
				// After 500 ms with no press (166 ms in digit mode), the pending character is
				// committed, so the next press of the same key starts a new character.
				int delay = this.inputMode == 1 ? 166 : 500;
				if (this.currentKeyTime - this.lastKeyTime > delay && this.keyIndex >= 0) {
					this.charIndex = 0;
					this.keyIndex = -1;
				}
			}
		}
		if (GameScreen.checkEvent(this.deleteKey)) {
			if (this.text.length() > 0) {
				// Cells scrolled off the left plus the caret's visible cell give the caret's index
				// in the text, and the character before it is removed. With cellWidth 10, textX 20
				// pixels left of posX+2 and cursorX 30 pixels right of it give index 5, so text[4]
				// is removed.
				int delPos = (this.posX + 2 - this.textX) / this.cellWidth + (this.cursorX - this.posX - 2) / this.cellWidth;
				StringBuffer sb = new StringBuffer();
				for (int k = 0; k < this.text.length(); k++) {
					if (k != delPos - 1) {
						sb.append(this.text.charAt(k));
					}
				}
				this.text = sb.toString();
			}
			// The caret moves left even when the text is empty, so a delete at the start can set
			// enabledDirections[0].
			moveLeft();
			this.charIndex = 0;
			this.keyIndex = -1;
		}
		// A pending multi-tap key is committed before the cursor moves.
		if (GameScreen.checkEvent(this.leftKey)) {
			this.charIndex = 0;
			this.keyIndex = -1;
			moveLeft();
		}
		if (GameScreen.checkEvent(this.rightKey)) {
			this.charIndex = 0;
			this.keyIndex = -1;
			moveRight();
		}
	}

	private void paintMask(Graphics g, int x, int y, int color) {
		g.setColor(color);
		int len = this.text.length();
		int cw = font.charWidth(this.maskChar);
		for (int i = 0; i < len; i++) {
			g.drawChar(this.maskChar, x + i * cw, y, 20);
		}
	}

	private void paintMaskRange(Graphics g, int x, int y, int start, int end, int color) {
		g.setColor(color);
		for (int i = start; i < end; i++) {
			g.drawChar(this.maskChar, x + i * this.cellWidth, y, 20);
		}
	}

	private void moveLeft() {
		// For scrolled text, at the left edge the text slides right one cell instead of the caret
		// moving. Elsewhere the caret steps left, clamped to the edge.
		if (this.textX < this.posX + 2) {
			if (this.cursorX == this.posX + 2) {
				this.textX += this.cellWidth;
			}
			if (this.cursorX > this.posX + 2) {
				this.cursorX -= this.cellWidth;
				if (this.cursorX < this.posX + 2) {
					this.cursorX = this.posX + 2;
					return;
				}
			}
		} else if (this.textX == this.posX + 2) {
			if (this.cursorX > this.posX + 2) {
				this.cursorX -= this.cellWidth;
				if (this.cursorX < this.posX + 2) {
					this.cursorX = this.posX + 2;
					return;
				}
			} else if (this.cursorX == this.posX + 2) {
				this.enabledDirections[0] = true;
			}
		}
	}

	private void moveRight() {
		// When the text is wider than the box, at the right limit the text slides left one cell.
		// Otherwise the caret steps right, clamped to that limit.
		if (this.textX + this.text.length() * this.cellWidth > this.posX + this.width - 2) {
			if (this.cursorX == this.posX + this.width - 2) {
				this.textX -= this.cellWidth;
			}
			if (this.cursorX >= this.posX + this.width - 2) {
				return;
			}
			this.cursorX += this.cellWidth;
			if (this.cursorX <= this.posX + this.width - 2) {
				return;
			}
			this.cursorX = this.posX + this.width - 2;
		} else {
			if (this.cursorX == this.textX + this.text.length() * this.cellWidth) {
				this.enabledDirections[1] = true;
				return;
			}
			if (this.textX + this.text.length() * this.cellWidth == this.posX + this.width - 2) {
				if (this.cursorX >= this.posX + this.width - 2) {
					return;
				}
				this.cursorX += this.cellWidth;
				if (this.cursorX < this.posX + this.width - 2) {
					return;
				}
				this.cursorX = this.posX + this.width - 2;
			} else {
				// When the text ends inside the box, the caret is clamped to the end of the text.
				if (this.cursorX >= this.textX + this.text.length() * this.cellWidth) {
					return;
				}
				this.cursorX += this.cellWidth;
				if (this.cursorX <= this.textX + this.text.length() * this.cellWidth) {
					return;
				}
				this.cursorX = this.textX + this.text.length() * this.cellWidth;
			}
		}
	}
}
