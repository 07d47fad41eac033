/*
 * Shows a fixed list of Anime entries as cards with their show name and episode. Tapping a card's
 * download icon opens the entry's link in another app, but only while MainMenuActivity.hasTicket
 * is set; otherwise it shows a toast. A long press on the card reads the signed-in user's record
 * from the local Firestore cache. If that record marks an admin or mod, a dialog opens whose
 * DELETE button removes every "anime" document matching that show and episode.
 */
package com.obdalia.animedownloader

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.Source

class AnimeAdapter(private val animeList: List<Anime>)
    : RecyclerView.Adapter<AnimeAdapter.AnimeViewHolder>() {

    /**
     * Read once, when the adapter is built; the long press uses it with !! on the user and the
     * email, so it throws if no user was signed in at that moment.
     */
    private val firebaseUser = FirebaseAuth.getInstance().currentUser

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder =
        AnimeViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.rv_anime, parent, false
            )
        )

    override fun onBindViewHolder(holder: AnimeViewHolder, position: Int) {
        holder.tv_anime.visibility = View.GONE
        holder.tv_episode.visibility = View.GONE
        holder.iv_download.visibility = View.GONE
        val anime: Anime = animeList[position]
        holder.tv_anime.text = anime.anime
        holder.tv_anime.visibility = View.VISIBLE
        holder.tv_episode.text = anime.episode
        holder.tv_episode.visibility = View.VISIBLE
        holder.iv_download.visibility = View.VISIBLE

        // Each bind sets a new listener on this view, so a reused holder opens the link of the
        // entry it now shows.
        holder.iv_download.setOnClickListener {
            // The ticket flag is checked when the icon is tapped, not when the card is bound.
            if(MainMenuActivity.hasTicket){
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(anime.link)
                    holder.iv_download.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(holder.iv_download.context, "Browser isn't responding!",
                        Toast.LENGTH_SHORT).show()
                }
            } else{
                Toast.makeText(holder.iv_download.context, "You need a ticket to download",
                    Toast.LENGTH_SHORT).show()
            }

        }

        // Admins and mods can delete an episode with a long press
        holder.cv_anime.setOnLongClickListener {
            // A cache-only read fails when the user document was never cached, and then no dialog
            // appears.
            FirebaseFirestore.getInstance().collection("user")
                .document(firebaseUser!!.email!!).get(Source.CACHE).addOnSuccessListener {

                    // Any other userType, or a missing one, means the long press does nothing
                    // visible.
                    if(it.getString("userType") == "admin" || it.getString("userType") == "mod"){
                        AlertDialog.Builder(holder.iv_download.context)
                            .run {
                                setTitle(anime.anime)
                                setMessage(anime.episode)
                                setPositiveButton("DELETE", DialogInterface.OnClickListener { _, which ->
                                    when(which){
                                        DialogInterface.BUTTON_POSITIVE -> {
                                            deleteAnime(anime.anime, anime.episode,
                                                holder.iv_download.context)
                                        }
                                    }
                                })
                                create()
                            }.show()
                    }

            }
            // Returning true consumes the press right away, before the asynchronous role check
            // finishes.
            true
        }
    }

    override fun getItemCount() = animeList.size

    class AnimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_anime: TextView = itemView.findViewById(R.id.tv_anime)
        val tv_episode: TextView = itemView.findViewById(R.id.tv_episode)
        val iv_download: ImageView = itemView.findViewById(R.id.iv_download)
        val cv_anime: CardView = itemView.findViewById(R.id.cv_anime)
    }

    /**
     * Finds every document whose anime and episode both match and deletes each one in turn. Each
     * successful delete shows its own toast, so two duplicate rows give two toasts, and no match
     * gives none.
     */
    private fun deleteAnime(anime:String, episode:String, context:Context){

        FirebaseFirestore.getInstance().collection("anime")
            .whereEqualTo("anime",anime)
            .whereEqualTo("episode",episode)
            .get()
            .addOnSuccessListener {
                for(doc:QueryDocumentSnapshot in it){
                    FirebaseFirestore.getInstance().collection("anime").document(doc.id)
                        .delete().addOnSuccessListener {
                            Toast.makeText(context,"Anime deleted",Toast.LENGTH_SHORT).show()
                        }
                }
            }
    }
}
