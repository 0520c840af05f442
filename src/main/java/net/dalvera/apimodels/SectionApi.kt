/*
 * Gson model of a screen section within a layout. It gives the section's position and size as
 * integers, plus a method id and method type that are kept as strings rather than parsed.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SectionApi (
    @Expose
    @SerializedName("id")
    val id: Int,
    @Expose
    @SerializedName("layout_id")
    val layout_id: Int,
    @Expose
    @SerializedName("left")
    val left: Int,
    @Expose
    @SerializedName("top")
    val top: Int,
    @Expose
    @SerializedName("width")
    val width: Int,
    @Expose
    @SerializedName("height")
    val height: Int,
    @Expose
    @SerializedName("method_id")
    val methodId: String,
    @Expose
    @SerializedName("method_type")
    val methodType: String
)
