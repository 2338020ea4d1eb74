/*
 * A thin wrapper over a Vector that gives indexed counting, reading, removing and inserting, so
 * callers place each new mail at the position they choose.
 */
package unnamed;

import java.util.Vector;

/**
 * The player's mailbox: the received mails, newest first.
 */
public final class MailBox {
    public Vector items = new Vector();

    public final int count() {
        return this.items.size();
    }

    public final Object get(int index) {
        return this.items.elementAt(index);
    }

    public final void remove(int index) {
        this.items.removeElementAt(index);
    }

    public final void insertItem(Object item, int index) {
        this.items.insertElementAt(item, index);
    }
}
