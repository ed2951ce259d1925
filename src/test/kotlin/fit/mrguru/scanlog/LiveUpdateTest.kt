/*
 * Checks how the live page copy is downloaded, checked, stored and chosen at startup. hosts serves
 * a map from "host/path" to content for the length of one block, so each test can make one update
 * host fail and another succeed. The scanlog preferences link applyUpdate, bootOk and
 * setSoftRender to what the next WebPage start does.
 */
package fit.mrguru.scanlog

import android.content.Context
import android.view.View
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.WebPage

// The update hosts resolve to this machine (jdk.net.hosts.file) and are served here over HTTPS
// with a throwaway certificate that the test JVM trusts (see pom.xml and android-prep.sh).
@RunWith(RobolectricTestRunner::class)
class LiveUpdateTest {
    /**
     * The same preferences file that MainActivity reads at startup.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("scanlog", Context.MODE_PRIVATE)

    /**
     * The server binds port 443 because the update URLs use the default HTTPS port; files are
     * looked up by Host header plus path, and any other request gets a 404 with no body.
     */
    private fun <T> hosts(files: Map<String, String>, body: () -> T): T {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { ex ->
            val out = files[ex.requestHeaders.getFirst("Host") + ex.requestURI.path]?.toByteArray()
            // A length of -1 tells the JDK server that the response has no body.
            ex.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1)
            ex.responseBody.use { if (out != null) it.write(out) }
        }
        server.start()
        // The server is stopped in finally, so a failing assertion inside the block still frees
        // port 443 for the next test.
        try { return body() } finally { server.stop(0) }
    }

    /**
     * A page with the APP_BUILD marker, padded with 40000 eight-character comments to 320000
     * characters; the short page without the marker is rejected below.
     */
    private val app = "<html><script>var APP_BUILD='42';</script>" + "<!-- -->".repeat(40000) + "</html>"

    @Test fun applyUpdateServesTheLiveCopy() {
        val page = WebPage()
        // the main site fails, the second host serves
        hosts(mapOf("raw.githubusercontent.com/example-owner/scanlog/main/app/index.html" to app)) {
            page.ok("applyUpdate")
        }
        // The predicate never matches, so this only waits for the update to finish applying.
        page.await(200) { false }
        val live = File(RuntimeEnvironment.getApplication().filesDir, "live")
        assertEquals(app, File(live, "index.html").readText())
        // The live path is stored, liveBoot is set for the trial, and the running bridge is
        // switched over at once.
        assertEquals(live.absolutePath, prefs.getString("livePath", null))
        assertTrue(prefs.getBoolean("liveBoot", false))
        assertEquals(live.absolutePath, page.activity.bridge.serverBasePath)

        hosts(mapOf("scanlog.example/app/index.html" to "<html>not it</html>")) {
            // A page that fails the check is rejected.
            assertEquals("downloaded page does not look like the app", page.err("applyUpdate"))
        }
    }

    @Test fun fetchVersion() {
        val page = WebPage()
        hosts(mapOf("scanlog.example/app/version.json" to """{"build": "2026.12.1"}""")) {
            // The build field of version.json is passed through as given.
            assertEquals("2026.12.1", page.ok("fetchVersion").getString("build"))
        }
        hosts(mapOf("scanlog.example/app/version.json" to """{"version": 3}""")) {
            assertEquals("no build field in version.json", page.err("fetchVersion"))
        }
        // With no server running, the rejection names every host tried, each with its own failure.
        val down = page.err("fetchVersion")
        assertTrue(down, down.contains("scanlog.example: ") && down.contains("raw.githubusercontent.com: "))
    }

    @Test fun startServesLiveCopyUntilABootFailsToConfirm() {
        val live = File(RuntimeEnvironment.getApplication().filesDir, "live").apply { mkdirs() }
        File(live, "index.html").writeText(app)
        // liveBoot false marks the stored live copy as confirmed, so the next start serves it and
        // sets the flag again.
        prefs.edit().putString("livePath", live.absolutePath).putBoolean("liveBoot", false).commit()
        val confirmed = WebPage()
        assertEquals(live.absolutePath, confirmed.activity.bridge.serverBasePath)
        // bootOk confirms this start, so the following one serves the live copy too.
        confirmed.ok("bootOk")
        assertEquals(live.absolutePath, WebPage().activity.bridge.serverBasePath)
        // that start never called bootOk: the next one serves the bundled page
        val fallback = WebPage()
        assertFalse(live.absolutePath == fallback.activity.bridge.serverBasePath)
        // The unconfirmed start dropped livePath, so later starts stay on the bundled page.
        assertNull(prefs.getString("livePath", null))
    }

    @Test fun setSoftRenderTakesEffectAtTheNextStart() {
        val page = WebPage()
        // Hardware layering is the default until the preference is set.
        assertEquals(View.LAYER_TYPE_NONE, page.activity.bridge.webView.layerType)
        assertEquals(true, page.ok("setSoftRender", json("on" to true)).getBoolean("on"))
        // The running web view is not changed; only a new start picks up software rendering.
        assertEquals(View.LAYER_TYPE_SOFTWARE, WebPage().activity.bridge.webView.layerType)
    }
}
