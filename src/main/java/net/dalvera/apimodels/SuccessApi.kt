/*
 * Gson model of a successful API reply, giving the WebSocket address and the library paths for
 * images and videos.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SuccessApi(
    @Expose @SerializedName("success") val success: Boolean,
    @Expose @SerializedName("code") val code: String,
    @Expose @SerializedName("websocket_ip") val webSocketIp: String,
    @Expose @SerializedName("websocket_port") val webSocketPort: String,
    @Expose @SerializedName("library_image_path") val libraryImagePath: String,
    @Expose @SerializedName("library_video_path") val libraryVideoPath: String
)
