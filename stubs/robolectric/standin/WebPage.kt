// The web page's stand-in (the page itself is not in the project): boots MainActivity under
// Robolectric with the app's runtime permissions granted, as a user who allowed them, posts each
// plug-in call through Capacitor's "androidBridge" JavaScript interface as the page does, and
// reads back every result, error and event that the bridge evaluates in the WebView.
package standin

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.HandlerThread
import android.os.Looper
import com.getcapacitor.MessageHandler
import fit.mrguru.scanlog.MainActivity
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class WebPage {
    val activity: MainActivity
    /** Every answer that came back, in order: results, errors and events. */
    val received = mutableListOf<JSONObject>()
    private val listeners = HashMap<String, String>()
    private var nextId = 0
    private var seen = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.0.0" })
        HealthConnectService.publish()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            *app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val bridge get() = activity.bridge
    private val webView get() = Shadow.extract<PageWebView>(bridge.webView)

    /** Posts one call as the page does and returns its callbackId. */
    fun post(method: String, options: JSONObject = JSONObject()): String {
        val id = (++nextId).toString()
        if (method == "addListener") listeners[id] = options.optString("eventName")
        val handler = webView.getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "HealthBridge")
            .put("methodName", method).put("options", options).toString())
        return id
    }

    /** Posts a call and waits for its answer (null: none came in waitMs). */
    fun call(method: String, options: JSONObject = JSONObject(), waitMs: Long = 10_000): JSONObject? {
        val id = post(method, options)
        return await(waitMs) { it.optString("callbackId") == id && !listeners.containsKey(id) }
    }

    fun listen(eventName: String) = post("addListener", JSONObject().put("eventName", eventName))

    /** The data of every event of that name so far. */
    fun events(eventName: String) = received.filter { listeners[it.optString("callbackId")] == eventName }.map { it.optJSONObject("data") }

    /** Runs the plug-in's thread and the main thread until an answer matches, or waitMs passes. */
    fun await(waitMs: Long, match: (JSONObject) -> Boolean): JSONObject? {
        for (i in 0..waitMs / 10) {
            pump()
            received.firstOrNull(match)?.let { return it }
            Thread.sleep(5)
        }
        return null
    }

    fun pump() {
        val plugins = ReflectionHelpers.getField<HandlerThread>(bridge, "handlerThread").looper
        shadowOf(plugins).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val scripts = webView.scripts
        while (seen < scripts.size) {
            val s = scripts[seen++]
            // Only fromNative answers are read; any other script the bridge evaluates is skipped,
            // whereas a real page runs every one.
            if (!s.startsWith("window.Capacitor.fromNative(")) continue
            val msg = JSONObject(s.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
            listeners[msg.optString("callbackId")]?.let { msg.put("eventName", it) }
            received.add(msg)
        }
    }
}
