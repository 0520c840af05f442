/*
 * Gson body of code and type, the keys of the pong reply the tests expect.
 */
package net.dalvera.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Pong(
    @Expose @SerializedName("code") val code: String,
    @Expose @SerializedName("type") val type: String
)
