/*
 * Covers SignInActivity from launch to the hand-off to CheckActivity: the Play Store install
 * check, Google sign-in through an activity result, and the user document it creates or keeps. It
 * also covers the signedIn16 preference that lets later launches skip sign-in. Each test drives
 * the screen through Robolectric and answers the Google account request itself.
 */
package com.obdalia.animedownloader

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignInActivityTest : AppTest() {

    /**
     * The same sharedPrefs file the app writes signedIn16 to.
     */
    private val prefs get() = app.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)

    /**
     * Records com.android.vending, the Play Store's package, as this app's installer; sign-in is
     * offered only then.
     */
    private fun installFromPlayStore() =
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")

    /** Opens the sign-in screen, taps the card and answers as Google's account picker would. */
    private fun signInThroughGoogle(resultCode: Int, email: String?): SignInActivity {
        installFromPlayStore()
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        val card = activity.findViewById<CardView>(R.id.cv_googleSignIn)
        card.performClick()
        // The card is disabled while the account request is out, so a second tap cannot start
        // another.
        assertFalse(card.isEnabled)
        // Takes the intent the card started for a result and answers it with resultCode and the
        // email extra, as the account picker would.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, resultCode, Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
        idle()
        return activity
    }

    @Test
    fun notInstalledByPlayStore_toastsAndOffersNoSignIn() {
        // No install source is set here, so the tap only toasts.
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<CardView>(R.id.cv_googleSignIn).performClick()

        assertEquals("DOWNLOAD THE APP FROM PLAY STORE!!", toast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(prefs.getBoolean("signedIn16", false))
    }

    @Test
    fun firstSignIn_registersNormalUserAndOpensCheck() {
        val activity = signInThroughGoogle(Activity.RESULT_OK, "new@example.com")

        val user = db.collection("user").document("new@example.com").get().result
        assertEquals("new@example.com", user.getString("email"))
        // A first sign-in creates the user document as a normal user.
        assertEquals("normal", user.getString("userType"))
        assertTrue(prefs.getBoolean("signedIn16", false))
        assertEquals("Enable notifications from schedule", toast())
        assertEquals(CheckActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelledOrFailedSignIn_reEnablesTheCard() {
        // Covers a cancelled picker and an OK reply without an email. In each case the card is
        // enabled again, the screen stays and no user document is written.
        for ((resultCode, email) in listOf(Activity.RESULT_CANCELED to "a@example.com", Activity.RESULT_OK to null)) {
            val activity = signInThroughGoogle(resultCode, email)

            assertTrue(activity.findViewById<CardView>(R.id.cv_googleSignIn).isEnabled)
            assertFalse(activity.isFinishing)
            assertTrue(documents("user").isEmpty())
        }
    }

    @Test
    fun returningSignIn_keepsUserAndClearsNotifications() {
        // An existing user document keeps its userType of mod, while its notifications records are
        // deleted at sign-in.
        db.collection("user").document("mod@example.com").set(mapOf("email" to "mod@example.com", "userType" to "mod"))
        val notifications = db.collection("user").document("mod@example.com").collection("notifications")
        notifications.document().set(mapOf("anime" to "One Piece"))
        notifications.document().set(mapOf("anime" to "Bleach"))

        signInThroughGoogle(Activity.RESULT_OK, "mod@example.com")

        assertTrue(notifications.get().result.isEmpty)
        assertEquals("mod", db.collection("user").document("mod@example.com").get().result.getString("userType"))
        assertTrue(prefs.getBoolean("signedIn16", false))
        assertEquals(CheckActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun signedInLaunch_goesStraightToCheckWithChannelAndClearedNotifications() {
        installFromPlayStore()
        // With signedIn16 already true, the screen moves on to CheckActivity during setup, without
        // a tap.
        prefs.edit().putBoolean("signedIn16", true).apply()
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        // A notification posted beforehand on another channel must be cleared by the launch, which
        // also creates the newEpisode channel.
        notificationManager.notify(7, NotificationCompat.Builder(app, "old").setSmallIcon(R.drawable.notification).build())

        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

        assertEquals(CheckActivity::class.java.name, nextActivity()!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertNotNull(notificationManager.getNotificationChannel("newEpisode"))
        assertEquals(0, shadowOf(notificationManager).size())
    }
}
