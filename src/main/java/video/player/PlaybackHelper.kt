package video.player

import android.content.Context
import com.solrarel.App

/**
 * Last play position and duration of each video in ms, kept on the device by videoId.
 * The engine saves and loads them; the screens seed them from the server's watch record.
 */
object PlaybackHelper {
    private val prefs get() = App.context.getSharedPreferences("playback_position", Context.MODE_PRIVATE)

    fun saveCurrentPosition(videoInfo: VideoInfo, position: Long) =
        prefs.edit().putLong("position_" + videoInfo.videoId, position).apply()

    fun loadCurrentPosition(videoInfo: VideoInfo): Long = prefs.getLong("position_" + videoInfo.videoId, 0)

    fun saveDuration(videoInfo: VideoInfo, duration: Long) =
        prefs.edit().putLong("duration_" + videoInfo.videoId, duration).apply()

    fun loadDuration(videoInfo: VideoInfo): Long = prefs.getLong("duration_" + videoInfo.videoId, 0)

    fun getPosition(videoInfo: VideoInfo) = loadCurrentPosition(videoInfo)

    fun getDuration(videoInfo: VideoInfo) = loadDuration(videoInfo)

    fun endPointMs(videoInfo: VideoInfo) = loadCurrentPosition(videoInfo)

    fun totalMs(videoInfo: VideoInfo) = loadDuration(videoInfo)

    fun setEndPoint(videoInfo: VideoInfo, position: Long) = saveCurrentPosition(videoInfo, position)

    fun setTotalTime(videoInfo: VideoInfo, duration: Long) = saveDuration(videoInfo, duration)
}
