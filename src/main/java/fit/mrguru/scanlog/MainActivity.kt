/*
 * Starts the Capacitor activity with the health plugin registered, starts the two background
 * samplers, then chooses the page to serve: a downloaded live copy on trial, or the bundled one.
 * The liveBoot flag is set here before a live copy is served, and a start that finds it still set
 * drops that copy.
 */
package fit.mrguru.scanlog

import android.os.Bundle
import android.view.View
import com.getcapacitor.BridgeActivity
import java.io.File

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins have to be registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(HealthBridge::class.java)
        super.onCreate(savedInstanceState)
        JavaSampler.start()
        UiWatchdog.start()
        val prefs = getSharedPreferences("scanlog", MODE_PRIVATE)
        val live = prefs.getString("livePath", null)
        // A live path counts only if its index.html still exists; otherwise the bundled page is
        // served and the preference is left unchanged.
        if (live != null && File(live, "index.html").exists()) {
            // liveBoot still set: the last live boot never confirmed with bootOk, so serve the bundled page
            if (prefs.getBoolean("liveBoot", false)) prefs.edit().remove("livePath").apply()
            else { prefs.edit().putBoolean("liveBoot", true).apply(); bridge.setServerBasePath(live) }
        }
        // Read only at start, so a change to softRender takes effect on the next launch.
        if (prefs.getBoolean("softRender", false)) bridge.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
