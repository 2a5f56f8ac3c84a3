/*
 * Lists the app-wide titles kept in App.instance. Titles load on a background thread, and the
 * adapter and click handling are only built once loading finishes. Until then adapter stays null,
 * which is why later calls on it use safe calls. When started with the choose-title action, a tap
 * returns the tapped position as the activity result. Otherwise a tap opens TitleViewer for that
 * position. A menu dialog adds new titles to the front of the shared list and saves them.
 */
package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.bible.TitleAdapter

import com.fynsystem.amharic_bible.R

import org.jetbrains.anko.alert
import org.jetbrains.anko.customView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.editText
import org.jetbrains.anko.uiThread

class TitleActivity : BaseActivity() {

    companion object {
        private const val ACTION_CHOOSE_TITLE = "com.raltetra.bible.action_choose_title"
        private const val RESULT_EXTRA = "title.selection.result"

        /**
         * Callers start this activity with this action to get a title position back under
         * resultExtra().
         */
        fun chooseTitleAction() = ACTION_CHOOSE_TITLE

        fun resultExtra() = RESULT_EXTRA
    }

    private var toolbar: Toolbar? = null

    var recyclerView: RecyclerView? = null
        private set

    var adapter: TitleAdapter? = null

    // true when started to pick a title and return it as the result
    var selectionMode = false
        private set

    val viewCache = mutableMapOf<Int, View>()

    private var stringList = ArrayList<String>()


    override fun onCreate(savedInstanceState: Bundle?) {


        // The theme is applied before setContentView inflates the layout, so the dark style
        // reaches every view.
        if (App.skin.name == "Night") {

            setTheme(R.style.Fyn_AppThemeDark)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title)

        selectionMode = false

        // Reads the launching intent's action to decide between picking and browsing before any
        // click handler can run.
        handleIntent(intent)

        toolbar = findViewById(R.id.toolbar)

        if (null != toolbar) {
            setSupportActionBar(toolbar)

        }

        recyclerView = findViewById(R.id.titleRecycler)

        val loadProgressBar : View = findViewById(R.id.load_progress)

        // The spinner is shown only when titles are not yet loaded, but loadTitles is still called
        // on every creation.
        if (!App.instance.isTitlesLoaded)
                loadProgressBar.visibility = View.VISIBLE

        doAsync {
                App.instance.loadTitles()

            // Adapter creation and view changes happen here on the main thread, after the
            // background load has returned.
            uiThread {
                loadProgressBar.visibility = View.GONE

                adapter = TitleAdapter(this@TitleActivity, App.instance.titles)

                recyclerView?.let {
                    it.layoutManager = LinearLayoutManager(this@TitleActivity, LinearLayoutManager.VERTICAL, false)
                    it.adapter = adapter
                }

                // selectionMode is checked at click time, so a later onNewIntent that changes the
                // mode also changes what a tap does.
                adapter?.setItemClickListener { position ->
                    if (selectionMode) {
                        val intent = Intent().apply {
                            putExtra(resultExtra(), position)
                        }

                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        val intent = Intent(this@TitleActivity, TitleViewer::class.java)

                        intent.putExtra(TitleViewer.EXTRA_TITLE, position)
                        startActivity(intent)
                    }
                }
            }
       }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.titles_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A new intent to an existing instance re-runs the mode check, so the same screen can switch
     * between picking and browsing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.let {

            handleIntent(it)
            refresh()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_new_title) {
            showNewTitleDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // Pushes the current shared list to the adapter after returning from other screens; it
        // does nothing before the first load completes.
        adapter?.setTitles(App.instance.titles)
    }

    private fun addTitle(et: Editable?) {
        et?.let {
            // Null or empty input is ignored, so no blank title is created.
            if (0 != it.length) {
                val title =Title().apply {
                        this.title = it.toString()
                        dateModified = System.currentTimeMillis()
                }

                // Inserted at index 0 so the newest title appears first, and the list is redrawn
                // before the save call.
                App.instance.titles.add(0, title)
                adapter?.notifyDataSetChanged()

                App.instance.saveTitle(title, null, true)
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        // Any other action, including a null one, puts the screen in browse mode.
        selectionMode = intent.action == ACTION_CHOOSE_TITLE

        if (selectionMode) {
            val toast = Toast.makeText(this, "select TITLE", Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    private fun refresh() {

    }
    private fun showNewTitleDialog() {

        // The text is read only when ADD is pressed, so whatever is in the field at that moment
        // becomes the title.
        this.alert {
            this.title = "New Title/Category"

            customView {

                val edittext = editText {
                    hint = "New Category/Title"
                }

                this@alert.positiveButton("ADD") {
                        addTitle(edittext.text)
                }

            }
        }
                .show()
    }
}
