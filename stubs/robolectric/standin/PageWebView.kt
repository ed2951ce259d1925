// Part of the web page's stand-in: Robolectric's WebView shadow keeps only the last script that
// the bridge evaluated, so this one also keeps every script, for the page to read its answers.
package standin

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Scripts are only recorded here, never run as they would be in a real WebView.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
