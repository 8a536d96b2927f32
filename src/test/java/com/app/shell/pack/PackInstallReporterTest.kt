/*
 * Runs MainActivity and PackInstallReporter against a local HTTP server and checks the install
 * reports it receives. The server records each raw query and answers from a queue: first
 * {"ok":false}, then {"ok":true}, then ok:true for any later call. Handlers run on the server's
 * own thread, so tests wait for queries with a timeout.
 */
package com.app.shell.pack

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PackInstallReporterTest {

    private val queries = LinkedBlockingQueue<String>()
    private val replies = LinkedBlockingQueue(listOf("""{"ok":false}""", """{"ok":true}"""))
    /**
     * Port 0 lets the system pick a free port, which is read back into url.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/install") { exchange ->
            queries += exchange.requestURI.rawQuery
            val body = (replies.poll() ?: """{"ok":true}""").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/install"

    @After
    fun stopServer() = server.stop(0)

    private fun reportConfig(enabled: Boolean = true, url: String = this.url, pack: String = "p1", slug: String = "s1", name: String = "My Pack") =
        """{"enabled": $enabled, "url": "$url", "pack_id": "$pack", "slug": "$slug", "name": "$name"}"""

    @Test
    fun installIsReportedUntilTheServerAnswersOk() {
        overrideAssets("pack_install_report.json" to reportConfig())
        // MainActivity reports from onCreate and again once its view is attached.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Both pack and pack_id carry the pack id, and the space in the name is form-encoded as +.
        assertEquals("pack=p1&pack_id=p1&slug=s1&name=My+Pack&event=install", queries.poll(10, TimeUnit.SECONDS))
        // The first reply lacked "ok": true, so the second call reports again.
        assertEquals("pack=p1&pack_id=p1&slug=s1&name=My+Pack&event=install", queries.poll(10, TimeUnit.SECONDS))
        // Once a reply said ok, a direct call sends nothing within the second waited.
        PackInstallReporter.maybeReport(RuntimeEnvironment.getApplication())
        assertNull(queries.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun reportIsSkippedWhenOffBlankOrNameless() {
        // Off, a blank URL, and an empty pack, slug and name must each send nothing.
        for (config in listOf(reportConfig(enabled = false), reportConfig(url = " "), reportConfig(pack = "", slug = "", name = ""))) {
            overrideAssets("pack_install_report.json" to config)
            PackInstallReporter.maybeReport(RuntimeEnvironment.getApplication())
            assertNull(config, queries.poll(1, TimeUnit.SECONDS))
        }
    }
}
