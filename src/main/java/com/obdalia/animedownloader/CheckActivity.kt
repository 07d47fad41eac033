/*
 * Decides where the app starts. It fetches the systemConfig document from the server only and
 * routes to one of three screens: a closed-server screen, an update screen or the main menu. It
 * finishes itself after routing. If the fetch fails, no success listener runs and the check screen
 * stays up.
 */
package com.obdalia.animedownloader

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source

class CheckActivity:AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check)

        checkSystemConfig()
    }

    private fun checkSystemConfig(){

        FirebaseFirestore.getInstance().collection("systemConfig")
            .document("systemConfig").get(Source.SERVER)
            .addOnSuccessListener {

                // Only an explicit false closes the server, as in MainMenuActivity's watch, and a
                // missing version asks for no update.
                val serverOnline = it.getBoolean("serverOnline") != false
                // A missing latestAppVersion becomes 0, and an installed version can never be
                // below 0, so no update is requested.
                val latestAppVersion = it.getLong("latestAppVersion") ?: 0
                var version:Long = 0

                // If the package lookup fails, version stays 0, so any latestAppVersion above 0
                // leads to the update screen.
                try{
                    val pInfo: PackageInfo = packageManager.getPackageInfo(packageName,0)
                    // longVersionCode exists from API 28; older devices give an int versionCode,
                    // which is widened to Long.
                    version = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                        pInfo.longVersionCode
                    } else{
                        pInfo.versionCode.toLong()
                    }
                } catch (e: PackageManager.NameNotFoundException){  }

                // A closed server wins over an outdated version. For example, if installed is 12
                // and latest is 13 with the server online, the update screen opens.
                if(!serverOnline){
                    startActivity(
                        Intent(this, ServerClosedActivity::class.java)
                    )
                    finish()
                }
                else if(version < latestAppVersion){
                    startActivity(
                        Intent(this, UpdateActivity::class.java)
                    )
                    finish()
                }
                else{
                    startActivity(
                        Intent(this, MainMenuActivity::class.java)
                    )
                    finish()
                }
            }
    }
}
