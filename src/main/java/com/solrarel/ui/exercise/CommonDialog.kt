package com.solrarel.ui.exercise

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Title, message and two buttons; each button runs its handler with this dialog, which the handler
 * dismisses itself.
 */
class CommonDialog(
    context: Context,
    title: String,
    message: String,
    positiveText: String,
    private var onPositive: (CommonDialog) -> Unit,
    negativeText: String,
    private var onNegative: (CommonDialog) -> Unit
) : AlertDialog(context) {

    init {
        setTitle(title)
        setMessage(message)
        setButton(DialogInterface.BUTTON_POSITIVE, positiveText) { _, _ -> onPositive(this) }
        setButton(DialogInterface.BUTTON_NEGATIVE, negativeText) { _, _ -> onNegative(this) }
    }

    fun onContinue(block: CommonDialog.() -> Unit) {
        onPositive = block
    }

    fun onRestart(block: CommonDialog.() -> Unit) {
        onNegative = block
    }
}
