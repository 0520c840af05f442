/*
 * Opens RevolutionActivity when the scheduled work runs. NEW_TASK is required to start an activity
 * from a non-activity context. CLEAR_TOP clears any activities above an existing
 * RevolutionActivity in its task. Any exception from the launch makes the work fail.
 */
package net.dalvera.workers

import android.content.Context
import android.content.Intent

import androidx.work.Worker
import androidx.work.WorkerParameters

import net.dalvera.ui.activities.RevolutionActivity

class ScheduleWorker(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        return try {
            val intent = Intent(appContext, RevolutionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            appContext.startActivity(intent)

            Result.success()
        } catch (ex: Throwable) {
            Result.failure()
        }
    }
}
