/*
 * Completes an ActionBarController container animation when it ends. Mode 0 finishes a hide and
 * runs any deferred action-mode destroy; any other mode only drops the animator and requests
 * layout.
 */
package appcompat.ui;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import java.util.WeakHashMap;

import modecallback.ModeCallback;
import viewanimation.AnimationListenerAdapter;
import viewsupport.ViewHelper;
import viewsupport.ViewRegistry;

public final class HideAnimationEndListener extends AnimationListenerAdapter {
    public final int mode;
    public final ActionBarController owner;
    
    public HideAnimationEndListener(ActionBarController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onAnimationEnd() {
        ActionBarController owner = this.owner;
        switch (this.mode) {
            case 0:
                // Undoes the animation's vertical offset only when content was being animated
                // along with the container.
                if (owner.animateContent && owner.contentView != null) {
                    owner.contentView.setTranslationY(0.0f);
                    owner.containerView.setTranslationY(0.0f);
                }
                // 8 is View.GONE.
                owner.containerView.setVisibility(8);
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
                ActionBarOverlayLayout actionBarOverlayLayout = owner.overlayLayout;
                if (actionBarOverlayLayout != null) {
                    // 读取静态字段以触发 ViewRegistry 的类初始化
                    WeakHashMap viewMap = ViewRegistry.viewMap;
                    // After the hide, the overlay layout is passed to ViewHelper.update.
                    ViewHelper.update(actionBarOverlayLayout);
                    return;
                }
                return;
            default:
                // Non-hide modes only release the finished animator and relayout the container.
                owner.currentAnimator = null;
                owner.containerView.requestLayout();
        }
    }
}
