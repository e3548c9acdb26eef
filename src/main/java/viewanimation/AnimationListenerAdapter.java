/*
 * A view animation listener whose subclasses only act on the animation's end.
 */
package viewanimation;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public abstract class AnimationListenerAdapter extends ViewPropertyAnimatorListenerAdapter {
    public abstract void onAnimationEnd();

    @Override
    public void onAnimationEnd(View view) {
        onAnimationEnd();
    }
}
