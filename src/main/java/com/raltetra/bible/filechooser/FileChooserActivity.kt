/*
 * Shows a browsable folder list and returns the picked file to the caller. onCreate reads the
 * FileChooserConfig put in by createIntent, builds a ListView over a string adapter and shows the
 * start folder. showFolder rebuilds entries and the adapter rows together, so a row position
 * indexes the same File in entries. Tapping a folder or ".." calls showFolder again in place;
 * tapping a file sets RESULT_OK with a FileChooserResult and finishes, and resultFrom reads that
 * result back.
 */
package com.raltetra.bible.filechooser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Lists a folder: ".." first (when there is a parent), then its folders, then the files whose names
 * match the config's pattern. A folder opens in place; a file is returned as a FileChooserResult.
 */
class FileChooserActivity : AppCompatActivity() {

    private lateinit var config: FileChooserConfig
    private lateinit var adapter: ArrayAdapter<String>
    private var entries: List<File> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails when the intent lacks this extra, so the activity has to be started with
        // the intent from createIntent.
        config = intent.getSerializableExtra(EXTRA_CONFIG) as FileChooserConfig
        title = config.title
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> open(entries[position]) }
        setContentView(list)
        // A null initialPath starts at the filesystem root, which has no parentFile, so no ".."
        // row appears there.
        showFolder(File(config.initialPath ?: "/"))
    }

    private fun showFolder(folder: File) {
        val pattern = config.fileNamePattern?.toRegex()
        // listFiles gives null for an unreadable folder, which here becomes an empty list instead
        // of an error.
        val children = folder.listFiles()?.toList() ?: emptyList()
        val folders = children.filter { it.isDirectory }.sortedBy { it.name.lowercase() }
        // The pattern has to match the whole name: ".*\\.yes" takes "kjv.yes" but not
        // "kjv.yes.bak". A null pattern offers every file.
        val files = children.filter { it.isFile && (pattern == null || pattern.matches(it.name)) }
                .sortedBy { it.name.lowercase() }
        val parent = folder.parentFile
        // The click listener relies on the row labels being built from this same list in the same
        // order.
        entries = listOfNotNull(parent) + folders + files
        adapter.clear()
        adapter.addAll(entries.map { if (it == parent) ".." else it.name })
    }

    private fun open(file: File) {
        if (file.isDirectory) {
            showFolder(file)
        } else {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT, FileChooserResult(file.path)))
            finish()
        }
    }

    companion object {
        private const val EXTRA_CONFIG = "file_chooser_config"
        private const val EXTRA_RESULT = "file_chooser_result"

        @JvmStatic
        fun createIntent(context: Context, config: FileChooserConfig): Intent =
                Intent(context, FileChooserActivity::class.java).putExtra(EXTRA_CONFIG, config)

        /** The picked file, or null when the chooser was left without one. */
        @JvmStatic
        fun resultFrom(data: Intent?): FileChooserResult? =
                data?.getSerializableExtra(EXTRA_RESULT) as FileChooserResult?
    }
}
