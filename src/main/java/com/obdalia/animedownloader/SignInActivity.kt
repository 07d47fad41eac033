/*
 * RUNS THE FIRST SCREEN: IT CHECKS THE INSTALL SOURCE, STARTS ADS, SETS UP THE NOTIFICATION
 * CHANNEL, THEN EITHER GOES STRAIGHT TO CheckActivity OR SIGNS THE USER IN WITH GOOGLE. THE SAVED
 * SIGNED-IN FLAG PICKS THE PATH, AND IT IS WRITTEN ONLY AFTER THE FIRESTORE STEPS SUCCEED. A GOOD
 * GOOGLE RESULT IS TRADED FOR A FIREBASE CREDENTIAL, AND THE USER DOCUMENT, KEYED BY EMAIL, IS
 * READ FROM THE SERVER. A NEW USER IS STORED AS NORMAL, WHILE A RETURNING USER HAS THEIR STORED
 * NOTIFICATIONS DELETED. BOTH BRANCHES END BY SAVING THE FLAG AND OPENING CheckActivity.
 */
package com.obdalia.animedownloader

import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.installations.FirebaseInstallations

class SignInActivity : AppCompatActivity(){

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * ASSIGNED ONLY IN THE NOT-SIGNED-IN BRANCH OF onCreate. THE LAUNCHER CALLBACK AND THE CATCH
     * BLOCK USE IT, BUT THEY RUN ONLY AFTER A TAP ON THIS CARD, SO IT IS SET BY THEN.
     */
    private lateinit var cv_googleSignIn: CardView
    /**
     * HOLDS THE SIGNED-IN FLAG. IT IS SET IN onCreate BEFORE ANY SIGN-IN CALLBACK CAN READ IT.
     */
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        // WHEN THIS CHECK FAILS, onCreate STOPS HERE. NO CLIENT, LAUNCHER OR CARD LISTENER IS SET
        // UP, SO THE SCREEN DOES NOTHING ON TAP.
        if(!isDownloadedFromPlayStore()) {
            Toast.makeText(this, "DOWNLOAD THE APP FROM PLAY STORE!!", Toast.LENGTH_LONG).show()
            return
        }

        // INITIALIZE ADS
        MobileAds.initialize(this@SignInActivity) {}

        // CREATE CHANNEL AND CLEAR NOTIFS ***
        createNotificationChannelAndClearNotifications()

        // INITIALIZE GAC
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // THE ID TOKEN REQUEST WITH THE WEB CLIENT ID IS WHAT LETS registerToFirebase BUILD A
        // FIREBASE CREDENTIAL. WITHOUT IT, THE ACCOUNT'S idToken IS NULL.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // INTENT FOR GAC
        val signInIntent = googleSignInClient.signInIntent

        // LAUNCHER FOR GAC
        val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
            // THE CARD IS TURNED BACK ON FOR EVERY RESULT, CANCELLED OR NOT, SO THE USER CAN TRY
            // AGAIN.
            cv_googleSignIn.isEnabled = true
            // A CANCELLED OR FAILED PICKER RETURNS A CODE OTHER THAN RESULT_OK, AND THAT RESULT IS
            // IGNORED.
            if (it.resultCode == Activity.RESULT_OK){
                registerToFirebase(it.data)
            }
        }

        // SHAREDPREFS
        sharedPreferences = getSharedPreferences(TAGS.SHARED_PREFS, MODE_PRIVATE)

        // IF TRUE | SIGNED IN
        if(sharedPreferences.getBoolean(TAGS.SIGNED_IN, false)){
            // INTENT FOR CHECK ACTIVITY
            val intent = Intent(this, CheckActivity::class.java)
            startActivity(intent)
            // FINISHING REMOVES THIS SCREEN FROM THE BACK STACK, SO BACK FROM CheckActivity DOES
            // NOT RETURN TO SIGN-IN.
            finish()
        } else {
            // INITIAL INSTANCES
            cv_googleSignIn = findViewById(R.id.cv_googleSignIn)

            // SIGN IN BTN TO LAUNCH GAC
            cv_googleSignIn.setOnClickListener {
                // DISABLING THE CARD STOPS A SECOND TAP FROM LAUNCHING A SECOND PICKER WHILE ONE
                // IS OPEN.
                cv_googleSignIn.isEnabled = false
                startForResult.launch(signInIntent)
            }
        }
    }

    // CHECKS THAT THE PLAY STORE INSTALLED THIS APP
    private fun isDownloadedFromPlayStore() : Boolean{
        // STAYS FALSE IF THE PACKAGE LOOKUP THROWS. AN INSTALLER NAME OTHER THAN
        // com.android.vending, OR NO INSTALLER AT ALL, ALSO GIVES FALSE.
        var downloadedFromPlayStore = false
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            // API 30 (R) AND UP USE getInstallSourceInfo, AND OLDER VERSIONS USE
            // getInstallerPackageName, WHICH IS DEPRECATED FROM R. THE LITERAL IS ON THE LEFT, SO
            // A NULL INSTALLER NAME SIMPLY COMPARES FALSE.
            downloadedFromPlayStore = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "com.android.vending" ==
                    packageManager.getInstallSourceInfo(applicationInfo.packageName).installingPackageName
            } else {
                "com.android.vending" == packageManager.getInstallerPackageName(applicationInfo.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return downloadedFromPlayStore
    }

    // NOTIFS ***
    private fun createNotificationChannelAndClearNotifications() {
        // INSTANCE FOR NMSG
        val notificationManager =
            (getSystemService(NOTIFICATION_SERVICE))as NotificationManager

        // CANCEL ALL NOTIFS
        notificationManager.cancelAll()

        // CREATE NOTIF CHANNEL
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // CHANNELS EXIST ONLY FROM API 26 (O). AN EXISTING CHANNEL WITH THIS ID KEEPS ITS
            // IMPORTANCE, SO CALLING THIS ON EVERY START DOES NOT RESET WHAT THE USER CHOSE.
            val channel = NotificationChannel("newEpisode",
                "New Episode",
                NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.BLUE

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * TURNS THE PICKER RESULT INTO A FIREBASE SIGN-IN AND THEN A FIRESTORE USER RECORD. A NEW
     * RECORD GETS ONLY THE EMAIL AND THE USER TYPE normal. getResult THROWS ApiException WHEN THE
     * GOOGLE ACCOUNT CANNOT BE READ, AND THE CATCH ONLY RE-ENABLES THE CARD. THE LATER FIREBASE
     * STEPS RUN IN CALLBACKS, SO THEIR ERRORS ARE NOT CAUGHT BY THIS TRY.
     */
    private fun registerToFirebase(data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = task.getResult(ApiException::class.java)

            // ID TOKEN
            val idToken = account!!.idToken
            // GIVE CREDENTIAL FOR FIREBASE
            val credential = GoogleAuthProvider.getCredential(idToken, null)

            // LOADING DIALOG GET SIGN IN ***
            val loadingDialog = Dialog(this)
            // THE NO-TITLE FEATURE MUST BE REQUESTED BEFORE setContentView, OR ANDROID THROWS.
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog.setContentView(R.layout.dialog_loading)
            // THE DIALOG IS DISMISSED ONLY WHEN SIGN-IN GOES ON TO CheckActivity. NO FAILURE
            // LISTENERS FOLLOW, SO THE TOAST TELLS THE USER TO RESTART.
            loadingDialog.setCancelable(false)
            // THE TRANSPARENT WINDOW BACKGROUND LETS ONLY THE LAYOUT'S OWN SHAPE SHOW.
            loadingDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog.show()
            Toast.makeText(this, "Restart app if this takes more than 10s", Toast.LENGTH_LONG).show()

            // SIGN IN FIREBASE
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener {
                    // CURRENT FIREBASE USER
                    val currentUser = FirebaseAuth.getInstance().currentUser!!

                    // ACCESS FIREBASE FIRESTORE FOR USER DATA ******
                    FirebaseFirestore.getInstance()
                        .collection(TAGS.USER)
                        .document(currentUser.email!!)
                        .get(Source.SERVER)
                        .addOnSuccessListener { currentUserData ->

                            // IF USER NOT REGISTERED ***
                            if(!currentUserData.exists()) {
                                // DATA TO STORE
                                val user = hashMapOf(
                                    TAGS.EMAIL to currentUser.email,
                                    TAGS.USER_TYPE to TAGS.NORMAL
                                )

                                // REGISTER CURRENT USER TO FIRESTORE
                                FirebaseFirestore.getInstance()
                                    .collection(TAGS.USER)
                                    .document(currentUser.email!!)
                                    .set(user)
                                    .addOnSuccessListener {
                                        // UPDATE SHAREDPREFS TO SIGNEDIN
                                        sharedPreferences
                                            .edit()
                                            .putBoolean(TAGS.SIGNED_IN, true)
                                            .apply()

                                        // THIS BRANCH AND THE RETURNING-USER BRANCH END THE SAME
                                        // WAY: THE FLAG IS SAVED, THE HINT IS SHOWN, CheckActivity
                                        // STARTS, THE DIALOG CLOSES AND THIS SCREEN FINISHES.
                                        Toast.makeText(
                                            this,
                                            "Enable notifications from schedule",
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        // INTENT FOR CHECK ACTIVITY
                                        val intent = Intent(this, CheckActivity::class.java)
                                        startActivity(intent)
                                        // THE DIALOG IS DISMISSED BEFORE finish, SO ITS WINDOW IS
                                        // NOT LEFT ATTACHED TO A DESTROYED ACTIVITY.
                                        loadingDialog.dismiss()
                                        finish()
                                    }

                            } else {
                                // GET TOKEN
                                FirebaseInstallations.getInstance()
                                    .getToken(true)
                                    .addOnSuccessListener {
                                        // DELETE ALL NOTIFS
                                        FirebaseFirestore.getInstance()
                                            .collection(TAGS.USER)
                                            .document(currentUser.email!!)
                                            .collection(TAGS.NOTIFICATIONS)
                                            .get(Source.SERVER)
                                            .addOnSuccessListener { notificationDocuments ->
                                                for (notificationDocument in notificationDocuments) {
                                                    // ONE DELETE IS SENT PER DOCUMENT WITHOUT WAITING,
                                                    // SO THE FLAG IS SAVED AND THE SCREEN MOVES ON
                                                    // BEFORE THE DELETES ARE CONFIRMED. AN EMPTY
                                                    // SUBCOLLECTION SKIPS THE LOOP AND GOES STRAIGHT ON.
                                                    FirebaseFirestore.getInstance()
                                                        .collection(TAGS.USER)
                                                        .document(currentUser.email!!)
                                                        .collection(TAGS.NOTIFICATIONS)
                                                        .document(notificationDocument.id)
                                                        .delete()
                                                }

                                                // UPDATE SHAREDPREFS TO SIGNEDIN
                                                sharedPreferences
                                                    .edit()
                                                    .putBoolean(TAGS.SIGNED_IN, true)
                                                    .apply()

                                                Toast.makeText(
                                                    this,
                                                    "Enable notifications from schedule",
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                                // INTENT FOR CHECK ACTIVITY
                                                val intent = Intent(this, CheckActivity::class.java)
                                                startActivity(intent)
                                                loadingDialog.dismiss()
                                                finish()
                                            }
                                    }
                            }
                        }
                }

        } catch (e: ApiException){
            // REACHED WHEN THE GOOGLE ACCOUNT RESULT FAILS. NO LOADING DIALOG HAS BEEN SHOWN YET,
            // SO ONLY THE CARD NEEDS RESETTING.
            cv_googleSignIn.isEnabled = true
        }
    }
}
