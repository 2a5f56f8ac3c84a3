/*
 * Drives audio playback and audio downloads through the real screens under Robolectric, against a
 * local HTTP server that stands in for the audio host. The server is started before each test and
 * its address is written into the preference the app builds media URLs from, so every download in
 * these tests reaches it. Playback tests read the progress bar and the media notification;
 * download tests poll each row's status text or the adapter's items while running the main looper,
 * where the downloader reports. Each test builds its own screens.
 */
package app.bible

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.AudioDownloadActivity
import com.raltetra.bible.MainActivity
import com.raltetra.bible.Screens
import com.sun.net.httpserver.HttpServer
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.Status
import dm.audiostreamer.MediaMetaData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * 360 by 640 dp at xxhdpi, so the screen is 1080 px wide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AudioTest {

    /**
     * Port 0 lets the system pick a free port; the real one is read back from server.address.
     */
    private lateinit var server: HttpServer

    /** A local audio server: every chapter is a made-up 4 KB file, except Mark's (book 41), which it lacks. */
    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = ByteArray(4096) { it.toByte() }
            // A length of -1 sends the 404 with no body, so any download for book 41 fails.
            if (exchange.requestURI.path.contains("/Plain_Bible/41/")) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            // Every other request gets the same 4096 bytes, which later tests check for in the
            // saved files.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Media URLs are built from this base, for example .../audio/en/Plain_Bible/1/2.mp3.
        App.instance.pref.edit()
            .putString(AudioHelper.PREF_AUDIO_BASE_URL, "http://127.0.0.1:${server.address.port}/audio/").apply()
        // every chapter plays for 10 s
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
    }

    @After
    fun stopServer() {
        server.stop(0)
        // the app's process ends with the test: its downloader goes with it
        runCatching { Fetch.getDefaultInstance().close() }
    }

    /** Runs the main looper (where Fetch reports) until [done] holds, for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 20 s without failing itself; the caller's assertions then report what was
        // not reached.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One more run delivers whatever was posted after done() turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun playback(): Notification? =
        shadowOf(App.instance.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** Play, pause and play again on Genesis 1 from the reader's audio bar, then "next" while it plays. */
    @Test
    fun readerPlaysPausesResumesAndMovesOneChapter() {
        val main = Screens.launchReader()
        main.findViewById<View>(R.id.playAudio).performClick()
        val playPause = main.findViewById<View>(R.id.play_pause)
        val progress = main.findViewById<SeekBar>(R.id.audio_play_progress)

        // With a 10 s track, about 3 s of play should put the bar near 30%.
        playPause.performClick()
        Screens.idle(3000)
        assertEquals("Genesis 1", title(playback()))
        // the notification opens the reader
        playback()!!.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(App.instance).nextStartedActivity.component!!.className)

        playPause.performClick()
        val paused = progress.progress
        // 20% leaves slack under the expected 30%.
        assertTrue(paused >= 20)
        Screens.idle(1000)
        // The unchanged value after another second shows playback really stopped.
        assertEquals(paused, progress.progress)
        playPause.performClick()
        Screens.idle(2000)
        assertTrue("paused at $paused%, now ${progress.progress}%", progress.progress > paused)

        main.findViewById<View>(R.id.nextFab).performClick()
        Screens.idle(1500)
        // The bar's title is compared exactly as the app writes it, which differs in spacing from
        // the notification title.
        assertEquals("Genesis  2", main.findViewById<TextView>(R.id.bottom_title).text.toString())
        assertEquals("Genesis 2", title(playback()))
        // Pauses playback so it does not keep running after the test.
        playPause.performClick()
    }

    /**
     * Only rows laid out as children are searched, so a book whose row is off screen gives null.
     */
    private fun rowStatus(screen: AudioDownloadActivity, book: String): String? {
        val list = screen.findViewById<RecyclerView>(R.id.audio_rv)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .find { it.findViewById<TextView>(R.id.short_name).text == book }
            ?.findViewById<TextView>(R.id.status_text)?.text?.toString()
    }

    private fun openDownloads(main: MainActivity): AudioDownloadActivity {
        main.findViewById<View>(R.id.download_audio).performClick()
        return Screens.follow(main, AudioDownloadActivity::class.java).also { Screens.idle(1000) }
    }

    /**
     * The !! fails the test if the book's row is not on screen.
     */
    private fun clickDownload(screen: AudioDownloadActivity, book: String) {
        val list = screen.findViewById<RecyclerView>(R.id.audio_rv)
        (0 until list.childCount).map { list.getChildAt(it) }
            .find { it.findViewById<TextView>(R.id.short_name).text == book }!!
            .findViewById<View>(R.id.dl_btn).performClick()
    }

    /** From the reader's audio bar: a book the server lacks fails, a finished one stays done and plays offline. */
    @Test
    fun downloadScreenShowsFailedAndKeepsFinishedBook() {
        val main = Screens.launchReader()
        main.findViewById<View>(R.id.playAudio).performClick()
        val first = openDownloads(main)
        clickDownload(first, "Genesis")
        clickDownload(first, "Mark")
        // Polls until both rows reach their final status or 20 s pass; the assertions below then
        // show which one did not.
        val end = System.currentTimeMillis() + 20_000
        while ((rowStatus(first, "Genesis") != "COMPLETED" || rowStatus(first, "Mark") != "FAILED") &&
            System.currentTimeMillis() < end) Screens.idle(100)
        assertEquals("COMPLETED", rowStatus(first, "Genesis"))
        assertEquals("FAILED", rowStatus(first, "Mark"))
        first.finish()

        // the downloader is opened anew, as after the app's process restarts
        Fetch.getDefaultInstance().close()
        val again = openDownloads(main)
        // The new downloader must report COMPLETED from what it stored, not from the old
        // instance's memory.
        assertEquals("COMPLETED", rowStatus(again, "Genesis"))
        again.finish()

        main.findViewById<View>(R.id.play_pause).performClick()
        Screens.idle(1000)
        // Playback of the finished Genesis comes from the local files, not the server.
        assertEquals("offline", main.findViewById<TextView>(R.id.download_status).text.toString())
        main.findViewById<View>(R.id.play_pause).performClick()
    }

    /**
     * Builds the same media list the adapter downloads for the row, to find its local files.
     */
    private fun chapters(item: AudioDownloadItem, adapter: AudioDownloadAdapter): List<MediaMetaData> =
        AudioHelper.helper.buildAudioList(ArrayList(), item.book, item.book.position, adapter.bible, item.book.part.position)

    @Test
    fun buildAudioListGivesOneMediaPerChapter() {
        App.instance.ensureInitialized()
        val bible = App.instance.readerState.getBible()!!
        val book = bible.parts[0].books[0]
        val list = AudioHelper.helper.buildAudioList(ArrayList(), book, 0, bible, 0)

        // One media per chapter, numbered from 1.
        assertEquals((1..book.chapterCount).toList(), list.map { it.chapter })
        assertTrue(list.all { it.groupId == book.hashCode() })
        // list[1] is chapter 2; the book at position 0 appears as 1 in the path.
        assertEquals("http://127.0.0.1:${server.address.port}/audio/en/Plain_Bible/1/2.mp3", list[1].mediaUrl)
        // The local file mirrors the URL path under filesDir/audioCache, without the extension.
        assertEquals(File(App.instance.filesDir, "audioCache/en/Plain_Bible/1/2"), list[1].localFile)
    }

    /** Clicks [button], then [action] in the confirmation it opens. */
    private fun confirm(button: View, action: DialogAction) {
        button.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(action).performClick()
    }

    /** On a list of 66 books the first part's buttons and then the second part's reach every row, the 40th too. */
    @Test
    fun partButtonsTogetherDownloadAndPauseEveryRowOfALongList() {
        // Opened directly, without the reader, so its adapter can be given a made-up list.
        val activity = Robolectric.buildActivity(AudioDownloadActivity::class.java).setup().get()
        val adapter = activity.adapter!!
        // as for a Bible of 66 books: the sample Bible's books over and over
        val books = adapter.items!!.map { it.book }
        // Row i takes book i modulo the sample Bible's book count, giving 66 rows from few books.
        adapter.items = ArrayList((0 until 66).map { AudioDownloadItem("", 0, books[it % books.size], false, null) })
        val firstPart = activity.findViewById<View>(R.id.dl_ot)
        val secondPart = activity.findViewById<View>(R.id.dl_nt)

        confirm(firstPart, DialogAction.POSITIVE)
        confirm(secondPart, DialogAction.POSITIVE)
        // The filter lists the indices of rows left without a status, so a failure names the rows
        // missed.
        assertEquals(emptyList<Int>(), adapter.items!!.indices.filter { adapter.items!![it].status == null })
        // NEUTRAL on the same confirmations pauses instead of downloading.
        confirm(firstPart, DialogAction.NEUTRAL)
        confirm(secondPart, DialogAction.NEUTRAL)
        assertEquals(emptyList<Int>(), adapter.items!!.indices.filter { adapter.items!![it].status != Status.PAUSED })
    }

    @Test
    fun downloadScreenDownloadsPausesAndDeletesBooks() {
        val activity = Robolectric.buildActivity(AudioDownloadActivity::class.java).setup().get()
        val adapter = activity.adapter!!
        val bible = adapter.bible!!
        // one row per book of the parts that have audio, none downloaded yet
        assertEquals(bible.parts.filter { it.selected }.sumOf { it.books.size }, adapter.itemCount)
        val first = adapter.items!![0]
        val second = adapter.items!![1]
        assertNull(first.status)
        // the screen attaches its progress listener 500 ms after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        adapter.downloadItem(first, 0)
        // Both the progress and the status are required, since progress can reach 100 before the
        // status changes.
        waitFor { first.progress == 100 && first.status == Status.COMPLETED }
        assertEquals(100, first.progress)
        // Each chapter's file holds the 4096 bytes the server sends.
        assertTrue(chapters(first, adapter).all { it.localFile!!.length() == 4096L })

        // pause and resume another book
        adapter.downloadItem(second, 1)
        // Paused straight after starting, and the status must already read PAUSED without running
        // the looper.
        adapter.pauseAll()
        assertEquals(Status.PAUSED, second.status)
        // The same call resumes the paused book.
        adapter.downloadItem(second, 1)
        waitFor { second.progress == 100 }
        assertTrue(chapters(second, adapter).all { it.localFile!!.exists() })

        // delete the first book's audio
        clearBook(bible, first.book)
        assertFalse(chapters(first, adapter).any { it.localFile!!.exists() })
        // The download's saved key is removed from preferences along with the files.
        assertFalse(App.instance.pref.contains(chapters(first, adapter)[0].requestKey))
    }
}
