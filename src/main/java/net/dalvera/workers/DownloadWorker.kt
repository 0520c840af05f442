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
            // Both keys are required; if either is missing the worker fails without making a
            // request.
            val url = inputData.getString("URL_BUNDLE")
            val fileName = inputData.getString("FILE_NAME_BUNDLE")

            if (url != null && fileName != null) {
                writeResponseBodyToDisk(appContext, url, fileName)
                result = Result.success()
            } else
                result = Result.failure()

        }catch (ex: Throwable) {
            // Any throwable becomes a failure, so WorkManager does not retry this work.
            result = Result.failure()
        }

        return result
    }



    private fun writeResponseBodyToDisk(context: Context, url: String, fileName: String) {
        val call = ApiRequest.downloadFile(url)

        // enqueue returns at once, so doWork reports success before the file is written; the
        // outcome is only logged.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure: "+ t.message)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody?>) {
                if(response.isSuccessful && response.body()!=null) {
                    // The declared length is checked before any bytes are written.
                    if (FileAndMemoryHelper.allowToSaveFile(response.body()!!.contentLength().toDouble())) {
                        val filesDir = context.filesDir
                        val mediaDir = File("$filesDir/media/")
                        val file = File(mediaDir, fileName)

                        // Canonical paths resolve ".." segments, so a name like "../x" is
                        // rejected. The trailing separator keeps a sibling such as "media2" from
                        // matching the prefix.
                        if (!file.canonicalPath.startsWith(mediaDir.canonicalPath + File.separator)) {
                            Log.d(TAG, "file name outside media folder: $fileName")
                            return
                        }

                        if (file.parentFile?.exists()==false)
                            file.parentFile?.mkdirs()


                        val body = response.body()

                        var inputStream: InputStream? = null
                        var outputStream: OutputStream? = null


                        try {
                            val fileReader = ByteArray(4096)

                            inputStream = body!!.byteStream()
                            outputStream = FileOutputStream(file)

                            var tempResult: Int?
                            var fileSizeDownloaded: Long = 0

                            while (true) {
                                tempResult = inputStream?.read(fileReader)
                                // read returns -1 only at end of stream; a 0-byte read loops
                                // again.
                                if (tempResult == -1) {
                                    break
                                }

                                if (tempResult != null) {
                                    outputStream.write(fileReader, 0, tempResult)

                                    fileSizeDownloaded += tempResult.toLong()
                                }

                                // contentLength is -1 when the server sends no length.
                                Log.d(TAG, "file download: $fileSizeDownloaded of ${body.contentLength()}")
                            }

                            outputStream.flush()
                        } catch (ex: IOException) {
                            // a failed write still ends the download below
                        } finally {
                            // listeners are notified whether or not the file was written
                            EventBus.getDefault().post(EventsType.FILE_DOWNLOADED)
                            // Closing runs after the event is posted, so a listener may see the
                            // file before its stream is closed.
                            inputStream?.close()
                            outputStream?.close()
                        }


                    }
                }
            }
        })
    }
}
