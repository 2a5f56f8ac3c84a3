/*
 * Shows the verse stored in App.instance.lastVerse with its note in an editable field, and writes
 * the edited note back when the user saves, deletes or presses back. A boolean intent extra
 * chooses the save path: either the shared Verse object is updated and RESULT_OK is returned, or
 * the verse is written to the database through SaveNoteAction. A switch controls edit mode; while
 * it is off, touches on the note field are consumed and shake the switch instead. For one package
 * name a GeezKeyboard is attached to the note field, and the touch and focus handlers keep it on
 * screen.
 */
package com.raltetra.bible

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.bible.core.GeezKeyboard
import app.bible.core.formatVerseWithFlow
import app.bible.buildVerseTitle
import app.bible.getAppDatabase
import app.bible.util.setCursorColor
import com.fynsystem.amharic_bible.R

class NoteActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key that marks the verse as one not to write to the database; callers get
         * it through getNonDbFlagKey.
         */
        private val NON_DB_FLAG_KEY = "note.verse.non.db.flag"

        fun getNonDbFlagKey() = NON_DB_FLAG_KEY
    }

    private var verse: Verse? = null
    /**
     * Read once in onCreate; saveNote uses it to choose between the in-memory path and the
     * database path.
     */
    private var nonDbVerse: Boolean = false

    private var keyboardContainer: FrameLayout? = null
    private var keyboard: GeezKeyboard? = null

    private var verseTv: TextView? = null
    private var noteEt: EditText? = null
    private var chapterTv: TextView? = null

    private var editModeSwitch: SwitchCompat? = null

    /**
     * Built in onCreate; set on the note field at the end of onCreate and again each time edit
     * mode is turned off.
     */
    private var touchListener: View.OnTouchListener? = null

    private var pendingLines: MutableList<String> = mutableListOf()

    /**
     * Moves between -10 and +10 pixels of translation, 70 ms per pass; 6 reversed repeats give 7
     * passes, about 490 ms in all.
     */
    private val shakeAnimator = ValueAnimator.ofFloat(-10f, +10f).apply {
        interpolator = AccelerateDecelerateInterpolator()
        duration = 70
        repeatMode = ValueAnimator.REVERSE
        repeatCount = 6
    }

    private fun showKeyboard(kb: GeezKeyboard) {
        kb.visibility = View.VISIBLE
    }

    /**
     * The field is cleared before saving, so the stored note becomes an empty string.
     */
    private fun discardNote() {
        noteEt?.setText("")
        saveNote()
        finish()
    }

    private fun hideKeyboard() {
        val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        noteEt?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    private fun saveNote() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(noteEt?.windowToken, 0)

        // On the non-database path only the shared Verse object changes and the caller is told
        // through RESULT_OK. On the database path the verse is upserted and the screen stays open.
        if (nonDbVerse) {
            verse?.let {
                it.note = noteEt?.text.toString()
                setResult(RESULT_OK)
            }
            finish()
        } else {
            verse?.let {
                it.note = noteEt?.text.toString()

                this@NoteActivity.getAppDatabase()
                        .use(SaveNoteAction(it, this@NoteActivity))
            }
        }
    }

    /**
     * Turning edit mode off makes the field unfocusable, hides the system soft keyboard and puts
     * the touch listener back, so later taps shake the switch. Turning it on shows the custom
     * keyboard and focuses the field.
     */
    fun setEditMode(editable: Boolean) {
        noteEt?.apply {
            isFocusable = editable
            isFocusableInTouchMode = editable
            setCursorColor(this, App.skin.accentColorInt)
            isCursorVisible = editable

            if (!editable) {
                hideKeyboard()
                setOnTouchListener(touchListener)
            }
        }

        keyboard?.apply {
            if (editable) {
                visibility = View.VISIBLE

                noteEt?.requestFocus()

                hideKeyboard(noteEt, null)
            } else
                hide()
        }
    }

    override fun onBackPressed() {
        // The first back press only closes the custom keyboard if it is showing; a later press
        // saves the note and leaves.
        if (keyboard?.isShown == true) {
            keyboard!!.visibility = View.GONE
        } else {
            saveNote()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_note)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        keyboardContainer = findViewById<View>(R.id.customKeyboardContainer) as FrameLayout

        shakeAnimator.addUpdateListener { animateSwitch(this, it) }

        // Defaults to false when the extra is absent, which selects the database path.
        nonDbVerse = intent?.getBooleanExtra(NON_DB_FLAG_KEY, false)!!

        touchListener =
                View.OnTouchListener { view, motionEvent ->
                    onEditTouch(this, view, motionEvent)
                }

        verseTv = findViewById<View>(R.id.verse_tv) as TextView

        chapterTv = findViewById<View>(R.id.chapter_tv) as TextView

        noteEt = findViewById<View>(R.id.note_et) as EditText

        noteEt!!.setOnFocusChangeListener { view, hasFocus ->
            onNoteFocusChange(this, view, hasFocus)
        }

        editModeSwitch = findViewById<View>(R.id.edit_mode) as SwitchCompat
        // Runs before the custom keyboard exists, so only the field settings apply here. The real
        // state is set later, once the verse is known.
        setEditMode(true)

        editModeSwitch?.setOnCheckedChangeListener { _, isChecked ->
            setEditMode(isChecked)
        }

        // The custom keyboard is created only for this package; otherwise keyboard stays null and
        // every keyboard branch below is skipped.
        if (packageName == "com.fynsystem.amharic_bible" || "amharic" == "Tigrigna") {
            keyboard = GeezKeyboard(applicationContext)

            keyboard!!.also {
                it.attachTo(noteEt, getString(R.string.add_note), false)
                it.applyTheme(App.skin)
            }

            // Install the keyboard view
            keyboardContainer?.apply {
                // Clearing the container first leaves exactly one keyboard view in it.
                removeAllViews()
                addView(keyboard)
            }
        }

        // The verse comes from shared app state, not from the intent. If it is null, the title,
        // text and note stay empty.
        verse = App.instance.lastVerse
        verse?.let { verse ->
            chapterTv?.apply {
                text = buildVerseTitle(verse)
                typeface = App.instance.getTypefaceByName(App.currentFont)
            }

            verseTv?.apply {
                typeface = App.instance.getTypefaceByName(App.currentFont)
                text = formatVerseWithFlow(this, verse,
                        verse.highlightColor != 0, false, 0, false, chapterTv!!,
                        null, 0, verse.iSyesBible, 0, verse.htmled, true)
            }

            verse.note?.let {
                noteEt?.setText(it)
            }
        }

        // The switch starts checked for a missing or blank note and unchecked for an existing one.
        // For example, a note of "  " gives checked and "Amen" gives unchecked.
        editModeSwitch?.isChecked = verse?.note?.let { it.isBlank() } ?: true

        // Applied directly because the switch listener only fires when the checked state actually
        // changes.
        setEditMode(verse?.note.isNullOrBlank())

        noteEt?.setOnTouchListener(touchListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_note_edit, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_delete_note) {
            discardNote()
            return true
        }

        if (item.itemId == R.id.menu_save_note) {
            saveNote()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun animateSwitch(context: NoteActivity, animation: ValueAnimator) {
        context.editModeSwitch?.apply {
            translationX = (context.shakeAnimator.animatedValue as Float)
        }
    }

    private fun onEditTouch(
            context: NoteActivity,
            view: View,
            motionEvent: MotionEvent
    ): Boolean {
        // With edit mode off, the touch is consumed so the field gets no cursor, and the shake
        // restarts from its beginning.
        if (context.editModeSwitch != null && !context.editModeSwitch!!.isChecked) {
            context.shakeAnimator.cancel()
            context.shakeAnimator.start()

            return true
        } else {
            // With a custom keyboard, its hideKeyboard call handles the touch and the keyboard is
            // made visible again 300 ms later. Without one, returning false lets the field handle
            // the touch normally.
            context.keyboard?.apply {
                hideKeyboard(view as EditText, motionEvent)

                // show the keyboard again shortly after the touch has been handled
                postDelayed({ showKeyboard(this) }, 300)

                return true
            }
            return false
        }
    }

    /**
     * On any focus change, gained or lost, the custom keyboard gets its hideKeyboard call and is
     * then forced visible.
     */
    private fun onNoteFocusChange(context: NoteActivity, view: View, hasFocus: Boolean) {
        context.keyboard?.apply {
            hideKeyboard(view as EditText, null)

            context.keyboard!!.visibility = View.VISIBLE
        }
    }
}
