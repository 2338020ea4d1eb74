package unnamed;

/**
 * Entrance of the entertainment centre (city event 46): asks the server to let the player in.
 * The reply 10/1 reaches ItemHandler, which opens mode 4 on screen 46.
 */
public final class TrainerPanel {
    private static TrainerPanel instance;

    public static TrainerPanel getInstance() {
        if (instance == null) {
            instance = new TrainerPanel();
        }
        return instance;
    }

    public final void open() {
        NetworkThread.session.begin(0, 10, 1);
        NetworkThread.session.end();
    }
}
