package bridge

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.app.shell.pack.ShellFcmToken

/**
 * The page's window.SaasShell. Its methods are called on a background thread, so WebView and
 * permission calls go to the UI thread.
 */
class ShellBridge(private val activity: AppCompatActivity, private val webView: WebView) {

    @JavascriptInterface
    fun requestFcmToken() {
        ShellFcmToken.request(activity, ::deliver)
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_NOTIFICATION_PERMISSION,
                )
            } else {
                onNotificationPermissionResult(NotificationManagerCompat.from(activity).areNotificationsEnabled())
            }
        }
    }

    /** Hands the result of request [REQ_NOTIFICATION_PERMISSION] to the page. */
    fun onNotificationPermissionResult(granted: Boolean) {
        deliver("onSaasShellNotificationPermission", """{"granted":$granted}""")
    }

    /** Calls window.[callback](json) in the page, when the page defines it. */
    private fun deliver(callback: String, json: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "if (typeof window.$callback === 'function') { window.$callback($json); }",
                null,
            )
        }
    }

    companion object {
        const val REQ_NOTIFICATION_PERMISSION = 1002
    }
}
