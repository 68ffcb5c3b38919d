/*
 * Video descriptor where only videoId is required, the rest default to empty strings or zero, and
 * which is Serializable.
 */
package video.player

import java.io.Serializable

data class VideoInfo(
    val videoId: String,
    val preview: String = "",
    val id: Int = 0,
    val mealId: Int = 0,
    val childOne: Int = 0,
    val childtypeId: Int = 0,
    val videoName: String = "",
) : Serializable {}
