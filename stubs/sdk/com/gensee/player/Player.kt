// Stand-in for the Gensee live SDK's Player (com.gensee.player), written from its callers:
// com.solrarel.ui.learn.live.PlayerView (openMic, handUp) and LiveActivity (join, rollCallAck, leave).
// It streams nothing. Joining needs the room number and the student's token; until joined, each
// request fails and says so to its callback, if one is given. The room's side (the teacher opening
// the student's microphone, a roll call) happens only when a test calls it.
package com.gensee.player

import android.content.Context
import com.gensee.entity.InitParam

class Player {
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    private var listener: OnPlayListener? = null

    /** What the room knows of this student: the joined room, microphone, hand and roll-call answer. */
    var joined: InitParam? = null
        private set
    var isMicOpen = false
        private set
    var isHandUp = false
        private set
    var rollCallAnswer: Boolean? = null
        private set

    fun join(context: Context, param: InitParam, listener: OnPlayListener) {
        this.listener = listener
        val ok = param.number.isNotEmpty() && param.k.isNotEmpty()
        if (ok) joined = param
        listener.onJoin(if (ok) OnPlayListener.JOIN_OK else OnPlayListener.JOIN_CONNECT_FAILED)
    }

    fun leave() {
        joined = null
    }

    fun openMic(context: Context, open: Boolean, callback: Callback?) {
        val ok = setMic(open)
        callback?.onResult(ok)
    }

    private fun setMic(open: Boolean): Boolean {
        if (joined != null && isMicOpen != open) {
            isMicOpen = open
            listener?.onMicNotify(if (open) OnPlayListener.MIC_OPENED else OnPlayListener.MIC_CLOSED)
        }
        return joined != null
    }

    fun handUp(up: Boolean, callback: Callback?) {
        val ok = joined != null
        if (ok) isHandUp = up
        callback?.onResult(ok)
    }

    fun rollCallAck(isJoin: Boolean, callback: Callback?) {
        val ok = joined != null
        if (ok) rollCallAnswer = isJoin
        callback?.onResult(ok)
    }

    /** Room side: the teacher opens this student's microphone. */
    fun teacherOpensMic() {
        setMic(true)
    }

    /** Room side: the teacher calls the roll; the student has [timeoutSeconds] to answer. */
    fun teacherCallsRoll(timeoutSeconds: Int) {
        if (joined != null) listener?.onRollcall(timeoutSeconds)
    }
}
