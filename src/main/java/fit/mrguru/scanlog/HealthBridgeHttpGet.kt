/*
 * Collects candidate URLs from the call's "urls" array and then its single "url". It resolves with
 * the body that httpGetFirst returns for that ordered list, and rejects on any failure, including
 * an empty list.
 */
package fit.mrguru.scanlog

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

// ── Generic GET: collects "urls" and "url" and hands them to httpGetFirst ──
internal suspend fun HealthBridge.httpGet(call: PluginCall) {
    try {
        val urls = mutableListOf<String>()
        call.getArray("urls")?.let { a -> for (i in 0 until a.length()) a.optString(i)?.let(urls::add) }
        call.getString("url")?.let(urls::add)
        if (urls.isEmpty()) throw Exception("no url")
        call.resolve(JSObject().put("body", httpGetFirst(urls)))
    } catch (e: Exception) {
        call.reject(e.message ?: "get failed")
    }
}
