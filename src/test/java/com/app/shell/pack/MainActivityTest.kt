/*
 * Drives MainActivity under Robolectric and checks its WebView setup and the domain failover wired
 * into its WebViewClient. Tests feed load errors and page events straight into the client the
 * activity registered, then read the last URL the shadow WebView was asked to load. DomainFailover
 * keeps its tried set per activity but stores the last good host in shared preferences, so a
 * second launch() within one test sees what the first one remembered.
 */
package com.app.shell.pack

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebViewClient
import bridge.ShellBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs create, start and resume, so the start page has already been handed to the WebView by
     * the time this returns.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    private fun client(activity: MainActivity) = shadowOf(activity.webView).webViewClient

    /**
     * Builds a GET request and a host-lookup error by hand and calls onReceivedError directly, the
     * route WebView takes when a load fails; mainFrame = false stands for a subresource such as an
     * image.
     */
    private fun failLoad(activity: MainActivity, url: String, mainFrame: Boolean = true) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup failed"
        }
        client(activity).onReceivedError(activity.webView, request, error)
    }

    @Test
    fun startOpensFullScreenWebViewOnStartPageWithBridge() {
        val activity = launch()
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(settings.allowFileAccess || settings.allowContentAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.webView.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.webView.layoutParams.height)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("SaasShell") is ShellBridge)
        assertEquals(activity.getString(R.string.pack_start_url), loaded(activity))
    }

    @Test
    fun mainFrameErrorsMoveThroughBackupDomainsThenFallToDefaultHandling() {
        val activity = launch()
        // A failed image is not a main-frame error, so the start page stays the last load.
        failLoad(activity, "https://example.com/logo.png", mainFrame = false)
        assertEquals("https://example.com/", loaded(activity))
        failLoad(activity, "https://example.com/pay?id=7")
        assertEquals("https://www.example.com/pay?id=7", loaded(activity))
        failLoad(activity, "https://www.example.com/pay?id=7")
        assertEquals("https://example.net/pay?id=7", loaded(activity))
        // about:blank serves as a marker: with all three hosts in the tried set, the next error
        // finds no candidate, onMainFrameError returns false and nothing new is loaded.
        activity.webView.loadUrl("about:blank")
        failLoad(activity, "https://example.net/pay?id=7")
        assertEquals("about:blank", loaded(activity))
    }

    @Test
    fun nextStartOpensTheDomainWhosePageFinishedButNotAFailedOne() {
        val activity = launch()
        client(activity).onPageStarted(activity.webView, "https://www.example.com/", null)
        client(activity).onPageFinished(activity.webView, "https://www.example.com/")
        // A fresh activity shares the preferences, so it opens on the remembered host.
        assertEquals("https://www.example.com/", loaded(launch()))
        client(activity).onPageStarted(activity.webView, "https://example.net/news", null)
        failLoad(activity, "https://example.net/news")
        // WebView reports the failed page as finished too.
        client(activity).onPageFinished(activity.webView, "https://example.net/news")
        assertEquals("https://www.example.com/", loaded(launch()))
    }

    @Test
    fun noFailoverWithoutBackupDomains() {
        // An empty list and unreadable JSON both leave the start host as the only candidate, so
        // its first failure has nowhere to go.
        for (asset in listOf("""{"domains": []}""", "not json")) {
            overrideAssets("pack_domain_failover.json" to asset)
            val activity = launch()
            activity.webView.loadUrl("about:blank")
            failLoad(activity, "https://example.com/")
            assertEquals(asset, "about:blank", loaded(activity))
        }
    }
}
