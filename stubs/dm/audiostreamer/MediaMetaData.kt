// Stand-in for DMAudioStreamer's MediaMetaData (dm.audiostreamer, not served by any registry), as
// this app customised it: one chapter to play or download. Only the members the app uses.
package dm.audiostreamer

import java.io.File

class MediaMetaData {
    var mediaId: String? = null
    var mediaUrl: String? = null
    var mediaTitle: String? = null
    var mediaArtist: String? = null
    var mediaArt: String? = null

    /** Key shared by every chapter of one Bible. */
    var groupKey: String? = null
    /** Key shared by the chapters of one book; also the "download requested" preference key. */
    var requestKey: String? = null
    /** Download group of the chapter's book (the book's hash code). */
    var groupId: Int = 0
    var chapter: Int = 0
    /** Where the chapter's file is (or will be) downloaded; played instead of mediaUrl once it exists. */
    var localFile: File? = null
    var downloadable: Boolean = false
}
