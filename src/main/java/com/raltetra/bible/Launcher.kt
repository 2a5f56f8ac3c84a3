/*
 * Splash screen that shows the Bible title in the current font, then checks permissions 100 ms
 * later. On Android 9 and lower it first asks for WRITE_EXTERNAL_STORAGE. Granting, refusing or
 * declining the rationale all reach startInBackground, so start-up continues either way.
 * runInitialisation runs on a background thread, initialises the app only if needed, then moves to
 * the UI thread to open MainActivity and finish this activity.
 */
package com.raltetra.bible

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fynsystem.amharic_bible.R
import com.raltetra.bible.model.BackgroundExecutor
import com.raltetra.bible.model.UiThreads
import com.afollestad.materialdialogs.MaterialDialog
import grants.PermissionToken
import permissions.askWith

class Launcher : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    if (App.skin.isLightTheme) {
      setTheme(
        R.style.AppThemeSplash_Dark
      )
    }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.launcher_content)
    val header = findViewById<TextView>(R.id.bible_title)
    // Typeface.createFromAsset throws a RuntimeException when the font asset cannot be loaded, and
    // the title then keeps its default typeface.
    try {
      val typeface = Typeface.createFromAsset(this.assets, "fonts/" + App.currentFont)
      header.typeface = typeface
    } catch (e: RuntimeException) {
      e.printStackTrace()
    }
    // Posting through the header defers the permission check until after onCreate has returned and
    // the layout is shown.
    header.postDelayed({ checkPermissionsDelayed() }, 100)
  }

  private fun checkPermissionsDelayed() {
    requestPermissions()
  }

  private fun requestPermissions() {
    // P is API 28. From Android 10 on, no permission is requested and initialisation starts at
    // once.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
      askWith(
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
      ) { resumeLaunch() }
        .ask()
        .onDismiss { token ->
          showPermissionRationale(
            token
          )
        }
        .onRefuse { token -> onPermissionDenied(token) }
    } else {
      startInBackground()
    }
  }

  private fun startInBackground() {
    BackgroundExecutor.runInBackground { this.runInitialisation() }
  }

  private fun showPermissionRationale(token: PermissionToken) {
    MaterialDialog.Builder(this)
      .title("Permission Required")
      .content("This app needs permission to write on external storage " +
        "to store important data like configurations, bible translations and " +
        "other files that are important for this app to function as expected. " +
        "Grant us this permission?"
      ).positiveText("GRANT")
      .onPositive { _, _ -> grantPermission(token) }
      .negativeText("STILL DENY")
      .onNegative { _, _ -> onRationaleDenied() }
      .show()
  }

  private fun resumeLaunch() {
    startInBackground()
  }

  private fun grantPermission(token: PermissionToken) {
    token.proceed()
  }

  private fun onRationaleDenied() {
    startInBackground()
  }

  private fun onPermissionDenied(token: PermissionToken) {
    startInBackground()
  }

  private fun runInitialisation() {
    // The sleep keeps the splash visible on this background thread without blocking the UI: 1000
    // ms when already initialised, or 500 ms after initialize has run.
    if (App.instance.isInitialized) {
      Thread.sleep(1000)
    } else {
      App.instance.initialize(true)
      Thread.sleep(500)
    }
    UiThreads.runOnUi { this.openMainActivity() }
  }

  private fun openMainActivity() {
    val intent = Intent(this, MainActivity::class.java)
    startActivity(intent)
    // Finishing after startActivity removes the splash from the back stack, so Back from
    // MainActivity does not return here.
    finish()
  }
}
