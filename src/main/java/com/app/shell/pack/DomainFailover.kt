package com.app.shell.pack

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Moves a failed main-frame load to the next backup domain from assets/pack_domain_failover.json
 * ({"domains": ["host", ...]}), and remembers the domain whose page last finished loading.
 */
class DomainFailover(private val ctx: Context, private val load: (String) -> Unit) {

    private var candidates: List<String> = emptyList()
    private val tried = mutableSetOf<String>()
    private var lastUrl: String? = null
    private var errorSinceStart = false

    /** The URL to open first: [start] on the remembered domain when that is a candidate. */
    fun prepareLoad(start: String): String {
        val startHost = Uri.parse(start).host
        candidates = (listOfNotNull(startHost) + loadBackups()).distinct()
        val remembered = prefs().getString(KEY_LAST_OK_HOST, null)
        val url = if (remembered != null && remembered != startHost && remembered in candidates) {
            withHost(start, remembered)
        } else {
            start
        }
        lastUrl = url
        return url
    }

    fun onPageStarted() {
        errorSinceStart = false
    }

    /** True when the failed URL was sent on to another domain; false leaves the error to WebView. */
    fun onMainFrameError(failedUrl: String?): Boolean {
        errorSinceStart = true
        val url = failedUrl ?: lastUrl ?: return false
        val host = Uri.parse(url).host ?: return false
        if (host !in candidates) return false
        tried += host
        val next = candidates.firstOrNull { it !in tried } ?: return false
        tried += next
        val target = withHost(url, next)
        lastUrl = target
        load(target)
        return true
    }

    fun onMainFrameSuccess(url: String?) {
        // WebView reports "finished" for a failed page too: that one is not remembered.
        if (errorSinceStart || url == null) return
        val host = Uri.parse(url).host ?: return
        tried.clear()
        if (host in candidates) {
            prefs().edit().putString(KEY_LAST_OK_HOST, host).apply()
        }
    }

    private fun loadBackups(): List<String> = try {
        val raw = ctx.assets.open(ASSET_NAME).use { it.bufferedReader().readText() }
        val domains = JSONObject(raw).getJSONArray("domains")
        (0 until domains.length()).map { domains.getString(it).trim() }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
        emptyList()
    }

    private fun withHost(url: String, host: String): String =
        Uri.parse(url).buildUpon().encodedAuthority(host).build().toString()

    private fun prefs() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private companion object {
        const val ASSET_NAME = "pack_domain_failover.json"
        const val PREFS = "pack_domain_failover"
        const val KEY_LAST_OK_HOST = "last_ok_host"
    }
}
