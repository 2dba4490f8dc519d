/*
 * Robolectric tests of BaseBindingAdapters on views made from the test Application, with focus
 * checked on an EditText that belongs to a real Activity.
 */
package com.draretra.base.mvvm.databinding

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseBindingAdaptersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun visibilityAdapters() {
        val view = View(context)
        BaseBindingAdapters.invisibleUnless(view, false)
        assertEquals(View.INVISIBLE, view.visibility)
        BaseBindingAdapters.goneUnless(view, false)
        assertEquals(View.GONE, view.visibility)
        BaseBindingAdapters.goneUnless(view, true)
        assertEquals(View.VISIBLE, view.visibility)
        // 0 hides the view as GONE; -1 counts as non-zero and makes it VISIBLE again.
        BaseBindingAdapters.hideIfZero(view, 0)
        assertEquals(View.GONE, view.visibility)
        BaseBindingAdapters.hideIfZero(view, -1)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun keyboardDoneClearsFocusOnlyWhenEnabled() {
        // When disabled, no editor action listener is set at all.
        val off = EditText(context)
        BaseBindingAdapters.hideKeyboardOnInputDone(off, false)
        assertEquals(null, shadowOf(off).onEditorActionListener)

        // This EditText is built on a set-up Activity and made focusable in touch mode, so
        // requestFocus succeeds and the focus change can be observed.
        val on = EditText(Robolectric.buildActivity(Activity::class.java).setup().get())
        on.isFocusableInTouchMode = true
        assertTrue(on.requestFocus())
        BaseBindingAdapters.hideKeyboardOnInputDone(on, true)
        val listener = shadowOf(on).onEditorActionListener
        // The listener returns false for both actions, so the event is never consumed; only
        // IME_ACTION_DONE clears focus, and IME_ACTION_NEXT leaves it.
        assertFalse(listener.onEditorAction(on, EditorInfo.IME_ACTION_NEXT, null))
        assertTrue(on.hasFocus())
        assertFalse(listener.onEditorAction(on, EditorInfo.IME_ACTION_DONE, null))
        assertFalse(on.hasFocus())
    }
}
