/*
 * Gson model of a screen's content: its orientation, its sections and elements, and whether the
 * screen is connected.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ValueApi(
    @Expose @SerializedName("id") val id: Int?,
    @Expose @SerializedName("code") val code: String?,
    @Expose @SerializedName("name") val name: String?,
    @Expose @SerializedName("company_id") val companyId: Int?,
    @Expose @SerializedName("orientation") val orientation: String,
    @Expose @SerializedName("sections") val sections: List<SectionApi>,
    @Expose @SerializedName("elements") var elements: List<ElementApi>,
    @Expose @SerializedName("screen_connected") val screenConnected: Boolean,
)
