/*
 * Drives the plugin's network and diagnostics methods from the page side with WebPage. A local
 * HTTP server echoes each request back as its method, its Content-Type and its body, so the tests
 * can see exactly what the plugin sent.
 */
package fit.mrguru.scanlog

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.WebPage

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Port 0 lets the OS choose a free port; the path "/missing" answers 404 and every other path
     * answers 200.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val out = "${ex.requestMethod} ${ex.requestHeaders.getFirst("Content-Type")} $body".toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test fun bootRegistersThePlugin() {
        val page = WebPage()
        val available = page.ok("available")
        assertEquals(true, available.getBoolean("nativeScanner"))
        assertEquals("1.0", available.getString("appVersion"))
    }

    @Test fun httpGetTriesEachUrl() {
        val page = WebPage()
        // a dead address first, then the "url" last
        assertEquals("GET null ", page.ok("httpGet", json("urls" to JSONArray().put("http://localhost:9/"), "url" to "$url/a")).getString("body"))
        // With neither urls nor url given, the call is rejected.
        assertEquals("no url", page.err("httpGet"))
        // httpGet rejects a non-2xx answer and names the status.
        assertTrue(page.err("httpGet", json("url" to "$url/missing")).contains("HTTP 404"))
    }

    @Test fun httpPostReturnsStatusAndText() {
        val page = WebPage()
        val posted = page.ok("httpPost", json("url" to "$url/p", "body" to "{\"a\":1}"))
        assertEquals(200, posted.getInt("status"))
        assertEquals("POST application/json {\"a\":1}", posted.getString("text"))
        // httpPost resolves even on a 404 and reports the status instead of rejecting.
        assertEquals(404, page.ok("httpPost", json("url" to "$url/missing", "contentType" to "text/plain")).getInt("status"))
        assertEquals("url required", page.err("httpPost"))
    }

    @Test fun uiStallsReportsAStalledMainThread() {
        val page = WebPage()
        // Under Robolectric the test runs on the main looper thread, so this sleep leaves the
        // watchdog's pings unanswered.
        Thread.sleep(1500) // the main thread answers nothing meanwhile
        val report = page.ok("uiStalls")
        val stall = report.getJSONArray("stalls").let { it.getJSONObject(it.length() - 1) }
        // The watchdog needs 5 missed 100 ms ticks to notice, and the back-dating keeps the
        // reported length at 1000 ms or more.
        assertTrue(stall.toString(), stall.getLong("ms") >= 1000)
        // The main thread is asleep inside this test method, so its first stack sample names it.
        assertTrue(stall.getJSONArray("samples").getJSONArray(0).join(" ").contains("BridgeTest.uiStallsReportsAStalledMainThread"))
        assertTrue(report.has("java") && report.has("uptime") && report.has("softRender"))
    }
}
