/*
 * Checks that page calls on window.SaasShell reach the page's callbacks through
 * evaluateJavascript. JUnit builds a new instance per test, so each test gets its own activity and
 * the bridge that activity registered.
 */
package com.app.shell.pack

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import bridge.ShellBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ShellBridgeTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = shadowOf(activity.webView).getJavascriptInterface("SaasShell") as ShellBridge

    /** Page scripts reach the bridge on a background thread; the UI thread then runs. */
    private fun fromPage(call: ShellBridge.() -> Unit): String {
        // join() makes the call finish first; idle() then runs what it posted with runOnUiThread.
        thread { bridge.call() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    @Test
    fun fcmTokenRequestAnswersFcmDisabled() {
        val script = fromPage { requestFcmToken() }
        // The test expects the token request to answer with the failure fcm_disabled.
        assertTrue(script, script.contains("""window.onSaasShellFcmToken({"success":false,"error":"fcm_disabled"})"""))
    }

    @Test
    fun notificationPermissionResultReachesThePage() {
        fromPage { requestNotificationPermission() }
        // 1002 is ShellBridge.REQ_NOTIFICATION_PERMISSION.
        assertEquals(1002, shadowOf(activity).lastRequestedPermission.requestCode)
        for ((result, granted) in listOf(PackageManager.PERMISSION_GRANTED to true, PackageManager.PERMISSION_DENIED to false)) {
            activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(result))
            // An empty call only flushes the UI thread, so this reads the script produced by the
            // activity's result handling.
            val script = fromPage { }
            assertTrue(script, script.contains("""window.onSaasShellNotificationPermission({"granted":$granted})"""))
        }
    }
}
