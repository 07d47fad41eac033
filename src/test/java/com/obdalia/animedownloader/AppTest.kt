package com.obdalia.animedownloader

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * What the tests share: fresh Firebase services for each test, and the parts that Google's services
 * and the app's operators play.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @Before
    fun freshServices() {
        FirebaseFirestore.instance = FirebaseFirestore()
        FirebaseAuth.instance = FirebaseAuth()
        FirebaseMessaging.instance = FirebaseMessaging()
        MainMenuActivity.hasTicket = false
        MainMenuActivity.pickedAnime = ""
    }

    /** The user document as an operator sets it, and that user signed in through Google. */
    fun signIn(email: String, userType: String) {
        db.collection("user").document(email).set(mapOf("email" to email, "userType" to userType))
        val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.result.idToken, null))
    }

    fun systemConfig(serverOnline: Boolean, latestAppVersion: Long) {
        db.collection("systemConfig").document("systemConfig")
            .set(mapOf("serverOnline" to serverOnline, "latestAppVersion" to latestAppVersion))
    }

    /** The main menu as the given kind of user reaches it, with the server open. */
    fun openMainMenu(userType: String, idleAfter: Boolean = true): MainMenuActivity {
        signIn("$userType@example.com", userType)
        systemConfig(serverOnline = true, latestAppVersion = 11100)
        val activity = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        if (idleAfter) idle()
        return activity
    }

    /** Every row of [list], laid out as a screen tall enough for all of them would. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun documents(collection: String) = db.collection(collection).get().result.toList()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity
}
