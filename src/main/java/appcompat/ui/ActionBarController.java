/*
 * Owns the views and state an action mode works on: the overlay layout, the container and its
 * context view, the content view, the current mode, a mode whose destroy waits for the hide
 * animation, and the running animator. setModeActive shows the context view while a mode is
 * active and hides it when not.
 */
package appcompat.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;

import modecallback.ModeCallback;

public class ActionBarController {
    public final Context context;
    public final ActionBarOverlayLayout overlayLayout;
    public final ActionBarContainer containerView;
    public final ActionBarContextView contextView;
    public final View contentView;

    public ActionMode actionMode;
    // 等隐藏动画结束后才销毁的模式及其回调
    public ActionMode deferredMode;
    public ModeCallback deferredCallback;

    public boolean animateContent;
    public boolean deferModeDestroy;
    public boolean hideOnContentScroll;
    public ViewPropertyAnimatorCompatSet currentAnimator;

    public ActionBarController(Context context, ActionBarOverlayLayout overlayLayout, ActionBarContainer containerView,
                               ActionBarContextView contextView, View contentView) {
        this.context = context;
        this.overlayLayout = overlayLayout;
        this.containerView = containerView;
        this.contextView = contextView;
        this.contentView = contentView;
    }

    public void setModeActive(boolean active) {
        contextView.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
