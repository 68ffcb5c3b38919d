/*
 * One playback speed option; isSelect marks the chosen entry in lists passed to speedCallback.
 */
package video.player

data class Speed(val speed: Float, val isSelect: Boolean)
