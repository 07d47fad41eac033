/*
 * Checks the panel that a tap on the closed-server screen opens for admins. It shows the stored
 * latestAppVersion, refuses a version that is not a whole number, saves a new one and reopens the
 * server. Mods get no panel.
 */
package com.obdalia.animedownloader

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class ServerClosedActivityTest : AppTest() {

    /**
     * Signs in as userType with the server closed, then builds the screen and taps it; the
     * activity itself is not kept.
     */
    private fun tapClosedScreen(userType: String) {
        signIn("$userType@example.com", userType)
        systemConfig(serverOnline = false, latestAppVersion = 11100)
        Robolectric.buildActivity(ServerClosedActivity::class.java).setup().get()
            .findViewById<LinearLayout>(R.id.ll_serverClosed).performClick()
        idle()
    }

    @Test
    fun adminPanel_updatesTheVersionAndOpensTheServer() {
        tapClosedScreen("admin")
        val panel = ShadowDialog.getLatestDialog()
        val version = panel.findViewById<EditText>(R.id.et_version)
        // The field starts with the stored latestAppVersion.
        assertEquals("11100", version.text.toString())

        version.setText("")
        panel.findViewById<Button>(R.id.but_updateVersion).performClick()
        idle()
        // An empty field is refused with a toast.
        assertEquals("Enter a whole number", toast())

        version.setText("11200")
        panel.findViewById<Button>(R.id.but_updateVersion).performClick()
        idle()
        assertEquals("Version updated", toast())

        panel.findViewById<Button>(R.id.but_openServer).performClick()
        idle()
        assertEquals("Server opened", toast())
        val config = db.collection("systemConfig").document("systemConfig").get().result
        // Both writes land on the same config document, each keeping the other's field.
        assertEquals(11200L, config.getLong("latestAppVersion"))
        assertEquals(true, config.getBoolean("serverOnline"))
    }

    @Test
    fun adminPanel_notForMods() {
        tapClosedScreen("mod")
        assertNull(ShadowDialog.getLatestDialog())
    }
}
