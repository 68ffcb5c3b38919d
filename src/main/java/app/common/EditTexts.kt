package app.common

import android.view.inputmethod.EditorInfo
import android.widget.EditText

/**
 * Runs action when the keyboard's done key is pressed in this field.
 */
fun EditText.onClickDone(action: () -> Unit) = setOnEditorActionListener { _, actionId, _ ->
    (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) action() }
}

@JvmName("onClickDoneOf")
fun onClickDone(view: EditText, action: () -> Unit) = view.onClickDone(action)
