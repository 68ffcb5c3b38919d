// Stand-in for the Gensee live SDK's video view GSVideoViewEx (com.gensee.view): a TextureView, as
// com.solrarel.ui.learn.live.PlayerView looks it up. No live session feeds it frames.
package com.gensee.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class GSVideoViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs)
