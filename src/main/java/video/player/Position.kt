/*
 * Pairs the current playback position with the total duration, both as Long values.
 */
package video.player

data class Position(val currentPosition: Long, val duration: Long)
