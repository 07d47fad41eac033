package com.obdalia.animedownloader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * SHOWN WHEN THE INSTALLED VERSION IS BELOW latestAppVersion. ITS LAYOUT TELLS THE USER TO INSTALL
 * THE NEWER VERSION.
 */
class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
    }
}
