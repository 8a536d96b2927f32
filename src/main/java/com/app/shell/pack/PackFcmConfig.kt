/*
 * Reports whether FCM is enabled by reading the "enabled" flag from a bundled JSON asset once and
 * caching it; a missing asset, malformed JSON or absent key all yield false.
 */
package com.app.shell.pack

import android.content.Context
import org.json.JSONObject

/**
 * Читает assets/pack_fcm_config.json.
 * enabled=false → FCM отключён.
 */
object PackFcmConfig {

    private const val ASSET_NAME = "pack_fcm_config.json"

    @Volatile
    private var cached: Boolean? = null

    fun isEnabled(ctx: Context): Boolean {
        cached?.let { return it }
        val enabled = try {
            val raw = ctx.assets.open(ASSET_NAME).use { it.bufferedReader().readText() }
            JSONObject(raw).optBoolean("enabled", false)
        } catch (e: Exception) {
            false
        }
        cached = enabled
        return enabled
    }
}
