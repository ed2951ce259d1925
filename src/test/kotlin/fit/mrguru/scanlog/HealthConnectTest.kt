/*
 * Checks the Health Connect methods against Robolectric's permission shadow and a real
 * HealthConnectClient. Records are written either through the plugin or straight through the
 * client on a fixed UTC day, then read back the other way to confirm what the plugin stores and
 * how it sums per source. Permissions are granted or denied on the shadow application before each
 * step that depends on them.
 */
package fit.mrguru.scanlog

import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Power
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.WebPage

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * A fixed UTC midnight, so the hour offsets from at() fall inside a single day.
     */
    private val day = Instant.parse("2026-12-14T00:00:00Z")
    private fun at(h: Int) = day.plusSeconds(h * 3600L)
    /**
     * own is a manual entry from this app; other is recorded automatically by another package,
     * which gives the per-origin sums two separate sources.
     */
    private val own = Metadata.manualEntry()
    private val other = Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, dataOrigin = DataOrigin("com.sec.android.app.shealth"))
    private val utc = ZoneOffset.UTC
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun availableGrantsAndRequest() {
        val page = WebPage()
        assertEquals(true, page.ok("available").getBoolean("healthConnect"))
        // With nothing denied, the summary matches this exact JSON.
        assertEquals("""{"granted":true,"weight":true,"count":9}""", page.ok("grantedPermissions").toString())
        assertEquals(true, page.ok("requestHealthPermissions").getBoolean("granted"))

        // weight is optional; steps is required, so the permission screen opens and its answer counts
        shadowOf(app).denyPermissions("android.permission.health.READ_WEIGHT", "android.permission.health.READ_STEPS")
        val granted = page.ok("grantedPermissions")
        assertEquals(false, granted.getBoolean("granted"))
        assertEquals(false, granted.getBoolean("weight"))
        // post returns the call's callback id without waiting, because the answer only comes after
        // the permission prompt.
        val id = page.post("requestHealthPermissions")
        page.await(2000) { false }
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains("android.permission.health.READ_STEPS"))
        // Every requested permission is answered with 0, which is PERMISSION_GRANTED.
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { 0 })
        // The answer is picked out of the page's messages by its callback id.
        assertEquals("""{"granted":true}""", page.await(5000) { it.optString("callbackId") == id }!!.getJSONObject("data").toString())
    }

    @Test fun writeNutritionThenRead() {
        val page = WebPage()
        // The read permission is granted so that the test can read the record back through the
        // client.
        shadowOf(app).grantPermissions("android.permission.health.READ_NUTRITION")
        page.ok("writeNutrition", json("kcal" to 520, "protein" to 31, "carb" to 60.5, "fat" to 14, "name" to "lunch", "timeMs" to at(12).toEpochMilli()))
        val meal = runBlocking {
            HealthConnectClient.getOrCreate(app).readRecords(ReadRecordsRequest(NutritionRecord::class, TimeRangeFilter.between(day, at(24))))
        }.records.single()
        assertEquals(520.0, meal.energy!!.inKilocalories, 0.01)
        assertEquals(31.0, meal.protein!!.inGrams, 0.01)
        assertEquals(60.5, meal.totalCarbohydrate!!.inGrams, 0.01)
        assertEquals(14.0, meal.totalFat!!.inGrams, 0.01)
        assertEquals("lunch", meal.name)
        // The record's origin is this app's package, which is what lets per-origin sums tell it
        // apart from other sources.
        assertEquals(app.packageName, meal.metadata.dataOrigin.packageName)

        // A missing kcal is rejected before anything is written.
        assertEquals("kcal required", page.err("writeNutrition", json("protein" to 3)))
        shadowOf(app).denyPermissions("android.permission.health.WRITE_NUTRITION")
        // Once writing is denied, the failure comes back as a rejection whose message starts with
        // "write_error".
        assertTrue(page.err("writeNutrition", json("kcal" to 100)).startsWith("write_error"))
    }

    @Test fun readDay() {
        val page = WebPage()
        // Write permissions let the test insert the sample day directly through the client.
        shadowOf(app).grantPermissions(*listOf("STEPS", "ACTIVE_CALORIES_BURNED", "TOTAL_CALORIES_BURNED", "EXERCISE", "WEIGHT", "BASAL_METABOLIC_RATE")
            .map { "android.permission.health.WRITE_$it" }.toTypedArray())
        runBlocking {
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                StepsRecord(at(8), utc, at(9), utc, 3000, own),
                StepsRecord(at(10), utc, at(11), utc, 2000, other),
                ActiveCaloriesBurnedRecord(at(6), utc, at(7), utc, Energy.kilocalories(200.0), other),
                TotalCaloriesBurnedRecord(day, utc, at(24), utc, Energy.kilocalories(2400.0), own),
                ExerciseSessionRecord(at(6), utc, at(7), utc, own, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Run", exerciseRoute = null),
                WeightRecord(at(7), utc, Mass.kilograms(70.5), own),
                BasalMetabolicRateRecord(at(7), utc, Power.kilocaloriesPerDay(1600.0), own),
            ))
        }
        val d = page.ok("readDay", json("startMs" to day.toEpochMilli(), "endMs" to at(24).toEpochMilli()))
        // Steps from both origins add up: 3000 + 2000 = 5000.
        assertEquals(5000, d.getInt("steps"))
        assertEquals(200.0, d.getDouble("activeKcal"), 0.01)
        assertEquals(2400.0, d.getDouble("totalKcal"), 0.01)
        assertEquals(70.5, d.getDouble("weightKg"), 0.01)
        assertEquals(1600.0, d.getDouble("samsungBmrKcalDay"), 0.01)
        // Workout calories are 200 rather than the 300 that the two origins' figures for the
        // session would sum to.
        assertEquals(200.0, d.getDouble("workoutKcal"), 0.01)
        val session = d.getJSONArray("sessions").getJSONObject(0)
        assertEquals("Run", session.getString("title"))
        assertEquals(200.0, session.getDouble("kcal"), 0.01)
        // per origin: active calories, else its share of total calories (2400 kcal a day: 100 in the hour)
        assertEquals(200, session.getJSONObject("kcalByOrigin").getInt("com.sec.android.app.shealth"))
        // The app's own origin has no active calories in the hour, so it gets its share of the
        // day's total: 2400 / 24 = 100.
        assertEquals(100, session.getJSONObject("kcalByOrigin").getInt(app.packageName))
        assertEquals(3000, d.getJSONObject("stepsByOrigin").getInt(app.packageName))
        assertEquals(2000, d.getJSONObject("stepsByOrigin").getInt("com.sec.android.app.shealth"))
        assertEquals(5000, d.getInt("stepsRaw"))

        // A missing startMs is rejected.
        assertEquals("startMs required", page.err("readDay", json("endMs" to 1)))
    }

    @Test fun healthConnectScreens() {
        val page = WebPage()
        page.ok("openHealthPermissions")
        val first = shadowOf(page.activity).nextStartedActivity
        assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", first.action)
        // The permissions screen is opened through the Health Connect controller's trampoline
        // activity, with this app's package passed as an extra.
        assertEquals("com.google.android.healthconnect.controller.navigation.TrampolineActivity", first.component!!.className)
        assertEquals(app.packageName, first.getStringExtra("android.intent.extra.PACKAGE_NAME"))
        page.ok("openHealthSettings")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(page.activity).nextStartedActivity.action)
    }
}
