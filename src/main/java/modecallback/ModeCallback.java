/*
 * Wraps the caller's ActionMode.Callback (delegate) for a mode: prepare and destroy go to it, and
 * StandaloneActionMode sends item clicks to it directly.
 */
package modecallback;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

public class ModeCallback {
    public final ActionMode.Callback delegate;

    public ModeCallback(ActionMode.Callback delegate) {
        this.delegate = delegate;
    }

    public boolean onPrepare(ActionMode mode, Menu menu) {
        return delegate.onPrepareActionMode(mode, menu);
    }

    public void onDestroy(ActionMode mode) {
        delegate.onDestroyActionMode(mode);
    }
}
