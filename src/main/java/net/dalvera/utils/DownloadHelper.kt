/*
 * Schedules a single DownloadWorker run with the URL and target file name as input data.
 */
package net.dalvera.utils

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import net.dalvera.workers.DownloadWorker

object DownloadHelper {

    val TAG = DownloadHelper::class.java.simpleName
    /**
     * DownloadWorker needs these keys to read its input.
     */
    const val URL_BUNDLE = "URL_BUNDLE"
    const val FILE_NAME_BUNDLE = "FILE_NAME_BUNDLE"


    fun downloadUrl(workManager: WorkManager, url: String, fileName: String) {
        workManager.enqueue(OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(
                Data.Builder().putString(URL_BUNDLE, url).putString(FILE_NAME_BUNDLE, fileName)
                    .build()
            )
            .addTag(TAG)
            .build()
        )

    }
}
