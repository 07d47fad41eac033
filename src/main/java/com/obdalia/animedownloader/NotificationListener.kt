/*
 * Handles Firebase Cloud Messaging events. When a new token arrives for a signed-in user, it
 * resubscribes to one topic per entry in that user's cached notifications subcollection. An
 * incoming message is shown as a local notification on the "newEpisode" channel.
 */
package com.obdalia.animedownloader

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationListener:FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {

        val firebaseUser:FirebaseUser? = FirebaseAuth.getInstance().currentUser

        // Resubscription runs only when the "signedIn16" preference is true and a user is signed
        // in.
        if(getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
                .getBoolean("signedIn16",false) && firebaseUser != null
        ){

            // Reads only the local cache; an entry with no "anime" field throws through !!.
            FirebaseFirestore.getInstance().collection("user")
                .document(firebaseUser.email!!).collection("notifications").get(Source.CACHE)
                .addOnSuccessListener {
                    for(item:QueryDocumentSnapshot in it){
                        FirebaseMessaging.getInstance().subscribeToTopic(
                            GlobalMethods.convertToTopic(item.getString("anime")!!)
                        )
                    }
                }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Both title and body come from the notification payload, so a message without one throws.
        val builder = NotificationCompat.Builder(this,"newEpisode")
            .setContentTitle(remoteMessage.notification!!.title)
            .setContentText(remoteMessage.notification!!.body+" (Restart App)")
            .setChannelId("newEpisode")
            .setSmallIcon(R.drawable.notification)

        val notificationManager:NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The fixed id 1 makes each new message replace the previous notification.
        notificationManager.notify(1,builder.build())
    }
}
