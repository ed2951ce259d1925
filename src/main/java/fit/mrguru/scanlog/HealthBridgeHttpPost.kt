package fit.mrguru.scanlog

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

import java.net.HttpURLConnection
import java.net.URL

// ── Generic POST via a native HttpURLConnection ──
// Returns {ok, status} so the caller can treat a non-2xx as a failed attempt.
// reject() only on an exception (missing url, timeout, no connection, ...).
internal suspend fun httpPost(call: PluginCall) {
    try {
        val url = call.getString("url") ?: throw Exception("no url")
        // A missing body sends an empty request body instead of failing.
        val bodyStr = call.getString("body") ?: ""
        val contentType = call.getString("contentType") ?: "application/json; charset=utf-8"
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Milliseconds: 15 s to connect, 30 s per read.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", contentType)
        conn.outputStream.use { it.write(bodyStr.toByteArray(Charsets.UTF_8)) }
        // A non-2xx status still resolves, with ok false; only exceptions reject.
        val status = conn.responseCode
        // Read and discard the response body; failures here are ignored.
        try { conn.inputStream.use { it.readBytes() } } catch (_: Exception) {}
        call.resolve(JSObject().put("ok", status in 200..299).put("status", status))
    } catch (e: Exception) {
        call.reject(e.message ?: "post failed")
    }
}
