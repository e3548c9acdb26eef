/*
 * Views known to the action-mode part, weakly held so it keeps none alive.
 */
package viewsupport;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewRegistry {
    public static final WeakHashMap<View, Object> viewMap = new WeakHashMap<>();

    private ViewRegistry() {}
}
