package app.bible.util

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Tints the text cursor of the field with the given colour. From API 29 the cursor drawable is
 * public; below that it is read from the TextView's cursor resource and set on its Editor.
 */
fun setCursorColor(editText: EditText, color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val cursor = editText.textCursorDrawable?.mutate() ?: return
        cursor.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        editText.textCursorDrawable = cursor
        return
    }
    try {
        val resField = TextView::class.java.getDeclaredField("mCursorDrawableRes")
        resField.isAccessible = true
        val drawable = ContextCompat.getDrawable(editText.context, resField.getInt(editText))?.mutate() ?: return
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        val editorField = TextView::class.java.getDeclaredField("mEditor")
        editorField.isAccessible = true
        val editor = editorField.get(editText)
        val cursorField = editor.javaClass.getDeclaredField("mCursorDrawable")
        cursorField.isAccessible = true
        cursorField.set(editor, arrayOf(drawable, drawable))
    } catch (e: ReflectiveOperationException) {
        e.printStackTrace()
    }
}
