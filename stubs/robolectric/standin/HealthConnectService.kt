// Stand-in for the Health Connect service on the phone, which is not here: a Robolectric shadow of
// the platform HealthConnectManager that getSystemService("healthconnect") gives once publish()
// has run, so that the real client library (connect-client) talks to it unchanged. It keeps
// inserted records in memory with their data origin, answers reads by record type, time range,
// order and page size, sums the aggregates that the app asks for (steps, active and total
// calories, each record prorated to the range) from what it holds, and refuses with a security
// error a record type whose permission the app has not been granted, as the service does.
// PackageGrants beside it makes the package manager report the app's granted permissions, where
// the client library reads the Health Connect grants on Android 14 and later.
package standin

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.app.ApplicationPackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.utils.RecordMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.annotation.ClassName
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, minSdk = 34)
class HealthConnectService {
    companion object {
        private val records = mutableListOf<RecordInternal<*>>()

        /** Publishes the service where the platform's getSystemService("healthconnect") finds it. */
        @JvmStatic fun publish() =
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())

        @Resetter @JvmStatic fun reset() = synchronized(records) { records.clear() }
    }

    private fun granted(perm: String, type: Int): Boolean {
        val category = RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(type)
        val name = if (perm == "read") HealthPermissions.getHealthReadPermission(category)
            else HealthPermissions.getHealthWritePermission(category)
        return RuntimeEnvironment.getApplication().checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED
    }

    private fun <R> refuse(executor: Executor, receiver: OutcomeReceiver<R, HealthConnectException>, type: Int) =
        executor.execute { receiver.onError(HealthConnectException(HealthConnectException.ERROR_SECURITY, "no permission for record type $type")) }

    private fun span(r: RecordInternal<*>): Pair<Long, Long> = when (r) {
        is IntervalRecordInternal<*> -> r.startTimeInMillis to r.endTimeInMillis
        is InstantRecordInternal<*> -> r.timeInMillis to r.timeInMillis
        else -> 0L to 0L
    }

    // Records of the type that lie in the range: an instant inside it, an interval overlapping it.
    private fun held(type: Int, from: Long, to: Long): List<RecordInternal<*>> =
        synchronized(records) { records.filter { it.recordType == type } }.filter {
            val (s, e) = span(it)
            if (s == e) s in from until to else s < to && e > from
        }

    private fun bounds(range: TimeInstantRangeFilter) =
        (range.startTime ?: Instant.EPOCH).toEpochMilli() to (range.endTime ?: Instant.now()).toEpochMilli()

    @Implementation
    protected fun insertRecords(recs: List<Record>, executor: Executor, receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        recs.firstOrNull { !granted("write", it.recordType) }?.let { return refuse(executor, receiver, it.recordType) }
        val app = RuntimeEnvironment.getApplication().packageName
        val stored = recs.map { r ->
            r.toRecordInternal().apply {
                // Every inserted record gets a fresh UUID and is appended, so inserting the same
                // record twice keeps two copies. Health Connect instead updates the stored record
                // that has the same client record id.
                setUuid(UUID.randomUUID())
                if (packageName.isNullOrEmpty()) setPackageName(app)
                setLastModifiedTime(System.currentTimeMillis())
            }
        }
        synchronized(records) { records.addAll(stored) }
        executor.execute { receiver.onResult(InsertRecordsResponse(stored.map { it.toExternalRecord() })) }
    }

    @Implementation
    protected fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                           receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val type = RecordMapper.getInstance().getRecordType(request.recordType)
        if (!granted("read", type)) return refuse(executor, receiver, type)
        val filters = request as ReadRecordsRequestUsingFilters<T>
        // Only an instant time range works here: a LocalTimeRangeFilter, which Health Connect
        // accepts, fails this cast.
        val (from, to) = bounds(filters.timeRangeFilter as TimeInstantRangeFilter)
        // The request's data origin filter and page token are not applied.
        val sorted = held(type, from, to).sortedBy { span(it).first }
        @Suppress("UNCHECKED_CAST")
        val page = (if (filters.isAscending) sorted else sorted.reversed()).take(filters.pageSize).map { it.toExternalRecord() as T }
        // The page token is always -1, meaning no further page, even when take() dropped records;
        // Health Connect hands back a token for the next page.
        executor.execute { receiver.onResult(ReadRecordsResponse(page, -1)) }
    }

    @Implementation
    protected fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor,
                                receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val (from, to) = bounds(request.timeRangeFilter as TimeInstantRangeFilter)
        val results = HashMap<Int, AggregateResult<*>>()
        for (metric in request.aggregationTypes) {
            // Only these three totals are computed; any other requested metric is left out of the
            // response instead of being aggregated as Health Connect would.
            val cls = when (metric) {
                StepsRecord.STEPS_COUNT_TOTAL -> StepsRecord::class.java
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL -> ActiveCaloriesBurnedRecord::class.java
                TotalCaloriesBurnedRecord.ENERGY_TOTAL -> TotalCaloriesBurnedRecord::class.java
                else -> continue
            }
            val type = RecordMapper.getInstance().getRecordType(cls)
            if (!granted("read", type)) return refuse(executor, receiver, type)
            // Records from every app are summed as held, with no data origin filter and none of
            // the priority-based deduplication across apps that Health Connect applies.
            val found = held(type, from, to)
            if (found.isEmpty()) continue
            var sum = 0.0
            for (r in found) {
                val (s, e) = span(r)
                val amount = when (val ext = r.toExternalRecord()) {
                    is StepsRecord -> ext.count.toDouble()
                    is ActiveCaloriesBurnedRecord -> ext.energy.inCalories
                    is TotalCaloriesBurnedRecord -> ext.energy.inCalories
                    else -> 0.0
                }
                sum += if (e <= s) amount else amount * (minOf(e, to) - maxOf(s, from)) / (e - s)
            }
            val result = if (cls == StepsRecord::class.java) AggregateResult(Math.round(sum)) else AggregateResult(Energy.fromCalories(sum))
            results[metric.aggregationTypeIdentifier] = result.setDataOrigins(found.map { it.packageName }.distinct())
        }
        executor.execute { receiver.onResult(AggregateRecordsResponse(results)) }
    }
}

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageGrants : ShadowApplicationPackageManager() {
    @Implementation(minSdk = 33)
    override fun getPackageInfo(packageName: String, @ClassName("android.content.pm.PackageManager\$PackageInfoFlags") flags: Any): PackageInfo {
        val info = super.getPackageInfo(packageName, flags)
        val app = RuntimeEnvironment.getApplication()
        val perms = info.requestedPermissions
        if (packageName == app.packageName && perms != null) info.requestedPermissionsFlags = IntArray(perms.size) {
            if (app.checkSelfPermission(perms[it]) == PackageManager.PERMISSION_GRANTED) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0
        }
        return info
    }
}
