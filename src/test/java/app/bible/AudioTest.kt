package app.bible

import android.os.Looper
import com.raltetra.bible.App
import com.raltetra.bible.AudioDownloadActivity
import com.sun.net.httpserver.HttpServer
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
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioTest {

    private lateinit var server: HttpServer

    /** A local audio server: every chapter is a made-up 4 KB file. */
    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = ByteArray(4096) { it.toByte() }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        App.instance.pref.edit()
            .putString(AudioHelper.PREF_AUDIO_BASE_URL, "http://127.0.0.1:${server.address.port}/audio/").apply()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /** Runs the main looper (where Fetch reports) until [done] holds, for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chapters(item: AudioDownloadItem, adapter: AudioDownloadAdapter): List<MediaMetaData> =
        AudioHelper.helper.buildAudioList(ArrayList(), item.book, item.book.position, adapter.bible, item.book.part.position)

    @Test
    fun buildAudioListGivesOneMediaPerChapter() {
        App.instance.ensureInitialized()
        val bible = App.instance.readerState.getBible()!!
        val book = bible.parts[0].books[0]
        val list = AudioHelper.helper.buildAudioList(ArrayList(), book, 0, bible, 0)

        assertEquals((1..book.chapterCount).toList(), list.map { it.chapter })
        assertTrue(list.all { it.groupId == book.hashCode() })
        assertEquals("http://127.0.0.1:${server.address.port}/audio/en/Plain_Bible/1/2.mp3", list[1].mediaUrl)
        assertEquals(File(App.instance.filesDir, "audioCache/en/Plain_Bible/1/2"), list[1].localFile)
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
        waitFor { first.progress == 100 && first.status == Status.COMPLETED }
        assertEquals(100, first.progress)
        assertTrue(chapters(first, adapter).all { it.localFile!!.length() == 4096L })

        // pause and resume another book
        adapter.downloadItem(second, 1)
        adapter.pauseAll()
        assertEquals(Status.PAUSED, second.status)
        adapter.downloadItem(second, 1)
        waitFor { second.progress == 100 }
        assertTrue(chapters(second, adapter).all { it.localFile!!.exists() })

        // delete the first book's audio
        clearBook(bible, first.book)
        assertFalse(chapters(first, adapter).any { it.localFile!!.exists() })
        assertFalse(App.instance.pref.contains(chapters(first, adapter)[0].requestKey))
    }
}
