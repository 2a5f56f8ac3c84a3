/*
 * Robolectric tests of Bible version handling. They cover the picker over installed Bibles, the
 * tick on the versions screen, and downloading, deleting and importing modules. Offered versions
 * come from a local HttpServer whose versions.json URL is written into the app preferences. A test
 * then launches the reader, waits until versions_update_data.json is written, and opens the picker
 * from the Bible name on the reading screen. Background work is awaited with settle, and each
 * RecyclerView is measured and laid out by hand before its rows are looked up.
 */
package com.raltetra.bible.model

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.ErrorActivity
import com.raltetra.bible.Screens
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class VersionPickerTest {
    /**
     * Lazy, so the app is initialised and an ErrorActivity set up only in tests that need a host
     * activity.
     */
    private val activity by lazy {
        App.instance.ensureInitialized()
        Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
    }

    /**
     * Same waiting loop as in the widget tests: 100 ms main-looper steps for up to 20 seconds,
     * with no failure on timeout.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A local versions server offering [names], each as a small module; [before] runs ahead of each answer. */
    private fun serveVersions(vararg names: String, before: (String) -> Unit = {}): HttpServer {
        // Port 0 makes the system choose a free port, and base reads the chosen port back from the
        // bound address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/").removeSuffix(".yes")
            // For /Upper.yes the name is "Upper", and for /versions.json it stays "versions.json",
            // since only ".yes" is stripped. before runs on the server thread ahead of writing, so
            // a blocking before holds back that one answer.
            before(name)
            val body = (if (name == "versions.json") names.joinToString(",", "[", "]") {
                """{"presetName":"$it","key":"$it","name":"$it","title":"$it","description":"A test","url":"$base/$it.yes","modifyTime":1}"""
            } else "name=$name\ntitle=$name\ndescription=A test\n\n").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool lets one request wait inside before while the other requests are still
        // answered.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // apply updates the in-memory preferences at once, so the app sees this URL on its next
        // read.
        App.instance.pref.edit().putString(App.PREF_VERSION_UPDATES_URL, "$base/versions.json").apply()
        return server
    }

    @Test
    fun pickerListsInstalledBiblesAndAPickSetsTheReadersBible() {
        var picked: Bible? = null
        // The callback records the pick and also sets it as the reader's Bible, so both can be
        // checked afterwards.
        BibleVersionDialogs.showVersionPicker(activity, false, App.instance.bibles[0].name) { bible ->
            picked = bible
            App.instance.readerState.setBible(bible)
        }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.recyclerView
        assertEquals(App.instance.bibles.size, list.adapter!!.itemCount)
        // A RecyclerView with no size binds no rows, so findViewHolderForAdapterPosition would
        // return null without this measure and layout.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // Row 1 is clicked, so both the recorded pick and the reader's Bible must be bibles[1].
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        assertEquals(App.instance.bibles[1].name, picked!!.name)
        assertEquals(App.instance.bibles[1].name, App.instance.readerState.getBible()!!.name)
    }

    @Test
    fun aPickedRowOfTheVersionsScreenTakesTheTickFromThePreviousOne() {
        App.instance.ensureInitialized()
        val screen = Robolectric.buildActivity(VersionsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.versions_list)
        // Without an animator, changes are applied on the next layout, so ticked reads the rebound
        // rows at once.
        list.itemAnimator = null
        settle { list.adapter!!.itemCount > 1 }
        fun row(position: Int): View {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 3000)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        // A row counts as ticked when its short_name has an end drawable; index 2 of the relative
        // compound drawables is the end one.
        fun ticked(position: Int) = TextViewCompat.getCompoundDrawablesRelative(row(position).findViewById(R.id.short_name))[2] != null

        row(0).performClick()
        assertTrue(ticked(0))
        row(1).performClick()
        assertTrue(ticked(1))
        // The tick moves to the new row rather than being added to it.
        assertFalse(ticked(0))
    }

    @Test
    fun aVersionFromTheServerIsListedDownloadedAndDeletedLeavingNoDuplicateRow() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/versions.json")
                """[{"presetName":"TestVersion","key":"TestVersion","name":"Testing","title":"Test Version","description":"A test","url":"$base/TestVersion.yes","modifyTime":1}]"""
            else "name=TestVersion\ntitle=Test Version\ndescription=A test\n\n").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            App.instance.pref.edit().putString(App.PREF_VERSION_UPDATES_URL, "$base/versions.json").apply()
            val main = Screens.launchReader()
            // The reader fetches the version list on its own; the test waits until it has been
            // saved.
            settle { File(App.instance.filesDir, "versions_update_data.json").length() > 0 }

            // the Bible's name on the reading screen opens the picker
            main.findViewById<View>(R.id.fakeSpinners).performClick()
            // This is the picker opened by clicking the Bible name on the reading screen.
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val list = dialog.recyclerView
            list.itemAnimator = null // as with animations off in the device's settings: rows show at once
            fun rows(): List<View> {
                list.measure(0, 0)
                list.layout(0, 0, 1000, 3000)
                return (0 until list.childCount).map { list.getChildAt(it) }
            }
            fun names() = rows().map { it.findViewById<TextView>(R.id.long_name).text.toString() }
            // single fails unless exactly one row is labelled "Testing", the offered entry's name
            // (its key is TestVersion).
            fun row() = rows().single { it.findViewById<TextView>(R.id.long_name).text == "Testing" }
            settle { list.adapter!!.itemCount > 0 }
            row().findViewById<View>(R.id.dl_btn).performClick()
            // A download counts as finished once the row's progress view is GONE.
            settle { row().findViewById<View>(R.id.dl_progress).visibility == View.GONE }
            // The repository entry is looked up by key, and its path must point to an existing
            // file.
            val entry = App.instance.getRepository()!!.findEntry("TestVersion")!!
            assertTrue(File(entry.path!!).exists())

            // "SEND" switches the list to edit mode; the downloaded version is deleted
            dialog.getActionButton(DialogAction.NEGATIVE).performClick()
            // After the mode switch, the Testing row's delete button is clicked, and the
            // confirmation dialog that follows is accepted.
            row().findViewById<View>(R.id.delete_btn).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            val after = names()
            // The laid-out rows must match the item count and hold no name twice.
            assertEquals(list.adapter!!.itemCount, after.size)
            assertEquals(after.distinct(), after)
            assertFalse("Testing" in after)
            assertNull(App.instance.getRepository()!!.findEntry("TestVersion"))
            assertFalse(File(entry.path!!).exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun deletingAVersionAboveTheOpenOneKeepsTheOpenOneProtected() {
        val server = serveVersions("Upper", "Lower")
        try {
            val main = Screens.launchReader()
            settle { File(App.instance.filesDir, "versions_update_data.json").length() > 0 }
            fun picker(): MaterialDialog {
                main.findViewById<View>(R.id.fakeSpinners).performClick()
                val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
                dialog.recyclerView.itemAnimator = null
                settle { dialog.recyclerView.adapter!!.itemCount > 0 }
                return dialog
            }
            // Finds the laid-out row whose long_name equals name, failing if there is none or more
            // than one.
            fun MaterialDialog.row(name: String): View {
                recyclerView.measure(0, 0)
                recyclerView.layout(0, 0, 1000, 3000)
                return (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }.single { it.findViewById<TextView>(R.id.long_name).text == name }
            }
            var dialog = picker()
            // Each version counts as installed only when both its progress view and its download
            // button are GONE.
            for (name in listOf("Upper", "Lower")) {
                dialog.row(name).findViewById<View>(R.id.dl_btn).performClick()
                // installed: neither the progress nor the download button shows any more
                settle { dialog.row(name).let { it.findViewById<View>(R.id.dl_progress).visibility == View.GONE && it.findViewById<View>(R.id.dl_btn).visibility == View.GONE } }
            }
            // "Lower" is opened; then "Upper", listed above it, is deleted
            dialog.row("Lower").performClick()
            // picker() clicks the Bible name again and returns the newest dialog with its rows
            // loaded.
            dialog = picker()
            dialog.getActionButton(DialogAction.NEGATIVE).performClick()
            // In edit mode, Upper, listed above the opened Lower, is deleted and the deletion
            // confirmed.
            dialog.row("Upper").findViewById<View>(R.id.delete_btn).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            // the open version still may not be deleted
            dialog.row("Lower").findViewById<View>(R.id.delete_btn).performClick()
            // Deleting Lower must now give a refusal rather than a confirmation, even though the
            // row positions shifted.
            val refusal = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(refusal.contentView!!.text.startsWith("This version/translation is currently opened"))
            // The refusal hides its positive button, so there is nothing to confirm.
            assertEquals(View.GONE, refusal.getActionButton(DialogAction.POSITIVE).visibility)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aVersionDeletedWhileTheLastRowDownloadsLeavesTheListWorking() {
        val later = CountDownLatch(1)
        // Only the answer for Later.yes waits on the latch; versions.json and Testing are answered
        // at once.
        val server = serveVersions("Testing", "Later") { if (it == "Later") later.await() }
        try {
            val main = Screens.launchReader()
            settle { File(App.instance.filesDir, "versions_update_data.json").length() > 0 }
            main.findViewById<View>(R.id.fakeSpinners).performClick()
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val list = dialog.recyclerView
            list.itemAnimator = null
            fun row(name: String): View {
                list.measure(0, 0)
                list.layout(0, 0, 1000, 3000)
                return (0 until list.childCount).map { list.getChildAt(it) }.single { it.findViewById<TextView>(R.id.long_name).text == name }
            }
            settle { list.adapter!!.itemCount > 0 }
            row("Testing").findViewById<View>(R.id.dl_btn).performClick()
            // Testing must be fully installed before it can be deleted below.
            settle { row("Testing").let { it.findViewById<View>(R.id.dl_progress).visibility == View.GONE && it.findViewById<View>(R.id.dl_btn).visibility == View.GONE } }

            // the last row's download is under way while the version above it is deleted
            row("Later").findViewById<View>(R.id.dl_btn).performClick()
            // Later's download now waits on the server while edit mode is entered and Testing is
            // deleted.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick()
            row("Testing").findViewById<View>(R.id.delete_btn).performClick()
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            // Releases the held answer so Later's download can finish after the deletion.
            later.countDown()
            settle { App.instance.getRepository()!!.findEntry("Later") != null }
            // After the entry appears, a short sleep and a full idle let the main-thread work
            // posted by the finished download run before the row is checked.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(App.instance.getRepository()!!.findEntry("Testing"))
            // The Later row must still be found exactly once and shown.
            assertEquals(View.VISIBLE, row("Later").visibility)
        } finally {
            // Counting down again frees a server thread still waiting if the test failed early; on
            // a latch already at zero it has no effect.
            later.countDown()
            server.stop(0)
        }
    }

    @Test
    fun aFileThatIsNoModuleIsRefused() {
        val file = File(App.instance.cacheDir, "broken.zbl")
        // Four bytes that are no module, under a name with a Bible file extension.
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        VersionsActivity.importBible(file, activity)
        // Import reports through a toast from background work, so the test waits for it.
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("Not a Bible file: broken.zbl", ShadowToast.getTextOfLatestToast())
        // A refused file must not be copied into the Bibles directory.
        assertFalse(File(BibleStorage.getBiblesDir(), "broken.zbl").exists())
    }
}
