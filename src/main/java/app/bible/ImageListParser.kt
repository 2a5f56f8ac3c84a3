/*
 * Reads an XML image list with a pull parser and appends one ImageData per image element to the
 * caller's list, which it then returns. The small attribute becomes the name and the large
 * attribute the url. The local file is named after the last path segment of the large URL, inside
 * the app's files directory.
 */
package app.bible

import android.net.Uri
import android.util.Xml

import com.raltetra.bible.App

import java.io.File
import java.io.FileReader

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ImageListParser {

    companion object {
        fun parseImages(file: File, imgList: ArrayList<ImageData>): ArrayList<ImageData> {
            val parser: XmlPullParser = Xml.newPullParser()
            try {
                parser.setInput(FileReader(file))
                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The name is null for non-tag events, so only start tags named image are
                    // examined.
                    val tagName = parser.name
                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (tagName == "image") {
                                try {
                                    // An image with no large attribute, or a URL with no path
                                    // segment, throws NullPointerException here. Only that entry
                                    // is skipped, and parsing continues.
                                    val url = Uri.parse(parser.getAttributeValue(null, "large"))
                                    val localFile = File(App.instance.filesDir, url.lastPathSegment)
                                    // downloaded is true when that file already exists, and
                                    // isResource is false for every parsed entry.
                                    imgList.add(
                                        ImageData(
                                            parser.getAttributeValue(null, "small"),
                                            parser.getAttributeValue(null, "large"),
                                            localFile.exists(), false, localFile
                                        )
                                    )
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                } catch (e: XmlPullParserException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
            } catch (e: XmlPullParserException) {
                // On a parse error, the entries already added stay in the list, and the list is
                // still returned.
                e.printStackTrace()
                // A malformed file is deleted before updateOnlineList is called.
                file.delete()
                App.instance.updateOnlineList()
            }
            return imgList
        }

    }
}
