/*
 * Hosts a full-screen WebView that opens the pack_start_url string resource, exposes a ShellBridge
 * to page scripts and passes main-frame load events to a DomainFailover, which can hand back
 * candidate URLs to load. Notification permission is asked for in one of two ways. When the
 * helper's prompt flow is off, onCreate requests it directly. Otherwise
 * NotifyPermissionPromptHelper decides in onResume, using notifyPromptShownThisInstance so that
 * one activity instance prompts at most once until onStop clears the flag. Permission results are
 * forwarded to both the helper and the bridge.
 */
package com.app.shell.pack

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import bridge.ShellBridge

/**
 * WebView 占满整屏，首屏为 pack_start_url。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before anything that captures it; reading it earlier throws.
     */
    lateinit var webView: WebView
    private lateinit var shellBridge: ShellBridge
    private lateinit var domainFailover: DomainFailover
    /**
     * Set by the helper's callback once it launches a prompt; onStop may clear it so a later
     * resume can prompt again.
     */
    private var notifyPromptShownThisInstance = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notifyPromptShownThisInstance = false
        // The direct request runs only when the helper's flow is off, so the two paths never both
        // ask; below API 33 nothing is requested here.
        if (PackFcmConfig.isEnabled(this) && !NotifyPermissionPromptHelper.isPromptFlowEnabled(this) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_POST_NOTIFICATIONS,
                )
            }
        }
        // Must exist before the bridge and the failover are built, since both use it.
        webView = WebView(this)
        setContentView(webView)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mediaPlaybackRequiresUserGesture = false
        // File and content URL access are all off, and HTTP subresources are blocked on HTTPS
        // pages.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        shellBridge = ShellBridge(this, webView)
        // Page scripts reach the bridge through the global name SaasShell.
        webView.addJavascriptInterface(shellBridge, "SaasShell")

        // Loading is posted to the UI thread because WebView calls must run there, whatever thread
        // invokes the callback.
        domainFailover = DomainFailover(this) { candidate ->
            runOnUiThread { webView.loadUrl(candidate) }
        }

        PackInstallReporter.maybeReport(this)
        // Called once now and again after the current main-thread work finishes.
        window.decorView.post { PackInstallReporter.maybeReport(this) }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                domainFailover.onPageStarted()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                domainFailover.onMainFrameSuccess(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Subresource errors go straight to default handling, so only main-frame failures
                // reach the failover; a null request is treated as main frame.
                if (request != null && !request.isForMainFrame) {
                    super.onReceivedError(view, request, error)
                    return
                }
                val failed = request?.url?.toString()
                // A true result means the failover has taken the error, so default handling is
                // skipped.
                if (domainFailover.onMainFrameError(failed)) {
                    return
                }
                super.onReceivedError(view, request, error)
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        val start = getString(R.string.pack_start_url)
        // prepareLoad may rewrite the start URL before the first load.
        webView.loadUrl(domainFailover.prepareLoad(start))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper ignores every request code except its own 1004.
        NotifyPermissionPromptHelper.onRequestPermissionsResult(this, requestCode, grantResults)
        // Empty grantResults, as after a cancelled request, counts as denied.
        if (requestCode == ShellBridge.REQ_NOTIFICATION_PERMISSION) {
            shellBridge.onNotificationPermissionResult(
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // When PackFcmConfig reports disabled, no prompt is attempted.
        if (!PackFcmConfig.isEnabled(this)) {
            return
        }
        // The callback marks this instance as prompted just before the prompt is launched.
        NotifyPermissionPromptHelper.maybeShowPromptOnResume(this, notifyPromptShownThisInstance) {
            notifyPromptShownThisInstance = true
        }
    }

    override fun onStop() {
        super.onStop()
        // True only in every_launch mode while notifications are still off.
        if (NotifyPermissionPromptHelper.shouldResetPromptShownAfterStop(this)) {
            notifyPromptShownThisInstance = false
        }
    }

    companion object {
        /**
         * Used only by the direct request in onCreate.
         */
        private const val REQ_POST_NOTIFICATIONS = 1001
    }
}
