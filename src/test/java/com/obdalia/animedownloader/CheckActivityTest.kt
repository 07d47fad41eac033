/*
 * Checks start-up routing and the update screen's text. CheckActivity reads
 * systemConfig/systemConfig, finishes itself, and starts the closed-server, update or main-menu
 * screen.
 */
package com.obdalia.animedownloader

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class CheckActivityTest : AppTest() {

    /**
     * Builds a new CheckActivity and idles so its config read answers. It returns the class name
     * of the screen it started, after asserting that the check finished itself.
     */
    private fun screenAfterCheck(): String {
        val activity = Robolectric.buildActivity(CheckActivity::class.java).setup().get()
        idle()
        assertTrue(activity.isFinishing)
        return nextActivity()!!.component!!.className
    }

    @Test
    fun startUpCheck_closedServerWinsOverUpdateElseMainMenu() {
        // A closed server wins even when the version would also call for an update.
        systemConfig(serverOnline = false, latestAppVersion = 99999)
        assertEquals(ServerClosedActivity::class.java.name, screenAfterCheck())

        // 11101, one above the 11100 that leads to the main menu, is enough to demand the update.
        systemConfig(serverOnline = true, latestAppVersion = 11101)
        assertEquals(UpdateActivity::class.java.name, screenAfterCheck())

        systemConfig(serverOnline = true, latestAppVersion = 11100)
        assertEquals(MainMenuActivity::class.java.name, screenAfterCheck())

        // With no config document at all, the check falls through to the main menu.
        db.collection("systemConfig").document("systemConfig").delete()
        assertEquals(MainMenuActivity::class.java.name, screenAfterCheck())
    }

    @Test
    fun updateScreen_asksForTheNewerVersion() {
        val activity = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()

        val text = (activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        assertTrue(text.contains("newer version"))
    }
}
