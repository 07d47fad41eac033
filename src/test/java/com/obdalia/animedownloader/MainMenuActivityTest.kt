/*
 * Exercises MainMenuActivity on documents seeded in Firestore before openMainMenu starts it. It
 * covers the latest-episode list, the ad-gated download ticket, deletion by admins, the live watch
 * on systemConfig, and the admin panel that adds episodes or closes the server. The static
 * hasTicket and pickedAnime, reset before every test, carry state between the menu, its dialogs
 * and the tests.
 */
package com.obdalia.animedownloader

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class MainMenuActivityTest : AppTest() {

    /**
     * seconds becomes creationDate, which sets the episode's place in the list.
     */
    private fun addEpisode(anime: String, episode: String, seconds: Long) {
        db.collection("anime").document().set(
            mapOf("anime" to anime, "episode" to episode, "link" to "https://example.com/$anime/$episode",
                "creationDate" to Timestamp(seconds, 0))
        )
    }

    /**
     * Lays out all of rv_anime, so rows past the first screen have holders too.
     */
    private fun row(activity: MainMenuActivity, position: Int) =
        rows(activity.findViewById(R.id.rv_anime))[position]

    @Test
    fun latestEpisodes_fifteenNewestFirst() {
        // Sixteen episodes at 1001 to 1016 seconds. Shown fifteen, newest first, Anime 16 is row 0
        // and Anime 2 is row 14, while Anime 1, the oldest, is dropped.
        for (i in 1L..16L) addEpisode("Anime $i", "$i", seconds = 1_000 + i)

        val activity = openMainMenu("normal")

        assertEquals(15, activity.findViewById<RecyclerView>(R.id.rv_anime).adapter!!.itemCount)
        assertEquals("Anime 16", row(activity, 0).findViewById<TextView>(R.id.tv_anime).text)
        assertEquals("16", row(activity, 0).findViewById<TextView>(R.id.tv_episode).text)
        assertEquals("Anime 2", row(activity, 14).findViewById<TextView>(R.id.tv_anime).text)
    }

    @Test
    fun ticket_notReadyUntilTheAdLoadsAnswerThenGrantedASecondAfterATap() {
        // The looper stays paused, so the ad load has not answered when the first tap comes.
        val activity = openMainMenu("normal", idleAfter = false)
        val llTicket = activity.findViewById<LinearLayout>(R.id.ll_ticket)
        val ivTicket = activity.findViewById<ImageView>(R.id.iv_ticket)
        val noTicket = ivTicket.drawable

        llTicket.performClick()
        assertEquals("Not ready yet", toast())

        // A second of looper time lets the ad load answer. The next tap disables the ticket button
        // at once but grants nothing yet.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        llTicket.performClick()
        assertFalse(llTicket.isEnabled)
        assertFalse(MainMenuActivity.hasTicket)

        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        // One more second and the ticket is granted, with the icon and the label colour changed.
        assertTrue(MainMenuActivity.hasTicket)
        assertNotSame(noTicket, ivTicket.drawable)
        assertEquals(activity.getColor(R.color.blue), activity.findViewById<TextView>(R.id.tv_ticket).currentTextColor)
    }

    @Test
    fun ticket_heldFromTheStartByAdminsAndMods() {
        openMainMenu("mod")
        assertTrue(MainMenuActivity.hasTicket)
    }

    @Test
    fun download_opensTheLinkOnlyWithATicketAndABrowser() {
        addEpisode("Naruto", "3", seconds = 10)
        val activity = openMainMenu("normal")
        val download = row(activity, 0).findViewById<ImageView>(R.id.iv_download)

        // Without a ticket the tap starts nothing.
        download.performClick()
        assertEquals("You need a ticket to download", toast())
        assertEquals(null, nextActivity())

        MainMenuActivity.hasTicket = true
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException, which the menu reports as this toast.
        shadowOf(app).checkActivities(true)
        download.performClick()
        assertEquals("Browser isn't responding!", toast())

        // Registering a handler for exactly this VIEW intent lets the third tap start it, with the
        // episode link as data.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/Naruto/3")),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
            }
        )
        download.performClick()
        val opened = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/Naruto/3", opened.dataString)
    }

    @Test
    fun deleteEpisode_adminLongPressDeletesEveryCopyOfThatEpisode() {
        addEpisode("Bleach", "7", seconds = 30)
        addEpisode("Bleach", "7", seconds = 20)
        addEpisode("Bleach", "8", seconds = 10)
        val activity = openMainMenu("admin")

        // Row 0 is the Bleach 7 at 30 seconds. Confirming deletes every document with that anime
        // and episode, so both copies of 7 go and 8 stays.
        row(activity, 0).performLongClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(listOf("8"), documents("anime").map { it.getString("episode") })
        assertEquals("Anime deleted", toast())
    }

    @Test
    fun deleteEpisode_normalUserGetsNoDialog() {
        addEpisode("Bleach", "7", seconds = 30)
        val activity = openMainMenu("normal")

        row(activity, 0).performLongClick()
        idle()

        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, documents("anime").size)
    }

    @Test
    fun serverWatch_closingTheServerSendsTheUserToTheClosedScreen() {
        val activity = openMainMenu("normal")
        // A config with no serverOnline field is not treated as a closed server.
        db.collection("systemConfig").document("systemConfig").set(mapOf("latestAppVersion" to 11100L))
        idle()
        assertNull(nextActivity())

        // An explicit false leads to ServerClosedActivity with CLEAR_TASK, so back cannot return
        // to the finished menu.
        db.collection("systemConfig").document("systemConfig").update("serverOnline", false)
        idle()

        val intent = nextActivity()!!
        assertEquals(ServerClosedActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    /**
     * Taps the title and returns the latest dialog: the panel, or the earlier dialog when none
     * opened.
     */
    private fun openAdminPanel(activity: MainMenuActivity): android.app.Dialog? {
        activity.findViewById<TextView>(R.id.tv_animeDownloader).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun adminPanel_modAddsAPickedAnimeWithTheClipboardLink() {
        val activity = openMainMenu("mod")
        val panel = openAdminPanel(activity)!!
        // A mod's panel hides the close-server button.
        assertEquals(View.GONE, panel.findViewById<Button>(R.id.but_closeServer).visibility)

        panel.findViewById<Button>(R.id.but_addAnime).performClick()
        assertEquals("First pick an anime", toast())

        // The episode link is read from the clipboard's primary clip.
        MainMenuActivity.pickedAnime = "Re:Zero (Season 2)!"
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/rezero/5"))
        panel.findViewById<Button>(R.id.but_addAnime).performClick()
        val details = ShadowDialog.getLatestDialog()
        assertEquals("Re:Zero (Season 2)!", details.findViewById<TextView>(R.id.tv_anime).text)
        assertEquals("https://example.com/rezero/5", details.findViewById<TextView>(R.id.tv_link).text)

        details.findViewById<ImageView>(R.id.iv_done).performClick()
        assertEquals("Fill in all fields", toast())

        // The episode is trimmed, so " 5 " is stored as "5".
        details.findViewById<EditText>(R.id.et_episode).setText(" 5 ")
        details.findViewById<ImageView>(R.id.iv_done).performClick()
        idle()

        val added = documents("anime").single()
        assertEquals("Re:Zero (Season 2)!", added.getString("anime"))
        assertEquals("5", added.getString("episode"))
        assertEquals("https://example.com/rezero/5", added.getString("link"))
        // convertToTopic drops the colon, spaces, parentheses and exclamation mark, so "Re:Zero
        // (Season 2)!" gives "ReZeroSeason2".
        assertEquals("ReZeroSeason2", added.getString("topic"))
        // orderBy leaves out documents that lack the field, so a count of 1 shows the new document
        // has a creationDate.
        assertEquals(1, db.collection("anime").orderBy("creationDate", Query.Direction.ASCENDING).get().result.count())
        assertEquals("Anime added", toast())
    }

    @Test
    fun adminPanel_adminAloneClosesTheServerAndNormalUsersGetNoPanel() {
        val normal = openMainMenu("normal")
        val before = ShadowDialog.getLatestDialog()
        assertSame(before, openAdminPanel(normal))

        // signIn overwrites the current user, so this second menu runs as admin within the same
        // test.
        val admin = openMainMenu("admin")
        val closeServer = openAdminPanel(admin)!!.findViewById<Button>(R.id.but_closeServer)
        assertEquals(View.VISIBLE, closeServer.visibility)
        closeServer.performClick()

        assertEquals(false, db.collection("systemConfig").document("systemConfig").get().result.getBoolean("serverOnline"))
    }
}
