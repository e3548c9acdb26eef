/*
 * Receives a MenuModel's mode changes and item selections.
 */
package appmenu;

import android.view.MenuItem;

public interface MenuCallback {
    void onMenuChanged(MenuModel menu);

    boolean onMenuItemSelected(MenuModel menu, MenuItem item);
}
