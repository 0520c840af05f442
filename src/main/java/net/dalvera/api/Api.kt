/*
 * Retrofit endpoints for the screen: a POST that registers the device from its details and returns
 * the success payload, and a streamed GET of any absolute media URL.
 */
package net.dalvera.api

import net.dalvera.apimodels.SuccessApi
import net.dalvera.models.InitMobileScreen

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface Api {
    @POST("api/screens/init")
    fun initScreen(@Body screen: InitMobileScreen): Call<SuccessApi>

    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
