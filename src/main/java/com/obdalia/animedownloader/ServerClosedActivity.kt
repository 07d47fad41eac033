/*
 * SHOWS THE SERVER-CLOSED SCREEN AND, FOR ADMINS, A BOTTOM SHEET THAT EDITS THE SHARED SYSTEM
 * CONFIG DOCUMENT. A TAP ON THE SCREEN READS THE SIGNED-IN USER'S DOCUMENT, KEYED BY EMAIL, FROM
 * THE LOCAL FIRESTORE CACHE. THE PANEL OPENS ONLY WHEN THAT DOCUMENT'S USER TYPE IS ADMIN. IT
 * PREFILLS THE LATEST APP VERSION FROM THE CACHED CONFIG, THEN LETS THE ADMIN WRITE A NEW VERSION
 * NUMBER OR SET THE SERVER ONLINE FLAG TO TRUE.
 */
package com.obdalia.animedownloader

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source

class ServerClosedActivity : AppCompatActivity() {
    /**
     * READ ONCE WHEN THE ACTIVITY OBJECT IS BUILT, SO A SIGN-IN OR SIGN-OUT AFTER THAT IS NOT SEEN
     * HERE.
     */
    val firebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_closed)

        adminPanel()
    }

    private fun adminPanel() {
        findViewById<LinearLayout>(R.id.ll_serverClosed).setOnClickListener {
            // Source.CACHE MEANS NO NETWORK READ. IF THE USER DOCUMENT WAS NEVER CACHED, THE GET
            // FAILS, AND WITH NO FAILURE LISTENER THE TAP DOES NOTHING.
            FirebaseFirestore.getInstance()
                .collection(TAGS.USER)
                .document(firebaseUser!!.email!!)
                .get(Source.CACHE)
                .addOnSuccessListener {
                    // A MISSING USER TYPE FIELD GIVES NULL, WHICH IS NOT EQUAL TO ADMIN, SO NO
                    // DIALOG IS BUILT FOR SUCH A USER.
                    if (it.getString(TAGS.USER_TYPE) == TAGS.ADMIN) {
                        val dialog = BottomSheetDialog(this)
                        val view = layoutInflater.inflate(R.layout.dialog_admin_panel_server_closed, null)

                        val et_version = view.findViewById<EditText>(R.id.et_version)
                        FirebaseFirestore.getInstance().collection(TAGS.SYSTEM_CONFIG).document(TAGS.SYSTEM_CONFIG)
                            .get(Source.CACHE).addOnSuccessListener {
                            // IF THE CACHED CONFIG HAS NO VERSION FIELD, getLong GIVES NULL AND
                            // THE BOX SHOWS THE TEXT null, WHICH THE UPDATE BUTTON THEN REFUSES.
                            et_version.setText(it.getLong(TAGS.LATEST_APP_VERSION).toString())
                        }

                        view.findViewById<Button>(R.id.but_updateVersion).setOnClickListener{
                            // TEXT THAT IS NOT A WHOLE NUMBER IS REFUSED WITH A TOAST. update FAILS
                            // IF THE CONFIG DOCUMENT DOES NOT EXIST.
                            val version = et_version.text.toString().toLongOrNull()
                            if (version == null) {
                                Toast.makeText(this, "Enter a whole number", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            // UPDATE CHANGES ONLY THIS ONE FIELD AND KEEPS THE OTHER CONFIG
                            // FIELDS. TYPING 12 STORES THE NUMBER 12, NOT THE TEXT "12".
                            FirebaseFirestore.getInstance().collection(TAGS.SYSTEM_CONFIG).document(TAGS.SYSTEM_CONFIG)
                                .update(TAGS.LATEST_APP_VERSION, version)
                                .addOnSuccessListener {
                                    Toast.makeText(this, "Version updated", Toast.LENGTH_SHORT).show()
                                }
                        }

                        view.findViewById<Button>(R.id.but_openServer).setOnClickListener{
                            // WRITES TO THE SAME CONFIG DOCUMENT AS THE VERSION BUTTON. THE TOAST
                            // SHOWS ONLY AFTER THE WRITE TASK SUCCEEDS.
                            FirebaseFirestore.getInstance().collection(TAGS.SYSTEM_CONFIG).document(TAGS.SYSTEM_CONFIG)
                                .update(TAGS.SERVER_ONLINE, true)
                                .addOnSuccessListener {
                                    Toast.makeText(this, "Server opened", Toast.LENGTH_SHORT).show()
                                }
                        }

                        // THE VIEW IS ATTACHED AFTER ITS LISTENERS ARE SET. EACH ADMIN TAP BUILDS
                        // A NEW DIALOG AND STARTS A NEW CONFIG READ.
                        dialog.setContentView(view)
                        dialog.show()
                    }
                }
        }
    }
}
