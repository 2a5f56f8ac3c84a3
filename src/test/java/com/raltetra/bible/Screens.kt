package com.raltetra.bible

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app as a user starts it, for the screen tests: Launcher, then the reading screen it opens. */
object Screens {

    /** Runs the main looper and lets background work go on for about [ms] milliseconds. */
    fun idle(ms: Long = 1000) {
        for (i in 0 until ms / 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Starts Launcher and follows it to the reading screen (Launcher opens it from a background thread). */
    fun launchReader(): MainActivity {
        // Android installs the manifest's content providers at start; Robolectric leaves that to us.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val launcher = Robolectric.buildActivity(Launcher::class.java).setup().get()
        var next = Shadows.shadowOf(launcher).nextStartedActivity
        for (i in 0 until 100) {
            if (next != null) break
            idle(100)
            next = Shadows.shadowOf(launcher).nextStartedActivity
        }
        check(next!!.component!!.className == MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle(1000)
        return main
    }

    /** The screen [from] has just started, as Android would start it. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = Shadows.shadowOf(from).nextStartedActivity
        check(next?.component?.className == cls.name) { "started: $next" }
        return Robolectric.buildActivity(cls, next).setup().get()
    }
}
