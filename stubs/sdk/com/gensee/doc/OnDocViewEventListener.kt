// Stand-in for the Gensee live SDK's OnDocViewEventListener (com.gensee.doc), written from
// com.solrarel.ui.learn.live.PlayerView, which implements it for GSDocViewGx.
package com.gensee.doc

import com.gensee.pdu.IGSDocView

interface OnDocViewEventListener {
    fun onSingleClicked(docView: IGSDocView?): Boolean

    fun onDoubleClicked(docView: IGSDocView?): Boolean

    fun onEndHDirection(docView: IGSDocView?, i: Int, i1: Int): Boolean
}
