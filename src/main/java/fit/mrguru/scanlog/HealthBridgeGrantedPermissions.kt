/*
 * Reports the Health Connect grant state to the web side as one object: whether every permission
 * in requiredPerms is held, whether weight reading in particular is granted, and how many grants
 * there are in total.
 */
package fit.mrguru.scanlog

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

// Which of our permissions are granted, plus the weight read grant and the total count.
internal suspend fun HealthBridge.grantedPermissions(c: HealthConnectClient, call: PluginCall) {
    try {
        val granted = c.permissionController.getGrantedPermissions()
        val out = JSObject()
        out.put("granted", granted.containsAll(requiredPerms))
        out.put("weight", granted.contains(HealthPermission.getReadPermission(WeightRecord::class)))
        // count is the size of the whole granted set the client reports, not only the permissions
        // in requiredPerms.
        out.put("count", granted.size)
        call.resolve(out)
    } catch (e: Exception) {
        call.reject("perm_error: ${e.message}")
    }
}
