/*
 * The base of this library's action modes: a real AppCompat ActionMode, so ActionBarContextView
 * can show it. The title-optional hint lives in a field that subclasses set in setTitleOptional,
 * which AppCompat's setTitleOptionalHint reaches.
 */
package actionmode;

import androidx.appcompat.view.ActionMode;

public abstract class ActionModeBase extends ActionMode {
    public boolean titleOptionalHint;

    public abstract void setTitleOptional(boolean optional);

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        setTitleOptional(titleOptional);
    }

    @Override
    public boolean getTitleOptionalHint() {
        return titleOptionalHint;
    }
}
