// Stand-in for the CC video SDK's OnDreamWinErrorListener (com.bokecc.sdk.mobile.play): the SDK's
// own error callback, set on DWIjkMediaPlayer by app.player.cc.CCPlayer.
package com.bokecc.sdk.mobile.play

import com.bokecc.sdk.mobile.exception.HuodeException

fun interface OnDreamWinErrorListener {
    fun onDreamWinError(exception: HuodeException)
}
