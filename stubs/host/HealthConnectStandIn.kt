// Stand-in for the device's Health Connect provider, which Robolectric lacks: a "healthconnect"
// binder makes the platform build its real HealthConnectManager, and this shadow of it answers the
// calls the androidx client makes, with records, a change log and change tokens held in memory.
// SdkExtensionsStandIn decides the features; granted permissions sit in the app's PackageInfo.
package za.co.ixrelio.healthbridge.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import android.os.ext.SdkExtensions
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

private typealias Reply<T> = OutcomeReceiver<T, HealthConnectException>

@Implements(HealthConnectManager::class)
class HealthConnectStandIn {
    /** One entry of the change log: an upserted record, or the id of a deleted one. */
    class Change(val type: Class<*>, val record: Record?, val deletedId: String?)

    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor, callback: Reply<InsertRecordsResponse>) {
        records.forEach { it.metadata.id = UUID.randomUUID().toString(); upsert(it) }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun deleteRecords(ids: List<RecordIdFilter>, executor: Executor, callback: Reply<Void?>) {
        ids.forEach { filter -> if (stored.removeIf { it.metadata.id == filter.id }) log += Change(filter.recordType, null, filter.id) }
        executor.execute { callback.onResult(null) }
    }

    /** Records of the type whose start (or time) lies in [start, end), oldest first; the page token is an offset. */
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: Reply<ReadRecordsResponse<T>>) {
        request as ReadRecordsRequestUsingFilters<T>
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        @Suppress("UNCHECKED_CAST")
        val matching = stored.filter { it.javaClass == request.recordType && time(it) >= range.startTime && time(it) < range.endTime }.sortedBy(::time) as List<T>
        val from = maxOf(request.pageToken, 0).toInt()
        val next = from + request.pageSize
        executor.execute { callback.onResult(ReadRecordsResponse(matching.drop(from).take(request.pageSize), if (next < matching.size) next.toLong() else -1)) }
    }

    @Implementation
    fun getChangeLogToken(request: ChangeLogTokenRequest, executor: Executor, callback: Reply<ChangeLogTokenResponse>) {
        val token = token(log.size, request.recordTypes)
        executor.execute { callback.onResult(ChangeLogTokenResponse(token)) }
    }

    /** Changes of the token's types after its position; a token this provider never gave out is refused. */
    @Implementation
    fun getChangeLogs(request: ChangeLogsRequest, executor: Executor, callback: Reply<ChangeLogsResponse>) {
        val (position, types) = tokens[request.token]
            ?: return executor.execute { callback.onError(HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Invalid changes token")) }
        val pending = log.withIndex().drop(position).filter { it.value.type in types }
        val page = pending.take(request.pageSize)
        val response = ChangeLogsResponse(
            RecordsParcel(page.mapNotNull { it.value.record?.toRecordInternal() }),
            page.mapNotNull { change -> change.value.deletedId?.let { ChangeLogsResponse.DeletedLog(it, System.currentTimeMillis()) } },
            token(page.lastOrNull()?.index?.plus(1) ?: log.size, types),
            pending.size > page.size,
        )
        executor.execute { callback.onResult(response) }
    }

    companion object {
        val stored = mutableListOf<Record>()
        val log = mutableListOf<Change>()
        private val tokens = mutableMapOf<String, Pair<Int, Set<Class<*>>>>()

        private fun time(record: Record) = (record as? IntervalRecord)?.startTime ?: (record as InstantRecord).time
        private fun token(position: Int, types: Set<Class<*>>) = UUID.randomUUID().toString().also { tokens[it] = position to types }
        private fun upsert(record: Record) {
            stored.removeIf { it.metadata.id == record.metadata.id }
            stored += record
            log += Change(record.javaClass, record, null)
        }

        /** Makes Health Connect available, empty, with no permission granted and the features of extension 13. */
        fun install() {
            stored.clear(); log.clear(); tokens.clear()
            SdkExtensionsStandIn.version = 13
            ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
            ShadowServiceManager.setServiceAvailability("healthconnect", true)
        }

        /** Grants the permissions the way Health Connect records them: as flags in the app's PackageInfo. */
        fun grant(context: Context, permissions: Collection<String>) {
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            info.requestedPermissions!!.forEachIndexed { i, name ->
                if (name in permissions) info.requestedPermissionsFlags!![i] = info.requestedPermissionsFlags!![i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
            }
        }

        /** Answers the permission dialog the activity opened last, as a user who allows the permissions [allow] accepts. */
        fun answer(activity: Activity, allow: (String) -> Boolean = { true }): List<String> {
            val request = shadowOf(activity).lastRequestedPermission
            val granted = request.requestedPermissions.filter(allow)
            grant(activity, granted)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray())
            return granted
        }
    }
}

/** The device's SDK extension level, which decides the Health Connect features the client reports. */
@Implements(SdkExtensions::class)
class SdkExtensionsStandIn {
    companion object {
        var version = 13

        @JvmStatic @Implementation
        fun getExtensionVersion(sdk: Int) = version
    }
}
