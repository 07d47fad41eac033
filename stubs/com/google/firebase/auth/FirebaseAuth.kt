/*
 * STAND-IN for Firebase Authentication (sign-in service, not rebuilt here): a credential made from
 * a Google ID token signs in the user whose email that token's payload names.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseUser(val email: String?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class FirebaseAuth {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<FirebaseUser> {
        val payload = credential.idToken?.split('.')?.getOrNull(1)
        val email = payload?.let { JSONObject(String(Base64.decode(it, Base64.URL_SAFE))).optString("email") }
        if (email.isNullOrEmpty()) {
            return Tasks.forException(IllegalArgumentException("The supplied auth credential is malformed"))
        }
        currentUser = FirebaseUser(email)
        return Tasks.forResult(currentUser)
    }

    companion object {
        /** The one auth state of this process; a test may put a fresh, signed-out one here. */
        @JvmField var instance = FirebaseAuth()

        @JvmStatic fun getInstance() = instance
    }
}
