// Stand-in for the Gensee live SDK's document view GSDocViewGx (com.gensee.view), written from
// com.solrarel.ui.learn.live.PlayerView. No live session feeds it, so it shows no document; a tap
// on it reaches the app's OnDocViewEventListener as a single click.
package com.gensee.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.gensee.doc.OnDocViewEventListener
import com.gensee.pdu.IGSDocView

class GSDocViewGx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), IGSDocView {
    private var listener: OnDocViewEventListener? = null

    init {
        isClickable = true
    }

    fun setOnDocViewClickedListener(listener: OnDocViewEventListener?) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        val handled = super.performClick()
        return listener?.onSingleClicked(this) == true || handled
    }
}
