/*
 * The action-mode library part on real AppCompat views: a mode shown in an ActionBarContextView,
 * its menu and item clicks, finishing now or after the hide animation, and key forwarding.
 */
package appcompat.ui

import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet
import androidx.appcompat.widget.ActionBarContainer
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.appcompat.widget.ActionMenuView
import modecallback.ModeCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies real AppCompat views and an activity without a device, so the context view,
 * container and menu views behave as they do in an app.
 */
@RunWith(RobolectricTestRunner::class)
class StandaloneActionModeTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val contextView = ActionBarContextView(activity)
    private val container = ActionBarContainer(activity, null)
    private val content = FrameLayout(activity)
    /**
     * The overlay layout is a fresh instance that is never attached. The tests check only the
     * container, the context view and the content view.
     */
    private val controller = ActionBarController(activity, ActionBarOverlayLayout(activity), container, contextView, content)
    /**
     * destroyed counts onDestroyActionMode calls. menuViewChildrenInPrepare keeps -1 until prepare
     * runs, so -1 proves prepare never ran.
     */
    private var destroyed = 0
    private var menuViewChildrenInPrepare = -1

    private val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu) = true
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The item with id 7 is added only to an empty menu, so repeated prepares do not add
            // it twice.
            if (menu.size() == 0) menu.add(0, 7, 0, "删除")
            // Records how many children the menu view had when prepare ran. The first test expects
            // 0, meaning the menu is shown only after prepare returns.
            menuViewChildrenInPrepare = menuView().childCount
            return true
        }
        // Only item 7 counts as handled; any other item returns false.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = item.itemId == 7
        override fun onDestroyActionMode(mode: ActionMode) {
            destroyed++
        }
    }

    /**
     * single() fails the test if the context view holds no ActionMenuView or more than one.
     */
    private fun menuView() = (0 until contextView.childCount).map { contextView.getChildAt(it) }.filterIsInstance<ActionMenuView>().single()

    /**
     * Each call does what a host does to start a mode: it makes the mode the controller's current
     * one, binds the context view to it and shows the context view. A second call replaces the
     * first mode.
     */
    private fun startMode(): StandaloneActionMode {
        val mode = StandaloneActionMode(controller, activity, ModeCallback(callback))
        controller.actionMode = mode
        contextView.initForMode(mode)
        controller.setModeActive(true)
        return mode
    }

    @Test
    fun modeShowsInContextViewRunsMenuAndFinishesOnce() {
        val mode = startMode()
        mode.setTitle("已选 2 项")
        mode.setSubtitle("窗型")
        val custom = TextView(activity)
        mode.setCustomView(custom)
        // The title is read back from the context view while the subtitle is read from the mode,
        // so both directions are covered.
        assertEquals("已选 2 项", contextView.title)
        assertEquals("窗型", mode.subtitle)
        assertSame(custom, mode.customView)
        assertSame(contextView, custom.parent)
        assertEquals(View.VISIBLE, contextView.visibility)

        // invalidate is expected to run the callback's prepare and then fill the menu view, which
        // is why it is empty during prepare and has children afterwards.
        mode.invalidate()
        assertEquals(0, menuViewChildrenInPrepare)
        assertTrue(menuView().childCount > 0)
        val item = mode.menu.findItem(7)
        assertTrue(mode.menu.performItemAction(item, 0))

        // Finishing must call destroy once, hide the context view and clear the controller's
        // current mode. After that, the menu no longer dispatches item 7, and a second finish does
        // not destroy again.
        mode.finish()
        assertEquals(1, destroyed)
        assertEquals(View.GONE, contextView.visibility)
        assertNull(controller.actionMode)
        assertFalse(mode.menu.performItemAction(item, 0))
        mode.finish()
        assertEquals(1, destroyed)
    }

    @Test
    fun supersededModeCannotFinishOrInvalidate() {
        val old = startMode()
        val current = startMode()
        // old is no longer the controller's current mode, so its finish and invalidate must do
        // nothing: destroyed stays 0 and the -1 shows prepare never ran.
        old.finish()
        old.invalidate()
        assertEquals(0, destroyed)
        assertEquals(-1, menuViewChildrenInPrepare)
        assertSame(current, controller.actionMode)
    }

    @Test
    fun deferredDestroyRunsOnceWhenHideAnimationEnds() {
        // With both flags set, finish has to wait, and destroy is left to the end of the hide
        // animation.
        controller.deferModeDestroy = true
        controller.animateContent = true
        startMode().finish()
        assertEquals(0, destroyed)
        // These translations and the transitioning flag are the state the hide-end listener is
        // expected to reset.
        content.translationY = 40f
        container.translationY = 40f
        container.setTransitioning(true)
        // The second argument 0 selects the hide-end case. The second onAnimationEnd call checks
        // that the deferred destroy runs only once.
        val listener = HideAnimationEndListener(controller, 0)
        listener.onAnimationEnd(container)
        assertEquals(1, destroyed)
        assertEquals(View.GONE, container.visibility)
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, container.descendantFocusability)
        assertEquals(0f, content.translationY)
        assertEquals(0f, container.translationY)
        listener.onAnimationEnd(container)
        assertEquals(1, destroyed)
    }

    @Test
    fun otherAnimationEndOnlyDropsAnimatorAndRelayouts() {
        controller.currentAnimator = ViewPropertyAnimatorCompatSet()
        container.visibility = View.VISIBLE
        // With 1, the listener is expected only to drop the controller's animator and request a
        // layout, leaving the container's visibility as it was.
        HideAnimationEndListener(controller, 1).onAnimationEnd(container)
        assertNull(controller.currentAnimator)
        assertTrue(container.isLayoutRequested)
        assertEquals(View.VISIBLE, container.visibility)
    }

    @Test
    fun keyEventsGoToTheWindowHost() {
        // The delegate lambda handles only the Back key, so the forwarder must return true for
        // Back and false for A, passing through the host's answer.
        val forwarder = KeyEventForwarder(WindowDelegate { it.keyCode == KeyEvent.KEYCODE_BACK })
        assertTrue(forwarder.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(forwarder.superDispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }
}
