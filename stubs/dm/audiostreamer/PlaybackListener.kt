// Stand-in for DMAudioStreamer's session callback (dm.audiostreamer, not served by any registry):
// what AudioStreamingManager tells the audio bar. Called on the main thread.
package dm.audiostreamer

interface PlaybackListener {
    /** [state] is a PlaybackStateCompat code: STATE_NONE, STATE_BUFFERING, STATE_PLAYING, STATE_PAUSED, STATE_STOPPED, STATE_ERROR. */
    fun onStateChanged(state: Int)
    fun onProgress(position: Int, duration: Int, bufferPercent: Int)
    fun onStarted(index: Int, media: MediaMetaData)
    fun onNext(index: Int, media: MediaMetaData)
    fun onPrevious(index: Int, media: MediaMetaData)
    fun onStopped()
}
