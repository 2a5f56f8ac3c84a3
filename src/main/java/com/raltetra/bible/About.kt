/*
 * Shows an About screen that renders licence, privacy and acknowledgement text as HTML and
 * connects three buttons to outside apps. onCreate inflates the layout, fills the TextViews, makes
 * their links tappable and then attaches click listeners. Each listener hands the activity itself
 * to a private helper that builds an Intent. Rating goes through openPlayStore, translation opens
 * an email composer, and sharing goes to the installed Facebook app or else to its web sharer
 * page. isPackageInstalled decides which sharing route is taken.
 */
package com.raltetra.bible

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import app.bible.fromHtml
import com.fynsystem.amharic_bible.R

class About : BaseActivity() {

    /**
     * Asks the PackageManager for the package's info and returns true when it is found. A
     * NameNotFoundException is logged and turned into false, so a missing app never throws out of
     * this check.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }
    /**
     * Passes the activity's own package name, so the store page that opens is this app's listing.
     */
    private fun rateApp(about: About, view: View?) {
        val packageName = about.packageName
        about.openPlayStore(packageName)
    }
    /**
     * Builds an ACTION_SEND intent whose subject is the package name with a prefix and whose body
     * comes from a string resource.
     */
    private fun sendTranslationEmail(about: About, view: View?) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.data = Uri.parse("mailto:contact@lamplight.example")
        // Intent.setType clears any data set earlier, so the mailto URI above is replaced. The
        // recipient travels only in EXTRA_EMAIL.
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@lamplight.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TRANS: " + about.packageName)
        emailIntent.putExtra(Intent.EXTRA_TEXT, about.getString(R.string.menu_for_translation))
        about.startActivity(emailIntent)
    }
    private fun shareOnFacebook(about: About, view: View?) {
        // When the Facebook app is installed, setPackage ties the share intent to it. Otherwise
        // the sharer URL, with the store link as its u parameter, opens in whatever app handles
        // VIEW.
        if (about.isPackageInstalled("com.facebook.katana")) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT , "https://play.google.com/store/apps/details?id=" + about.packageName)
            shareIntent.setPackage("com.facebook.katana")
            about.startActivity(shareIntent)
        } else {
            about.startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=" + about.packageName)
            ))
        }
    }

    /**
     * Tries the market scheme first so a store app can handle it. If none can, the
     * ActivityNotFoundException leads to the http store page, which a browser can open instead.
     */
    fun openPlayStore(appPackage: String) {
        val uri = Uri.parse("market://details?id=$appPackage")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$appPackage")
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val info = findViewById<TextView>(R.id.licenseTV)
        val acknowledgements = findViewById<TextView>(R.id.acknowledgements)

        // Joins the licence string resource with the inline privacy-policy HTML before converting
        // it through the fromHtml extension. The resource text therefore has to be an HTML
        // fragment that fits in front of this markup.
        info.text = (
            getString(R.string.licence_texts) +
                    "</br>\n" +
                    "<small><h4 style=\"text-align: center;\">Privacy Policy</h4>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">LAMPLIGHT (Acme Works)  &nbsp;built the Bible app as a ad-supported free app. This SERVICE is provided by LAMPLIGHT STUDIO at no cost and is intended for use AS IS.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\"><strong>Information Collection</strong></p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">1) WE DO NOT COLLECT AND/OR TRANSFER ANY USER INFORMATION.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">2) The app uses third party services like Google analytics and Admob or other advertisement networks.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">3) We want to inform you that whenever you use our app, in case of an error or crashing of the app, We may request you to send us log data regarding the problem or crash on your consent. This crash log data may include information such as your devices&rsquo;s information like device name, operating system version, configuration of the app, the time and date of your use of the Service, and other statistics.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">4) Our app requests permission to access your external storage and BOOT_COMPLETE. These permissions are used only for right purpose and function in the app.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\"><strong>Children&rsquo;s Privacy</strong></p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">This app/services do not address anyone under the age of 13.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\"><strong>Changes to This Privacy Policy</strong></p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">We may update our Privacy Policy from time to time. Thus, you are advised to review this page periodically for any changes. We will notify you of any changes by posting the new Privacy Policy on this page. These changes are effective immediately, after they are posted on this page.</p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\"><strong>Contact Us</strong></p>\n" +
                    "\n" +
                    "<p style=\"text-align: center;\">If you have any questions or suggestions about our Privacy Policy, do not hesitate to contact us at <a href=\"mailto:privacy@lamplight.example\">privacy@lamplight.example</a>.</p>"
        ).fromHtml()

        acknowledgements.text = (
            getString(R.string.acknowledgments)
        ).fromHtml()
        // LinkMovementMethod is what lets taps on the converted anchors reach their targets.
        // Linkify.ALL also marks plain web and email addresses as links.
        info.linksClickable = true
        info.autoLinkMask = Linkify.ALL
        info.movementMethod = LinkMovementMethod.getInstance()
        val makerInfo = findViewById<TextView>(R.id.maker_tv)
        // Converts with the platform Html.fromHtml rather than the extension used above, and
        // applies the same link settings afterwards.
        makerInfo.text =
            Html.fromHtml("<p>v 7.8.11 <br/>Developer: Sam Carter <br /> www.lamplight.example")
        makerInfo.linksClickable = true
        makerInfo.autoLinkMask = Linkify.ALL
        makerInfo.movementMethod = LinkMovementMethod.getInstance()
        val btnRate = findViewById<View>(R.id.rate_btn)
        val btnTranslate = findViewById<View>(R.id.translate)
        if ("amharic".equals("Amharic", ignoreCase = true) || "amharic".equals("English", ignoreCase = true)) {
            btnTranslate.visibility = View.GONE
        }
        // Each listener passes the activity and the clicked view to its helper. The helpers read
        // only the activity, using it for the package name, resources and startActivity.
        btnRate.setOnClickListener { view -> rateApp(this@About, view) }

        btnTranslate.setOnClickListener { view -> sendTranslationEmail(this@About, view) }
        val btnShare = findViewById<View>(R.id.share_btn)
        // The share button is always shown and wired, unlike the translate button, whose
        // visibility depends on the check above.
        btnShare.setOnClickListener { view -> shareOnFacebook(this@About, view) }
    }

}
