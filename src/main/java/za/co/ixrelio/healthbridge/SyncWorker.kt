package za.co.ixrelio.healthbridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/** Runs one Health Connect sync and stores its report, or the failure, as the last result. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val settings = Settings(applicationContext)
        return try {
            // WorkManager stops a run after 10 minutes; the deadline leaves two of them to finish.
            val deadline = System.currentTimeMillis() + 8 * 60_000
            settings.lastResult = HealthConnectSource(applicationContext).sync(settings, Api(settings), deadline).toString(2)
            Result.success()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            settings.lastResult = "Sync failed: ${error.javaClass.simpleName}: ${error.message}"
            Result.failure()
        }
    }
}
