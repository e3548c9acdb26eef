/*
 * An action mode shown in an ActionBarController's context view. Title, subtitle and custom view
 * live in that view, and menu changes and item clicks flow from its MenuBuilder back through this
 * object to the ModeCallback. Only the owner's current actionMode can finish or invalidate. finish
 * either destroys through the callback at once or hands the callback to the controller for after
 * the hide animation, then clears it so later menu events are ignored.
 */
package appcompat.ui;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;

import java.lang.ref.WeakReference;

import modecallback.ModeCallback;

public final class StandaloneActionMode extends ActionMode implements MenuBuilder.Callback {
    
    public final Context context;
    public final MenuBuilder menu;
    /**
     * Null after finish; menu handlers check it before acting.
     */
    public ModeCallback callback;
    /**
     * Weak reference, so the mode does not keep a custom view alive; the context view holds the
     * view itself.
     */
    public WeakReference<View> viewRef;
    public final ActionBarController owner;

    public StandaloneActionMode(ActionBarController owner, Context context, ModeCallback callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
        MenuBuilder menu = new MenuBuilder(context);
        menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu = menu;
        // Routes the menu's change and selection events to onMenuModeChange and onMenuItemSelected.
        menu.setCallback(this);
    }

    @Override
    public final void finish() {
        // A mode that is no longer current is ignored, so finishing twice, or after a newer mode
        // started, does nothing.
        if (owner.actionMode != this) {
            return;
        }
        // Deferred case: HideAnimationEndListener calls onDestroy once the hide animation ends.
        if (owner.deferModeDestroy) {
            owner.deferredMode = this;
            owner.deferredCallback = this.callback;
        } else {
            this.callback.onDestroy(this);
        }
        // Clearing the callback turns later menu events into no-ops.
        this.callback = null;
        owner.setModeActive(false);
        owner.contextView.closeMode();
        // Restores the controller's hide-on-content-scroll setting on the overlay layout, then
        // drops the mode reference last.
        owner.overlayLayout.setHideOnContentScrollEnabled(owner.hideOnContentScroll);
        owner.actionMode = null;
    }

    @Override
    public final View getCustomView() {
        // Null when no custom view was set or it has been collected.
        return viewRef != null ? viewRef.get() : null;
    }

    @Override
    public final MenuBuilder getMenu() {
        return this.menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater is created for each call.
        return new SupportMenuInflater(this.context);
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.owner.contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return this.owner.contextView.getTitle();
    }

    @Override
    public final void onMenuModeChange(MenuBuilder changedMenu) {
        // Menu changes after finish are ignored.
        if (this.callback == null) {
            return;
        }
        // Re-runs onPrepare through invalidate, then shows the context view's overflow menu if it
        // has a menu presenter.
        this.invalidate();
        this.owner.contextView.showOverflowMenu();
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder selectedMenu, MenuItem menuItem) {
        if (callback != null) {
            // Item clicks go to the callback's delegate; after finish they return false.
            return callback.delegate.onActionItemClicked(this, menuItem);
        }
        return false;
    }

    @Override
    public final void invalidate() {
        if (owner.actionMode != this) {
            return;
        }
        // Item-change dispatch stops around onPrepare so its changes are batched. The finally ends
        // the update even if onPrepare throws.
        menu.stopDispatchingItemsChanged();
        try {
            this.callback.onPrepare(this, menu);
        }
        finally {
            menu.startDispatchingItemsChanged();
        }
    }

    @Override
    public final boolean isTitleOptional() {
        return this.owner.contextView.isTitleOptional();
    }

    @Override
    public final void setCustomView(View view) {
        this.owner.contextView.setCustomView(view);
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public final void setSubtitle(int resId) {
        // The resource id is resolved with the owner's context and passed to the CharSequence
        // overload.
        this.setSubtitle(this.owner.context.getResources().getString(resId));
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        this.owner.contextView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitle(int resId) {
        this.setTitle(this.owner.context.getResources().getString(resId));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        this.owner.contextView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptionalHint(boolean optional) {
        // Stores the hint in the base class and also applies it to the context view.
        super.setTitleOptionalHint(optional);
        this.owner.contextView.setTitleOptional(optional);
    }
}
