package fit.mrguru.scanlog

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

// Resolves {granted: true} when all grants are present; otherwise launches the
// Health Connect permission screen on the UI thread and resolves {granted: false, launched: true}.
internal suspend fun HealthBridge.requestHealthPermissions(c: HealthConnectClient, call: PluginCall) {
    try {
        if (c.permissionController.getGrantedPermissions().containsAll(requiredPerms)) {
            call.resolve(JSObject().put("granted", true)); return
        }
        val contract = PermissionController.createRequestPermissionResultContract()
        // The screen asks for healthPerms, while the check above tests requiredPerms.
        val intent = contract.createIntent(context, healthPerms)
        // startActivity runs on the UI thread; a launch failure there rejects the call instead of
        // resolving it.
        activity.runOnUiThread {
            try {
                activity.startActivity(intent)
                // "launched" only means the screen was started; the user's choice is not reported
                // here.
                call.resolve(JSObject().put("granted", false).put("launched", true))
            } catch (e: Exception) {
                call.reject("perm_error: ${e.message}")
            }
        }
    } catch (e: Exception) {
        call.reject("perm_error: ${e.message}")
    }
}
