/*
 * SwitchCompat with a lambda overload of setOnCheckedChangeListener that passes this view, typed
 * as DragCheckBoxView, and the new checked state.
 */
package com.solrarel.view

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat

/**
 * On/off switch whose thumb can be dragged or tapped.
 */
class DragCheckBoxView(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {

    /**
     * Wraps the lambda in a platform listener, so it replaces any listener set before.
     */
    fun setOnCheckedChangeListener(listener: (view: DragCheckBoxView, isChecked: Boolean) -> Unit) =
        super.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, isChecked -> listener(this, isChecked) })
}
