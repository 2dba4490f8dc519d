/*
 * Runs DataUtils, RegexUtils and BaseBindingAdapters on one text under Robolectric and prints each
 * result. The text's UTF-8 bytes are printed as hex, then compressed, and the compressed bytes are
 * decompressed and compared with the text. One View is reused for the three visibility adapters,
 * so each printout shows the state after that call on top of the earlier ones. The EditText's
 * focus is printed before and after a Done action is sent to the listener that the adapter
 * attached.
 */
package com.draretra.base.util

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.draretra.base.mvvm.databinding.BaseBindingAdapters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the utilities on your text: DataUtils' hex and deflate/inflate, RegexUtils' checks, and
 * BaseBindingAdapters on a real View and EditText.
 * Run with: mvn -q test -Dtest=UtilsExample -Dtext="your text"
 */
@RunWith(RobolectricTestRunner::class)
class UtilsExample {
    /**
     * A visibility other than these three constants prints as null.
     */
    private val names = mapOf(View.VISIBLE to "VISIBLE", View.INVISIBLE to "INVISIBLE", View.GONE to "GONE")

    @Test
    fun run() {
        val text = System.getProperty("text") ?: "Hello 123"
        val bytes = text.toByteArray()
        println("bytesToHexString -> ${DataUtils.bytesToHexString(bytes)}")
        // The !! throws when compress returns null, which ends the test there.
        val compressed = DataUtils.compress(bytes)!!
        println("compress -> ${compressed.size} bytes (text: ${bytes.size} bytes)")
        println("decompressByte gives the text back -> ${String(DataUtils.decompressByte(compressed)!!) == text}")
        println("isNumeric -> ${RegexUtils.isNumeric(text)}")
        println("isLatinWord -> ${RegexUtils.isLatinWord(text)}")

        // setup() takes the activity to resumed, so the View and EditText get a live context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        BaseBindingAdapters.goneUnless(view, text.isNotEmpty())
        println("goneUnless(not empty: ${text.isNotEmpty()}) -> ${names[view.visibility]}")
        BaseBindingAdapters.invisibleUnless(view, text.isNotEmpty())
        println("invisibleUnless(not empty: ${text.isNotEmpty()}) -> ${names[view.visibility]}")
        BaseBindingAdapters.hideIfZero(view, text.length)
        println("hideIfZero(length: ${text.length}) -> ${names[view.visibility]}")

        val edit = EditText(activity)
        edit.setText(text)
        // Needed so requestFocus can take focus in touch mode; without focus the before and after
        // values would both be false.
        edit.isFocusableInTouchMode = true
        edit.requestFocus()
        BaseBindingAdapters.hideKeyboardOnInputDone(edit, true)
        val focused = edit.hasFocus()
        // The shadow returns the listener that hideKeyboardOnInputDone set; it is called directly
        // with IME_ACTION_DONE and no KeyEvent because no keyboard runs here.
        shadowOf(edit).onEditorActionListener.onEditorAction(edit, EditorInfo.IME_ACTION_DONE, null)
        println("hideKeyboardOnInputDone(true), Done -> focus before: $focused, after: ${edit.hasFocus()}")
    }
}
