/*
 * The window's host that KeyEventForwarder hands key events to; the library's caller provides it.
 */
package appcompat.ui;

import android.view.KeyEvent;

public interface WindowDelegate {
    boolean handleKeyEvent(KeyEvent event);
}
