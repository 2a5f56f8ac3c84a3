/*
 * Robolectric tests of ErrorActivity. One test passes a title and message under the extra keys
 * ErrorActivity provides, checks that both are shown, and checks that the close button finishes
 * the activity. The other starts it with no extras and expects both texts to be empty.
 */
package com.raltetra.bible

import android.content.Intent
import android.widget.TextView
import com.fynsystem.amharic_bible.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorActivityTest {

    @Test
    fun showsTitleAndMessageFromExtrasAndCloses() {
        val intent = Intent(App.instance, ErrorActivity::class.java)
            .putExtra(ErrorActivity.getTitleExtraKey(), "Unzip failed")
            .putExtra(ErrorActivity.getMessageExtraKey(), "The Bible file is damaged.")
        val activity = Robolectric.buildActivity(ErrorActivity::class.java, intent).setup().get()

        assertEquals("Unzip failed", activity.findViewById<TextView>(R.id.error_title).text.toString())
        assertEquals("The Bible file is damaged.", activity.findViewById<TextView>(R.id.error_msg).text.toString())
        activity.findViewById<TextView>(R.id.close_btn).performClick()
        // isFinishing turns true only if the close click ended the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutExtrasTheTextsAreEmpty() {
        val activity = Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
        assertEquals("", activity.findViewById<TextView>(R.id.error_title).text.toString())
        assertEquals("", activity.findViewById<TextView>(R.id.error_msg).text.toString())
    }
}
