package com.raltetra.bible

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * The start command: does Android's part of starting a screen, nothing more.
 *
 *   mvn -B -q test -Dtest=StartApp -Dstart.activity=Launcher
 *   mvn -B -q test -Dtest=StartApp -Dstart.activity=com.raltetra.bible.ErrorActivity -Dstart.extras=key=value,flag=true
 *
 * It launches the named activity (Launcher: the app as a user starts it), runs the main looper and
 * background work until the activity it opens is resumed, prints the texts that screen shows and
 * saves a picture of it to target/start-<Activity>.png. It asserts nothing; the pom keeps it out
 * of the ordinary test run, and -Dstart.activity defaults to Launcher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {

    @Test
    fun start() {
        val name = System.getProperty("start.activity") ?: "Launcher"
        val cls = Class.forName(if (name.contains('.')) name else "com.raltetra.bible.$name")
            .asSubclass(Activity::class.java)
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
        System.getProperty("start.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        // Android installs the manifest's content providers at start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        var activity: Activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Follow the activities each screen starts (Launcher opens MainActivity from a background
        // thread) until one is resumed and starts no other.
        for (round in 0 until 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            val next = Shadows.shadowOf(activity).nextStartedActivity
            if (next != null) {
                val nextCls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(nextCls, next).setup().get()
            } else if (!activity.isFinishing && round > 10 && activity !is Launcher) {
                break
            }
        }
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== " + activity.javaClass.name)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/start-" + activity.javaClass.simpleName + ".png")
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + out.absolutePath)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
