/*
 * Reads one time window of Health Connect data into a single JSON object and resolves a Capacitor
 * plugin call with it. run() makes a fixed sequence of reads and aggregates: latest weight, day
 * totals for steps and calories, raw-record fallbacks, exercise sessions with per-origin calorie
 * splits, latest basal rate, a resting-baseline estimate from total-calorie chunks, and per-origin
 * steps. Each section has its own try, so a failure there only leaves its keys out of the result.
 * Sections interact only through keys already put into out; for example, the calorie fallbacks
 * check what the aggregate wrote.
 */
package fit.mrguru.scanlog

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.time.Instant

/**
 * One day's worth of Health Connect data as a flat JSON object, read for
 * the time range startMs..endMs and resolved on the plugin call.
 * Each section is read independently; a failing section is skipped.
 */
internal class HealthBridgeReadDay(
    private val startMs: Long,
    private val endMs: Long,
    private val client: HealthConnectClient,
    private val weightDays: Long,
    private val call: PluginCall,
) {
    /**
     * Must run in a coroutine; ends by resolving call with out, or rejecting it with "read_error:
     * " and the message when a step outside the inner guards throws.
     */
    suspend fun run() {
        try {
            val start = Instant.ofEpochMilli(startMs)
            val end = Instant.ofEpochMilli(endMs)
            val out = JSObject()

            // Latest weight in the last weightDays, in kilograms.
            try {
                // The window ends at end, not at start, and reaches back weightDays × 86,400
                // seconds (7 days gives 604,800 s). Descending order with pageSize 1 yields only
                // the newest record.
                val weightResp = client.readRecords(
                    ReadRecordsRequest(
                        WeightRecord::class,
                        TimeRangeFilter.between(end.minusSeconds(weightDays * 24 * 3600), end),
                        ascendingOrder = false,
                        pageSize = 1,
                    )
                )
                // With no weight in the window, both weight keys stay absent.
                weightResp.records.firstOrNull()?.let { w ->
                    out.put("weightKg", w.weight.inKilograms)
                    out.put("weightAtMs", w.time.toEpochMilli())
                }
            } catch (ignored: Exception) {
            }

            // Aggregated metrics across the day
            try {
                // Any metric the aggregate lacks is simply not written, which the fallbacks below
                // detect.
                val agg = client.aggregate(
                    AggregateRequest(
                        setOf(
                            StepsRecord.COUNT_TOTAL,
                            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                        ),
                        TimeRangeFilter.between(start, end),
                    )
                )
                agg[StepsRecord.COUNT_TOTAL]?.let { out.put("steps", it) }
                agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { out.put("activeKcal", it.inKilocalories) }
                agg[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let { out.put("totalKcal", it.inKilocalories) }
            } catch (ignored: Exception) {
            }

            // If the aggregate gave nothing, fall back to summing the raw
            // calorie records of the day.
            val needActive = !out.has("activeKcal") || out.optDouble("activeKcal", 0.0) <= 0.0
            // True when activeKcal is missing or not positive, e.g. an aggregate of 0.0. The
            // summed value is written only if positive, so a zero sum never overwrites anything.
            if (needActive) {
                try {
                    val activeResp = client.readRecords(
                        ReadRecordsRequest(ActiveCaloriesBurnedRecord::class, TimeRangeFilter.between(start, end))
                    )
                    var sum = 0.0
                    for (r in activeResp.records) sum += r.energy.inKilocalories
                    if (sum > 0.0) out.put("activeKcal", sum)
                } catch (ignored: Exception) {
                }
            }
            // Same rule as for active calories, applied to totalKcal from the raw total-calorie
            // records.
            val needTotal = !out.has("totalKcal") || out.optDouble("totalKcal", 0.0) <= 0.0
            if (needTotal) {
                try {
                    val totalResp = client.readRecords(
                        ReadRecordsRequest(TotalCaloriesBurnedRecord::class, TimeRangeFilter.between(start, end))
                    )
                    var sum = 0.0
                    for (r in totalResp.records) sum += r.energy.inKilocalories
                    if (sum > 0.0) out.put("totalKcal", sum)
                } catch (ignored: Exception) {
                }
            }

            // Exercise sessions for the day, plus per-session calorie totals.
            val sessions = JSArray()
            // Running totals over all sessions as read, written to workoutKcal and sessionSteps
            // only when positive.
            var pureSessionKcal = 0.0
            var allSessionStepsTotal = 0L
            try {
                val exResp = client.readRecords(
                    ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(start, end))
                )
                // Each session becomes an object that is still appended when its calorie lookup
                // fails, just without kcal fields.
                for (s in exResp.records) {
                    val o = JSObject()
                    o.put("type", s.exerciseType)
                    o.put("title", s.title ?: "")
                    o.put("startMs", s.startTime.toEpochMilli())
                    o.put("endMs", s.endTime.toEpochMilli())
                    try {
                        val sAgg = client.aggregate(
                            AggregateRequest(
                                setOf(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                                    StepsRecord.COUNT_TOTAL,
                                ),
                                TimeRangeFilter.between(s.startTime, s.endTime),
                            )
                        )
                        // Total energy is used only when the active-calorie metric is absent
                        // (null), not when it is zero.
                        val aggKcal = sAgg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
                            ?: sAgg[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories
                        var maxOriginKcal = 0.0
                        try {
                            // Part of a record's energy that lies inside the session, by time overlap.
                            fun share(recStart: Instant, recEnd: Instant, kcal: Double): Double {
                                val recMs = recEnd.toEpochMilli() - recStart.toEpochMilli()
                                if (recMs <= 0L) return kcal
                                val overlapMs = Math.min(recEnd.toEpochMilli(), s.endTime.toEpochMilli()) -
                                    Math.max(recStart.toEpochMilli(), s.startTime.toEpochMilli())
                                if (overlapMs <= 0L) return 0.0
                                return kcal * overlapMs / recMs
                            }

                            // Sums are kept per writing app package so that the session total can
                            // take the largest single origin instead of adding several sources
                            // together.
                            val activeByOrigin = HashMap<String, Double>()
                            val totalByOrigin = HashMap<String, Double>()
                            val activeResp = client.readRecords(
                                ReadRecordsRequest(
                                    ActiveCaloriesBurnedRecord::class,
                                    TimeRangeFilter.between(s.startTime, s.endTime),
                                )
                            )
                            for (r in activeResp.records) {
                                val pkg = r.metadata.dataOrigin.packageName
                                activeByOrigin[pkg] = (activeByOrigin[pkg] ?: 0.0) +
                                    share(r.startTime, r.endTime, r.energy.inKilocalories)
                            }
                            val totalResp = client.readRecords(
                                ReadRecordsRequest(
                                    TotalCaloriesBurnedRecord::class,
                                    TimeRangeFilter.between(s.startTime, s.endTime),
                                )
                            )
                            for (r in totalResp.records) {
                                val pkg = r.metadata.dataOrigin.packageName
                                totalByOrigin[pkg] = (totalByOrigin[pkg] ?: 0.0) +
                                    share(r.startTime, r.endTime, r.energy.inKilocalories)
                            }
                            // Per origin: active calories, or total calories when no active ones exist.
                            val origins = HashSet<String>()
                            origins.addAll(activeByOrigin.keys)
                            origins.addAll(totalByOrigin.keys)
                            val byOrigin = JSObject()
                            for (pkg in origins) {
                                var kcal = activeByOrigin[pkg] ?: 0.0
                                // An origin with no positive active calories falls back to its
                                // total calories; the negated test also treats NaN as not
                                // positive.
                                if (!(kcal > 0.0)) kcal = totalByOrigin[pkg] ?: 0.0
                                // Output is rounded to whole kcal, but maxOriginKcal keeps the
                                // unrounded value.
                                byOrigin.put(pkg, Math.round(kcal).toInt())
                                if (kcal > maxOriginKcal) maxOriginKcal = kcal
                            }
                            o.put("kcalByOrigin", byOrigin)
                        } catch (ignored: Exception) {
                        }
                        // The session figure is the larger of the aggregate and the best origin.
                        // Example: aggregate 250, origins at 310 and 180 gives 310. If the
                        // per-origin read failed, maxOriginKcal stays 0 and the aggregate stands
                        // alone.
                        val sessionKcal = Math.max(aggKcal ?: 0.0, maxOriginKcal)
                        if (sessionKcal > 0) {
                            o.put("kcal", sessionKcal)
                            pureSessionKcal += sessionKcal
                        }
                        sAgg[StepsRecord.COUNT_TOTAL]?.let {
                            allSessionStepsTotal += it
                        }
                    } catch (ignored: Exception) {
                    }
                    sessions.put(o)
                }
            } catch (ignored: Exception) {
            }
            out.put("sessions", sessions)
            // Both keys are left out when no session contributed a positive value.
            if (pureSessionKcal > 0) out.put("workoutKcal", pureSessionKcal)
            if (allSessionStepsTotal > 0) out.put("sessionSteps", allSessionStepsTotal)

            // Basal metabolic rate: the most recent record in the last 30 days.
            try {
                // Uses a fixed 30-day window ending at end, independent of weightDays, and keeps
                // only the newest record.
                val bmrResp = client.readRecords(
                    ReadRecordsRequest(
                        BasalMetabolicRateRecord::class,
                        TimeRangeFilter.between(end.minusSeconds(30L * 24 * 3600), end),
                        ascendingOrder = false,
                        pageSize = 1,
                    )
                )
                bmrResp.records.firstOrNull()?.let { bmr ->
                    out.put("samsungBmrKcalDay", bmr.basalMetabolicRate.inKilocaloriesPerDay)
                }
            } catch (ignored: Exception) {
            }

            // Chunk inspection: how many TOTAL_CALORIES_BURNED records exist
            // for the day and what their kcals look like.
            try {
                // Reads the day's total-calorie records again on their own, independent of whether
                // the fallback above ran.
                val chunkResp = client.readRecords(
                    ReadRecordsRequest(TotalCaloriesBurnedRecord::class, TimeRangeFilter.between(start, end))
                )
                val chunks = chunkResp.records
                out.put("totalChunks", chunks.size)
                // With fewer than four chunks, only totalChunks is reported.
                if (chunks.size >= 4) {
                    // The lowest kcal rate (kcal/ms) among chunks of at least
                    // 20 minutes serves as the resting baseline; what lies above
                    // it is estimated as activity.
                    var minRateKcalPerMs = Double.MAX_VALUE
                    var totalChunkKcal = 0.0
                    var totalChunkMs = 0L
                    for (c in chunks) {
                        // Chunks without a positive duration add nothing to either total.
                        val ms = c.endTime.toEpochMilli() - c.startTime.toEpochMilli()
                        if (ms > 0) {
                            totalChunkMs += ms
                            totalChunkKcal += c.energy.inKilocalories
                            // 20 minutes is 1,200,000 ms. Shorter chunks still count toward the
                            // totals but cannot set the minimum rate.
                            if (ms >= 20 * 60 * 1000) {
                                val rate = c.energy.inKilocalories / ms
                                if (rate < minRateKcalPerMs) minRateKcalPerMs = rate
                            }
                        }
                    }
                    // When no chunk reaches 20 minutes, the minimum stays at MAX_VALUE and both
                    // derived keys are omitted.
                    if (minRateKcalPerMs != Double.MAX_VALUE && totalChunkMs > 0) {
                        // Example: chunks covering 86,400,000 ms with 2,000 kcal and a lowest rate
                        // of 0.00001 kcal/ms give a baseline of 864 kcal and an activity estimate
                        // of 1,136 kcal.
                        val baselineTotal = minRateKcalPerMs * totalChunkMs
                        val activityEst = totalChunkKcal - baselineTotal
                        // A negative estimate is dropped, but the rest rate is still reported.
                        if (activityEst >= 0.0) {
                            out.put("activityEstKcal", activityEst)
                        }
                        // Converts kcal per ms to kcal per day by multiplying by 86,400,000 ms;
                        // 0.00001 gives 864.
                        out.put("samsungRestRateKcalDay", minRateKcalPerMs * 86_400_000)
                    }
                }
            } catch (ignored: Exception) {
            }

            // Per-data-origin step breakdown for the day, plus the raw sum
            // of all step records.
            try {
                val stepsResp = client.readRecords(
                    ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.between(start, end))
                )
                val perOrigin = JSObject()
                var sumOfRecordSteps = 0L
                for (s in stepsResp.records) {
                    val pkg = s.metadata.dataOrigin.packageName
                    // optLong returns 0 for an unseen package, so counts accumulate per origin.
                    perOrigin.put(pkg, perOrigin.optLong(pkg, 0L) + s.count)
                    sumOfRecordSteps += s.count
                }
                out.put("stepsByOrigin", perOrigin)
                // Adds every step record from all origins, unlike the aggregated steps value
                // above.
                out.put("stepsRaw", sumOfRecordSteps)
            } catch (ignored: Exception) {
            }

            // Resolved even when every section failed, giving an object that holds only sessions.
            call.resolve(out)
        } catch (e: Exception) {
            // Reached only for errors outside the inner guards, such as an out-of-range time or a
            // failure while resolving.
            call.reject("read_error: ${e.message}")
        }
    }
}
