package unnamed;

/**
 * Touch input: GameScreen reports each pointer press here, and a screen asks once per frame
 * whether a tap came, which it handles like the select key.
 */
public final class Pointer {
    private static boolean tapped;

    private Pointer() {
    }

    /**
     * Called by GameScreen.pointerPressed.
     */
    public static void press() {
        tapped = true;
    }

    /**
     * True once for each press since the last call.
     */
    public static boolean isTapped() {
        boolean result = tapped;
        tapped = false;
        return result;
    }
}
