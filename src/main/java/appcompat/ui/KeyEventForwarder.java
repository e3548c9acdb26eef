/*
 * Passes every dispatched key event to the WindowDelegate host and returns whether the host
 * handled it.
 */
package appcompat.ui;

import android.view.KeyEvent;

import viewsupport.KeyEventHandler;

// 把 KeyEvent 转交给宿主处理
public final class KeyEventForwarder implements KeyEventHandler {
    public final WindowDelegate host;
    public KeyEventForwarder(WindowDelegate host) {
        this.host = host;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return this.host.handleKeyEvent(keyEvent);
    }
}
