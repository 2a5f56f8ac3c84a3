package app.bible

import android.os.Build
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.App
import com.raltetra.bible.Bible
import com.raltetra.bible.Book
import com.tonyodev.fetch2.Request
import dm.audiostreamer.MediaMetaData
import java.io.File

class AudioHelper {

    class AudioUtils {

        val isModernSdk: Boolean
            get() = AudioHelper.isModernSdk

        /**
         * Returns false for the Bible versions listed here.
         */
        fun isNotExcludedBible(bible: Bible): Boolean {
            // Exact, case-sensitive comparison. Any other name, including a variant spelling,
            // returns true.
            return bible.name != "\u12a0\u121b\u122d\u129b 1954" &&
                    bible.name != "\u1218\u133d\u1213\u134d \u1245\u12f1\u1235 \u1265\u1275\u130d\u122d\u129b" &&
                    bible.name != "Macaafa Qulqulluu Afaan Oromoo"
        }

        /**
         * Copies src to dst, overwriting an existing file.
         */
        fun copyFile(src: File, dst: File) {
            src.copyTo(dst, true)
        }

        /**
         * Deletes a file.
         */
        fun deleteFile(file: File) {
            file.deleteRecursively()
        }

        /**
         * Returns the number as a string, with 0 mapped to 12.
         */
        fun formatChapter(chapter: Int): String {
            // Only 0 is remapped: 0 gives "12", 7 gives "7", 13 gives "13".
            val actual = if (chapter == 0) 12 else chapter
            return actual.toString()
        }

        /**
         * Pads a number below 10 with a leading zero (e.g., 3 => "03").
         */
        fun padTwoDigits(number: Int): String {
            return if (number < 10) "0$number" else number.toString()
        }

        /**
         * Adds one MediaMetaData per chapter of [book] to [audioList], using the
         * Bible's own audio source when it has one and [selfStream] is false.
         */
        fun buildAudioList(
            audioList: MutableList<MediaMetaData>,
            book: Book?,
            bookIndex: Int,
            bible: Bible?,
            partIndex: Int,
            selfStream: Boolean = false
        ): List<MediaMetaData> {
            // The list passed in is mutated and returned as the same instance. A null book or
            // bible leaves it unchanged.
            if (book == null || bible == null) return audioList

            val basePath = File(App.instance.filesDir, "audioCache")
            if (!basePath.exists()) {
                basePath.mkdir()
            }

            // The Bible's own audio source is used when it is marked "ext" and has a short name
            val isExternal = !selfStream
                    && bible.password == "ext"
                    && !bible.shortName.isNullOrBlank()

            // selfStream = true always forces this branch, even for a Bible marked "ext".
            if (!isExternal) {
                // Default audio source
                val bibUrl = StringConverter.toSafeName(bible.language + "/" + if (bible.language == "am")
                    "\u12a0\u121b\u122d\u129b 1954" else bible.name
                )
                // For language "am" every Bible uses the same fixed name, so all of them share one
                // remote folder and one local cache directory.
                val bibleUrl = App.instance.pref.getString(PREF_AUDIO_BASE_URL, DEFAULT_AUDIO_BASE_URL) + "$bibUrl/"
                // mkdir creates only the last path level and its result is not checked.
                val bibPath = File(basePath, bibUrl)
                if (!bibPath.exists()) {
                    bibPath.mkdir()
                }

                // The global index plus one is the number that appears in the ids, URLs and cache
                // paths of both branches.
                val bookNum = bookIndex.toGlobalBookIndex(partIndex, bible) + 1
                // Every chapter of every book in this Bible shares groupId. requestId is shared by
                // all chapters of one book.
                val groupId = "selected_mode_download_audio:${bible.name}"
                val requestId = "book_audio_download_requested:${bible.name}_$bookNum"
                val artist = bible.metadata.artist ?: App.instance.getString(R.string.app_name)
                val chapterEnd = book.chapterCount + 1

                // chapterEnd is one past the count and until excludes it, so chapters run
                // 1..chapterCount. For example, 50 chapters give 1..50, and a count of 0 adds
                // nothing.
                for (chapterNum in 1 until chapterEnd) {
                    val data = MediaMetaData().apply {
                        groupKey = groupId
                        requestKey = requestId
                        mediaArt = ("android.resource://com.fynsystem.amharic_bible/${R.drawable.bible_online_transparent_xhdpi}")
                        mediaArtist = artist
                        mediaTitle = book.name + " " + chapterNum
                        // bibUrl and bookNum are joined with no separator. Book 3, chapter 5 gives
                        // "id:<bibUrl>3/5".
                        mediaId = ("id:$bibUrl$bookNum/$chapterNum")
                        // mediaUrl points to the remote .mp3
                        mediaUrl = ("$bibleUrl$bookNum/$chapterNum.mp3")
                        // The local path to store the downloaded file
                        localFile = (File(bibPath, StringConverter.toSafeName("$bookNum") + "/" + StringConverter.toSafeName("$chapterNum")))
                        this.groupId = book.hashCode()
                        chapter = chapterNum
                        downloadable = true
                    }
                    audioList.add(data)
                }
            } else {
                // The Bible's own audio source
                bible ?: return audioList

                // Files for a chapter are fetched from <converted
                // shortName>/<displayName>/<bookNum>/<chapter>.mp3.
                val shortName = StringConverter.toSourceUrl(bible.shortName)
                // Unlike the default branch, the local directory keeps the Bible's own name even
                // for language "am".
                val bibPathName = StringConverter.toSafeName(bible.language + "/" + bible.name)

                val streamUrl = "$shortName/${bible.displayName}/"

                val bibPath = File(basePath, bibPathName)
                if (!bibPath.exists()) {
                    bibPath.mkdir()
                }

                val bookNum = bookIndex.toGlobalBookIndex(partIndex, bible) + 1
                val groupId = "selected_mode_download_audio:${bible.name}"
                val requestId = "book_audio_download_requested:${bible.name}_$bookNum"
                val artist = bible.metadata.artist ?: App.instance.getString(R.string.app_name)
                val chapterEnd = book.chapterCount + 1

                for (chapterNum in 1 until chapterEnd) {
                    val data = MediaMetaData().apply {
                        groupKey = groupId
                        requestKey = requestId
                        mediaArt = ("android.resource://com.fynsystem.amharic_bible/${R.drawable.bible_online_transparent_xhdpi}")
                        mediaArtist = artist
                        mediaTitle = book.name + " " + chapterNum
                        mediaId = ("id:$bibPathName$bookNum/$chapterNum")
                        // mediaUrl points to the remote .mp3
                        mediaUrl = ("$streamUrl$bookNum/$chapterNum.mp3")
                        // The local path to store the downloaded file
                        localFile = (File(bibPath, StringConverter.toSafeName("$bookNum") + "/" + StringConverter.toSafeName("$chapterNum")))
                        this.groupId = book.hashCode()
                        chapter = chapterNum
                        downloadable = true
                    }
                    audioList.add(data)
                }
            }

            return audioList
        }

        /**
         * Removes duplicate Requests by comparing their files.
         */
        fun removeDuplicates(downloads: List<Request>): List<Request> {
            val seen = HashSet<String>()
            val result = mutableListOf<Request>()
            for (req in downloads) {
                // HashSet.add returns false for a key already seen, so the first Request per key
                // is kept and input order is preserved.
                if (seen.add(req.file)) {
                    result.add(req)
                }
            }
            return result
        }

        /**
         * Checks whether the Bible's name starts with an Ethiopic character.
         */
        fun isAmharicBible(bible: Bible?): Boolean {
            // Only the first character is tested, so a name that starts with a space or a Latin
            // letter returns false.
            return (bible != null && bible.name.isNotEmpty() && bible.name[0].code in 0x1200..0x136E)
        }
    }

    companion object {
        // Shared instance of the audio helpers.
        val helper = AudioUtils()

        /**
         * Evaluated once, when the companion object is initialised.
         */
        private val isModernSdk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

        // Setting for the audio server's base address (tests and local runs point it at a local server)
        const val PREF_AUDIO_BASE_URL = "pref.audio.base_url"
        const val DEFAULT_AUDIO_BASE_URL = "http://audio.example/bible-audio/"
    }
}
