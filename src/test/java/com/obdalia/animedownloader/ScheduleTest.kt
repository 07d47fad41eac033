/*
 * Opens the schedule from the main menu as different users and checks each day's list, the
 * once-a-day refresh, edits by admins and mods, picking an anime for the admin panel, and the
 * per-anime bells. Entries live in one subcollection per weekday under schedule/schedule. A bell
 * stores a record under the user's notifications and subscribes to the anime's topic, and a row's
 * bell follows that record.
 */
package com.obdalia.animedownloader

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The schedule dialog of MainMenuActivity and its ScheduleAdapter rows. */
class ScheduleTest : AppTest() {

    /**
     * name is the weekday used as the subcollection id, such as "monday".
     */
    private fun day(name: String) = db.collection("schedule").document("schedule").collection(name)

    /**
     * Each call opens a new main menu as userType, rewriting the user document.
     */
    private fun openSchedule(userType: String): Dialog {
        openMainMenu(userType).findViewById<LinearLayout>(R.id.ll_schedule).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * day is the view id of that day's RecyclerView, not a weekday name.
     */
    private fun rows(schedule: Dialog, day: Int) = rows(schedule.findViewById<RecyclerView>(day))

    private fun name(row: View) = row.findViewById<TextView>(R.id.tv_anime)

    @Test
    fun schedule_sevenDaysInNameOrderRefreshedOncePerDay() {
        day("monday").document().set(mapOf("anime" to "Naruto"))
        day("monday").document().set(mapOf("anime" to "Bleach"))
        day("sunday").document().set(mapOf("anime" to "One Piece"))

        val schedule = openSchedule("normal")

        // Entries sort by name, so Bleach precedes Naruto whatever the insert order.
        assertEquals(listOf("Bleach", "Naruto"), rows(schedule, R.id.rv_monday).map { name(it).text.toString() })
        assertEquals(listOf("One Piece"), rows(schedule, R.id.rv_sunday).map { name(it).text.toString() })
        assertEquals(0, rows(schedule, R.id.rv_friday).size)
        val prefs = app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
        // The stored next refresh time must lie 86,000 to 86,400 seconds ahead of now, about a
        // day.
        assertTrue(prefs.getLong("schedule", 0) - Timestamp.now().seconds in 86_000..86_400)

        // With that time still 100 seconds away, reopening leaves the preference as it was, while
        // Monday still shows both entries.
        val nextRefresh = Timestamp.now().seconds + 100
        prefs.edit().putLong("schedule", nextRefresh).apply()
        val cached = openSchedule("normal")
        assertEquals(nextRefresh, prefs.getLong("schedule", 0))
        assertEquals(2, rows(cached, R.id.rv_monday).size)
    }

    @Test
    fun addToSchedule_adminOrModAddsANamedEntryToThatDay() {
        val schedule = openSchedule("mod")
        // Tapping a day's title opens the add dialog for that day.
        schedule.findViewById<TextView>(R.id.tv_friday).performClick()
        idle()
        val add = ShadowDialog.getLatestDialog()
        add.findViewById<EditText>(R.id.et_anime).setText("Frieren")
        add.findViewById<ImageView>(R.id.iv_done).performClick()
        idle()

        assertEquals(listOf("Frieren"), day("friday").get().result.map { it.getString("anime") })
        assertEquals("Schedule added", toast())
    }

    @Test
    fun addToSchedule_normalUserGetsNoDialog() {
        val schedule = openSchedule("normal")
        schedule.findViewById<TextView>(R.id.tv_friday).performClick()
        idle()

        // A normal user's tap opens nothing, so the schedule stays the latest dialog.
        assertSame(schedule, ShadowDialog.getLatestDialog())
    }

    @Test
    fun pickAnime_onlyAdminsAndModsPick() {
        day("monday").document().set(mapOf("anime" to "Naruto"))

        name(rows(openSchedule("normal"), R.id.rv_monday)[0]).performClick()
        idle()
        // A normal user's tap leaves pickedAnime unchanged.
        assertEquals("", MainMenuActivity.pickedAnime)

        name(rows(openSchedule("admin"), R.id.rv_monday)[0]).performClick()
        idle()
        assertEquals("Naruto", MainMenuActivity.pickedAnime)
        // An admin's tap stores the name for the admin panel's add button and toasts it.
        assertEquals("Naruto", toast())
    }

    @Test
    fun deleteFromSchedule_removesTheNameFromEveryDay() {
        day("monday").document().set(mapOf("anime" to "Naruto"))
        day("thursday").document().set(mapOf("anime" to "Naruto"))
        day("thursday").document().set(mapOf("anime" to "Bleach"))

        // Confirming the long press deletes that name from every day, so thursday keeps only
        // Bleach.
        name(rows(openSchedule("admin"), R.id.rv_monday)[0]).performLongClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertTrue(day("monday").get().result.isEmpty)
        assertEquals(listOf("Bleach"), day("thursday").get().result.map { it.getString("anime") })
        assertEquals("Schedule deleted", toast())
    }

    @Test
    fun notifications_bellSubscribesOnceAndTheOtherBellUnsubscribes() {
        day("monday").document().set(mapOf("anime" to "Re:Zero (Season 2)!"))
        val records = db.collection("user").document("normal@example.com").collection("notifications")
        val row = rows(openSchedule("normal"), R.id.rv_monday)[0]
        val off = row.findViewById<ImageView>(R.id.iv_notificationsDisabled)
        val on = row.findViewById<ImageView>(R.id.iv_notificationsEnabled)

        // The off bell subscribes to convertToTopic of the name and stores one record with the
        // full name. It then swaps which bell shows.
        off.performClick()
        idle()
        assertEquals(setOf("ReZeroSeason2"), FirebaseMessaging.getInstance().topics)
        assertEquals(listOf("Re:Zero (Season 2)!"), records.get().result.map { it.getString("anime") })
        assertEquals("Notifications enabled for this anime", toast())
        assertEquals(View.VISIBLE, on.visibility)
        assertEquals(View.GONE, off.visibility)

        // performClick still fires on the hidden bell. With the record already there, the second
        // tap only toasts and adds no record.
        off.performClick()
        idle()
        assertEquals("Notifications already enabled for this anime", toast())
        assertEquals(1, records.get().result.count())

        // The on bell drops the topic and deletes the record.
        on.performClick()
        idle()
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())
        assertTrue(records.get().result.isEmpty)
        assertEquals("Notifications disabled for this anime", toast())
        assertEquals(View.VISIBLE, off.visibility)
    }

    @Test
    fun notifications_rowWithARecordShowsTheEnabledBell() {
        day("monday").document().set(mapOf("anime" to "Naruto"))
        day("monday").document().set(mapOf("anime" to "Bleach"))
        db.collection("user").document("normal@example.com").collection("notifications").document()
            .set(mapOf("anime" to "Naruto"))

        val list = openSchedule("normal").findViewById<RecyclerView>(R.id.rv_monday)
        val rows = rows(list)
        // Rows sort Bleach before Naruto. Idling after layout lets each row's record lookup answer
        // before the bells are read.
        idle()

        assertEquals(View.VISIBLE, rows[1].findViewById<ImageView>(R.id.iv_notificationsEnabled).visibility)
        assertEquals(View.GONE, rows[0].findViewById<ImageView>(R.id.iv_notificationsEnabled).visibility)

        // Naruto's holder reused for Bleach shows Bleach's off bell.
        val holder = list.findViewHolderForAdapterPosition(1) as ScheduleAdapter.ScheduleViewHolder
        (list.adapter as ScheduleAdapter).onBindViewHolder(holder, 0)
        idle()
        // Rebinding must reset the bells rather than keep Naruto's enabled one.
        assertEquals(View.VISIBLE, holder.iv_notificationsDisabled.visibility)
        assertEquals(View.GONE, holder.iv_notificationsEnabled.visibility)
    }

    @Test
    fun notifications_aTopicThatFcmRefusesIsToldAndNotStored() {
        // convertToTopic keeps the brackets, giving "KiminiTodoke[Season3]". FCM topic names allow
        // only letters, digits and -_.~%, so subscribing fails.
        day("monday").document().set(mapOf("anime" to "Kimi ni Todoke [Season 3]"))
        val off = rows(openSchedule("normal"), R.id.rv_monday)[0].findViewById<ImageView>(R.id.iv_notificationsDisabled)

        off.performClick()
        idle()

        assertTrue(toast()!!.contains("KiminiTodoke[Season3]"))
        // The bell stays enabled for another try, and no record is stored.
        assertTrue(off.isEnabled)
        assertTrue(db.collection("user").document("normal@example.com").collection("notifications").get().result.isEmpty)
    }
}
