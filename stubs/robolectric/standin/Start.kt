// The start: plays the web page against the app. Reads plug-in calls, one JSON object a line
// ({"methodName": "...", "options": {...}}), from the file named by -Dcalls=FILE or from
// standard input, posts each through the bridge and prints every answer that comes back.
package standin

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

object Start {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore().run(Request.method(Play::class.java, "play"))
        for (f in result.failures) System.err.println(f.trace)
        System.out.flush()
        Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class Play {
    @Test fun play() {
        val path = System.getProperty("calls")
        val lines = if (path == null) System.`in`.bufferedReader().readLines() else File(path).readLines()
        val page = WebPage()
        var printed = 0
        fun printNew() { while (printed < page.received.size) println(page.received[printed++]) }
        for (line in lines.filter { it.isNotBlank() }) {
            val call = JSONObject(line)
            val method = call.getString("methodName")
            val options = call.optJSONObject("options") ?: JSONObject()
            if (method == "addListener") page.post(method, options)
            else if (page.call(method, options) == null) println(JSONObject().put("methodName", method).put("error", "no answer"))
            printNew()
        }
        page.await(1000) { false }
        printNew()
    }
}
