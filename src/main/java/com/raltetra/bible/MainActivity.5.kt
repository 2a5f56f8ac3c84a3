package com.raltetra.bible

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ari.AriCodec
import audio.MenuController
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.UiThreads
import com.raltetra.bible.model.VerseLinkParser
import com.raltetra.bible.util.LabeledSplitHandleButton
import com.raltetra.bible.util.SwipeLinearLayout
import com.raltetra.bible.widgets.AutoHideLinearLayout
import com.raltetra.bible.widgets.progressbar.CircleBarView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.tonyodev.fetch2.Request
import app.bible.core.BibleConverter
import dialogs.AlertBuilder
import errors.DownloadException
import reader.BibleStorage
import reader.Navigator
import reader.VerseAdapter
import reader.ViewIds
import status.DownloadStatus
import java.io.File
import java.util.concurrent.ExecutorService

class MainActivity : AppCompatActivity() {

    private lateinit var navigator: Navigator
    private val handler: MainHandler

    private var audioPlayer: MenuController? = null
    private var primaryAdapter: VerseAdapter? = null
    private var secondaryAdapter: VerseAdapter? = null

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomNavigation: BottomNavigationView? = null
    private var slidingMenu: SlidingMenu? = null

    private var titleText: TextView? = null
    private var bookTitleText: TextView? = null
    private var shortBookTitleText: TextView? = null
    lateinit var verseList: RecyclerView
    private var secondaryList: RecyclerView? = null
    private var bottomSheet: View? = null
    private var headerView: View? = null
    private var controlView: View? = null
    private var overlayView: View? = null
    private var splitView: View? = null
    private var splitHandle: LabeledSplitHandleButton? = null
    private var coverImage: ImageView? = null
    private var logoView: ImageView? = null
    private var prefs: SharedPreferences? = null
    private var isSecondaryActive: Boolean = false
    private var isLandscape: Boolean = false
    lateinit var highlightColors: IntArray

    // Message id the handler uses to restart audio after a chapter change.
    private val audioMessage: Int
    private val defaultThreshold: Float

    private val swipeListener: SwipeLinearLayout.DragListener
    private val executor: ExecutorService
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    private val marginBottom: Int
    private val bottomPadding: Int

    // Shows the audio controls when the bible and the current part have audio.
    private fun updateAudioState(): Boolean {
        val audioUrl = navigator.bible?.audioUrl
        if (!audioUrl.isNullOrBlank()) {
            val part = navigator.part
            if (part != null && part.hasAudio) {
                findViewById<ImageButton>(ViewIds.playAudio).visibility = View.VISIBLE
                findViewById<CircleBarView>(ViewIds.audio_progress_circular).visibility = View.VISIBLE
                refreshDownloadState()
                return true
            }
        }
        // Covers no audio URL, no part, and a part without audio; the control bar is hidden as
        // well.
        findViewById<ImageButton>(ViewIds.playAudio).visibility = View.GONE
        findViewById<CircleBarView>(ViewIds.audio_progress_circular).visibility = View.GONE
        findViewById<AutoHideLinearLayout>(ViewIds.audio_control).visibility = View.GONE
        return false
    }

    private fun resetSettings() {
        // The dialog cannot be cancelled, so it stays up until the reset finishes and dismisses it
        // on the UI thread.
        val dialog = AlertBuilder.AlertBuilderImpl(this).title("Processing....").progress(true, 100).cancelable(false).build()
        dialog.show()
        // Waits 1500 ms before removing the keys, then does the work off the UI thread.
        handler.postDelayed({
            BackgroundExecutor.execute {
                val editor = App.instance.prefs.edit()
                editor.remove(App.fontSizeKey)
                editor.remove(App.fontFaceKey)
                editor.remove(App.lineSpacingKey)
                editor.remove(App.themeKey)
                editor.remove(App.textColorKey)
                editor.remove(App.backgroundColorKey)
                editor.remove(App.marginKey)
                editor.remove(App.nightModeKey)
                // apply() writes asynchronously. The reset mark is set right after, without
                // waiting for the write to reach disk.
                editor.apply()
                App.instance.markSettingsReset(true)
                UiThreads.post {
                    dialog.dismiss()
                    onSettingsReset()
                }
            }
        }, 1500L)
    }

    // Shows whether the current chapter's audio is stored offline or streamed.
    private fun refreshDownloadState() {
        val downloadAudio = ViewIds.download_audio
        // Puts back the neutral refresh icon and clears the tag before the async lookup, so an
        // earlier chapter's state is not left showing while the answer is pending.
        findViewById<ImageView>(downloadAudio).clearColorFilter()
        findViewById<ImageView>(downloadAudio)
            .setImageResource(com.fynsystem.amharic_bible.R.drawable.ic_action_refresh_small)
        findViewById<ImageView>(downloadAudio).setTag(com.fynsystem.amharic_bible.R.id.id_attr_change_tag, null)
        BackgroundExecutor.execute {
            // Holds the media list lock for the whole lookup, so the list cannot change between
            // the first-item read and the index-based read.
            synchronized(navigator.mediaList) {
                // Only the first item is read here, for the preference keys; an empty list leaves
                // the refresh icon in place.
                val data = navigator.mediaList.firstOrNull()
                if (data != null) {
                    val mediaKey = data.d
                    val mediaFlagKey = data.e
                    val player = audioPlayer
                    if (player != null) {
                        var request: Request? = null
                        val currentRequest = player.currentRequest
                        if (currentRequest != null) {
                            request = currentRequest
                        } else if (navigator.mediaList.size > navigator.chapter - 1) {
                            val item = navigator.mediaList.getOrNull(navigator.chapter - 1)
                            if (item != null) {
                                request = player.createRequest(item, false)
                            }
                        }
                        if (request != null) {
                            try {
                                val req: Request = request
                                player.fetch.getDownload(req.id) { download ->
                                    UiThreads.post {
                                        if (download?.status == DownloadStatus.COMPLETED) {
                                            findViewById<ImageView>(downloadAudio)
                                                .setImageResource(com.fynsystem.amharic_bible.R.drawable.ic_action_done_small)
                                            findViewById<ImageView>(downloadAudio)
                                                .setTag(com.fynsystem.amharic_bible.R.id.id_attr_change_tag,
                                                    com.fynsystem.amharic_bible.R.drawable.ic_action_done_small)
                                            findViewById<ImageView>(downloadAudio).clearColorFilter()
                                            findViewById<TextView>(ViewIds.download_status).text = "offline"
                                        } else {
                                            player.fetch.getFetchGroup(req.groupId) { group ->
                                                showAudioGroupState(mediaKey, mediaFlagKey, group)
                                            }
                                        }
                                    }
                                }
                            } catch (e: DownloadException) {
                                findViewById<ImageView>(downloadAudio)
                                    .setImageResource(com.fynsystem.amharic_bible.R.drawable.ic_download_small)
                                findViewById<ImageView>(downloadAudio)
                                    .setTag(com.fynsystem.amharic_bible.R.id.id_attr_change_tag,
                                        com.fynsystem.amharic_bible.R.drawable.ic_download_small)
                                val localPrefs = prefs
                                // A stored value of 1 for the media key, or a true flag, tints the
                                // download icon. When the key is missing, the default of 2 leaves
                                // it untinted.
                                if ((localPrefs?.getInt(mediaKey, 2) ?: 2) == 1 || App.instance.prefs.getBoolean(mediaFlagKey, false)) {
                                    findViewById<ImageView>(downloadAudio)
                                        .setColorFilter(ContextCompat.getColor(App.instance,
                                            com.fynsystem.amharic_bible.R.color.md_deep_orange_700), PorterDuff.Mode.SRC_IN)
                                } else {
                                    findViewById<ImageView>(downloadAudio).clearColorFilter()
                                }
                                findViewById<TextView>(ViewIds.download_status).text = "streaming online"
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openVerse(verse: Int) {
        selectVerse(verse.toString(), true)
    }

    private fun loadChapterVerses(verse: Int, scrollToTop: Boolean) {
        // The list is built on the calling thread; only the display step is posted to the UI
        // thread.
        val isProtected = navigator.bible?.isPasswordRequired ?: false
        val verses = if (isProtected) {
            buildVerseList(navigator.bible)
        } else {
            readBibleVerses(navigator.bible)
        }
        UiThreads.post { showChapterVerses(verses, isProtected, verse, scrollToTop) }
    }

    private fun showChapterVerses(verses: ArrayList<Verse>, isProtected: Boolean, verse: Int, scrollToTop: Boolean) {
        val adapter = primaryAdapter
        if (adapter != null) {
            val unlocked = navigator.bible?.isUnlocked == true
            val hasStore = navigator.bible?.store != null
            // Protected bibles get the encoded position of the chapter's start (verse 0); others
            // use 0.
            val position = if (isProtected) {
                AriCodec.encode(navigator.bookIndex(), navigator.chapter, 0)
            } else {
                0
            }
            adapter.setVerses(verses, unlocked, hasStore, position, navigator.bible)
        }
        if (verse > 0) {
            // The delay lets the list take the new verses before the selection scrolls to one.
            verseList.postDelayed({ selectVerse(verse.toString(), true) }, 150L)
        } else if (scrollToTop) {
            verseList.j1(0)
        }
        val book = navigator.book
        if (book != null) {
            bookTitleText?.text = StringBuilder().append(book.name).append("  ").append(navigator.chapter).toString()
            shortBookTitleText?.text = StringBuilder().append(book.shortName).append("  ").append(navigator.chapter).toString()
        }
        bottomSheetBehavior?.I0(5)
        refreshChapterUi()
        // Drops any pending audio restart from an earlier chapter change, so only the latest
        // chapter can restart playback.
        handler.removeMessages(audioMessage)
        if (updateAudioState()) {
            val player = audioPlayer
            if (player != null) {
                // When nothing is playing, the playlist is only loaded and the chapter's track
                // selected; false keeps it from starting.
                if (!player.isPlaying() && !App.isAudioActive()) {
                    if (navigator.bible?.isAudioEnabled == true) {
                        player.setPlaylist(navigator.mediaList)
                        player.selectTrack(navigator.chapter - 1, false)
                    }
                } else {
                    // Playback of another chapter is stopped, and the handler restarts audio 300
                    // ms later for the new chapter.
                    if (player.currentIndex() != navigator.chapter - 1) {
                        player.stop()
                        handler.sendEmptyMessageDelayed(audioMessage, 300L)
                    }
                }
            }
            refreshDownloadState()
        } else {
            // No audio for this chapter, so the app-wide audio-active flag is cleared.
            App.setAudioActive(false)
        }
    }

    private fun handleIntent(intent: Intent): Boolean {
        // The launch flag extra wins over any VIEW data in the same intent.
        if (intent.getBooleanExtra(launchFlagExtra, false)) {
            handleLaunchFlag()
            return true
        }
        val action = intent.action
        val data = intent.data
        if ("android.intent.action.VIEW" == action && data != null) {
            val lastPathSegment = data.lastPathSegment
            if (lastPathSegment != null) {
                val verse = VerseLinkParser.parse(lastPathSegment, navigator)
                // A parser result of -1 means the link named no usable verse, and the intent
                // counts as not handled.
                if (verse == -1) {
                    return false
                }
                // The 200 ms delay gives the adapter time to hold the chapter before the lookup
                // runs.
                verseList.postDelayed({
                    val found = primaryAdapter?.findVerse(verse.toString()) ?: -1
                    // Falls back to the raw verse number when the adapter has no match for it.
                    scrollToVerse(if (found > -1) found else verse, verseList, primaryAdapter, true)
                }, 200L)
                return true
            }
        }
        return false
    }

    companion object {

        // App-private files on Android 10 and later, shared storage before.
        var storageDir: File = if (Build.VERSION.SDK_INT > 28) {
            App.instance.filesDir
        } else {
            Environment.getExternalStorageDirectory()
        }
            private set

        val labelOne: String
        private val launchFlagExtra: String

        fun applyBibleKey(it: Bible) {
            // Converts only when a password is required and an encrypted key is present, then
            // saves the bible with its new key to its store.
            if (it.isPasswordRequired && it.encryptedKey != null) {
                val entry = it.encryptedKey!!
                it.key = BibleConverter.convert(entry)
                BibleStorage.save(it, it.store)
            }
        }

        fun newIntent(con: Context): Intent {
            val intent = Intent(con, MainActivity::class.java)
            // With both flags, an existing instance at the top is reused and any activities above
            // it are cleared, rather than stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }
}
