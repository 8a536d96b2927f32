/*
 * Checks when MainActivity asks for the notification permission, as driven by
 * assets/pack_notify_permission_prompt.json and by state kept in shared preferences. Each test
 * overrides the asset or keeps the shipped one, launches a fresh activity and reads the request
 * code of the last permission request, where null means none was made. Launches within one test
 * share preferences, so a denial or the time of the last prompt carries over to the next launch.
 */
package com.app.shell.pack

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotifyPermissionPromptTest {

    /**
     * Builds a prompt config that is switched on with a 6-hour interval; style, mode and title
     * vary per test.
     */
    private fun prompt(style: String, mode: String = "every_launch", title: String = "") =
        """{"enabled": true, "dialog_style": "$style", "interval_mode": "$mode", "interval_hours": 6, "dialog_title": "$title"}"""

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun lastRequestCode(activity: MainActivity) = shadowOf(activity).lastRequestedPermission?.requestCode

    @Test
    fun withThePromptFlowOffOnCreateRequestsThePermission() {
        overrideAssets("pack_notify_permission_prompt.json" to """{"enabled": false}""")
        // With the flow off, the test expects request code 1001 rather than the helper's code.
        assertEquals(1001, lastRequestCode(launch().get()))
    }

    @Test
    fun bottomSystemRequestsOnResumeThenOpensSettingsAfterADenial() {
        val activity = launch().get()
        assertEquals(NotifyPermissionPromptHelper.REQ_NOTIFY_PERMISSION, lastRequestCode(activity))
        activity.onRequestPermissionsResult(
            NotifyPermissionPromptHelper.REQ_NOTIFY_PERMISSION,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        // After one denial, the next launch opens the app's notification settings screen instead
        // of asking again.
        val next = launch().get()
        assertNull(lastRequestCode(next))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(next).nextStartedActivity.action)
    }

    @Test
    fun dialogShowsConfiguredTitleAndItsPositiveButtonRequests() {
        overrideAssets("pack_notify_permission_prompt.json" to prompt("center_activity", title = "Turn on alerts"))
        val activity = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Turn on alerts", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The dialog alone makes no request; the click posts work to the main looper, which idle()
        // then runs.
        assertNull(lastRequestCode(activity))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotifyPermissionPromptHelper.REQ_NOTIFY_PERMISSION, lastRequestCode(activity))
    }

    @Test
    fun hoursModeWaitsTheIntervalBetweenPrompts() {
        overrideAssets("pack_notify_permission_prompt.json" to prompt("bottom_system", mode = "hours"))
        assertEquals(NotifyPermissionPromptHelper.REQ_NOTIFY_PERMISSION, lastRequestCode(launch().get()))
        assertNull(lastRequestCode(launch().get()))
        // The last prompt is now 6 hours old.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("saas_shell_notify_prompt", Context.MODE_PRIVATE)
        // Moves the stored time back 6 hours: a stamp T becomes T − 21,600,000 ms, so the third
        // launch finds the full interval passed.
        prefs.edit().putLong("last_prompt_ms", prefs.getLong("last_prompt_ms", 0) - Duration.ofHours(6).toMillis()).apply()
        assertEquals(NotifyPermissionPromptHelper.REQ_NOTIFY_PERMISSION, lastRequestCode(launch().get()))
    }

    @Test
    fun everyLaunchPromptsAgainOnlyAfterComingBackFromTheBackground() {
        val controller = launch()
        val first = shadowOf(controller.get()).lastRequestedPermission
        // A pause and resume alone leaves the same request object; only a trip through stop and
        // restart yields a new one.
        controller.pause().resume()
        assertSame(first, shadowOf(controller.get()).lastRequestedPermission)
        controller.pause().stop().restart().start().resume()
        assertNotSame(first, shadowOf(controller.get()).lastRequestedPermission)
    }
}
