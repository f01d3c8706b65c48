/*
 * Starts the app the way the launcher would. It asks the package manager for the launch intent,
 * builds that activity class with Robolectric, and prints each visible text view, with empty
 * fields showing their hint in brackets.
 */
package com.calnefen.smsgateway

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: opens the launcher activity that the manifest names, as Android does, and
 * prints what its screen shows. Run by `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("=== ${activity.javaClass.simpleName} ===")
        printViews(activity.window.decorView)
    }

    private fun printViews(view: View) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        if (view is TextView) {
            val hint = if (view is EditText && view.text.isEmpty()) " [${view.hint ?: ""}]" else ""
            println("${view.javaClass.simpleName}: ${view.text}$hint")
        }
        // Walks the children depth-first in layout order, so the printout follows the screen's
        // view tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
