/*
 * STAND-IN for Firebase Cloud Messaging, which the registry here does not serve and which needs
 * Google Play services: this device's topic subscriptions, and the service that receives messages.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging {
    /** The topics this device is subscribed to, as the service keeps them. */
    val topics = HashSet<String>()

    fun subscribeToTopic(topic: String) = change(topic) { topics.add(topic) }

    fun unsubscribeFromTopic(topic: String) = change(topic) { topics.remove(topic) }

    private fun change(topic: String, apply: () -> Unit): Task<Void> {
        if (!TOPIC_NAME.matches(topic)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        apply()
        return Tasks.forResult(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")

        /** The one messaging client of this process; a test may put a fresh one here. */
        @JvmField var instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}

/** The service that the messaging host starts to hand on a new token or a message. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val notification: Notification?) {
    class Notification(val title: String?, val body: String?)
}
