/*
 * Makes an EditText that can keep a Send key on the soft keyboard even when it is multi-line. It
 * adjusts the EditorInfo in onCreateInputConnection before the keyboard reads it.
 */
package com.caldefen.android.plyo.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

class MultilineSendEditText : EditText {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context) : super(context) {}

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val ic = super.onCreateInputConnection(outAttrs)
        val imeActions = outAttrs.imeOptions and EditorInfo.IME_MASK_ACTION
        // The test is bitwise, so any action sharing the SEND bit also matches. For example, DONE
        // (6) gives 6 and 4 = 4, the xor clears 6, and the or sets 4, so the action becomes SEND.
        if (imeActions and EditorInfo.IME_ACTION_SEND != 0) {
            // clear the existing action
            outAttrs.imeOptions = outAttrs.imeOptions xor imeActions
            // set the SEND action
            outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_ACTION_SEND
        }
        // A multi-line TextView sets IME_FLAG_NO_ENTER_ACTION so Enter inserts a newline. Clearing
        // the flag makes the keyboard show and send the action instead.
        if (outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) {
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
        }
        return ic
    }
}
