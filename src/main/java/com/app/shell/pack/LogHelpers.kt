package com.app.shell.pack

/** Log helpers. */
object LogHelpers {

    private const val MAX_LOG_BODY = 200

    /** A reply body as it goes into one log line: line breaks folded, cut to MAX_LOG_BODY chars. */
    fun oneLineBody(body: String): String {
        val line = body.replace(Regex("\\s*[\\r\\n]+\\s*"), " ").trim()
        return if (line.length <= MAX_LOG_BODY) line else line.take(MAX_LOG_BODY) + "…"
    }
}
