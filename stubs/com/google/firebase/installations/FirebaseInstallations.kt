/*
 * STAND-IN for Firebase Installations, which the registry here does not serve and which needs
 * Google's servers: it hands out this installation's auth token, a new one when asked to refresh.
 */
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    private var token: String? = null

    fun getToken(forceRefresh: Boolean): Task<String> {
        if (forceRefresh || token == null) token = UUID.randomUUID().toString()
        return Tasks.forResult(token)
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic fun getInstance() = instance
    }
}
