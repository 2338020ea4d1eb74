package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's sounds through MMAPI: one player at a time, the volume from Constants.settings[0]
 * (30..100) and nothing while sound is switched off (Constants.settings[2] != 0). Sound id n is the
 * MIDI resource "/n.mid"; an id without a resource plays nothing.
 */
public class SoundManager {

    private static SoundManager instance;

    private Player player;
    private int volume = 65;

    private SoundManager() {
        this.refreshVolume();
    }

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Starts sound id, replacing the one that plays; loops is the play count, -1 repeats it until
     * stop() is called.
     */
    public void play(byte id, int loops) {
        if (Constants.settings != null && !Constants.isSoundOn()) {
            return;
        }
        this.stop();
        InputStream in = SoundManager.class.getResourceAsStream("/" + id + ".mid");
        if (in == null) {
            return;
        }
        try {
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops == 0 ? 1 : loops);
            this.applyVolume();
            this.player.start();
        } catch (Exception ex) {
            Util.log(new StringBuffer().append("Error: sound ").append(id).append(" ").append(ex.toString()).toString());
            this.release();
        }
    }

    /** Stops and frees the sound that plays. */
    public void stop() {
        this.release();
    }

    /** Takes the volume from the settings and applies it to the sound that plays. */
    public void refreshVolume() {
        if (Constants.settings != null) {
            this.volume = Constants.settings[0];
        }
        if (Constants.settings != null && !Constants.isSoundOn()) {
            this.release();
        } else {
            this.applyVolume();
        }
    }

    private void applyVolume() {
        if (this.player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(this.volume);
        }
    }

    /** Closes the player (also on exit). */
    public void release() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ex) {
            }
            this.player.close();
            this.player = null;
        }
    }
}
