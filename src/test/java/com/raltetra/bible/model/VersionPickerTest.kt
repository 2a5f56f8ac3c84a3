package com.raltetra.bible.model

import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import app.bible.core.BibleLoader
import com.raltetra.bible.ErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VersionPickerTest {
    private val activity by lazy {
        App.instance.ensureInitialized()
        Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
    }

    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun pickerListsInstalledBiblesAndAPickSetsTheReadersBible() {
        var picked: Bible? = null
        BibleVersionDialogs.showVersionPicker(activity, false, App.instance.bibles[0].name) { bible ->
            picked = bible
            App.instance.readerState.setBible(bible)
        }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.recyclerView
        assertEquals(App.instance.bibles.size, list.adapter!!.itemCount)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        assertEquals(App.instance.bibles[1].name, picked!!.name)
        assertEquals(App.instance.bibles[1].name, App.instance.readerState.getBible()!!.name)
    }

    @Test
    fun anImportedVersionCanBeDeleted() {
        val file = File(App.instance.cacheDir, "test.yes")
        file.writeText("name=TestVersion\ntitle=Test Version\n\n")
        VersionsActivity.importBible(file, activity)
        settle { App.instance.getRepository()!!.findEntry("TestVersion") != null }
        val entry = App.instance.getRepository()!!.findEntry("TestVersion")!!
        val bible = BibleLoader.getAvailableBibles().first { it.name == "TestVersion" }

        VersionsActivity.deleteVersion(activity, entry, bible, false)
        assertNull(App.instance.getRepository()!!.findEntry("TestVersion"))
        assertFalse(File(entry.path!!).exists())
    }

    @Test
    fun aFileThatIsNoModuleIsRefused() {
        val file = File(App.instance.cacheDir, "broken.zbl")
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        VersionsActivity.importBible(file, activity)
        settle { ShadowToast.getLatestToast() != null }
        assertEquals("Not a Bible file: broken.zbl", ShadowToast.getTextOfLatestToast())
        assertFalse(File(BibleStorage.getBiblesDir(), "broken.zbl").exists())
    }
}
