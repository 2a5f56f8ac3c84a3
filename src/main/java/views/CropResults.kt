package views

import android.net.Uri
import com.raltetra.bible.util.DrawingView

/**
 * Shows the cropped picture as the background of the verse image. A null Uri (no crop output)
 * leaves the current background.
 */
fun applyCropResult(view: DrawingView, uri: Uri?) {
    if (uri != null) {
        view.setImageURI(uri)
    }
}
