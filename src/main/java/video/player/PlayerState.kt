/*
 * Playback states passed to BasePlayer.stateCallback and PlayerListener.onStateChanged.
 */
package video.player

enum class PlayerState {
    INIT, // 初始状态
    play,
    loading,
    pause,
    stop,
    error
}
