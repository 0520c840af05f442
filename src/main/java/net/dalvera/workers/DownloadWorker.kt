/*
 * Downloads a file from a URL given in the work input and saves it under the app's media folder
 * with the given name, telling WorkManager it succeeded only when the whole file is written.
 * doWork reads the two input strings and hands them to writeResponseBodyToDisk. That method runs
 * the Retrofit call synchronously and passes the response to a local Callback object. The
 * callback's onResponse checks the size allowance, keeps the path inside the media folder, streams
 * the body to disk and sets the shared written flag that becomes the result.
 */
package net.dalvera.workers

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import net.dalvera.api.ApiRequest
import net.dalvera.enums.EventsType
import net.dalvera.utils.DownloadHelper
import net.dalvera.utils.FileAndMemoryHelper

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DownloadWorker(private val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        internal val TAG: String = DownloadWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        var result: Result

        try {
            val url = inputData.getString(DownloadHelper.URL_BUNDLE)
            val fileName = inputData.getString(DownloadHelper.FILE_NAME_BUNDLE)

            // A missing URL or file name fails the work at once, without any network request.
            if (url != null && fileName != null) {
                result = if (writeResponseBodyToDisk(appContext, url, fileName)) Result.success() else Result.failure()
            } else
                result = Result.failure()

        }catch (ex: Throwable) {
            // Any exception, including one from the request or the helpers, ends as failure rather
            // than a crash of the worker.
            result = Result.failure()
        }

        return result
    }



    /**
     * The callback is invoked directly rather than enqueued, so written is final by the time it is
     * returned.
     */
    private fun writeResponseBodyToDisk(context: Context, url: String, fileName: String): Boolean {
        val call = ApiRequest.downloadFile(url)
        var written = false

        // The call runs below on the worker's thread, so doWork reports success only once the
        // whole file is written; a failure is logged.
        val callback = object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure: "+ t.message)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody?>) {
                if(response.isSuccessful && response.body()!=null) {
                    // If the size is refused, onResponse returns without writing and the method
                    // returns false.
                    if (FileAndMemoryHelper.allowToSaveFile(response.body()!!.contentLength().toDouble())) {
                        val filesDir = context.filesDir
                        val mediaDir = File("$filesDir/media/")
                        val file = File(mediaDir, fileName)

                        // The canonical path resolves ".." segments. A name like "../x" ends up
                        // beside the media folder and is refused. The trailing separator stops a
                        // sibling folder such as "media2" from passing the prefix test.
                        if (!file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)) {
                            Log.d(TAG, "file name outside media folder: $fileName")
                            return
                        }

                        // This creates the media folder and any subfolders named in fileName.
                        if (file.parentFile?.exists()==false)
                            file.parentFile?.mkdirs()


                        val body = response.body()

                        var inputStream: InputStream? = null
                        var outputStream: OutputStream? = null


                        try {
                            // Each read fills at most 4096 bytes, and only bytesRead of them are
                            // written. A 10000-byte body is read as 4096, 4096 and 1808 bytes,
                            // then -1 ends the loop.
                            val fileReader = ByteArray(4096)

                            inputStream = body!!.byteStream()
                            outputStream = FileOutputStream(file)

                            var bytesRead: Int?
                            var fileSizeDownloaded: Long = 0

                            while (true) {
                                bytesRead = inputStream?.read(fileReader)
                                if (bytesRead == -1) {
                                    break
                                }

                                if (bytesRead != null) {
                                    outputStream.write(fileReader, 0, bytesRead)

                                    fileSizeDownloaded += bytesRead.toLong()
                                }

                                Log.d(TAG, "file download: $fileSizeDownloaded of ${body.contentLength()}")
                            }

                            outputStream.flush()
                            written = true
                        } catch (ex: IOException) {
                            // a failed read or write leaves written false, so the work fails
                        } finally {
                            inputStream?.close()
                            outputStream?.close()
                            // listeners are notified only of a whole file; a partial one is deleted
                            if (written) EventBus.getDefault().post(EventsType.FILE_DOWNLOADED) else file.delete()
                        }


                    }
                }
            }
        }
        try {
            // execute blocks the worker's background thread until the response headers arrive.
            val response = call.execute()
            // The body is closed however onResponse ends, also when the file is refused.
            response.body().use { callback.onResponse(call, response) }
        } catch (ex: IOException) {
            // A network error goes to onFailure, so written stays false and the work fails.
            callback.onFailure(call, ex)
        }
        return written
    }
}
