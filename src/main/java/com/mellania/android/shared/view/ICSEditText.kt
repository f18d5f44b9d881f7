package com.mellania.android.shared.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * An EditText whose owner sees each key before the input method does, such as Back while the
 * keyboard is showing.
 */
open class ICSEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {

    fun interface OnKeyPreImeListener {
        /** Returns true when it handled the key. */
        fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean
    }

    private var keyPreImeListener: OnKeyPreImeListener? = null

    fun setKeyPreImeListener(listener: OnKeyPreImeListener?) {
        keyPreImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        return keyPreImeListener?.onKeyPreIme(keyCode, event) == true || super.onKeyPreIme(keyCode, event)
    }
}
