/*
 * Turns one meal entry from the web side into a single Health Connect NutritionRecord and inserts
 * it. It resolves with no data on success and rejects with a write_error prefix on any exception.
 */
package fit.mrguru.scanlog

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass

import com.getcapacitor.PluginCall

import java.time.Instant
import java.time.ZoneId

// ── Write bridge: nutrition into Health Connect ──
internal suspend fun HealthBridge.writeNutrition(timeMs: Long, kcal: Double, protein: Double, carb: Double, fat: Double, name: String, c: HealthConnectClient, call: PluginCall) {
    try {
        val start = Instant.ofEpochMilli(timeMs)
        // Takes the offset in force at that instant in the device zone, so a timestamp from before
        // a daylight-saving switch gets the offset of its own date.
        val offset = ZoneId.systemDefault().rules.getOffset(start)
        // The record spans a fixed 60 seconds from timeMs, uses the same offset at both ends, has
        // an unknown meal type and is marked as manual entry.
        val record = NutritionRecord(
            mealType = MealType.MEAL_TYPE_UNKNOWN,
            startTime = start, startZoneOffset = offset,
            endTime = start.plusSeconds(60), endZoneOffset = offset,
            metadata = Metadata.manualEntry(),
            energy = Energy.kilocalories(kcal),
            protein = Mass.grams(protein), totalCarbohydrate = Mass.grams(carb), totalFat = Mass.grams(fat),
            name = name
        )
        c.insertRecords(listOf(record))
        call.resolve()
    } catch (e: Exception) {
        call.reject("write_error: ${e.message}")
    }
}
