// Stand-in for DMAudioStreamer's AudioStreamingManager (dm.audiostreamer, not served by any
// registry), as this app customised it: one manager per application that plays a list of chapters
// with Android's MediaPlayer (the downloaded file when it exists, else the stream) and hands the
// chapters to the app's Fetch downloader; while it plays it can show a notification with the
// chapter's title. Only the members the app uses.
package dm.audiostreamer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Request

class AudioStreamingManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val mediaList = ArrayList<MediaMetaData>()
    private var player: MediaPlayer? = null
    private var listener: PlaybackListener? = null
    private var bufferPercent = 0
    /** The chapter the player was made for. */
    private var playerMedia: MediaMetaData? = null
    private var showNotification = false
    private var pendingIntent: PendingIntent? = null

    /** When on, the next chapter starts when one ends. */
    var playMultiple = true

    var currentIndex = -1

    val currentMedia: MediaMetaData?
        get() = mediaList.getOrNull(currentIndex)

    /** A PlaybackState code: STATE_NONE, STATE_BUFFERING, STATE_PLAYING, STATE_PAUSED, STATE_STOPPED or STATE_ERROR. */
    var state = PlaybackState.STATE_NONE
        private set

    /** The app's downloader (Fetch's default instance, opened again after a close). */
    val fetch: Fetch
        get() = Fetch.getDefaultInstance()

    val duration: Int
        get() = if (isPrepared()) player!!.duration else 0

    val currentPosition: Int
        get() = if (isPrepared()) player!!.currentPosition else 0

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    /** A download of [media]'s url into its local file, in the chapter's group. */
    fun createRequest(media: MediaMetaData, wifiOnly: Boolean): Request =
        Request(media.mediaUrl!!, media.localFile!!.path).apply {
            groupId = media.groupId
            networkType = if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL
        }

    /** Queues every chapter of [list] for download under [groupId], titled [title] (the book's name). */
    fun enqueue(list: List<MediaMetaData>, wifiOnly: Boolean, groupId: Int, title: String) {
        val requests = list.map {
            createRequest(it, wifiOnly).apply {
                this.groupId = groupId
                tag = title
            }
        }
        fetch.enqueue(requests)
    }

    fun setMediaList(list: List<MediaMetaData>) {
        mediaList.clear()
        mediaList.addAll(list)
    }

    /** While playing, a notification shows the chapter's title. */
    fun setShowNotification(show: Boolean) {
        showNotification = show
    }

    /** What a tap on the notification opens. */
    fun setPendingIntent(pendingIntent: PendingIntent?) {
        this.pendingIntent = pendingIntent
    }

    /** Plays the chapter at [index]; the chapter that is playing or paused goes on where it is. */
    fun play(list: List<MediaMetaData>, index: Int) {
        val same = player != null && list.getOrNull(index)?.mediaId == playerMedia?.mediaId
        setMediaList(list)
        if (same && (state == PlaybackState.STATE_PAUSED || state == PlaybackState.STATE_PLAYING ||
                        state == PlaybackState.STATE_BUFFERING)) {
            currentIndex = index
            resume()
        } else {
            playIndex(index)
        }
    }

    /** Starts the chapter at [index] of the list: its downloaded file if present, else its url. */
    fun playIndex(index: Int) {
        val media = mediaList.getOrNull(index) ?: return
        releasePlayer()
        currentIndex = index
        playerMedia = media
        listener?.onStarted(index, media)
        val source = media.localFile?.takeIf { it.exists() }?.path ?: media.mediaUrl
        setState(PlaybackState.STATE_BUFFERING)
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
        mediaPlayer.setOnPreparedListener {
            prepared = true
            it.start()
            setState(PlaybackState.STATE_PLAYING)
            handler.post(progressTask)
        }
        mediaPlayer.setOnBufferingUpdateListener { _, percent -> bufferPercent = percent }
        mediaPlayer.setOnCompletionListener { onCompletion() }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            setState(PlaybackState.STATE_ERROR)
            true
        }
        try {
            mediaPlayer.setDataSource(source)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            setState(PlaybackState.STATE_ERROR)
        }
    }

    fun isPlaying(): Boolean = state == PlaybackState.STATE_PLAYING

    fun pause() {
        if (isPlaying()) {
            player!!.pause()
            setState(PlaybackState.STATE_PAUSED)
        }
    }

    fun resume() {
        if (state == PlaybackState.STATE_PAUSED) {
            player!!.start()
            setState(PlaybackState.STATE_PLAYING)
            handler.post(progressTask)
        }
    }

    fun seekTo(position: Int) {
        if (isPrepared()) player!!.seekTo(position)
    }

    fun stop() {
        releasePlayer()
        setState(PlaybackState.STATE_STOPPED)
        listener?.onStopped()
    }

    /** Stops playback and frees the player; the list and the listener stay. */
    fun release() {
        releasePlayer()
        setState(PlaybackState.STATE_NONE)
    }

    private var prepared = false

    private fun isPrepared() = player != null && prepared

    /** A chapter that ends moves on by itself to the next one, and tells onNext. */
    private fun onCompletion() {
        if (playMultiple && currentIndex + 1 < mediaList.size) {
            playIndex(currentIndex + 1)
            listener?.onNext(currentIndex, currentMedia!!)
        } else {
            stop()
        }
    }

    private fun releasePlayer() {
        handler.removeCallbacks(progressTask)
        player?.release()
        player = null
        playerMedia = null
        prepared = false
        bufferPercent = 0
    }

    private fun setState(state: Int) {
        this.state = state
        updateNotification()
        listener?.onStateChanged(state)
    }

    /** Shown while a chapter plays or is paused, removed when playback stops. */
    private fun updateNotification() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val media = currentMedia
        if (!showNotification || media == null ||
                (state != PlaybackState.STATE_PLAYING && state != PlaybackState.STATE_PAUSED)) {
            if (state != PlaybackState.STATE_BUFFERING) manager.cancel(NOTIFICATION_ID)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(if (state == PlaybackState.STATE_PLAYING) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
                .setContentTitle(media.mediaTitle)
                .setContentText(media.mediaArtist)
                .setContentIntent(pendingIntent)
                .setOngoing(state == PlaybackState.STATE_PLAYING)
                .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    private val progressTask = object : Runnable {
        override fun run() {
            if (!isPlaying()) return
            listener?.onProgress(currentPosition, duration, bufferPercent)
            handler.postDelayed(this, 1000)
        }
    }

    companion object {
        private const val CHANNEL_ID = "audio_playback"
        private const val NOTIFICATION_ID = 4711
        private var instance: AudioStreamingManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AudioStreamingManager =
                instance ?: AudioStreamingManager(context).also { instance = it }
    }
}
