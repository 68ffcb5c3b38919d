// Stand-in for the Gensee live SDK's Player (com.gensee.player), written from
// com.solrarel.ui.learn.live.PlayerView (openMic, handUp). This player has joined no live room (the
// app calls no join), so each request fails and says so to its callback, if one is given.
package com.gensee.player

import android.content.Context

class Player {
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    fun openMic(context: Context, open: Boolean, callback: Callback?) {
        callback?.onResult(false)
    }

    fun handUp(up: Boolean, callback: Callback?) {
        callback?.onResult(false)
    }
}
