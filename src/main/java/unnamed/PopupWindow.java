package unnamed;

/**
 * The pop-up window on show, if any. Logging out hides it through current.
 */
public final class PopupWindow {
    public static PopupWindow current;
    public boolean visible;
}
