/*
 * Inflates menu XML into an action mode's menu, with AppCompat's support for showAsAction and
 * action views.
 */
package actionmode;

import android.content.Context;

import androidx.appcompat.view.SupportMenuInflater;

public class ModeMenuInflater extends SupportMenuInflater {
    public ModeMenuInflater(Context context) {
        super(context);
    }
}
