/*
 * Completes an ActionBarController container animation when it ends. Mode 0 finishes a hide and
 * runs any deferred action-mode destroy; any other mode only drops the animator and requests
 * layout.
 */
package appcompat.ui;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import modecallback.ModeCallback;

public final class HideAnimationEndListener extends ViewPropertyAnimatorListenerAdapter {
    public final int mode;
    public final ActionBarController owner;
    
    public HideAnimationEndListener(ActionBarController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd(View view) {
        switch (this.mode) {
            case 0:
                // Undoes the animation's vertical offset only when content was being animated
                // along with the container.
                if (owner.animateContent && owner.contentView != null) {
                    owner.contentView.setTranslationY(0.0f);
                    owner.containerView.setTranslationY(0.0f);
                }
                owner.containerView.setVisibility(View.GONE);
                owner.containerView.setTransitioning(false);
                owner.currentAnimator = null;
                // StandaloneActionMode.finish stores the mode and callback here when
                // deferModeDestroy is set. The destroy runs after the hide completes, and both
                // fields are cleared so it runs once.
                ModeCallback callback = owner.deferredCallback;
                if (callback != null) {
                    callback.onDestroy(owner.deferredMode);
                    owner.deferredMode = null;
                    owner.deferredCallback = null;
                }
                if (owner.overlayLayout != null) {
                    // After the hide, the overlay layout asks for a new window insets pass.
                    ViewCompat.requestApplyInsets(owner.overlayLayout);
                }
                return;
            default:
                // Non-hide modes only release the finished animator and relayout the container.
                owner.currentAnimator = null;
                owner.containerView.requestLayout();
        }
    }
}
