/*
 * Singleton Retrofit client that builds one shared service the first time the object is accessed.
 * It offers two calls: registering this device's screen, and fetching a file as a raw body.
 * initScreen collects device facts, sends them asynchronously and shows or hides the given
 * progress bar around the request. The caller gets results only through its callback, and only on
 * success.
 */
package net.dalvera.api

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import java.util.concurrent.TimeUnit

import net.dalvera.BuildConfig
import net.dalvera.apimodels.SuccessApi
import net.dalvera.models.InitMobileScreen
import net.dalvera.utils.timeZone

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiRequest {

    private val TAG = ApiRequest::class.java.simpleName
    private val service : Api

    /**
     * Every request shares this client. It has one-minute connect, read and write timeouts and
     * header-level logging, so request and response bodies are not logged.
     */
    init {
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        val okHttpClient = OkHttpClient.Builder()
        okHttpClient.connectTimeout(1, TimeUnit.MINUTES)
        okHttpClient.readTimeout(1, TimeUnit.MINUTES)
        okHttpClient.writeTimeout(1, TimeUnit.MINUTES)
        okHttpClient.addInterceptor(logging)
        // The base URL comes from the dalvera.baseUrl system property when it is set, otherwise
        // from the build config. Callbacks are posted to the main looper, so the handlers below
        // can safely touch views.
        val retrofit : Retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("dalvera.baseUrl", BuildConfig.BASE_URL))
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient.build())
            .build()
        service = retrofit.create(Api::class.java)
    }

    /**
     * Width and height are sent as pixel counts in string form. The bar is hidden again on both
     * success and failure. onResponse runs only for a successful status with a non-null body, and
     * any exception it throws is caught and logged instead of propagated. Failures are only
     * logged, so the caller gets no signal.
     */
    fun initScreen(context: Context, progressBar: ProgressBar, onResponse : (SuccessApi) -> Unit) {
        progressBar.visibility = View.VISIBLE
        val serialNumber: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val deviceName: String = android.os.Build.MODEL
        val timeZone = timeZone()
        val width = context.resources.displayMetrics.widthPixels.toString()
        val height = context.resources.displayMetrics.heightPixels.toString()
        val screen = InitMobileScreen(
            serialNumber = serialNumber,
            deviceName = deviceName,
            os = "Android",
            version = BuildConfig.VERSION_NAME,
            timeZone = timeZone,
            width = width,
            height = height
        )
        val call = service.initScreen(screen)
        call.enqueue(object : Callback<SuccessApi> {
            override fun onResponse(
                call: Call<SuccessApi>,
                response: Response<SuccessApi>
            ) {
                progressBar.visibility = View.GONE
                try {
                    if (response.isSuccessful && response.body() != null){
                        onResponse(response.body()!!)
                    } else
                        Log.d(TAG, response.message())
                }catch (e: Exception){
                    Log.d(TAG, e.toString())
                }
            }

            override fun onFailure(call: Call<SuccessApi>, t: Throwable) {
                progressBar.visibility = View.GONE
                Log.d(TAG, t.message.toString())
            }
        })
    }

    /**
     * Returns the call without running it, so the caller must execute or enqueue it.
     */
    fun downloadFile(url: String): Call<ResponseBody> {
        return service.downloadFile(url)
    }

}
