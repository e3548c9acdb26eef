/*
 * Passes every dispatched key event to the WindowDelegate host and returns whether the host
 * handled it.
 */
package appcompat.ui;

import android.view.KeyEvent;

import androidx.core.view.KeyEventDispatcher;

// 把 KeyEvent 转交给宿主处理
public final class KeyEventForwarder implements KeyEventDispatcher.Component {
    public final WindowDelegate host;
    public KeyEventForwarder(WindowDelegate host) {
        this.host = host;
    }

    @Override
    public final boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return this.host.handleKeyEvent(keyEvent);
    }
}
