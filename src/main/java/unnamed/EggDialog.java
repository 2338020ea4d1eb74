/*
 * Shows a black full-screen dialog with a message panel and a row of six bouncing eggs, then
 * switches screens once it is dismissed. init must run before show or paint, because it creates
 * the panel and scroll text that both use. show sets showing and queues text. update closes the
 * dialog on the event and picks the next screen from returnFlag, clearing that flag as it goes.
 * paint animates the eggs every frame, whether or not the panel is showing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EggDialog{

	public static EggDialog instance;
	private LabelPanel panel=null;

	public ScrollText message =null;

	public final void init() {
		this.eggImage = Util.loadImage("/petEgg.png");
		short panelWidth = 158;
		short panelHeight = 130;
		// Centres the panel horizontally and puts it 10 pixels above the vertical centre.
		int left = (GameScreen.screenWidth - panelWidth) / 2;
		int top = (GameScreen.screenHeight - panelHeight) / 2 - 10;
		this.panel = new LabelPanel(left, top, panelWidth, panelHeight, "运送信息");
		this.message = new ScrollText(left+9, top+24, 140, 77, 1, true, (byte)5, "");
		int buttonHeight = 20;
		int buttonTop = top + panelHeight - buttonHeight - 5;
		// Width 28 at left+65 puts the button's middle at 79, the centre of the 158-wide panel;
		// buttonTop leaves 5 pixels below the 20-pixel button.
		Widget button = new Button((byte)0, left + 65, buttonTop, 28,buttonHeight);
		this.panel.addChild(this.message);
		this.panel.addChild(button);
		button.setActive(true);
	}

	public final void update() {
		// Only a visible dialog reacts, so the event is ignored while showing is false.
		if (GameScreen.checkEvent(5120) &&showing) {
			showing = false;

				int screen;
				if (!returnFlag) {
					screen = 24;
				} else {
					returnFlag = false;
					screen = 61;
				}

				GameScreen.setScreen(screen);

		}
	}

	public boolean showing = false;
	public boolean returnFlag = false;
	public final void show(String text) {
		showing = true;
		this.message.addText(text);
	}
	private Image eggImage = null;
	public static EggDialog getInstance() {
		if(instance==null){
			instance = new EggDialog();
		}
		return instance;
	}

	public int frame = 0;
	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if(showing) {
			this.panel.paint(graphics);
		}
		// frame cycles 0..5, one step per paint, so the raised egg walks across the six eggs.
		if(frame==5) {
			frame = 0;
		}else{
			frame++;
		}
		// bouncing egg animation: the current egg and its two predecessors are raised
		for(int i = 0;i<6;i++) {
			int offset = 0;
			if(frame==i){
				offset = 6;
			}else if(frame-i==1&&i-frame==-1){
				offset = 4;
			}else if(frame-i==2&&i-frame==-2){
				offset = 2;
			}
			// Egg i is cut from column i of the 16x20 sheet. For example, frame 3 lifts egg 3 by
			// 6, egg 2 by 4 and egg 1 by 2 pixels.
			Util.drawImageRegion(graphics, eggImage,
					(GameScreen.screenWidth - 125 - 11) /2 + i*25, GameScreen.screenHeight - 20 - 4 - offset,
					i*16, 0,
					16, 20,
					20);
		}
		if(GameScreen.getRecentScreen(1)==61){
			GameScreen.setScreen(24);
		}
	}
}
