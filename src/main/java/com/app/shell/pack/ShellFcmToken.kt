/*
 * Answers every token request with a fixed fcm_disabled error through deliver on the UI thread; it
 * never fetches a token.
 */
package com.app.shell.pack

import androidx.appcompat.app.AppCompatActivity

/** Всегда отдаёт fcm_disabled через deliver. */
object ShellFcmToken {

    private fun sendFcmDisabled(deliver: (String, String) -> Unit) {
        deliver(
            "onSaasShellFcmToken",
            """{"success":false,"error":"fcm_disabled"}""",
        )
    }

    fun request(activity: AppCompatActivity, deliver: (String, String) -> Unit) {
        activity.runOnUiThread { sendFcmDisabled(deliver) }
    }
}
