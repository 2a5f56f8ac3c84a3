/*
 * Shows a screen explaining why ads appear, inflating activity_why_ads and making its toolbar the
 * action bar.
 */
package com.raltetra.bible

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fynsystem.amharic_bible.R

/**
 * Explains why ads are shown.
 */
class WhyAdsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_why_ads)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // AppCompat throws if the window already has an action bar.
        setSupportActionBar(toolbar)
    }
}
