/*
 * Something that takes dispatched key events and says whether they were handled.
 */
package viewsupport;

import android.view.KeyEvent;

public interface KeyEventHandler {
    boolean dispatchKeyEvent(KeyEvent event);
}
