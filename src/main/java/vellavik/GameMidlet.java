/*
 * Entry point that reads launch settings from application properties, then creates the display and
 * the main canvas and starts its loop when the application starts. Pausing only clears the running
 * flag. Exiting releases sound, opens an accepted update link if there is one, stops and
 * disconnects the network worker, and tells the platform the MIDlet is destroyed.
 */
package vellavik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.NetworkThread;
import unnamed.SoundManager;

public final class GameMidlet extends MIDlet {

	public static GameMidlet instance;

	public Display display;

	public MainCanvas canvas;

	public static String version = "1.1.1";

	public static String buildSuffix = ".38";

	public static int jarSource = 0;

	public static boolean netEnabled = true;

	public static boolean running = false;

	public static String platform = "";

	public static String jmnValue = "";

	public static String url;

	public GameMidlet() {
		try {
			// Any other exception ends this block early. A missing or non-numeric JarSrc leaves
			// jarSource at 0, and platform and jmnValue are still read.
			netEnabled = "true".equals(getAppProperty("Net"));
			url = getAppProperty("URL");
			// The URL property is used only when Net is exactly "true" and URL is present.
			// Otherwise both host fields get a built-in default.
			NetworkThread.serverHost = NetworkThread.serverHostCopy = netEnabled && url != null ? url
					: "192.168.0.101:39700";
			try {
				jarSource = Integer.parseInt(getAppProperty("JarSrc"));
			} catch (NumberFormatException e) {
			}
			platform = System.getProperty("microedition.platform");
			jmnValue = getAppProperty("jmn");
			if (platform == null) {
				platform = "";
			}
			if (jmnValue == null) {
				jmnValue = "";
			}
		} catch (Exception ex) {
		}
	}

	public final void startApp() {
		instance = this;
		// Display and canvas are created once, so a restart after a pause reuses them and only
		// restarts the loop.
		if (this.display == null) {
			this.display = Display.getDisplay(this);
		}
		try {
			if (this.canvas == null) {
				this.canvas = new MainCanvas(this);
			}
			this.canvas.startLoop();
			this.display.setCurrent(this.canvas);
			// running stays false if creating or starting the canvas throws.
			running = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void pauseApp() {
		running = false;
	}

	public final void destroyApp(boolean unconditional) {
		if (NetworkThread.instance != null) {
			NetworkThread.instance.stopWorker();
			NetworkThread.instance.closeConnection();
		}
	}

	public final void exitApp() {
		SoundManager.getInstance().release();
		// The update link is opened before shutdown, and the flag is cleared only if the request
		// does not throw.
		if (MainCanvas.instance.updateAccepted) {
			try {
				platformRequest(MainCanvas.instance.updateUrl);
				MainCanvas.instance.updateAccepted = false;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}
}
