/*
 * Application class that owns the app's process-wide state: the list of bibles, font and skin
 * registries, saved titles, recent reads, two reading navigators and static display settings, all
 * reachable through the companion's instance. onCreate sets that instance, the preferences, the
 * skin, the indent sizes and the ad helper, and starts a memory read that in turn refreshes the
 * online list; the heavier work waits for initialize. The first initialize runs in a fixed order:
 * loadBibles, then applyPreferences (which needs the bible list), then initStrongsDatabase (which
 * also creates the highlights table and imports reading plans), then optional migration, the
 * navigator and the first reading plan, and finally fonts, recents and the download configuration.
 * Titles persist as JSON .lbl files in an internal or an external folder, and recents persist as a
 * SQLite table that saveRecents rewrites whole.
 */
package com.raltetra.bible

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.os.EnvironmentCompat
import androidx.core.util.AtomicFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import archive.DecodingInputStream
import com.fynsystem.amharic_bible.BuildConfig
import com.fynsystem.amharic_bible.R
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.BibleStorage
import com.raltetra.bible.model.ModuleHeaders
import com.raltetra.bible.model.BibleEntry
import com.raltetra.bible.model.ReadingPlanImporter
import com.raltetra.bible.model.Plan
import com.raltetra.bible.model.VersionsActivity
import com.raltetra.bible.util.FontStyleView
import app.bible.VerseUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import app.bible.BibleParser
import core.Crypto
import app.bible.Navigator
import app.bible.Skin
import app.bible.saveTextToFile
import app.bible.getAppDatabase
import app.bible.getAppSettings
import data.DatabaseHelper
import data.BibleRepository
import app.migration.migrate
import okhttp3.Interceptor
import org.jetbrains.anko.db.DEFAULT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.SqlType
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.doAsync
import reminders.ReminderScheduler
import com.tonyodev.fetch2core.HttpUrlConnectionDownloader
import app.bible.core.BibleConverter
import app.bible.core.SkinPresets
import app.bible.core.BibleLoader
import app.bible.core.ZipUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

class App : MultiDexApplication() {

    /**
     * Default shared preferences, assigned in onCreate; because it is lateinit, reading it before
     * onCreate throws.
     */
    lateinit var pref: SharedPreferences
    lateinit var adHelper: AdHelper

    /**
     * Internal titles folder (filesDir/titles), null until onCreate sets it; loadTitles,
     * deleteTitle and saveTitle resolve internal .lbl files against it.
     */
    private var fileDir: File? = null
    /**
     * Kept apart from defaultNavigator: the first initialize builds it on the default bible and
     * getRandomVerse moves it around, so random picks do not disturb the restored reading
     * position.
     */
    var navigator: Navigator? = null
        private set
    private var bibleRepo: BibleRepository? = null
    /**
     * Set by loadTitles once both folders are read; while it is true, loadTitles returns early
     * unless forced.
     */
    private var isLoaded: Boolean = false
    private var gson: Gson? = null
    /**
     * Last verse passed to setLastVerse, read back through lastVerse.
     */
    private var verseCache: Verse? = null
    var isInitialized: Boolean = false
        private set
    /**
     * Cached result of getRandomVerse, reused until a call passes force.
     */
    private var randomVerse: Verse? = null

    /**
     * Dash geometry read from dimension resources in onCreate.
     */
    private var dashLength = 0f
    private var dashSpace = 0f

    private var typeface: Typeface? = null
    /**
     * Bundled asset bibles come first, then installed ones. The order matters because findBible
     * returns the first match and falls back to element 0.
     */
    val bibles: ArrayList<Bible> = ArrayList()
    private var skinMap: HashMap<String, Skin> = HashMap()

    private var fontAdapterDummy: String = ""

    /**
     * loadRecentsAsync replaces this with a fresh list on a background thread, and saveRecents
     * writes it back; Gson maps it under the name recents.
     */
    @SerializedName("recents")
    var recents: ArrayList<RecentData> = ArrayList()

    /** Books queued for audio download: Fetch group id (book.hashCode()) to book name. */
    val activeDownloads: MutableMap<Int, String> = LinkedHashMap()

    /**
     * Creates the Gson instance on first call; loadTitles fills the same field, so both share one
     * instance.
     */
    fun getBibleConfig(): Gson? {

        if (gson == null) gson = Gson()

        return gson
    }

    private val objects: ArrayList<Any> = ArrayList()

    /**
     * Looked up on each access rather than stored.
     */
    val broadcastManager: LocalBroadcastManager
        get() = LocalBroadcastManager.getInstance(this)

    /**
     * Exposes defaultNavigator, whose bible and position applyPreferences restores from the saved
     * last-read preferences.
     */
    val readerState: Navigator
        get() = defaultNavigator

    val lastVerse: Verse?
        get() {
            return verseCache
        }

    fun getSkinMap(): HashMap<String, Skin> {
        return skinMap
    }

    /**
     * Built from the bundled icon font on first access and kept for later calls.
     */
    val iconTypeface: Typeface?
        get() {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getInstanceApp().assets, "other_fonts/Flaticon.ttf")
            }

            return typeface
        }

    /**
     * External folder for titles whose externalStrorage flag is set; internal titles go to fileDir
     * instead.
     */
    private val titlesDir: File = File(Environment.getExternalStorageDirectory(), ".titles")

    val pageCache: ConcurrentHashMap<Int, String> = ConcurrentHashMap()

    /**
     * Starts with no bible at part 0, book 0, chapter 1; applyPreferences then fills in the bible
     * and the saved position.
     */
    private val defaultNavigator: Navigator = Navigator(null, 0, 0, 1)

    /**
     * Filled by loadTitles and sorted newest first by file modification time; deleteTitle removes
     * entries.
     */
    val titles: ArrayList<Title> = ArrayList()

    /**
     * Holds only the names of bibles marked unlocked, in the order they enter bibles during
     * loadBibles.
     */
    val bibleNames: ArrayList<String> = ArrayList()

    val isTitlesLoaded: Boolean
        get() {
            return isLoaded
        }

    /**
     * Rebuilds bibles from the bundled asset manifests and the installed bible folders. It then
     * copies each bundled com module that is not yet in filesDir/com and registers it in the
     * repository. The logged timing covers only the two bible passes.
     */
    private fun loadBibles() {
        bibles.clear()

        // Bibles bundled in the assets
        val bibleDirs = assets.list("bibles")

        val start = System.currentTimeMillis()

        Log.d("BibleParser", "start time: $start")
        if (bibleDirs != null) {
            for (bibleDir in bibleDirs) {
                Log.e("BibleParser", "bibles/$bibleDir/$MANIFEST_FILE_NAME")
                // Each asset subfolder under bibles is expected to hold a manifest; a null parse
                // result is skipped instead of failing the load.
                val b = BibleParser.parseStream(assets.open("bibles/$bibleDir/$MANIFEST_FILE_NAME"))

                if (b != null) {
                    bibles.add(b)
                    if (b.unlocked) bibleNames.add(b.name)
                }
            }
        }

        // Bibles installed in the bibles folder
        val bFolder = BibleStorage.getBiblesDir()
        // Every subfolder that holds a manifest counts as an installed bible; subfolders without
        // one are ignored.
        for (d in bFolder.listFiles()!!) {
            val f = File(d, MANIFEST_FILE_NAME)

            if (f.exists()) {
                val b = BibleParser.parseFile(f, false)
                if (b != null) {
                    // file is set to the shared bibles folder, not to the subfolder d that the
                    // manifest came from.
                    b.file = bFolder
                    // The repository entry is matched by the bible's name and stays null when no
                    // entry exists.
                    b.info = getRepository()!!.findEntry(b.name)
                    bibles.add(b)
                    if (b.unlocked) bibleNames.add(b.name)
                }
            }
        }

        val end = System.currentTimeMillis()
        // Milliseconds become seconds, so a 1500 ms run logs 1.5.
        val seconds = (end - start) / 1000f
        Log.d("BibleParser", "end time: $end==> Duration (s) : $seconds")

        // Copying com modules from the assets to local storage
        val coms = assets.list("com")
        val filesPath = File(filesDir, "com")
        if (!filesPath.exists()) filesPath.mkdir()

        if (coms != null) {
            for (name in coms) {
                val f = File(filesPath, name)
                // Modules whose file already exists are skipped, so a module is decoded and
                // registered only when its file is missing.
                if (!f.exists()) {
                    val input = assets.open("com/$name")
                    // The asset bytes pass through DecodingInputStream, so the file on disk holds
                    // the decoded form that ModuleHeaders reads below.
                    val decoded = DecodingInputStream(input)
                    // AtomicFile writes to a separate file and finishWrite moves it into place, so
                    // an interrupted copy leaves no partial module under the final name.
                    val af = AtomicFile(f)
                    val fos = af.startWrite()

                    val buffer = ByteArray(4096)
                    var len: Int
                    // read returns -1 at end of stream, which ends the loop; a zero-length read
                    // writes nothing.
                    while ((decoded.read(buffer).also { len = it }) >= 0) {
                        fos.write(buffer, 0, len)
                    }

                    af.finishWrite(fos)

                    input.close()

                    val headers = ModuleHeaders.read(f.path)
                    // A module without readable headers is deleted and an error broadcast goes to
                    // VersionsActivity listeners. The return then ends loadBibles, so modules
                    // later in the list are handled on a later run.
                    if (headers == null) {
                        f.delete()
                        getInstanceApp().broadcastManager.sendBroadcast(Intent(VersionsActivity.ACTION_MODULE_ERROR))
                        return
                    }

                    var localId = getInstanceApp().getRepository()!!.getLastModuleId()
                    // Ids continue after the last stored module id and start from 100 when the
                    // repository has none. An empty repository gives this module id 101; a last id
                    // of 105 gives 106.
                    if (localId == 0) localId = 100

                    val entry = BibleEntry(f.name)
                    entry.abbreviation = headers.getAbbreviation()
                    entry.title = headers.getTitle()
                    entry.name = headers.getName()
                    entry.description = headers.getDescription()
                    entry.path = f.absolutePath
                    entry.status = 0
                    // A module without a title falls back to its name.
                    if (entry.title == null) entry.title = entry.name
                    entry.id = localId + 1

                    getInstanceApp().getRepository()!!.addModule(entry, true)
                }
            }
        }
    }

    /**
     * Extracts the Strong's database when needed and creates the highlights table
     */
    private fun initStrongsDatabase() {
        // The app directory is created only when its storage reports mounted and the folder is
        // missing.
        if (EnvironmentCompat.getStorageState(MainActivity.getAppDirectory()) == Environment.MEDIA_MOUNTED &&
            !MainActivity.getAppDirectory().exists()
        ) MainActivity.getAppDirectory().mkdir()

        // Replaces any repository that getRepository created lazily earlier, for example during
        // loadBibles, with a new one.
        bibleRepo = BibleRepository(DatabaseHelper(getInstanceApp()))

        // The database is extracted again when the file is missing, when it is at most 2,000,000
        // bytes, or when the stored version marker is not 5303. For example, a 1,500,000-byte file
        // is replaced even when the marker matches.
        if (!getDatabaseFile().exists() || getDatabaseFile().length() <= 2000000L || pref
                .getInt("strongs.db.version", 0) != 5303
        ) {
            val zipStream = ZipInputStream(assets.open("bible"))
            // Removes the files under the old and encrypted names before extracting; the default
            // false keeps the current database file names in place.
            deleteStrongsDbFiles()

            ZipUtils.unzipStream(zipStream, "profile", getDatabaseFile(), getInstanceApp())
            // The marker is written only after the unzip call returns, so a throw during
            // extraction leaves it unchanged and the next start tries again.
            pref.edit().putInt("strongs.db.version", 5303).apply()
        }

        // ifNotExists is true, so existing highlights survive each start.
        getAppDatabase().use {
            createTable(
                "highlights", true,
                "id" to SqlType.create("INTEGER PRIMARY KEY AUTOINCREMENT"),
                "partIndex" to INTEGER,
                "bookIndex" to INTEGER,
                "chapter" to INTEGER,
                "verseNum" to TEXT,
                "verse" to TEXT,
                "note" to TEXT,
                "highlight" to INTEGER + DEFAULT("0"),
                "bible_name" to TEXT,
                "time" to TEXT,
                "title" to TEXT,
                "col2" to TEXT,
                "col3" to TEXT,
                "col4" to TEXT,
                "col5" to TEXT
            )
        }

        // Plan import runs off the calling thread, after the repository above exists.
        BackgroundExecutor.runInBackground { loadReadingPlans() }
    }

    /**
     * Load the font names
     */
    private fun loadFonts() {
        // Registry keys are file names for asset and external fonts, and fixed names for the four
        // system typefaces below; getTypefaceByName and getFontInfo look fonts up by these keys.
        fontMap.clear()

        val fontListDir = this.assets.list("fonts")

        val sansSerif = FontStyleView.FontEntry()
        sansSerif.fileName = "SansSerif"
        sansSerif.label = "SansSerif"
        sansSerif.typeface = Typeface.SANS_SERIF
        fontMap["SansSerif"] = sansSerif

        val serif = FontStyleView.FontEntry()
        serif.fileName = "Serif"
        serif.label = "Serif"
        serif.typeface = Typeface.SERIF
        fontMap["Serif"] = serif

        val systemDefault = FontStyleView.FontEntry()
        systemDefault.fileName = "System Default"
        systemDefault.label = "System Default"
        systemDefault.typeface = Typeface.DEFAULT
        fontMap["System Default"] = systemDefault

        val monospace = FontStyleView.FontEntry()
        monospace.fileName = "MonoSpace"
        monospace.label = "Monospace"
        monospace.typeface = Typeface.MONOSPACE
        // The key is MonoSpace while the shown label is Monospace.
        fontMap["MonoSpace"] = monospace

        if (fontListDir != null) {
            for (fName in fontListDir) {
                // Asset fonts are only registered here; their typefaces are created later, in the
                // background block or on demand by getTypefaceByName.
                if (fName != null && fName.isNotEmpty()) {
                    val fi = FontStyleView.FontEntry()
                    fi.fileName = fName
                    // The label drops the last extension, so Title.Font.ttf becomes Title.Font; a
                    // name without a dot is used as it is.
                    fi.label = if (fi.fileName.contains(".")) fi.fileName.substring(
                        0,
                        fi.fileName.lastIndexOf(".")
                    ) else fi.fileName

                    fontMap[fi.fileName] = fi
                }
            }
        }

        // A missing external fonts folder is created and the method returns here. The background
        // asset-typeface pass below then does not run, and getTypefaceByName creates asset
        // typefaces on demand.
        if (!fontsDir.exists()) {
            fontsDir.mkdir()
            return
        }

        val fiLocalFontsDir = fontsDir.listFiles() ?: return

        for (f in fiLocalFontsDir) {
            // Only .ttf and .otf files are taken, compared case-insensitively, so Font.TTF counts
            // too.
            if (!(f.name.lowercase(Locale.getDefault()).endsWith(".ttf") ||
                        f.name.lowercase(Locale.getDefault()).endsWith(".otf"))
            ) continue

            val fi = FontStyleView.FontEntry()
            fi.onSdCard = true
            fi.fileName = f.name
            fi.label =
                if (fi.fileName.contains(".")) fi.fileName.substring(0, fi.fileName.lastIndexOf(".")) else fi.fileName
            fi.file = f

            // Creates the typeface from the file and registers it, unless a font with the same
            // file name is already in the map.
            loadExternalTypeface(fi)
        }

        // Asset typefaces are created in the background (external ones were loaded as they were
        // registered above)
        doAsync {
            for (f in fontMap.keys) {
                val fi = fontMap[f] ?: continue
                // External entries were registered with a typeface above, so loadExternalTypeface
                // finds them and returns that typeface.
                if (fi.onSdCard) {
                    fi.typeface = getInstanceApp().loadExternalTypeface(fi)
                    continue
                }
                fi.typeface = Typeface.createFromAsset(this@App.assets, "fonts/${fi.fileName}")
            }
        }
    }

    /**
     * Apply App preferences
     * @param prefs Application settings to apply
     */
    private fun applyPreferences(prefs: SharedPreferences?) {
        // With null prefs only the version check below runs, and the display flags keep their
        // current values.
        if (prefs != null) {
            toggleBarsOnScroll = prefs.getBoolean(PREF_TOGGLE_BARS_ON_SCROLL, false)
            isRedLetterOn = prefs.getBoolean(PREF_RED_LETTER_ON, true)
            isInlineNoteOn = prefs.getBoolean(PREF_INLINE_NOTE_ON, true)
            isCrossReferenceOn = prefs.getBoolean(PREF_CROSS_REFERENCE_ON, true)
            // The !! relies on the resource default being non-null.
            currentFont = prefs.getString(PREF_FONT, getString(R.string.default_font))!!

            // findBible falls back when the saved name matches nothing, so a bible is set whenever
            // the list is non-empty.
            defaultNavigator.setBible(
                getInstanceApp().findBible(
                    prefs.getString(
                        PREF_LAST_BIBLE,
                        getString(R.string.default_bible)
                    )
                )
            )

            val bible = defaultNavigator.getBible()
            // A bible that has repository info but no store gets one converted from that info
            // before the position is applied.
            if (bible != null && bible.store == null && bible.info != null) {
                bible.store = BibleConverter.convert(bible.info!!)
                BibleParser.applyStore(bible, bible.store)
            }

            // Part and book are set and clamped before the chapter, so the chapter is applied to
            // the corrected book.
            defaultNavigator.setPartIndex(prefs.getInt(PREF_LAST_PART, 0))
            defaultNavigator.setBookIndex(prefs.getInt(PREF_LAST_BOOK, 0))
            defaultNavigator.clampPosition()
            defaultNavigator.setChapter(prefs.getInt(PREF_LAST_CHAPTER, 1))

            // Stores two spaces or nothing, the same values isIndentVerse uses.
            verseIndent = if (prefs.getBoolean(PREF_VERSE_INDENT_ON, false)) "  " else ""
        }

        // Runs even when prefs is null; the download itself happens on a background thread.
        checkVersionUpdates()
    }

    /**
     * The table is created if missing, because saveRecents is the first writer and may not have
     * run yet.
     */
    private fun loadRecentsAsync() {
        doAsync {
            getAppDatabase().use {
                // The table is first written by saveRecents, so it is created here for a first run.
                createTable(
                    PREF_RECENT_READS, true,
                    "_id" to SqlType.create("INTEGER PRIMARY KEY AUTOINCREMENT"),
                    RecentData.getBibleColumn() to TEXT,
                    RecentData.getBookColumn() to TEXT,
                    RecentData.getPartIndexColumn() to INTEGER,
                    RecentData.getBookIndexColumn() to INTEGER,
                    RecentData.getChapterColumn() to INTEGER,
                    RecentData.getVerseIndexColumn() to INTEGER
                )
                // The limit string 30 caps the rows read at thirty, in the order SQLite returns
                // them.
                val c = query(PREF_RECENT_READS, null, null, null, null, null, null, "30")
                // The list is replaced rather than cleared, so a caller holding the old list keeps
                // its contents.
                recents = ArrayList()
                if (c != null && c.moveToFirst()) {
                    do {
                        recents.add(RecentData.fromCursor(c))
                    } while (c.moveToNext())
                }
            }
        }
    }

    /**
     * The presets fill the map. The saved key, or White when none is saved, then picks the skin if
     * the map has it; otherwise skin keeps its value.
     */
    private fun loadSkins() {
        skinMap.clear()

        SkinPresets.registerSkins(skinMap, getInstanceApp())

        // correct the current skin
        val currentSkin = pref.getString(
            PREF_CURRENT_SKIN,
            "White"
        )!!
        val savedSkin = skinMap[currentSkin]
        if (savedSkin != null) {
            skin = savedSkin
        }
    }

    /**
     * totalMem is the device's total memory in bytes, stored in the companion; the online list
     * refresh starts once it is read.
     */
    private fun readMemoryInfo() {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        totalMemory = mi.totalMem

        updateOnlineList()
    }

    /**
     * Only password-required bibles that lack a store are converted; the navigator, when given, is
     * clamped to the converted content.
     */
    private fun copyFrom(b: Bible, navigator: Navigator?) {
        if (b.isPasswordRequired() && b.store == null && b.info != null) {
            b.store = BibleConverter.convert(b.info!!)
            BibleParser.applyStore(b, b.store)
            navigator?.clampPosition()
        }
    }

    /**
     * With delete true, the current database is removed from both the external app directory and
     * filesDir. The files under the old and the encrypted names are removed in every case.
     */
    fun deleteStrongsDbFiles(delete: Boolean = false) {
        if (delete) {
            val strongsFile = File(
                MainActivity.getAppDirectory(),
                DATABASE_NAME
            )
            if (strongsFile.exists()) strongsFile.delete()

            val strongsFile2 = File(
                filesDir,
                DATABASE_NAME
            )
            if (strongsFile2.exists()) strongsFile2.delete()
        }

        val oldExternal = File(MainActivity.getAppDirectory(), OLD_DATABASE_NAME)
        val oldInternal = File(filesDir, OLD_DATABASE_NAME)
        if (oldExternal.exists()) oldExternal.delete()
        if (oldInternal.exists()) oldInternal.delete()

        val encryptedExternal = File(MainActivity.getAppDirectory(), ENCRYPTED_DATABASE_NAME)
        if (encryptedExternal.exists()) encryptedExternal.delete()
        val encryptedInternal = File(filesDir, ENCRYPTED_DATABASE_NAME)
        if (encryptedInternal.exists()) encryptedInternal.delete()
    }

    /**
     * Adds installed bibles the list does not hold yet, matching names the way findBibleExact
     * does. Unlike loadBibles, it leaves bibleNames alone and does not clear bibles.
     */
    @Throws(IOException::class)
    fun loadUserBibles() {
        val bFolder = BibleStorage.getBiblesDir()
        for (d in bFolder.listFiles()!!) {
            val f = File(d, MANIFEST_FILE_NAME)
            if (f.exists()) {
                val b = BibleParser.parseFile(f, false)
                if (b != null) {
                    b.file = bFolder
                    b.info = getRepository()!!.findEntry(b.name)
                    if (findBibleExact(b.name) == null) bibles.add(b)
                }
            }
        }
    }

    /**
     * Reads every .lbl title from the external folder when storage is mounted, then from fileDir,
     * parsing each as JSON with Gson. Files that fail to parse are logged and skipped. force
     * rereads even after a load.
     */
    fun loadTitles(force: Boolean = false) {
        if (isLoaded && !force) return

        titles.clear()

        if (gson == null) gson = Gson()

        // titles stored on the external storage
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            if (!titlesDir.exists()) titlesDir.mkdir()

            val extFiles = titlesDir.listFiles()
            if (extFiles != null) {
                val files = extFiles.filter { it.name.endsWith(".lbl") }

                for (f in files) {
                    try {
                        val t = gson?.fromJson(
                            BibleParser.readFileText(f),
                            Title::class.java
                        )
                        // The date comes from the file's modification time, which drives the
                        // newest-first sort at the end.
                        t?.dateModified = f.lastModified()
                        t?.externalStrorage = true
                        t?.file = f
                        if (t != null) titles.add(t)
                    } catch (error: JsonSyntaxException) {
                        error.printStackTrace()
                    }
                }
            }
        }

        if (!fileDir?.exists()!!) fileDir?.mkdir()

        val internalFiles = fileDir?.listFiles()
        if (internalFiles != null) {
            val files = internalFiles.filter { it.name.endsWith(".lbl") }

            for (f in files) {
                try {
                    val t = gson?.fromJson(
                        BibleParser.readFileText(f),
                        Title::class.java
                    )
                    t?.dateModified = f.lastModified()
                    t?.externalStrorage = false
                    t?.file = f
                    if (t != null) titles.add(t)
                } catch (error: JsonSyntaxException) {
                    error.printStackTrace()
                } catch (error: RuntimeException) {
                    error.printStackTrace()
                }
            }
        }

        isLoaded = true

        // Sorted after isLoaded is set; titles with equal dates keep their read order because
        // sortByDescending is stable.
        titles.sortByDescending { it.dateModified }
    }

    /**
     * Plans already in the repository are refreshed through update and new ones are added; an
     * IOException from add is logged and the loop moves on.
     */
    fun loadReadingPlans() {
        val plans = assets.list("rp")
        val loaded = getRepository()?.getPlanNames() ?: emptyList()

        if (plans != null) {
            for (name in plans) {
                if (loaded.contains(name)) {
                    ReadingPlanImporter.update(assets.open("rp/$name").reader(), name)
                    continue
                }
                try {
                    ReadingPlanImporter.add(assets.open("rp/$name").reader(), name)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The table is dropped and recreated, then every entry in recents is inserted, so the stored
     * rows match the list exactly. The schema here must stay the same as in loadRecentsAsync.
     */
    fun saveRecents() {
        doAsync {
            getAppDatabase().use {
                execSQL("DROP TABLE IF EXISTS $PREF_RECENT_READS")
                createTable(
                    PREF_RECENT_READS, true,
                    "_id" to SqlType.create("INTEGER PRIMARY KEY AUTOINCREMENT"),
                    RecentData.getBibleColumn() to TEXT,
                    RecentData.getBookColumn() to TEXT,
                    RecentData.getPartIndexColumn() to INTEGER,
                    RecentData.getBookIndexColumn() to INTEGER,
                    RecentData.getChapterColumn() to INTEGER,
                    RecentData.getVerseIndexColumn() to INTEGER
                )
                for (data in recents) {
                    insert(PREF_RECENT_READS, null, data.toContentValues())
                }
            }
        }
    }

    /**
     * Creates a missing typeface on first lookup and caches it in the entry. Unknown names fall
     * back by name: null, empty or default give SERIF, and anything else gives DEFAULT, so an
     * unregistered Foo yields Typeface.DEFAULT.
     */
    fun getTypefaceByName(name: String?): Typeface {
        val fi = fontMap[name]
        if (fi != null && fi.typeface == null) {
            if (fi.onSdCard) fi.typeface = getInstanceApp().loadExternalTypeface(fi)
            else fi.typeface = Typeface.createFromAsset(assets, "fonts/" + fi.fileName)
        }

        return fontMap[name]?.typeface
            ?: if (name != null && name.isNotEmpty() && name != "default") Typeface.DEFAULT else Typeface.SERIF
    }

    /**
     * Falls back to the entry for currentFont when the requested name is not registered; returns
     * null when neither is registered.
     */
    fun getFontInfo(font: String?): FontStyleView.FontEntry? {
        return fontMap[font] ?: fontMap[currentFont]
    }

    /**
     * Registers fc under its file name only when no entry with that name exists. Either way it
     * returns fc's own typeface, which can be null when fc was not the entry registered.
     */
    private fun loadExternalTypeface(fc: FontStyleView.FontEntry?): Typeface? {
        if (fontMap[fc?.fileName] == null && fc != null) {
            val name = fc.fileName
            if (name != null) {
                fc.typeface = Typeface.createFromFile(fc.file)
                fontMap[name] = fc
            }
        }

        return fc?.typeface
    }

    /**
     * instance must be set first, because the methods called below reach the app through
     * getInstanceApp.
     */
    override fun onCreate() {
        super.onCreate()

        instance = this
        dashLength = resources.getDimension(R.dimen.dash_path_effect)
        dashSpace = resources.getDimension(R.dimen.dash_path_effect_space)

        pref = PreferenceManager.getDefaultSharedPreferences(this)

        fileDir = File(filesDir, "titles")
        val currentSkin =
            pref
                .getString(
                    PREF_CURRENT_SKIN,
                    getString(R.string.default_skin)
                )
        loadSkins()

        // The default_skin resource picks the skin here and overrides the choice loadSkins made
        // with its White default. An unknown key yields a plain skin with a fixed primary color.
        skin = skinMap[currentSkin] ?: Skin(primaryColor = Color.parseColor("#aa9f75"))

        // Reset to the resource default; applyPreferences later replaces it with the saved font.
        currentFont = getString(R.string.default_font)

        // The memory read and the online list download run off the main thread.
        BackgroundExecutor.runInBackground {
            readMemoryInfo()
        }
        adHelper = AdHelper(
            this,
            getString(R.string.admob_app_id),
            getString(R.string.admob_interstitial),
            getString(R.string.fan_interstitial),
            1, (15 * 60 * 1000).toLong(),
        )

        // Indents size
        indentParagraphFirst = (0.5f + resources.getDimensionPixelOffset(R.dimen.indentParagraphFirst)).toInt()
        indentParagraphRest = (0.5f + resources.getDimensionPixelOffset(R.dimen.indentParagraphRest)).toInt()
        indent1 = (0.5f + resources.getDimensionPixelOffset(R.dimen.indent_1)).toInt()
        indent2 = (0.5f + resources.getDimensionPixelOffset(R.dimen.indent_2)).toInt()
        indent3 = (0.5f + resources.getDimensionPixelOffset(R.dimen.indent_3)).toInt()
        indent4 = (0.5f + resources.getDimensionPixelOffset(R.dimen.indent_4)).toInt()
        indentExtra = (0.5f + resources.getDimensionPixelOffset(R.dimen.indentExtra)).toInt()
    }

    /**
     * Closes the settings database reached through getAppSettings before the platform teardown.
     */
    override fun onTerminate() {
        getAppSettings().close()
        super.onTerminate()
    }

    /**
     * Starts the bundled plan once. It is skipped when the flag is set or a plan is already
     * active. The flag is written only after the plan was found and scheduled, so when a plan is
     * active or the plan is missing, the check runs again on a later initialize.
     */
    private fun bootFirstReadingPlan() {
        if (pref.getBoolean("first_reading_plan_booted", false)) {
            return
        }

        var plan: Plan.PlanRecord? = null
        if (getRepository()?.getActive().isNullOrEmpty()) {
            plan = getRepository()?.getPlan("esv_everyday_in_the_word.rp")
            if (plan != null) {
                // first reading is scheduled for the next 7:30
                val cal = Calendar.getInstance()
                val ref = cal.clone() as Calendar
                ref[Calendar.HOUR_OF_DAY] = 7
                ref[Calendar.MINUTE] = 30
                ref[Calendar.SECOND] = 0
                ref[Calendar.MILLISECOND] = 0

                // At 08:00 the start moves to 07:30 the next day; at 06:00 it stays at 07:30
                // today; exactly 07:30:00.000 counts as passed and also moves to tomorrow.
                if (ref <= cal) ref.add(Calendar.DAY_OF_MONTH, 1)

                plan.startTime = ref.timeInMillis

                val repo = getRepository()
                if (repo != null) {
                    // The start time is stored and the alarm is set before ReminderScheduler
                    // schedules the plan.
                    repo.markStarted(plan.id, plan.startTime)
                    repo.setAlarm(plan, plan.startTime)
                }

                ReminderScheduler.schedule(plan)

                pref.edit().putBoolean("first_reading_plan_booted", true).apply()
            }
        }
    }

    fun getCurrentFontName(): String {
        return currentFont
    }

    /**
     * The first call does the full boot. Later calls return unless force is true, and then they
     * rebuild only the fonts, the recents and the download configuration.
     */
    fun initialize(force: Boolean = false) {
        if (isInitialized && !force) return
        if (!isInitialized) {
            // Must run before the navigators are set, since findBible returns null while bibles
            // is empty.
            loadBibles()

            applyPreferences(pref)

            // Comes after applyPreferences, so the preference-driven bible setup runs before the
            // repository is replaced here.
            initStrongsDatabase()

            // Migration runs asynchronously, and only when the package name equals the build's
            // application id.
            if (packageName == BuildConfig.APPLICATION_ID) doAsync {
                migrate(getInstanceApp())
            }

            navigator = Navigator(
                getInstanceApp().findBible(getString(R.string.default_bible)),
                0,
                0,
                1
            )

            bootFirstReadingPlan()
        }

        this.loadFonts()

        loadRecentsAsync()

        val config = createFetchConfiguration()

        // Fetch's default instance uses this configuration, so downloads started later pick up the
        // Wi-Fi setting read here.
        Fetch.Impl.setDefaultInstanceConfiguration(config)

        // Set last, so a throw earlier leaves the app uninitialized and ensureInitialized tries
        // again.
        isInitialized = true
    }

    /**
     * Passes force as not-initialized; when nothing has run yet, this acts like a plain first
     * initialize.
     */
    fun ensureInitialized() {
        if (defaultNavigator == null || !isInitialized) initialize(!isInitialized)
    }

    /**
     * htmled is cleared before caching, so the cached verse keeps no rendered form; passing null
     * only clears the cache.
     */
    fun setLastVerse(verse: Verse?) {
        if (verseCache != null) verseCache = null

        if (verse != null) {
            verse.htmled = null
            verseCache = verse
        }
    }

    /**
     * The file is located from the title text, not from t.file, in the folder matching the storage
     * flag; then the title leaves the in-memory list.
     */
    fun deleteTitle(t: Title?) {
        if (t != null) {
            var f: File? = null
            if (t.externalStrorage) f =
                File(titlesDir, t.title + ".lbl") else f =
                File(fileDir, t.title + ".lbl")
            if (f!!.exists()) f.delete()

            titles.remove(t)
        }
    }

    fun saveTitle(
        t: Title,
        oldName: String?,
        reload: Boolean
    ) {
        var fOld: File? = null

        if (oldName != null && !oldName.isEmpty()) {
            if (t.externalStrorage) fOld =
                File(titlesDir, "$oldName.lbl") else fOld =
                File(fileDir, "$oldName.lbl")

            if (fOld.exists()) fOld.delete()
        }

        for (v in t.verses) {
            v.htmled = null
        }

        saveTextToFile(
            this,
            GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create().toJson(t, Title::class.java),
            if (t.externalStrorage) File(titlesDir, t.title + ".lbl") else File(
                fileDir,
                t.title + ".lbl"
            )
        )
    }

    /**
     * Downloads the list from the URL stored under PREF_ONLINE_LIST_URL, or the built-in address,
     * into filesDir/online.xml on a background thread.
     */
    fun updateOnlineList() {
        BackgroundExecutor.runInBackground {
            var output: OutputStream? = null
            var input: InputStream? = null
            var connection: HttpURLConnection? = null
            try {
                connection = URL(pref.getString(PREF_ONLINE_LIST_URL, ONLINE_LIST_URL)).openConnection() as HttpURLConnection
                connection.connect()
                connection.instanceFollowRedirects = true
                // A status of 400 or above returns before the output file is opened, so the
                // previous copy stays; opening the file truncates the old copy.
                if (connection.responseCode >= 400) return@runInBackground
                connection.contentLength
                input = connection.inputStream
                output = FileOutputStream(File(filesDir, "online.xml"))
                val data = ByteArray(4096)
                var count = input!!.read(data)
                // Copying stops when read returns 0 or -1.
                while (count > 0) {
                    output.write(data, 0, count)
                    count = input.read(data)
                }
            } catch (e: Exception) {
                // Any failure, network or file, is only logged.
                e.printStackTrace()
            } finally {
                try {
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }
                connection?.disconnect()
            }
        }
    }

    /**
     * Follows the same download flow as updateOnlineList, writing versions_update_data.json from
     * the URL stored under PREF_VERSION_UPDATES_URL or its default.
     */
    fun checkVersionUpdates() {
        BackgroundExecutor.runInBackground {
            var output: OutputStream? = null
            var input: InputStream? = null
            var connection: HttpURLConnection? = null
            try {
                connection = URL(pref.getString(PREF_VERSION_UPDATES_URL, VERSION_UPDATES_URL)).openConnection() as HttpURLConnection
                connection.connect()
                connection.instanceFollowRedirects = true
                if (connection.responseCode >= 400) return@runInBackground
                connection.contentLength
                input = connection.inputStream
                output = FileOutputStream(File(filesDir, "versions_update_data.json"))
                val data = ByteArray(4096)
                var count = input!!.read(data)
                while (count > 0) {
                    output.write(data, 0, count)
                    count = input.read(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }
                connection?.disconnect()
            }
        }
    }

    fun getDatabaseFile(): File {
        val strongsFile: File

        // Above API 28 the database always lives in filesDir. On 28 and below it lives in the app
        // directory on external storage only while the write permission is granted and storage is
        // mounted. So the location follows the permission state at the time of the call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            strongsFile = File(
                filesDir,
                DATABASE_NAME
            )
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
            ) strongsFile = File(
                MainActivity.getAppDirectory(),
                DATABASE_NAME
            )
            else strongsFile = File(
                filesDir,
                DATABASE_NAME
            )
        }

        return strongsFile
    }

    /**
     * Matches shortName or name, ignoring case. When nothing in the list matches, it returns a
     * bible from BibleLoader with that name if one exists, and otherwise the first listed bible;
     * it returns null only when the list is empty. For example, with two bibles listed and no
     * loader match, findBible("xyz") returns bibles[0].
     */
    fun findBible(name: String?): Bible? {
        if (bibles.size == 0) return null

        var bible = bibles.firstOrNull {
            it.metadata.shortName.equals(name, true) || it.name.equals(name, true)
        }
        if (bible == null) {
            bible = BibleLoader.getAvailableBibles().firstOrNull { it.name.equals(name, true) }
            if (bible == null && bibles.size > 0) return bibles[0]
            if (!isInitialized) {
                Log.e("APP", "premature requesting.... the app is not initialized yet")
            }
            return bible
        }
        return bible
    }

    /**
     * Uses the same match as findBible but without fallbacks, so an unknown name returns null.
     */
    fun findBibleExact(name: String?): Bible? {
        if (!bibles.isNullOrEmpty()) {
            return bibles.firstOrNull {
                it.metadata.shortName.equals(name, true) || it.name.equals(name, true)
            }
        }
        return null
    }

    /**
     * Picks a row from the verses table of the settings database, moves navigator to it and
     * returns that verse, caching it until force is set.
     */
    fun getRandomVerse(force: Boolean): Verse? {
        if (randomVerse == null || force) {
            var line = ""
            getAppSettings().use {
                try {
                    // The id is drawn uniformly from 1 to 730. A failed query or a missing row
                    // leaves line empty, and the cached verse is returned unchanged.
                    val c = it.query(
                        "verses", arrayOf("verse"), "_id = " + (Random().nextInt(730) + 1),
                        null, null, null, null
                    )
                    if (c != null && c.moveToFirst()) {
                        line = c.getString(0)
                        c.close()
                    }
                } catch (e: SQLiteException) {
                }
            }

            if (line.isNotEmpty()) {
                // Initializing here also creates navigator when it is still null.
                if (navigator == null || !isInitialized) initialize(true)

                // "book@chapter@verse", books after 39 belong to the New Testament
                val parts = line.split("@")
                // Books count from 1, so 43@3@16 gives part 1, book index 3, chapter 3, verse 16,
                // and 1@1@1 gives part 0, book index 0, chapter 1.
                navigator?.setPosition(
                    if (parts[0].toInt() <= 39) 0 else 1,
                    if (parts[0].toInt() > 39) parts[0].toInt() - 40 else parts[0].toInt() - 1,
                    parts[1].toInt()
                )
                navigator?.clampPosition()

                try {
                    // Password-required bibles read their text from the converted store instead of
                    // the asset files; missing text becomes an empty string.
                    if (navigator!!.getBible()?.isPasswordRequired() == true) {
                        copyFrom(navigator!!.getBible()!!, navigator)
                        val text = navigator!!.getBible()!!.store
                            ?.getVerseText(navigator!!.getModelBook(navigator!!.getBible()!!), navigator!!.getChapter(), parts[2].toInt())
                        val bookName = navigator!!.getCurrentBook()?.name ?: ""
                        randomVerse = Verse(
                            parts[2],
                            text ?: "",
                            navigator!!.getChapter(),
                            false,
                            navigator!!.getBookIndex(),
                            navigator!!.getPartIndex(),
                            navigator!!.getBible()!!.name,
                            bookName
                        )
                        return randomVerse
                    }

                    // Otherwise the chapter file is read from the assets, decrypted when the bible
                    // is marked encrypted, and parsed into verses.
                    val verses: MutableList<Verse>? = navigator?.getFilePath()?.let { path ->
                        assets?.open(path)?.let { stream ->
                            val text = if (navigator?.getBible()?.encrypted == true) {
                                Crypto.decrypt(BibleParser.readStreamText(stream))
                            } else {
                                BibleParser.readStreamText(stream)
                            }
                            text?.let { VerseUtils.parseVerses(it, navigator!!, this, navigator!!.getBible()) }
                        }
                    }

                    // Matching is by prefix of the verse text: first the verse number, then one
                    // less, then two less, so 16, then 15, then 14.
                    randomVerse = verses?.firstOrNull { it.verse.startsWith(parts[2]) }
                    if (randomVerse == null) {
                        randomVerse = verses?.firstOrNull {
                            it.verse.startsWith((parts[2].toInt() - 1).toString())
                        } ?: verses?.firstOrNull {
                            it.verse.startsWith((parts[2].toInt() - 2).toString())
                        }
                    }

                    // The list is cleared after the pick, while the chosen verse object stays
                    // referenced by randomVerse.
                    verses?.clear()
                } catch (e: FileNotFoundException) {
                }
            }
        }

        // For unlocked bibles, Strong's markers are stripped from the returned text, and this also
        // happens for cached results.
        if (navigator?.getBible()?.unlocked == true) {
            randomVerse?.verse?.let { randomVerse?.verse = BibleConverter.removeStrongs(it) ?: "" }
        }
        return randomVerse
    }

    /**
     * Created on first use; initStrongsDatabase later replaces it with a fresh instance.
     */
    fun getRepository(): BibleRepository? {
        if (bibleRepo == null) bibleRepo = BibleRepository(DatabaseHelper(getInstanceApp()))
        return bibleRepo
    }

    /**
     * The Wi-Fi-only preference maps to NetworkType.WIFI_ONLY and otherwise to GLOBAL_OFF. Up to
     * four downloads run at once, automatic retries are capped at Int.MAX_VALUE, and existing-file
     * checks are off.
     */
    fun createFetchConfiguration(): FetchConfiguration {
        val wifiOnly = getInstanceApp().pref.getBoolean(PREF_DOWNLOAD_ON_WIFI_ONLY, false)
        val downloader = HttpUrlConnectionDownloader()
        return FetchConfiguration.Builder(this).setDownloadConcurrentLimit(4).setHttpDownloader(downloader).enableLogging(true)
            .setGlobalNetworkType(if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.GLOBAL_OFF)
            .enableRetryOnNetworkGain(false).enableAutoStart(true).setAutoRetryMaxAttempts(Int.MAX_VALUE).enableFileExistChecks(false)
            .setNotificationManager(app.bible.core.FetchNotificationManager(this)).build()
    }

    companion object {
        /**
         * Set at the start of onCreate; because it is lateinit, getInstanceApp throws before then.
         */
        lateinit var instance: App

        fun getInstanceApp(): App {
            return instance
        }

        /**
         * Assigned in onCreate, first by loadSkins and then by the default_skin lookup.
         */
        lateinit var skin: Skin

        var toggleBarsOnScroll = false
        var barsHidden = false

        @JvmStatic
        var indentParagraphFirst = 0
            private set

        @JvmStatic
        var indentParagraphRest = 0
            private set

        @JvmStatic
        var indent1 = 0
            private set

        @JvmStatic
        var indent2 = 0
            private set

        @JvmStatic
        var indent3 = 0
            private set

        @JvmStatic
        var indent4 = 0
            private set

        @JvmStatic
        var indentExtra = 0
            private set

        /**
         * Filled by readMemoryInfo.
         */
        private var totalMemory = 0L

        var isFeatureEnabled = false
            private set

        /**
         * External folder that loadFonts scans for user .ttf and .otf files, creating it when
         * missing.
         */
        private val fontsDir: File = File(Environment.getExternalStorageDirectory(), "BibleFonts")
        /**
         * Shared across the process: loadFonts clears and refills it, and getTypefaceByName fills
         * in typefaces lazily.
         */
        var fontMap: HashMap<String, FontStyleView.FontEntry> = HashMap()
            private set

        /**
         * Key of the font in use; applyPreferences sets the saved one and getFontInfo falls back
         * to it.
         */
        var currentFont = ""

        /**
         * Each bible folder, bundled or installed, is expected to contain a file with this name.
         */
        private val MANIFEST_FILE_NAME = "manifest.bible"

        private val ONLINE_LIST_URL = "https://drive.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER"

        private val VERSION_UPDATES_URL = "https://updates.example/version_updates.json"

        // Settings for the two addresses above (tests and local runs point them at a local server)
        val PREF_ONLINE_LIST_URL = "pref.online_list_url"
        val PREF_VERSION_UPDATES_URL = "pref.version_updates_url"

        val PREF_FONT = "font"

        val PREF_FONT_SIZE = "font.size"

        val PREF_LINE_SPACE = "line.space"

        val PREF_CURRENT_SKIN = "current.skin"

        val PREF_LAST_PART = "last.part"

        val PREF_LAST_BOOK = "last.book"

        val PREF_LAST_CHAPTER = "last.chapter"

        val PREF_LAST_BIBLE = "last.bible"

        val PREF_LAST_VERSE = "last.verse"

        val PREF_BIBLE_REORDER = "pref.bible.reorder"

        val PREF_BIBLE_CONFIG_CURRENT_MODIFY_TIME = "pref.bible.config.current.modify.time"

        val PREF_BIBLE_CONFIG_MODIFY_TIME = "pref.bible.config.current.modify.time"

        private val SEPARATOR = ","

        val PREF_TUTORIAL_DONE = "pref.tutorial.done"

        /**
         * deleteStrongsDbFiles removes files with this name, and the encrypted name below, from
         * both database locations.
         */
        private val OLD_DATABASE_NAME = "SmVzdXM"

        private val ENCRYPTED_DATABASE_NAME = Crypto.encrypt(BuildConfig.APPLICATION_ID)

        /**
         * Derived from the application id through Crypto.encode, so the database file name follows
         * the build's id; getDatabaseFile and deleteStrongsDbFiles both use it.
         */
        val DATABASE_NAME = Crypto.encode(BuildConfig.APPLICATION_ID)

        /**
         * Either two spaces or empty, set by applyPreferences or through isIndentVerse.
         */
        var verseIndent = ""
            private set

        /** The verse indent switch: on means verses start with verseIndent's two spaces. */
        var isIndentVerse: Boolean
            get() = verseIndent.isNotEmpty()
            set(value) {
                verseIndent = if (value) "  " else ""
            }

        val PREF_VERSE_INDENT_ON = "pref.verse.indent.on"

        val PREF_RECENT_READS = "recents"

        val PREF_LAST_SPLIT_PROPORTION = "pref.last.split.proportion"

        val PREF_SHOW_HIDDEN_BIBLE = "pref.show.hidden.bible"

        val PREF_LAST_SPLIT_BIBLE = "pref.last.split.bible"

        val PREF_LAST_SPLIT_ORIENTATION = "pref.last.split.orientation"

        private val PREF_ACTIVE_READING_PLAN = "pref.active.reading.plan"

        private val PREF_LAST_CONFIG_UPDATE = "pref.last.config.update"

        val PREF_LAST_PR_UPDATED_VERSION = "pref.last.pr.updated.version"

        val PREF_COMPARING_BIBLES = "pref.comparing.bibles"

        val PREF_FULLSCREEN = "pref.fullscreen"

        val PREF_DOWNLOAD_ON_WIFI_ONLY = "pref.download.on.wifi_only"

        private var defaultLimit = 3

        val PREF_TOGGLE_BARS_ON_SCROLL = "pref.toggle.bars.onscroll"

        private val headerInterceptor = Interceptor { chain ->
            val request = chain.request()
            if (request != null) chain.proceed(
                request.newBuilder().addHeader("sec", "SEC_HEADER_PLACEHOLDER").build()
            ) else null
        }

        val PREF_RED_LETTER_ON = "pref.red.letter.on"

        val PREF_INLINE_NOTE_ON = "pref.inline.note.on"

        val PREF_CROSS_REFERENCE_ON = "pref.cross.reference.on"

        /**
         * These defaults hold until applyPreferences reads the stored values, whose preference
         * defaults match them.
         */
        var isRedLetterOn = true

        var isInlineNoteOn = true

        var isCrossReferenceOn = true

        /** Whether chapter audio is playing, app-wide. */
        var isAudioPlaying = false
    }
}
