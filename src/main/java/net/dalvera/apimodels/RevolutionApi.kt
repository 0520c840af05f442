/*
 * Gson model for a response item. It holds a type, a value, a status flag, and the target section
 * id, plus an error object and an orientation that may both be null.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RevolutionApi (
    @Expose
    @SerializedName("type")
    val type: String,
    @Expose
    @SerializedName("value")
    val value: ValueApi,
    @Expose
    @SerializedName("status")
    val status: Boolean,
    @Expose
    @SerializedName("error")
    val error: ErrorApi?,
    @Expose
    @SerializedName("section_id")
    val section_id: Int,
    @Expose
    @SerializedName("orientation")
    val orientation: String?
)
