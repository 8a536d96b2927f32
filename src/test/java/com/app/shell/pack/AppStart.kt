package com.app.shell.pack

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * The start (not a test: mvn test leaves it out). Robolectric is the Android host here: this starts
 * MainActivity as Android does (create, start, resume) with the shipped manifest, resources and
 * assets, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        shadowOf(activity).lastRequestedPermission?.let {
            println("Permission requested (${it.requestCode}): ${it.requestedPermissions.joinToString()}")
        }
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
            println("Dialog shown: ${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
