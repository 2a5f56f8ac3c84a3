/*
 * Shows one saved Title as a list of verses and lets the user delete, select, open, annotate,
 * rename or remove it. A Title arrives either as an index into App.instance.titles or as a JSON
 * file named by the intent's data URI, and its verses are handed to a VerseAdapter2. Selection
 * changes reported by the adapter drive which floating buttons are visible, and those buttons act
 * on the adapter's selection. Any edit to the verse list, its notes or its name is persisted
 * through App.instance.saveTitle.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fynsystem.amharic_bible.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.GsonBuilder
import app.bible.BibleParser
import app.bible.VerseAdapter2
import app.bible.extractVerseNumber
import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.editText
import java.io.File
import java.util.ConcurrentModificationException

class TitleViewer : BaseActivity() {

    private var toolbar: Toolbar? = null
    private var notesRecycler: RecyclerView? = null
    private var adapter: VerseAdapter2? = null
    private var fab: FloatingActionButton? = null

    private var fabSelectAll: FloatingActionButton? = null
    private var openFab: FloatingActionButton? = null
    private var noteFab: FloatingActionButton? = null
    /**
     * The Title being shown; deleteSelectedVerses removes entries from its verses list in place,
     * so the adapter and the saved copy see the same list.
     */
    private var title: Title? = null

	
	/**
	 * Tags the NoteActivity launch so onActivityResult handles only results coming back from that
	 * screen.
	 */
	private val requestCode = 837
	
	private var notesQuery: String =
		"SELECT * FROM highlights WHERE trim(note) IS NOT '' AND note IS NOT NULL ORDER BY id DESC LIMIT 300;"
	private var notesLabel: String = "Notes"
	
	private fun ensureLoaded(){
		// Runs the app initialization when it has not yet run or left no navigator, before
		// App.instance.readerState is used to open a verse.
		if (!App.instance.isInitialized||App.instance.navigator==null){
			App.instance.initialize(true)
		}
	}
	private fun deleteSelectedVerses() {
		adapter?.let { adapt ->
			adapt.selected?.let { selected ->
				val size = selected.size()
				// every removal shifts the following verse indices one place to the left
				var removedCount = 0
				// Keys come back in ascending order, so each earlier removal shifts the later
				// targets down by exactly removedCount.
				for(x in 0..(size-1)){
					// Aborts if the selection changes size while the loop walks it by position.
					if(size != selected.size())
						throw ConcurrentModificationException()
					
					val index = selected.keyAt(x)
					val checked = selected.valueAt(x)
					if(checked){
						// With verses 2 and 5 selected, 2 is removed first (removedCount becomes 1), so
						// the old verse 5 now sits at index 4.
						val shiftedIndex = index - removedCount
						// Skips any target that would fall before the start of the list after
						// shifting.
						if(shiftedIndex<0)
							continue
						if(title?.verses?.size!!>shiftedIndex){
							title?.verses?.removeAt(shiftedIndex)
							removedCount++
						}
					}
				}
			}
		}
		// Selection is cleared because its positions no longer match the shortened list.
		adapter?.selected?.clear()
		adapter?.notifyDataSetChanged()
		title?.let { App.instance.saveTitle(it, null, true) }
	}
	private fun onSelectAllClick(v: View){
		// Selection that covers fewer positions than the list selects every position; otherwise
		// the whole selection is cleared, so the button toggles.
		val selected = adapter?.selected?.size()!!
		val total = adapter?.itemCount!!
		if(selected < total){
			adapter?.itemCount!!.let{ count ->
				for(i in 0 until count){
					adapter?.selected?.put(i,true)
				}
			}
		}else {
			adapter?.selected?.clear()
		}
		updateFabVisibility()
		adapter?.notifyDataSetChanged()
	}
	private fun onOpenVerseClick(v: View){
		adapter?.selectedVerse?.let{ verse ->
			ensureLoaded()
			val verseBible = App.instance.findBibleExact(verse.bibleName)
			// The reader's Bible changes only when the verse's Bible is found and differs by name;
			// the onReady callback then runs before the position is set.
			if (verseBible!=null&&App.instance.readerState.bible?.name!=verseBible.name){
				App.instance.readerState.setBible(verseBible)
				App.instance.readerState.getOnReady()?.invoke()
			}
			App.instance.readerState.setPosition(verse.partIndex,verse.bookIndex,verse.chapter)
			MainActivity.createIntent(this).apply {
				// When no verse number is stored, it is pulled from the verse text and kept on the
				// verse before being passed to MainActivity.
				if(verse.verseNum.isNullOrEmpty())
					verse.verseNum = verse.verse.extractVerseNumber()
				putExtra(MainActivity.EXTRA_KEY,verse.verseNum)
				startActivity(this)
			}
		}
	}
	private fun openNoteForVerse(view: View) {
		val intent = Intent(this, NoteActivity::class.java).putExtra(NoteActivity.getNonDbFlagKey(), true)
		val selectedVerse = adapter?.selectedVerse
		// Acts only when the adapter reports a single selected verse, which is handed to
		// App.instance before NoteActivity opens.
		if (selectedVerse != null) {
			App.instance.setLastVerse(selectedVerse)
			this@TitleViewer.startActivityForResult(intent, requestCode)
		}
	}
	
   private fun loadTitle(intent: Intent?) {
      intent?.let { titleIntent ->
         val index = titleIntent.getIntExtra(EXTRA_TITLE, -1)
         // An index extra inside the range of App.instance.titles wins and returns early; the
         // default of -1, used when the extra is absent, falls through to reading the data URI.
         if (index > -1 && App.instance.titles.size > index) {
            title = App.instance.titles[index]
            if (title != null) {
               adapter?.setVerses(title?.verses!!)
               supportActionBar?.title = title?.title
            }
            return
         }
         val data: Uri? = titleIntent.data
         if (data != null) {
            val json = BibleParser.readFileText(File(data.path))
            if (!json.isNullOrEmpty()) {
               // Only fields marked with Expose are read from the JSON.
               title = GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create().fromJson(json, Title::class.java)
               if (title != null) {
                  adapter?.setVerses(title?.verses!!)
                  supportActionBar?.title = title?.title
               }
            }
         }
         else Toast.makeText(this, "no data found", Toast.LENGTH_SHORT).show()
      }
   }
	
	private fun updateFabVisibility() {
		adapter?.let { adapter ->
			val sCount = adapter.selectedCount
			// Delete and select-all appear for any selection, open and note only for exactly one;
			// with 3 verses selected, delete and select-all show while open and note hide.
			if (sCount > 0) {
				fab?.show()
				if (sCount == 1) {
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
	}
	
	private fun showRenameDialog() {
		title?.let { currentTitle ->
			this@TitleViewer.alert {
				title = "Rename Title/Category"
				
				customView {
					
					val et = editText {
						hint = currentTitle.title!!
					}
					positiveButton("Rename") {
						// An unchanged name closes the dialog without saving, and empty input is
						// ignored.
						if (et.text.toString() == this@TitleViewer.title?.title) {
							return@positiveButton
						}
						if (et.text.length > 0) {
							// The previous name is passed to saveTitle together with the renamed
							// Title.
							val old = this@TitleViewer.title?.title.toString()
							this@TitleViewer.title?.title = et.text.toString()
							this@TitleViewer.title?.let { App.instance.saveTitle(it, old, true) }
							supportActionBar?.title = this@TitleViewer.title?.title
						}
					}
					negativeButton("Cancel") {
					
					}
				}
				
			}.show()
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (resultCode == Activity.RESULT_OK && this.requestCode == requestCode) {
			adapter?.notifyDataSetChanged()
			title?.let { App.instance.saveTitle(it, null, true) }
		}
	}
	override fun onCreate(savedInstanceState: Bundle?) {
		// The theme has to be set before super.onCreate so the night style applies to the views
		// being created.
		if (App.skin.name == "Night") {
			setTheme(R.style.Fyn_AppThemeDark)
		}
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_note_viewe)
		toolbar = findViewById<View>(R.id.toolbar) as Toolbar
		setSupportActionBar(toolbar)
		// This first call runs before the adapter exists, so it only sets the title and toolbar
		// text; the call after the adapter is created gives it the verses.
		loadTitle(intent)
		
		notesRecycler = findViewById<View>(R.id.notesRecycler) as RecyclerView
		notesRecycler?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
		adapter = VerseAdapter2(this, null).apply {
			// Note editing is switched off for this list.
			allowNoteEdit = false
		}
		notesRecycler?.adapter = adapter
		noteFab = findViewById<View>(R.id.noteFab) as FloatingActionButton
		noteFab?.setOnClickListener { v -> openNoteForVerse(v) }
		
		fab = findViewById<View>(R.id.fab) as FloatingActionButton
		fab?.setOnClickListener { v -> onDeleteClick(v) }
		
		fabSelectAll = findViewById<View>(R.id.fabSelectAll) as FloatingActionButton
		fabSelectAll?.setOnClickListener { v -> onSelectAllClick(v) }
		openFab = findViewById<View>(R.id.open) as FloatingActionButton
		openFab?.setOnClickListener { v -> onOpenVerseClick(v) }
		
		loadTitle(intent)
		// Each adapter listener callback refreshes the buttons to match the current selection.
		adapter?.addListener { updateFabVisibility() }
		
		updateFabVisibility()
	}
	
	private fun onDeleteClick(v: View) {
		deleteSelectedVerses()
	}
	
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.title_viewer_menu,menu)
		return super.onCreateOptionsMenu(menu)
	}
	/**
	 * A new intent delivered to this activity replaces the shown Title.
	 */
	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		loadTitle(intent)
	}
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when(item.itemId){
			R.id.save_changes ->{
				title?.also {
					App.instance.saveTitle(it, null, true)
				}
				return true
			}
			R.id.rename_title->{
				showRenameDialog()
				return true
			}
			// Removes the Title through App.instance and closes the screen, since nothing is left
			// to show.
			R.id.delete_title->{
				App.instance.deleteTitle(this.title)
				this.finish()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}
	
	override fun onResume() {
		super.onResume()
		// Redraws the list each time the activity returns to the foreground, such as after
		// NoteActivity.
		adapter?.notifyDataSetChanged()
	}
	
	companion object {
		/**
		 * The value stored under this key is the position of the Title in App.instance.titles.
		 */
		val EXTRA_TITLE = "title.viewer.title"
		private val EXTRA_PATH = "title.viewer.path"
	}
}
