/*
 * Body of the registration POST, written by Gson under snake_case keys; every field is a string,
 * so the registration test reads the display size back as "320" and "470".
 */
package net.dalvera.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InitMobileScreen(
    @Expose @SerializedName("serial_number") val serialNumber: String,
    @Expose @SerializedName("device_name") val deviceName: String,
    @Expose @SerializedName("os") val os: String,
    @Expose @SerializedName("version") val version: String,
    @Expose @SerializedName("time_zone") val timeZone: String,
    @Expose @SerializedName("width") val width: String,
    @Expose @SerializedName("height") val height: String
)
