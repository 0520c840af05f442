/*
 * Gson body with only the code, the shape of the tests' expected first socket message.
 */
package net.dalvera.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SocketMessage(
    @Expose @SerializedName("code") val code: String
)
