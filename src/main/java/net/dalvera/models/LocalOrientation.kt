/*
 * Gson body of code, type and orientation strings, the same keys as the screen_orientation_change
 * reply the tests expect.
 */
package net.dalvera.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LocalOrientation(
    @Expose @SerializedName("code") val code: String,
    @Expose @SerializedName("type") val type: String,
    @Expose @SerializedName("orientation") val orientation: String
)
