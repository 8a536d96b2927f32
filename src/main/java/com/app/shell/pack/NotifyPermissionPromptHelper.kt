/*
 * Decides on each resume whether to ask for notification permission, based on a JSON asset that is
 * read again on every call. A prompt goes ahead only when the flow is enabled, it has not already
 * run in the current activity instance, notifications are off and the interval allows it. It then
 * either requests the system permission directly or first shows a custom dialog laid out as a
 * bottom sheet or a centered card. Shared preferences hold the last prompt time for hours mode and
 * whether the last request was denied; a stored denial can send later attempts to the app's
 * notification settings instead. The host activity must forward permission results and ask after
 * onStop whether to reset its per-instance flag.
 */
package com.app.shell.pack

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * 启动后提示通知权限（逐次提示 / 间隔提示）。
 * 配置读自 assets 中的 pack_notify_permission_prompt.json
 */
object NotifyPermissionPromptHelper {

    private const val ASSET_NAME = "pack_notify_permission_prompt.json"
    private const val PREFS = "saas_shell_notify_prompt"
    private const val KEY_LAST_PROMPT_MS = "last_prompt_ms"
    /**
     * Rewritten after every request with this code: true when denied, false when granted.
     */
    private const val KEY_DENIED_ONCE = "post_notif_denied_once"

    /**
     * Results are routed by code alone, so this must differ from the other codes the host activity
     * handles.
     */
    const val REQ_NOTIFY_PERMISSION = 1004

    /**
     * dialogStyle and intervalMode are compared against fixed strings, so unknown values fall into
     * the default branches.
     */
    data class Cfg(
        val enabled: Boolean,
        val dialogStyle: String,
        val intervalMode: String,
        val intervalHours: Int,
        val title: String,
        val message: String,
    )

    /**
     * Needs both PackFcmConfig and the asset's enabled flag; a missing or unparsable asset gives
     * false.
     */
    fun isPromptFlowEnabled(ctx: Context): Boolean {
        if (!PackFcmConfig.isEnabled(ctx)) {
            return false
        }
        return loadConfig(ctx).enabled
    }

    private fun loadConfig(ctx: Context): Cfg {
        return try {
            // Read from assets on every call, with no caching.
            val text = ctx.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val j = JSONObject(text)
            val en = j.optBoolean("enabled", false)
            val style = j.optString("dialog_style", "bottom_system")
            val mode = j.optString("interval_mode", "every_launch")
            // Out-of-range values are clamped, e.g. 0 becomes 1 and 72 becomes 24.
            val hours = j.optInt("interval_hours", 24).coerceIn(1, 24)
            // Blank or whitespace-only text falls back to the built-in defaults.
            val title = j.optString("dialog_title", "").trim().ifEmpty { DEFAULT_TITLE }
            val msg = j.optString("dialog_message", "").trim().ifEmpty { DEFAULT_MSG }
            Cfg(en, style, mode, hours, title, msg)
        } catch (_: Exception) {
            // Any read or parse failure disables the flow.
            Cfg(false, "bottom_system", "every_launch", 24, DEFAULT_TITLE, DEFAULT_MSG)
        }
    }

    private const val DEFAULT_TITLE = "开启通知权限"
    private const val DEFAULT_MSG =
        "为保证您能及时收到活动与到账等重要消息，请允许通知权限。若您曾选择拒绝，关闭应用后再次打开时将再次提示您开启。"

    /**
     * Below API 33 there is no runtime permission, so the app-level notification switch is checked
     * instead.
     */
    private fun notificationsGranted(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }

    private fun intervalAllows(activity: AppCompatActivity, cfg: Cfg): Boolean {
        // Only "hours" mode is rate-limited; every_launch and any other value always pass.
        if (cfg.intervalMode != "hours") {
            return true
        }
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored time, last is 0, so the first prompt always passes.
        val last = sp.getLong(KEY_LAST_PROMPT_MS, 0L)
        // With intervalHours 6 the window is 21,600,000 ms; a prompt recorded 5 hours ago has
        // 18,000,000 ms elapsed and is blocked.
        val windowMs = cfg.intervalHours.coerceIn(1, 24) * 3600_000L
        return System.currentTimeMillis() - last >= windowMs
    }

    /**
     * Stores the prompt time only in hours mode, and intervalAllows measures the window from it.
     */
    private fun recordHoursPromptIfNeeded(activity: AppCompatActivity, cfg: Cfg) {
        if (cfg.intervalMode != "hours") {
            return
        }
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_PROMPT_MS, System.currentTimeMillis())
            .apply()
    }

    /** 在 [Activity.onResume] 末尾调用（需已 [AppCompatActivity]） */
    fun maybeShowPromptOnResume(
        activity: AppCompatActivity,
        shownThisInstance: Boolean,
        markConsumedThisInstance: () -> Unit,
    ) {
        if (!PackFcmConfig.isEnabled(activity)) {
            return
        }
        val cfg = loadConfig(activity)
        // shownThisInstance blocks repeat prompts on later resumes of the same activity.
        if (!cfg.enabled || shownThisInstance) {
            return
        }
        if (notificationsGranted(activity)) {
            return
        }
        if (!intervalAllows(activity, cfg)) {
            return
        }
        // Marked before launching, so the resume that follows the system permission dialog closing
        // does not prompt again.
        markConsumedThisInstance()
        // bottom_system skips the custom dialog, goes straight to the system request and records
        // the time at once; other styles record it only when the dialog appears.
        if (cfg.dialogStyle == "bottom_system") {
            recordHoursPromptIfNeeded(activity, cfg)
            launchSystemNotificationPermission(activity)
        } else {
            showDialog(activity, cfg)
        }
    }

    /**
     * The message sits in a ScrollView so long text stays reachable; the negative button only
     * dismisses.
     */
    private fun showDialog(activity: AppCompatActivity, cfg: Cfg) {
        val scroll = ScrollView(activity)
        scroll.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val body = TextView(activity)
        body.text = cfg.message
        body.setTextSize(15f)
        body.setTextColor(Color.parseColor("#CC000000"))
        body.setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 4))
        scroll.addView(body)

        val b = AlertDialog.Builder(activity)
            .setTitle(cfg.title)
            .setView(scroll)
            .setNegativeButton("稍后再说", null)
            .setPositiveButton("去开启") { _, _ -> onPositive(activity) }

        b.create().apply {
            // The window exists by the time the dialog is shown, so layout is applied here;
            // recording here also means a dialog that never shows does not start the interval.
            setOnShowListener {
                recordHoursPromptIfNeeded(activity, cfg)
                applyDialogStyle(this, activity, cfg.dialogStyle)
            }
            show()
        }
    }

    private fun applyDialogStyle(dialog: AlertDialog, activity: AppCompatActivity, style: String) {
        val w = dialog.window ?: return
        when (style) {
            "center_activity" -> {
                // 86% of screen width, e.g. 1080 px gives 928 px.
                val width = (activity.resources.displayMetrics.widthPixels * 0.86f).toInt()
                w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            "bottom_faux" -> {
                w.setGravity(Gravity.BOTTOM)
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // A transparent window background leaves the rounded drawable on the decor view as
                // the visible sheet.
                w.setBackgroundDrawable(ColorDrawable(0))
                val pad = dp(activity, 12)
                val bg = GradientDrawable().apply {
                    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the
                    // top corners are rounded.
                    cornerRadii = floatArrayOf(
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        0f,
                        0f,
                        0f,
                        0f,
                    )
                    setColor(Color.WHITE)
                }
                w.decorView.apply {
                    setPadding(pad, 0, pad, pad)
                    background = bg
                }
            }
            else -> {
                // Any other style gets a full-width, bottom-aligned dialog on a transparent window
                // background.
                w.setGravity(Gravity.BOTTOM)
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                w.setBackgroundDrawable(ColorDrawable(0))
            }
        }
    }

    /**
     * Truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    private fun onPositive(activity: AppCompatActivity) {
        launchSystemNotificationPermission(activity)
    }

    private fun launchSystemNotificationPermission(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            val denied = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DENIED_ONCE, false)
            // With no rationale to show and a stored denial, the request is treated as blocked and
            // the user is sent to settings instead.
            if (!showRationale && denied) {
                openAppNotificationSettings(activity)
                return
            }
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIFY_PERMISSION,
            )
        } else {
            // Below API 33 nothing can be requested at runtime, so settings is the only route.
            openAppNotificationSettings(activity)
        }
    }

    fun onRequestPermissionsResult(
        activity: AppCompatActivity,
        requestCode: Int,
        grantResults: IntArray,
    ) {
        if (requestCode != REQ_NOTIFY_PERMISSION) {
            return
        }
        // Empty results, as after a cancelled request, count as denied and set the flag.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DENIED_ONCE, !granted)
            .apply()
    }

    private fun openAppNotificationSettings(activity: AppCompatActivity) {
        // Per-app notification settings exist from API 26; older versions open the general app
        // details page.
        val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
            }
        }
        activity.startActivity(i)
    }

    /** 应用进入后台后，「逐次启动」模式下允许下次回到前台再次提示。 */
    fun shouldResetPromptShownAfterStop(ctx: Context): Boolean {
        // True tells the host to clear its per-instance flag so the next resume can prompt again;
        // hours mode relies on its timer instead and never resets.
        val cfg = loadConfig(ctx)
        if (!cfg.enabled || cfg.intervalMode != "every_launch") {
            return false
        }
        return !notificationsGranted(ctx)
    }
}
