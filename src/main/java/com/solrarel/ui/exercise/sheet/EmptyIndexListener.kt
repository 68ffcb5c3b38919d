/*
 * A shared no-op index callback whose invoke forwards to an empty handler.
 */
package com.solrarel.ui.exercise.sheet

object EmptyIndexListener : (Int) -> Unit {
    override fun invoke(index: Int) {
        onIndexSelected(index)
    }

    fun onIndexSelected(index: Int) {}
}
