/*
 * Shows an error title and message taken from the launching Intent's extras, with a button that
 * finishes the activity. onCreate and onNewIntent both pass their Intent to showError. Callers
 * build the Intent with the keys returned by getTitleExtraKey and getMessageExtraKey.
 */
package com.raltetra.bible

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.fynsystem.amharic_bible.R

class ErrorActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_error)
    findViewById<AppCompatButton>(R.id.close_btn).setOnClickListener {
      finish()
    }
    showError(intent)
  }

  /**
   * setIntent is not called, so the activity's intent property still returns the first Intent
   * after this.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    showError(intent)
  }

  fun showError(intent: Intent?) {
    // A null intent leaves the views unchanged. A missing extra sets that view's text to null.
    intent?.let {
      findViewById<TextView>(R.id.error_title).text = it.getStringExtra(EXTRA_ERROR_TITLE)
      findViewById<TextView>(R.id.error_msg).text = it.getStringExtra(EXTRA_ERROR_MESSAGE)
    }
  }

  companion object ErrorActivityCompanion {
    private const val EXTRA_ERROR_TITLE = "extra.error.title"
    private const val EXTRA_ERROR_MESSAGE = "extra.error.message"
    fun getTitleExtraKey(): String {
      return EXTRA_ERROR_TITLE
    }

    fun getMessageExtraKey(): String {
      return EXTRA_ERROR_MESSAGE
    }
  }
}
