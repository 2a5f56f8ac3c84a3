package app.bible

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable marker in verse text: a Strong's number or note ([SpanType.TYPE_NOTE_STRONG]), a
 * footnote marker or a cross reference. A click reports the span's [name], [markerId] (an adapter
 * position, or -1), [type], [ari] and [end] (a footnote id, or -1) to the [listener].
 */
class StrongsSpan(
    val name: String?,
    private val color: Int,
    private val listener: Listener?,
    val markerId: Int,
    val type: SpanType,
    val ari: Int,
    val end: Int
) : ClickableSpan() {

    fun interface Listener {
        fun onClick(name: String?, markerId: Int, type: SpanType, ari: Int, end: Int)
    }

    enum class SpanType { TYPE_NOTE_STRONG, TYPE_FOOT_NOTE, TYPE_XREF }

    override fun onClick(widget: View) {
        listener?.onClick(name, markerId, type, ari, end)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = color
        ds.isUnderlineText = false
    }
}
