/*
 * Plays a single video passed in through the launching intent. start puts the VideoInfo into an
 * extra, and the lazy property reads it back when onCreate first uses it. onCreate connects the
 * layout's VideoPlayView to the Player and gives it a one-item list, then starts the player after
 * a delay.
 */
package com.solrarel.player.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrarel.R
import com.solrarel.player.Player
import video.player.VideoInfo
import com.solrarel.ui.BaseActivity

class VideoPlayerActivity : BaseActivity() {
    companion object {
        const val EXTRA_VIDEO_INFO = "intent_videoInfo"
        fun start(context: Context, videoInfo: VideoInfo) {
            Intent(context, VideoPlayerActivity::class.java).apply {
                putExtra(EXTRA_VIDEO_INFO, videoInfo)
                context.startActivity(this)
            }
        }
    }

    private val videoInfo: VideoInfo by lazy {
        // Throws if the extra is missing or is not a VideoInfo, because the cast is non-null.
        intent.getSerializableExtra(EXTRA_VIDEO_INFO) as VideoInfo
    }

    private val player = Player(this, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_video_play_activity)
        player.setShowConfirm(false)
        val videoPlayView = findViewById<VideoPlayView>(R.id.videoPlayView)
        player.setPlayerUI(videoPlayView)
        player.setVideoList(listOf(videoInfo))

        // The post queues initPlayer as a later main-thread message, so it runs after onCreate has
        // finished wiring the view and list.
        videoPlayView.post {
            player.initPlayer()
        }
    }
}
