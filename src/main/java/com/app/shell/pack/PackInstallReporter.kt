/*
 * Sends a one-time install report as an HTTP GET on a background thread. maybeReport queues
 * reportOnce, which returns early once a preferences flag is set, loads the config from string
 * resources or else from a JSON asset, and builds a URL-encoded query. The flag is set only when
 * the server answers 2xx with a JSON body whose "ok" is true, so any other outcome lets a later
 * call retry.
 */
package com.app.shell.pack

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

/**
 * Разовый отчёт об установке пака: GET на URL из ресурсов
 * или из assets/pack_install_report.json.
 */
object PackInstallReporter {

    private const val TAG = "PackInstallReporter"
    private const val PREFS = "pack_install_report"
    private const val KEY_DONE = "reported_v3"
    private const val ASSET_NAME = "pack_install_report.json"

    /**
     * One worker thread runs queued reports in order, so a second call sees the flag that a
     * successful first call set.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun maybeReport(ctx: Context) {
        // Only the application context goes to the background task, so it holds no reference to an
        // Activity.
        val app = ctx.applicationContext
        executor.execute {
            try {
                reportOnce(app)
            } catch (e: Exception) {
                Log.w(TAG, "install report failed: ${e.message}")
            }
        }
    }

    private fun reportOnce(ctx: Context) {
        if (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)) return

        // Null means the asset is disabled or unreadable; no request is made then.
        val config = loadConfig(ctx) ?: return
        val baseUrl = config.url.trim()
        if (baseUrl.isBlank()) {
            Log.i(TAG, "install report skipped: empty url")
            return
        }
        val pack = config.packId
        val slug = config.slug
        val name = config.name
        // At least one identifier is needed for the report to mean anything.
        if (pack.isBlank() && slug.isBlank() && name.isBlank()) {
            Log.i(TAG, "install report skipped: no pack/slug")
            return
        }

        // Blank values are dropped, and the pack id is sent under two keys. Example: pack "p1",
        // empty slug and name "A B" give pack=p1&pack_id=p1&name=A+B&event=install.
        val params = StringBuilder().apply {
            appendParam(this, "pack", pack)
            appendParam(this, "pack_id", pack)
            appendParam(this, "slug", slug)
            appendParam(this, "name", name)
            appendParam(this, "event", "install")
        }
        val separator = if (baseUrl.indexOf('?') >= 0) '&' else '?'
        val urlStr = "$baseUrl$separator$params"
        Log.i(TAG, "install report GET $urlStr")

        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, */*")
        }
        try {
            val code = conn.responseCode
            // Non-2xx responses put their body on errorStream, which can be null, so the read is
            // null-safe and falls back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = try {
                stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                    .orEmpty()
            } catch (e: Exception) {
                ""
            }
            // A 2xx status alone is not enough; the body must also confirm success.
            val ok = code in 200..299 && bodyLooksOk(body)
            if (ok) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_DONE, true).apply()
                Log.i(TAG, "install report ok")
            } else {
                Log.w(TAG, "install report HTTP $code body=${LogHelpers.oneLineBody(body)}")
            }
        } finally {
            // Disconnects whatever the outcome, including when responseCode throws.
            conn.disconnect()
        }
    }

    data class Config(
        val url: String,
        val packId: String,
        val slug: String,
        val name: String,
    )

    /**
     * A non-blank URL in resources wins even if its identifiers are blank. Otherwise the asset is
     * used only when its "enabled" is true.
     */
    private fun loadConfig(ctx: Context): Config? {
        val fromBuild = Config(
            url = resString(ctx, "pack_install_report_url"),
            packId = resString(ctx, "pack_install_report_pack_id"),
            slug = resString(ctx, "pack_install_report_slug"),
            name = resString(ctx, "pack_install_report_name"),
        )
        if (fromBuild.url.isNotBlank()) return fromBuild

        return try {
            val raw = ctx.assets.open(ASSET_NAME).use { it.bufferedReader(StandardCharsets.UTF_8).readText() }
            val j = JSONObject(raw)
            if (!j.optBoolean("enabled", false)) return null
            Config(
                url = j.optString("url", "").trim(),
                packId = j.optString("pack_id", "").trim(),
                slug = j.optString("slug", "").trim(),
                name = j.optString("name", "").trim(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "load config failed: ${e.message}")
            null
        }
    }

    private fun resString(ctx: Context, name: String): String {
        return try {
            val id = ctx.resources.getIdentifier(name, "string", ctx.packageName)
            // getIdentifier returns 0 for an unknown name, which maps to an empty string, the same
            // as "not configured".
            if (id == 0) "" else ctx.getString(id).trim()
        } catch (e: Exception) {
            ""
        }
    }

    private fun bodyLooksOk(body: String): Boolean {
        val t = body.trim()
        // An empty body is not success, and neither is a body that is not a JSON object.
        if (t.isEmpty()) return false
        return try {
            JSONObject(t).optBoolean("ok", false)
        } catch (e: Exception) {
            false
        }
    }

    private fun appendParam(sb: StringBuilder, key: String, value: String) {
        if (value.isBlank()) return
        // A '&' goes only between pairs, because blank values never reach the builder.
        if (sb.isNotEmpty()) sb.append('&')
        sb.append(java.net.URLEncoder.encode(key, "UTF-8"))
        sb.append('=')
        sb.append(java.net.URLEncoder.encode(value, "UTF-8"))
    }
}
