// Stand-in for the Gensee live SDK's OnPlayListener (com.gensee.player): the room's events that
// com.solrarel.ui.learn.live.LiveActivity listens to. The SDK calls it from its own threads.
package com.gensee.player

interface OnPlayListener {
    fun onJoin(result: Int)

    fun onMicNotify(notify: Int)

    fun onRollcall(timeout: Int)

    companion object {
        const val JOIN_OK = 6
        const val JOIN_CONNECT_FAILED = 8
        const val MIC_OPENED = 1
        const val MIC_CLOSED = 2
    }
}
