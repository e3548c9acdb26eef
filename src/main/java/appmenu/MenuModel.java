/*
 * An action mode's menu: a real AppCompat MenuBuilder whose selections and mode changes go to
 * callback. Items added take defaultShowAsAction, and beginUpdate/endUpdate batch item changes.
 */
package appmenu;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public class MenuModel extends MenuBuilder {
    public int defaultShowAsAction;
    public MenuCallback callback;

    public MenuModel(Context context) {
        super(context);
        setCallback(new Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                return callback != null && callback.onMenuItemSelected(MenuModel.this, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
                if (callback != null) callback.onMenuChanged(MenuModel.this);
            }
        });
    }

    @Override
    protected MenuItem addInternal(int group, int id, int categoryOrder, CharSequence title) {
        setDefaultShowAsAction(defaultShowAsAction);
        return super.addInternal(group, id, categoryOrder, title);
    }

    public void beginUpdate() {
        stopDispatchingItemsChanged();
    }

    public void endUpdate() {
        startDispatchingItemsChanged();
    }
}
