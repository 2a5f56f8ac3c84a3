/*
 * Shows saved highlight and note rows from the app database in a list, and lets the user select
 * rows to delete them, open one verse in the reader, or edit its note. refreshAdapter runs
 * loadVerses with currentQuery on a background thread and passes the resulting list to the adapter
 * on the UI thread. The selection lives in the adapter's selected map, keyed by list position. An
 * adapter listener calls updateFabVisibility on each change, so the buttons follow the selection.
 * The toolbar toggle swaps currentQuery between the notes and highlights queries and reloads the
 * list.
 */
package com.raltetra.bible

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bible.VerseAdapter2
import app.bible.extractVerseNumber
import app.bible.core.BibleConverter
import app.bible.getAppDatabase
import com.fynsystem.amharic_bible.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.ConcurrentModificationException

class NoteVieweActivity : BaseActivity() {

    companion object {
        private const val TitleKey = "note.viewer.title"
        private const val SqlQueryKey = "note.viewer.sql.query"
    }

    private var toolbar: Toolbar? = null
    private var notesRecycler: RecyclerView? = null
    private var adapter: VerseAdapter2? = null
    private var fab: FloatingActionButton? = null

    private var fabSelectAll: FloatingActionButton? = null
    private var openFab: FloatingActionButton? = null
    private var noteFab: FloatingActionButton? = null

    /**
     * Matches rows whose note is non-null and not blank after trimming. Rows come newest id first,
     * and at most 2000 are returned.
     */
    private var notesQuery = "SELECT * FROM highlights WHERE trim(note) <>'' AND note IS NOT NULL ORDER BY id DESC LIMIT 2000;"
    /**
     * Matches rows with a highlight value that is neither empty nor '0', or with a non-empty col3.
     * It uses the same ordering and the same 2000-row cap as the notes query.
     */
    private var highlightsQuery = "SELECT * FROM highlights WHERE (highlight <>'' AND highlight IS NOT '0') OR (col3 <> '' AND col3 IS NOT NULL) ORDER BY id DESC LIMIT 2000;"
    // Query used to load the list; switched between notes and highlights from the menu
    var currentQuery = highlightsQuery
        private set
    private var notesLabel = "Notes"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_viewe)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.highlights)
        handleIntent(intent)

        // Inside apply, the bare adapter is the RecyclerView's own. The also block stores the same
        // instance in this activity's field, so both refer to one adapter.
        notesRecycler = (findViewById<View>(R.id.notesRecycler) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@NoteVieweActivity, LinearLayoutManager.VERTICAL, false)
            adapter = VerseAdapter2(this@NoteVieweActivity, null).also {
                this@NoteVieweActivity.adapter = it
            }
        }

        noteFab = findViewById<View>(R.id.noteFab) as FloatingActionButton
        fab = findViewById<View>(R.id.fab) as FloatingActionButton
        fabSelectAll = findViewById<View>(R.id.fabSelectAll) as FloatingActionButton
        openFab = findViewById<View>(R.id.open) as FloatingActionButton

        noteFab?.setOnClickListener(this::openNoteEditor)
        fab?.setOnClickListener(this::onDeleteClicked)
        fabSelectAll?.setOnClickListener(this::onSelectAllClick)
        openFab?.setOnClickListener(this::onOpenVerseClick)

        // The load is asynchronous, so the list fills after onCreate returns. The direct call on
        // the last line sets the buttons for the selection as it stands now.
        refreshAdapter()
        adapter?.addListener {
            updateFabVisibility()
        }
        updateFabVisibility()
    }

    /**
     * This only acts when the adapter reports a selectedVerse. That verse is handed to
     * NoteActivity through App.setLastVerse rather than an intent extra. The selection is cleared
     * whether or not a verse was selected.
     */
    private fun openNoteEditor(view: View) {
        adapter?.selectedVerse?.let { verse ->
            val intent = Intent(this, NoteActivity::class.java)
            App.instance.setLastVerse(verse)
            startActivityForResult(intent, requestCode)
        }
        adapter?.selected?.clear()
    }

    private fun onDeleteClicked(view: View) {
        deleteSelectedHighlights()
    }

    /**
     * This toggles select-all. With 3 of 5 rows selected, positions 0 to 4 are all marked. With 5
     * of 5 selected, the selection is cleared. The !! calls throw if the adapter is already null.
     */
    private fun onSelectAllClick(view: View) {
        val selected = adapter?.selected!!.size()
        val count = adapter?.itemCount!!
        if (selected < count) {
            for (i in 0 until count) {
                adapter?.selected?.put(i, true)
            }
        } else {
            adapter?.selected?.clear()
        }
        updateFabVisibility()
        adapter?.notifyDataSetChanged()
    }

    /**
     * This points the shared reader state at the verse's bible, part, book and chapter. It runs
     * the reader's onReady callback if one is set, then opens MainActivity with the verse number
     * as an extra. An empty verseNum is first filled from the verse text and stored back on the
     * verse.
     */
    private fun onOpenVerseClick(view: View) {
        val verse = adapter?.selectedVerse ?: return
        val reader = App.instance.readerState
        val bible = App.instance.findBible(verse.bibleName)
        reader.setBible(bible)
        reader.setPosition(verse.partIndex, verse.bookIndex, verse.chapter)
        reader.getOnReady()?.invoke()
        val intent = MainActivity.createIntent(this)
        if(verse.verseNum.isEmpty())
            verse.verseNum = verse.verse.extractVerseNumber()
        intent.putExtra(MainActivity.EXTRA_KEY, verse.verseNum)
        startActivity(intent)
    }

    /**
     * Delete and select-all show whenever at least one row is selected. Open and note show only
     * for exactly one. For example, with 2 rows selected only delete and select-all are visible.
     */
    private fun updateFabVisibility() {
        adapter ?: return
        if (adapter!!.selectedCount > 0) {
            fab?.show()
            if (adapter!!.selectedCount == 1) {
                openFab?.show()
                noteFab?.show()
            } else {
                openFab?.hide()
                noteFab?.hide()
            }
            fabSelectAll?.show()
        } else {
            fab?.hide()
            openFab?.hide()
            noteFab?.hide()
            fabSelectAll?.hide()
        }
    }

    /**
     * This runs off the main thread. Each selected position is mapped to its verse, and rows are
     * deleted by matching verse text, chapter, book and part, so every row sharing those four
     * values is removed. After the database is closed, the selection is cleared on the UI thread
     * and the list reloads.
     */
    private fun deleteSelectedHighlights() {
        doAsync {
            this@NoteVieweActivity.getAppDatabase().use {
                adapter?.selected?.let { keys ->
                    // Fail if the selection changes while it is being walked
                    val size = keys.size()
                    for (i in 0 until size) {
                        // The loop bound is fixed at the start. If the selection's size changes
                        // mid-loop, this throws rather than reading stale keys.
                        if (size != keys.size()) throw ConcurrentModificationException()
                        val key = keys.keyAt(i)
                        val verse = adapter?.getVerse(key)
                        if (verse != null) {
                            delete(
                                "highlights",
                                "verse = ? AND chapter = ? AND bookIndex = ? AND partIndex = ?",
                                arrayOf(verse.verse, verse.chapter.toString(), verse.bookIndex.toString(), verse.partIndex.toString())
                            )
                        }
                    }
                }
            }
            uiThread { adapter?.selected?.clear() }
            refreshAdapter()
        }
    }

    /**
     * After onDestroy nulls the adapter, the UI-thread step does nothing.
     */
    private fun refreshAdapter() {
        doAsync {
            val verses = loadVerses()
            uiThread {
                adapter?.setVerses(verses)
            }
        }
    }

    /**
     * getColumnIndex returns -1 for a missing column. The annotation only silences lint about
     * that.
     */
    @SuppressLint("Range")
    private fun loadVerses(): ArrayList<Verse> {
        val verses = ArrayList<Verse>()
        getAppDatabase().use {
            // A null cursor leaves the use block early, so an empty list is returned.
            val c = rawQuery(currentQuery, null, null) ?: return@use
            if (c.moveToFirst()) {
                do {
                    val verseNumber = c.getString(c.getColumnIndex("verseNum"))
                    val verseTxt = c.getString(c.getColumnIndex("verse"))
                    val chapterNum = c.getInt(c.getColumnIndex("chapter"))
                    val bookIndex = c.getInt(c.getColumnIndex("bookIndex"))
                    val partIndex = c.getInt(c.getColumnIndex("partIndex"))
                    val bibleName = c.getString(c.getColumnIndex("bible_name"))
                    val col2 = c.getString(c.getColumnIndex("col2"))

                    val verse = Verse(verseNumber, verseTxt, chapterNum, true, bookIndex, partIndex, bibleName, col2)
                    verse.highlightColor = c.getInt(c.getColumnIndex("highlight"))
                    verse.note = c.getString(c.getColumnIndex("note"))
                    verse.titleCategory = c.getString(c.getColumnIndex("title"))
                    // The time column must hold a numeric string, because toLong throws on
                    // anything else.
                    verse.dateAdded = c.getString(c.getColumnIndex("time")).toLong()

                    val bible = App.instance.findBible(verse.bibleName)
                    // This flag is true only when the verse's bible is found and requires a
                    // password.
                    verse.iSyesBible = bible != null && bible.isPasswordRequired()
                    BibleConverter.parseHighlights(c.getString(c.getColumnIndex("col3")), verse.highlights, true)
                    verses.add(verse)
                } while (c.moveToNext())
            }
            c.close()
        }
        return verses
    }

    override fun onResume() {
        super.onResume()
        // This redraws from the adapter's current list. It does not query the database again.
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_note_viewe, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Detaching and dropping the adapter makes pending background callbacks that use adapter?.
        // into no-ops.
        notesRecycler?.adapter = null
        adapter = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
        refreshAdapter()
    }

    private fun handleIntent(intent: Intent?) {

    }

    /**
     * The item's title names the mode to switch to. If it reads the notes string, the toolbar
     * shows Notes, the item is relabelled Highlights and notes are loaded; otherwise the reverse.
     * The screen starts on highlights, set in onCreate.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_toggle) {
            if (item.title == getString(R.string.notes)) {
                supportActionBar?.title = item.title
                item.title = getString(R.string.highlights)
                currentQuery = notesQuery
                refreshAdapter()
            } else {
                supportActionBar?.title = item.title
                item.title = getString(R.string.notes)
                currentQuery = highlightsQuery
                refreshAdapter()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This is the request code passed with the NoteActivity launch in openNoteEditor.
     */
    private val requestCode = 358
}
