/*
 * Binding adapters that layout XML refers to by attribute name. Three of them turn a Boolean or an
 * Int into a view's visibility. The fourth makes an EditText drop focus and close the soft
 * keyboard when the IME Done action fires.
 */
package com.draretra.base.mvvm.databinding

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.databinding.BindingAdapter

object BaseBindingAdapters {

    @BindingAdapter("invisibleUnless")
    @JvmStatic
    fun invisibleUnless(view: View, visible: Boolean) {
        // INVISIBLE keeps the view's space in the layout, unlike goneUnless below.
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }


    @BindingAdapter("goneUnless")
    @JvmStatic
    fun goneUnless(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @BindingAdapter("hideIfZero")
    @JvmStatic
    fun hideIfZero(view: View, number: Int) {
        // Only exactly 0 hides the view; negative numbers stay visible.
        view.visibility = if (number == 0) View.GONE else View.VISIBLE
    }


    /**
     * 添加后可隐藏输入法
     */
    @BindingAdapter("hideKeyboardOnInputDone")
    @JvmStatic
    fun hideKeyboardOnInputDone(view: EditText, enabled: Boolean) {
        // With false no listener is set, so a listener set earlier is left in place.
        if (!enabled) {
            return
        }
        view.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view.clearFocus()
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)

            }

            // Returning false marks the action as not consumed, so the editor's own handling of
            // Done still runs.
            return@setOnEditorActionListener false
        }
    }


}
