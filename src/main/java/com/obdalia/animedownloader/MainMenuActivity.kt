/*
 * Runs the app's main menu screen on Firestore data with AdMob interstitials. onCreate runs five
 * setups in a fixed order: the ticket row, the system-config listener, the admin panel, the
 * latest-anime list and the schedule dialog. Each setup either wires its own click handlers or
 * starts its own Firestore read. The user's role comes from the cached "user" document keyed by
 * the signed-in email. An "admin" or "mod" skips the ad, can add anime and schedule entries, and,
 * for admins only, can set serverOnline to false, which sends every running main menu to
 * ServerClosedActivity. The ad fields and isTicketClickable are written by load callbacks and read
 * by the ticket click handler, while the companion fields are process-wide.
 */
package com.obdalia.animedownloader

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source

/**
 * Holds no state beyond the three ad slots, the clickable flag and the companion fields; every
 * other value lives in local variables captured by listeners.
 */
class MainMenuActivity : AppCompatActivity() {

    /**
     * Read once when the activity is constructed; its email is the document id for every "user"
     * lookup in this class, and the `!!` calls require a signed-in user whose account has an
     * email.
     */
    private val firebaseUser = FirebaseAuth.getInstance().currentUser
    /**
     * At most one of the three ad slots is ever filled, because each later load starts only from
     * the failure callback of the one before it.
     */
    private var admobHigh: InterstitialAd? = null
    private var admobMedium: InterstitialAd? = null
    private var admobAllPrices: InterstitialAd? = null
    /**
     * Turns true once the load chain ends, whether an ad loaded or all three failed. On the
     * admin/mod path it is never set, so for them a tap on the ticket row shows "Not ready yet".
     */
    private var isTicketClickable = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)

        // The five calls do not depend on each other's results; each one only registers listeners
        // or starts asynchronous reads, so onCreate returns before any Firestore or ad result
        // arrives.
        getTicket()
        listenSystemConfig()
        adminPanel()
        latestAnimes()
        schedule()
    }

    /**
     * Starts preloading an ad for ordinary users, and makes the ticket row grant hasTicket one
     * second after a tap.
     */
    private fun getTicket() {
        // Source.CACHE reads only the local Firestore cache. If the user document has not been
        // cached, the task fails, no success listener runs, no ad loads and isTicketClickable
        // stays false.
        FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
            .addOnSuccessListener { userDocument ->
                if(userDocument.getString("userType") == "admin" || userDocument.getString("userType") == "mod") {
                    // Admins and mods get the ticket without an ad; the row's icon and colour are
                    // not changed on this path.
                    hasTicket = true
                } else {
                    // Try the high-priced ad unit first, then fall back to medium, then to all prices
                    var adRequest = AdRequest.Builder().build()
                    // The same adRequest variable is reassigned before each fallback load, so
                    // every attempt sends a freshly built request.
                    InterstitialAd.load(this@MainMenuActivity, "YOUR_ADMOB_HIGH_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {

                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            admobHigh = interstitialAd
                            isTicketClickable = true
                        }

                        // Runs only when the high unit failed; the medium unit is tried next, and
                        // only its own failure reaches the all-prices unit.
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            adRequest = AdRequest.Builder().build()
                            InterstitialAd.load(this@MainMenuActivity, "YOUR_ADMOB_MEDIUM_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {

                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                    admobMedium = interstitialAd
                                    isTicketClickable = true
                                }

                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    adRequest = AdRequest.Builder().build()
                                    InterstitialAd.load(this@MainMenuActivity, "YOUR_ADMOB_ALL_PRICES_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {

                                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                            admobAllPrices = interstitialAd
                                            isTicketClickable = true
                                        }

                                        // The chain ends here with no ad stored. A tap then skips
                                        // all three show branches but still runs the timer and
                                        // grants the ticket.
                                        override fun onAdFailedToLoad(adError: LoadAdError) {
                                            isTicketClickable = true
                                        }
                                    })
                                }
                            })
                        }
                    })
                }
            }

        val tvTicket = findViewById<TextView>(R.id.tv_ticket)
        val ivTicket = findViewById<ImageView>(R.id.iv_ticket)
        val llTicket = findViewById<LinearLayout>(R.id.ll_ticket)

        // Tapping the row before the load chain has finished only shows a toast and leaves the row
        // enabled.
        llTicket.setOnClickListener {
            if(isTicketClickable) {
                // Disabling the row stops a second tap from showing the same ad again or starting
                // another timer. Nothing in this class enables the row again.
                llTicket.isEnabled = false
                // The show order matches the load order. Because only one slot can be non-null, at
                // most one ad is shown.
                if(admobHigh != null) {
                    admobHigh!!.show(this)
                } else if(admobMedium != null) {
                    admobMedium!!.show(this)
                } else if(admobAllPrices != null) {
                    admobAllPrices!!.show(this)
                }
                // A one-shot one-second delay: the interval equals the total duration and onTick
                // does nothing. The timer runs alongside the ad and does not wait for the ad to be
                // closed.
                val timer = object: CountDownTimer( 1000, 1000) {

                    override fun onTick(millisUntilFinished: Long) {}

                    override fun onFinish() {
                        // The companion flag is set before the icon and colour change, so other
                        // readers of hasTicket see it even if this screen is gone by then.
                        hasTicket = true
                        ivTicket.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ticket, null))
                        tvTicket.setTextColor(ResourcesCompat.getColor(resources, R.color.blue, null))
                    }
                }
                timer.start()
            } else {
                Toast.makeText(this@MainMenuActivity, "Not ready yet", Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Keeps a live listener on the shared systemConfig document for as long as the listener is not
     * removed.
     */
    private fun listenSystemConfig() {
        val systemConfig = FirebaseFirestore.getInstance().collection("systemConfig").document("systemConfig")
        // lateinit lets the callback refer to the registration that addSnapshotListener returns.
        // The first snapshot arrives only after the assignment has completed.
        lateinit var listener: ListenerRegistration

        listener = systemConfig.addSnapshotListener { value, error ->
            if (error != null) return@addSnapshotListener
            // Only an explicit false leaves the screen. A missing document, a missing field or
            // true all give null or true, so the user stays. For example, serverOnline = null
            // gives null == false, which is false, so nothing happens.
            if(value?.getBoolean("serverOnline") == false) {
                // Removed before navigating, so a later snapshot that still says false cannot
                // start ServerClosedActivity a second time.
                listener.remove()
                val intent = Intent(this@MainMenuActivity, ServerClosedActivity::class.java)
                // NEW_TASK together with CLEAR_TASK starts ServerClosedActivity in a fresh task
                // with the old back stack cleared; finish() then also ends this instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    private fun adminPanel() {
        val tvAnimeDownloader = findViewById<TextView>(R.id.tv_animeDownloader)

        tvAnimeDownloader.setOnClickListener {
            // The role is read from cache again on every tap, so a role change shows up here once
            // the cached user document has been updated.
            FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                .addOnSuccessListener { userDocument ->
                    if(userDocument.getString("userType") == "admin" || userDocument.getString("userType") == "mod") {
                        val bottomSheetDialog = BottomSheetDialog(this@MainMenuActivity)
                        val sheetView = layoutInflater.inflate(R.layout.dialog_admin_panel_main_menu, null)
                        // The close-server button starts hidden and is shown only for "admin", so
                        // a "mod" sees only the add-anime action.
                        sheetView.findViewById<Button>(R.id.but_closeServer).visibility = View.GONE

                        if(userDocument.getString("userType") == "admin")
                            sheetView.findViewById<Button>(R.id.but_closeServer).visibility = View.VISIBLE

                        sheetView.findViewById<Button>(R.id.but_addAnime).setOnClickListener {
                            // pickedAnime is a companion field that this class only reads; while
                            // it is the empty string, adding is blocked with a toast.
                            if (pickedAnime.isEmpty()) Toast.makeText(this@MainMenuActivity, "First pick an anime", Toast.LENGTH_SHORT).show()
                            else {
                                bottomSheetDialog.dismiss()

                                val dialog = Dialog(this@MainMenuActivity)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setCancelable(true)
                                dialog.setContentView(R.layout.dialog_anime_details)

                                val window = dialog.window
                                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                dialog.findViewById<TextView>(R.id.tv_anime).text = pickedAnime

                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The link is the clipboard's first item as text. It is null when
                                // the clipboard is empty or the item has no text, and that null is
                                // both shown and saved in the "link" field.
                                val link = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
                                dialog.findViewById<TextView>(R.id.tv_link).text = link

                                dialog.findViewById<ImageView>(R.id.iv_done).setOnClickListener(object: View.OnClickListener {
                                    override fun onClick(view: View?) {
                                        // The done button is disabled for the duration of the
                                        // write so that double taps do not create duplicate
                                        // documents. It is enabled again on a validation error or
                                        // a failed write.
                                        dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = false
                                        val episode = dialog.findViewById<EditText>(R.id.et_episode).text.toString().trim()

                                        if(episode.isEmpty()) {
                                            Toast.makeText(this@MainMenuActivity, "Fill in all fields", Toast.LENGTH_SHORT).show()
                                            dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = true
                                        } else {
                                            // creationDate is set by the server on write, and
                                            // latestAnimes sorts by this field. The topic value is
                                            // derived from pickedAnime by
                                            // GlobalMethods.convertToTopic.
                                            val anime = hashMapOf(
                                                "anime" to pickedAnime,
                                                "episode" to episode,
                                                "link" to link,
                                                "creationDate" to FieldValue.serverTimestamp(),
                                                "topic" to GlobalMethods.convertToTopic(pickedAnime)
                                            )

                                            // document() with no id creates a new auto-id
                                            // document, so saving the same anime and episode twice
                                            // stores two separate entries.
                                            FirebaseFirestore.getInstance().collection("anime").document().set(anime).addOnSuccessListener {
                                                Toast.makeText(this@MainMenuActivity, "Anime added", Toast.LENGTH_SHORT).show()
                                                dialog.dismiss()
                                            }.addOnFailureListener {
                                                Toast.makeText(this@MainMenuActivity, it.message, Toast.LENGTH_SHORT).show()
                                                dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = true
                                            }
                                        }
                                    }
                                })

                                dialog.show()
                            }
                        }
                        sheetView.findViewById<Button>(R.id.but_closeServer).setOnClickListener {
                            // No result callbacks are attached. If the update succeeds, every main
                            // menu listening to this document, including this one, sees false and
                            // moves to ServerClosedActivity.
                            FirebaseFirestore.getInstance().collection("systemConfig").document("systemConfig").update("serverOnline", false)
                        }

                        bottomSheetDialog.setContentView(sheetView)
                        bottomSheetDialog.show()
                    }
                }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun latestAnimes() {
        // Selects the 15 newest documents by creationDate, newest first.
        val query = FirebaseFirestore.getInstance().collection("anime").orderBy("creationDate", Query.Direction.DESCENDING).limit(15)
        // Source.SERVER skips the cache entirely. When the read fails, for example while offline,
        // no listener runs and the list is left without an adapter.
        query.get(Source.SERVER).addOnSuccessListener { documents ->
            val arrayList = ArrayList<Anime>()
            for (document in documents) {
                // toObject maps each document's fields onto an Anime instance by property name.
                arrayList.add(document.toObject(Anime::class.java))
            }

            val rvAnime = findViewById<RecyclerView>(R.id.rv_anime)
            // The adapter is built once from the list returned by this single read; later
            // additions to the collection appear only on the next onCreate.
            rvAnime.adapter = AnimeAdapter(arrayList)
            rvAnime.layoutManager = LinearLayoutManager(this@MainMenuActivity)
            rvAnime.setHasFixedSize(true)
        }
    }

    /**
     * The schedule dialog shows seven per-day lists and lets admins and mods add entries by
     * tapping a day's name.
     */
    private fun schedule() {
        val llSchedule = findViewById<LinearLayout>(R.id.ll_schedule)

        llSchedule.setOnClickListener {
            // The row stays disabled while the dialog is open, so only one schedule dialog exists
            // at a time.
            llSchedule.isEnabled = false

            val dialog = Dialog(this@MainMenuActivity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialog_schedule)
            val window = dialog.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // All seven day listeners are the same apart from the day string. Each one checks the
            // cached role before opening the add dialog for its day.
            dialog.findViewById<TextView>(R.id.tv_monday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("monday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_tuesday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("tuesday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_wednesday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("wednesday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_thursday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("thursday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_friday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("friday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_saturday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("saturday")
                        }
                    }
            }
            dialog.findViewById<TextView>(R.id.tv_sunday).setOnClickListener {
                FirebaseFirestore.getInstance().collection("user").document(firebaseUser!!.email!!).get(Source.CACHE)
                    .addOnSuccessListener {
                        if (it.getString("userType") == "admin" || it.getString("userType") == "mod") {
                            addToSchedule("sunday")
                        }
                    }
            }


            // Refresh the schedule from the server at most once a day, otherwise read it from cache
            val sharedPref = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE)
            // The stored value is the epoch second after which the next server refresh is due. The
            // default of 0 makes the first open always refresh.
            val nextScheduleRefresh = sharedPref.getLong("schedule", 0)

            // Worked example: with a stored 1000 and an opening at second 1001, the server branch
            // runs and stores 1001 + 86400 = 87401. Any opening before second 87401 then reads
            // from cache.
            if (nextScheduleRefresh < Timestamp.now().seconds) {
                // Every day's subcollection under schedule/schedule is sorted by the "anime" field
                // in ascending order before it is mapped to Schedule objects.
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("monday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        // The lookup goes through the dialog's own views, because the per-day
                        // lists live in the dialog layout and not in the activity layout.
                        val rvMonday = dialog.findViewById<RecyclerView>(R.id.rv_monday)
                        rvMonday.adapter = ScheduleAdapter(arrayList)
                        rvMonday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvMonday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("tuesday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvTuesday = dialog.findViewById<RecyclerView>(R.id.rv_tuesday)
                        rvTuesday.adapter = ScheduleAdapter(arrayList)
                        rvTuesday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvTuesday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("wednesday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvWednesday = dialog.findViewById<RecyclerView>(R.id.rv_wednesday)
                        rvWednesday.adapter = ScheduleAdapter(arrayList)
                        rvWednesday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvWednesday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("thursday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvThursday = dialog.findViewById<RecyclerView>(R.id.rv_thursday)
                        rvThursday.adapter = ScheduleAdapter(arrayList)
                        rvThursday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvThursday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("friday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvFriday = dialog.findViewById<RecyclerView>(R.id.rv_friday)
                        rvFriday.adapter = ScheduleAdapter(arrayList)
                        rvFriday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvFriday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("saturday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvSaturday = dialog.findViewById<RecyclerView>(R.id.rv_saturday)
                        rvSaturday.adapter = ScheduleAdapter(arrayList)
                        rvSaturday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvSaturday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("sunday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.SERVER).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvSunday = dialog.findViewById<RecyclerView>(R.id.rv_sunday)
                        rvSunday.adapter = ScheduleAdapter(arrayList)
                        rvSunday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvSunday.setHasFixedSize(true)
                    }

                // The deadline is written as soon as the seven reads have been started, whether or
                // not they succeed. For the next 86400 seconds only the cache is used.
                sharedPref.edit().putLong("schedule", (Timestamp.now().seconds + 86400)).apply()
            } else {
                // The cache branch shows whatever the local cache holds for each day. This can be
                // older than the server or empty, and a read that fails leaves that day's list
                // without an adapter.
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("monday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvMonday = dialog.findViewById<RecyclerView>(R.id.rv_monday)
                        rvMonday.adapter = ScheduleAdapter(arrayList)
                        rvMonday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvMonday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("tuesday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvTuesday = dialog.findViewById<RecyclerView>(R.id.rv_tuesday)
                        rvTuesday.adapter = ScheduleAdapter(arrayList)
                        rvTuesday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvTuesday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("wednesday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvWednesday = dialog.findViewById<RecyclerView>(R.id.rv_wednesday)
                        rvWednesday.adapter = ScheduleAdapter(arrayList)
                        rvWednesday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvWednesday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("thursday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvThursday = dialog.findViewById<RecyclerView>(R.id.rv_thursday)
                        rvThursday.adapter = ScheduleAdapter(arrayList)
                        rvThursday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvThursday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("friday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvFriday = dialog.findViewById<RecyclerView>(R.id.rv_friday)
                        rvFriday.adapter = ScheduleAdapter(arrayList)
                        rvFriday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvFriday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("saturday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvSaturday = dialog.findViewById<RecyclerView>(R.id.rv_saturday)
                        rvSaturday.adapter = ScheduleAdapter(arrayList)
                        rvSaturday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvSaturday.setHasFixedSize(true)
                    }
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection("sunday")
                    .orderBy("anime", Query.Direction.ASCENDING).get(Source.CACHE).addOnSuccessListener { documents ->
                        val arrayList = arrayListOf<Schedule>()

                        for (document in documents) {
                            arrayList.add(document.toObject(Schedule::class.java))
                        }

                        val rvSunday = dialog.findViewById<RecyclerView>(R.id.rv_sunday)
                        rvSunday.adapter = ScheduleAdapter(arrayList)
                        rvSunday.layoutManager = LinearLayoutManager(this@MainMenuActivity)
                        rvSunday.setHasFixedSize(true)
                    }
            }
            // Only cancelling the dialog, by back press or a touch outside it, enables the
            // schedule row again.
            dialog.setOnCancelListener {
                llSchedule.isEnabled = true
            }
            dialog.show()
        }
    }

    /**
     * Opens a small form that adds one entry to the given day's subcollection; the caller has
     * already checked the role.
     */
    private fun addToSchedule(day: String) {
        val dialog = Dialog(this@MainMenuActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.dialog_add_to_schedule)
        val window = dialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<ImageView>(R.id.iv_done).setOnClickListener {
            // Disabling the done button prevents duplicate entries while the write is in flight.
            // It is enabled again on an empty name or a failed write.
            dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = false
            val anime = dialog.findViewById<EditText>(R.id.et_anime).text.toString().trim()
            if(anime.isNotEmpty()) {
                // Each entry stores only the trimmed anime name under "anime", the field the
                // schedule queries sort by.
                val schedule = hashMapOf("anime" to anime)
                // A new auto-id document is created every time, so the same name can appear more
                // than once in a day. An open schedule dialog is not refreshed after the write.
                FirebaseFirestore.getInstance().collection("schedule").document("schedule").collection(day)
                    .document().set(schedule).addOnSuccessListener {
                        Toast.makeText(this@MainMenuActivity, "Schedule added", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }.addOnFailureListener {
                        Toast.makeText(this@MainMenuActivity, it.message, Toast.LENGTH_SHORT).show()
                        dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = true
                    }
            } else {
                Toast.makeText(this@MainMenuActivity, "Fill in all fields", Toast.LENGTH_SHORT).show()
                dialog.findViewById<ImageView>(R.id.iv_done).isEnabled = true
            }
        }
        dialog.show()
    }

    /**
     * Companion fields are shared by every instance and last as long as the app process. Both
     * reset to their defaults when the process restarts.
     */
    companion object {
        var pickedAnime = ""
        var hasTicket = false
    }
}
