/*
 * Describes an image entry, its local file and a default drawable.
 */
package app.bible

import com.fynsystem.amharic_bible.R

import java.io.File

data class ImageData(var name: String?, var url: String?, var downloaded: Boolean, val isResource: Boolean, var file: File?) {
    var resId = R.drawable.header

}
