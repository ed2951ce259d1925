/*
 * Shared helpers for the page-side tests. json builds an options object from pairs. ok and err
 * send a call and assert on its success flag, then return the data object or the error message.
 */
package fit.mrguru.scanlog

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import standin.WebPage

/**
 * org.json drops a key whose value is null instead of storing it.
 */
fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in pairs) put(k, v) }

/** The data of a call that must resolve. */
fun WebPage.ok(method: String, options: JSONObject = JSONObject()): JSONObject {
    val answer = call(method, options)
    assertNotNull("no answer to $method", answer)
    assertEquals("$method: $answer", true, answer!!.getBoolean("success"))
    // A resolve with no data is treated as an empty object, so callers can read optional fields
    // without a null check.
    return answer.optJSONObject("data") ?: JSONObject()
}

/** The message of a call that must reject. */
fun WebPage.err(method: String, options: JSONObject = JSONObject()): String {
    val answer = call(method, options)
    assertNotNull("no answer to $method", answer)
    assertEquals("$method: $answer", false, answer!!.getBoolean("success"))
    // A rejection is expected to carry error.message; getJSONObject throws if it is missing, which
    // fails the test.
    return answer.getJSONObject("error").getString("message")
}
