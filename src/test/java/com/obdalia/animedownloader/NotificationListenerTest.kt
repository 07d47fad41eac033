/*
 * Drives NotificationListener as the messaging service. A pushed message becomes notification 1 on
 * the newEpisode channel. A new token re-subscribes the user's recorded anime topics, but only
 * once the signedIn16 preference is set.
 */
package com.obdalia.animedownloader

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationListenerTest : AppTest() {

    /**
     * The custom getter builds and sets up a new service each time it is read.
     */
    private val listener get() = Robolectric.setupService(NotificationListener::class.java)

    @Test
    fun pushDisplay_showsTheMessageAsNotificationOne() {
        listener.onMessageReceived(RemoteMessage(RemoteMessage.Notification("One Piece", "Episode 1100 is out")))

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("newEpisode", notification.channelId)
        assertEquals("One Piece", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The body gains " (Restart App)" after the message text.
        assertEquals("Episode 1100 is out (Restart App)", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(R.drawable.notification, notification.smallIcon.resId)
    }

    @Test
    fun tokenRefresh_resubscribesToEachRecordedAnimeOnlyWhenSignedIn() {
        signIn("normal@example.com", "normal")
        val records = db.collection("user").document("normal@example.com").collection("notifications")
        records.document().set(mapOf("anime" to "One Piece"))
        records.document().set(mapOf("anime" to "Re:Zero"))

        listener.onNewToken("new-token")
        idle()
        // Without signedIn16 in sharedPrefs, the token refresh subscribes to nothing, even though
        // a user is signed in and has records.
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty())

        app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit().putBoolean("signedIn16", true).apply()
        listener.onNewToken("new-token")
        idle()
        // Each record's anime passes through convertToTopic: "One Piece" becomes "OnePiece" and
        // "Re:Zero" becomes "ReZero".
        assertEquals(setOf("OnePiece", "ReZero"), FirebaseMessaging.getInstance().topics)
    }
}
