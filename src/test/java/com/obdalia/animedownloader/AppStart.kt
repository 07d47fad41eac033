package com.obdalia.animedownloader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, not a test (the test command leaves it out, and it asserts nothing): launches
 * the manifest's launcher activity as a user opening the app would, and prints the screen that it
 * reaches and the toasts shown.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var intent: Intent? = launch
        var screen: Activity? = null
        val toasts = ArrayList<String>()
        while (intent != null) {
            val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            screen = Robolectric.buildActivity(activityClass, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { if (toasts.lastOrNull() != it) toasts.add(it) }
            intent = shadowOf(app).nextStartedActivity
        }
        println("Screen: ${screen!!.javaClass.simpleName}")
        printTexts(screen.window.decorView)
        toasts.forEach { println("Toast: $it") }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
