// Stand-in for the Gensee live SDK's chat view GSImplChatView (com.gensee.view), inflated by
// app.learn.live.ChatFragment. No live session feeds it, so it stays empty.
package com.gensee.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class GSImplChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
