/*
 * View helpers for the action-mode part: update asks the view for a new window insets pass.
 */
package viewsupport;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {
    private ViewHelper() {}

    public static void update(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
