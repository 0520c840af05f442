/*
 * Gson model for an error object whose message may be null.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ErrorApi (
    @Expose
    @SerializedName("message")
    val message: String?
)
