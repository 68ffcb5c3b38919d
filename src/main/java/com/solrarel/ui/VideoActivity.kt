/*
 * Plays one URL in an immersive full-screen view. The start helper puts the URL in an extra.
 * onCreate sets the window and system UI flags, configures the player view and then attaches it to
 * the player connection. onPause and onDestroy forward pause and release to the connection's
 * player, which may be null.
 */
package com.solrarel.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.solrarel.R
import com.solrarel.service.player.PlayerService
import kotlinx.android.synthetic.main.video_activity.*

class VideoActivity : BaseActivity() {
    // Read on first use in onCreate; a missing extra becomes an empty string instead of null.
    private val url by lazy { intent.getStringExtra(EXTRA_URL).orEmpty() }
    // Created when the activity object is constructed, so it already exists before onCreate runs.
    private val playerConnection = PlayerService.bind(this)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_activity)

        val attributes = window.attributes
        // OR-ing the flag keeps any window flags that were already set.
        attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        window.attributes = attributes
        // immersive full-screen playback
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        videoPlayView.setFullscreen()

        videoPlayView.setUrl(mutableListOf(url), true)

        // The UI is handed to the player only after setFullscreen() and setUrl().
        playerConnection.playerUI = videoPlayView

    }




    override fun onDestroy() {
        super.onDestroy()
        // If the connection has no player yet, nothing is released.
        playerConnection.player?.release()
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses on every onPause, including before the activity is destroyed.
        playerConnection.player?.pause()
    }

    companion object {
        const val EXTRA_URL = "intent_url"
        fun start(context: Context, url: String) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            context.startActivity(intent)
        }
    }
}
