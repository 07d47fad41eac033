/*
 * STAND-IN for Google Sign-In (sign-in service, not rebuilt here). Google's account picker is not on
 * these machines: whoever plays it returns the chosen account's email in the result's EXTRA_EMAIL,
 * and the account's ID token is an unsigned token whose payload names that email.
 */
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this

        fun requestEmail() = this

        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}

class GoogleSignInAccount internal constructor(val email: String, val idToken: String)

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"

    @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        val payload = JSONObject().put("email", email).toString().toByteArray()
        val idToken = "none." + Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_WRAP) + "."
        return Tasks.forResult(GoogleSignInAccount(email, idToken))
    }
}
