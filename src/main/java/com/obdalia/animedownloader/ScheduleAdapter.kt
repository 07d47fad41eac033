/*
 * Shows schedule entries as rows with an anime title and a notification bell, and ties each row's
 * taps to Firebase work for the signed-in user. Binding a row reads the user's cached
 * "notifications" subcollection to choose which bell icon shows. Tapping the off bell subscribes
 * to the anime's messaging topic and then writes a record. Tapping the on bell unsubscribes and
 * then deletes the matching records. Taps and long presses on the title first read the user's own
 * document from the cache, and they act only for the admin or mod userType. A tap stores the
 * picked anime, and a long press offers a dialog that deletes the anime from all seven weekday
 * collections.
 */
package com.obdalia.animedownloader

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Each row is the entry at the same index in scheduleList. The adapter only reads the list by
 * index and size and never changes it.
 */
class ScheduleAdapter(
    private val scheduleList: List<Schedule>
): RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder>() {
    /**
     * The user is read once, when the adapter is built, and is not refreshed afterwards. Every
     * handler dereferences it with !!, and it also dereferences the user's email with !!. The
     * adapter must therefore be created only after sign-in with an account that has an email, or
     * the first bind throws a NullPointerException.
     */
    private val firebaseUser = FirebaseAuth.getInstance().currentUser

    /**
     * Looks up the three views once per inflated row. Both bell icons exist in every row, and only
     * their visibility decides which one the user sees.
     */
    class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv_notificationsDisabled: ImageView = itemView.findViewById(R.id.iv_notificationsDisabled)
        val iv_notificationsEnabled: ImageView = itemView.findViewById(R.id.iv_notificationsEnabled)
        val tv_anime: TextView = itemView.findViewById(R.id.tv_anime)
    }

    /**
     * The row is inflated without attaching it to the parent, because RecyclerView attaches the
     * views it gets from this method itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.rv_schedule, parent, false)
        return ScheduleViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        // Holders are reused, so both icons and the title are reset before this row's data is
        // applied.
        holder.iv_notificationsDisabled.visibility = View.VISIBLE
        holder.iv_notificationsEnabled.visibility = View.GONE
        holder.tv_anime.visibility = View.GONE
        val schedule = scheduleList[position]
        holder.tv_anime.text = schedule.anime
        holder.tv_anime.visibility = View.VISIBLE
        // Reads only the local cache, so the bell shows enabled only when a matching notification
        // record is already cached; an empty result leaves the icons as bound above, and so does an
        // answer that comes after the holder was bound to another row.
        firebaseUser!!.let { user ->
            FirebaseFirestore.getInstance().collection("user").document(user.email!!).collection("notifications")
                .whereEqualTo("anime", schedule.anime)
                .get(Source.CACHE)
                .addOnSuccessListener {
                    // The position is captured when this row is bound. bindingAdapterPosition
                    // reports a different index once the holder is rebound, and it reports
                    // NO_POSITION (-1) once the row is removed. For example, a holder bound at 3
                    // and rebound at 12 before the cache answers reads 12, which is not 3, so its
                    // icons stay untouched.
                    if (!it.isEmpty && holder.bindingAdapterPosition == position) {
                        holder.iv_notificationsDisabled.visibility = View.GONE
                        holder.iv_notificationsEnabled.visibility = View.VISIBLE
                    }
                }
        }
        // The order is: check the cache, then subscribe to the topic, then write the record. The
        // record is written only after the subscription succeeds, so a record is never added for a
        // topic the subscribe call rejected.
        holder.iv_notificationsDisabled.setOnClickListener {
            // Disabled while the tasks run so repeated taps cannot start a second subscribe and
            // write; it is enabled again on the "already enabled" path, after the record is saved
            // and when the subscription or the write fails.
            holder.iv_notificationsDisabled.isEnabled = false
            firebaseUser!!.let { user->
                FirebaseFirestore.getInstance().collection("user").document(user.email!!).collection("notifications")
                    .whereEqualTo("anime", schedule.anime)
                    .get(Source.CACHE)
                    .addOnSuccessListener {
                        // A non-empty cached result stops the flow before any subscribe or write,
                        // so a second record for the same anime is not added. The icons are not
                        // switched on this path.
                        if (!it.isEmpty) {
                            Toast.makeText(holder.iv_notificationsDisabled.context, "Notifications already enabled for this anime", Toast.LENGTH_SHORT).show()
                            holder.iv_notificationsDisabled.isEnabled = true
                            return@addOnSuccessListener
                        }
                        // The topic name comes from GlobalMethods.convertToTopic. The enabled-bell
                        // handler uses the same conversion to unsubscribe, so both paths must map
                        // an anime name to the same topic string.
                        FirebaseMessaging.getInstance().subscribeToTopic(GlobalMethods.convertToTopic(schedule.anime))
                            .addOnSuccessListener {
                                // The record holds only the anime field. Every notifications query
                                // in this class finds records by that field.
                                val map = hashMapOf(
                                    Pair("anime", schedule.anime)
                                )
                                FirebaseFirestore.getInstance().collection("user").document(user.email!!).collection("notifications")
                                    .document()
                                    .set(map)
                                    .addOnSuccessListener {
                                        // The icons swap only after the write succeeds. Until then
                                        // the row keeps showing the off bell.
                                        holder.iv_notificationsDisabled.visibility = View.GONE
                                        holder.iv_notificationsDisabled.isEnabled = true
                                        holder.iv_notificationsEnabled.visibility = View.VISIBLE
                                        Toast.makeText(holder.iv_notificationsDisabled.context, "Notifications enabled for this anime", Toast.LENGTH_SHORT).show()
                                    }.addOnFailureListener { exception ->
                                        Toast.makeText(holder.iv_notificationsDisabled.context, exception.message, Toast.LENGTH_SHORT).show()
                                        holder.iv_notificationsDisabled.isEnabled = true
                                    }
                            }.addOnFailureListener { exception ->
                                Toast.makeText(holder.iv_notificationsDisabled.context, exception.message, Toast.LENGTH_SHORT).show()
                                holder.iv_notificationsDisabled.isEnabled = true
                            }
                    }
            }
        }
        // This runs in the reverse order of enabling: unsubscribe from the topic first, then
        // delete every cached record for this anime.
        holder.iv_notificationsEnabled.setOnClickListener {
            holder.iv_notificationsEnabled.isEnabled = false
            FirebaseMessaging.getInstance().unsubscribeFromTopic(GlobalMethods.convertToTopic(schedule.anime))
                .addOnSuccessListener {
                    firebaseUser!!.let { user ->
                        FirebaseFirestore.getInstance().collection("user").document(user.email!!).collection("notifications")
                            .whereEqualTo("anime", schedule.anime)
                            .get(Source.CACHE).addOnSuccessListener { documentSnapshot ->
                                documentSnapshot.forEach {
                                    // Each matching record gets its own delete. If two records
                                    // match, both are deleted, and the icon swap and toast below
                                    // each run once per delete.
                                    FirebaseFirestore.getInstance().collection("user").document(user.email!!).collection("notifications")
                                        .document(it.id)
                                        .delete()
                                        .addOnSuccessListener {
                                            // Each delete sets the icons to the same values, so
                                            // repeated runs leave the row in the same state as a
                                            // single run.
                                            holder.iv_notificationsEnabled.visibility = View.GONE
                                            holder.iv_notificationsEnabled.isEnabled = true
                                            holder.iv_notificationsDisabled.visibility = View.VISIBLE
                                            Toast.makeText(holder.iv_notificationsDisabled.context, "Notifications disabled for this anime", Toast.LENGTH_SHORT).show()
                                        }
                                }
                            }
                    }
                }
        }
        // Only admins and mods may pick an anime
        holder.tv_anime.setOnClickListener {
            // The role check reads only the cached user document. If that document is not cached,
            // the get fails, and with no failure listener the tap does nothing.
            firebaseUser!!.let { user ->
                FirebaseFirestore.getInstance().collection("user").document(user.email!!)
                    .get(Source.CACHE)
                    .addOnSuccessListener { documentSnapshot: DocumentSnapshot ->
                        if (documentSnapshot.getString("userType") == "admin" || documentSnapshot.getString("userType") == "mod") {
                            // Stores the choice in MainMenuActivity.pickedAnime, then echoes the
                            // anime name in a toast as confirmation.
                            MainMenuActivity.pickedAnime = schedule.anime
                            Toast.makeText(holder.tv_anime.context, schedule.anime, Toast.LENGTH_SHORT).show()
                        }
                    }
            }
        }
        // Only admins and mods may delete a schedule entry
        holder.tv_anime.setOnLongClickListener(object: View.OnLongClickListener{
            // The role check runs asynchronously, while this method returns true at once. The long
            // press is therefore consumed for every user, including users who never see the
            // dialog.
            override fun onLongClick(v: View?): Boolean {
                firebaseUser!!.let { user ->
                    FirebaseFirestore.getInstance().collection("user").document(user.email!!)
                        .get(Source.CACHE)
                        .addOnSuccessListener { documentSnapshot: DocumentSnapshot ->
                            if (documentSnapshot.getString("userType") == "admin" || documentSnapshot.getString("userType") == "mod") {
                                // The dialog uses the row's context and has only a positive
                                // button. Dismissing it in any other way deletes nothing.
                                val dialog = AlertDialog.Builder(holder.tv_anime.context)
                                dialog.setTitle(schedule.anime)
                                val listener = DialogInterface.OnClickListener { _, which ->
                                    when (which) {
                                        // deleteSchedule receives the anime name, not the entry's
                                        // own document, so every entry with that name in any
                                        // weekday collection is removed.
                                        AlertDialog.BUTTON_POSITIVE -> deleteSchedule(schedule.anime, holder.tv_anime.context)
                                    }
                                }
                                dialog.setPositiveButton("DELETE", listener)
                                dialog.create().show()
                            }
                        }
                }
                return true
            }
        })
    }

    /**
     * The row count follows scheduleList.size at the moment RecyclerView asks for it.
     */
    override fun getItemCount(): Int = scheduleList.size

    // Removes the anime from the schedule of every weekday
    private fun deleteSchedule(anime: String, context: Context) {
        // The seven weekday blocks use the same pattern and start without waiting for one another.
        // Each query reads from the server, unlike the cache reads in the row handlers, so offline
        // the query task fails and nothing is deleted. None of the blocks has a failure listener.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("monday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("monday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            // One toast appears per deleted document. For example, an anime listed
                            // on both Monday and Friday produces two "Schedule deleted" toasts.
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same query and per-document delete as Monday, applied to the tuesday collection. Its
        // toasts can arrive before or after Monday's.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("tuesday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("tuesday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same pattern for wednesday. An anime with no Wednesday entry produces an empty result
        // here, and nothing happens.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("wednesday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("wednesday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same pattern for thursday.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("thursday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("thursday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same pattern for friday.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("friday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("friday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same pattern for saturday.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("saturday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("saturday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        // Same pattern for sunday. The rows already shown by this adapter are not changed by any
        // of these deletes.
        FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("sunday")
            .whereEqualTo("anime", anime)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshots ->
                snapshots.forEach { doc ->
                    FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("sunday")
                        .document(doc.id)
                        .delete()
                        .addOnSuccessListener {
                            // A toast from this collection may be the last one shown, but it does
                            // not mean the other days' deletes have finished.
                            Toast.makeText(context, "Schedule deleted", Toast.LENGTH_SHORT).show()
                        }
                }
            }
    }
}
