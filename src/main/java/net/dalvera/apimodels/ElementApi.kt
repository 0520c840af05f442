/*
 * Gson model for one playlist element in a section. It also derives the local file name and the
 * download URL from the element's type and link, using the media base paths held in
 * AppPreferences.
 */
package net.dalvera.apimodels

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import net.dalvera.enums.ElementType
import net.dalvera.persistence.AppPreferences

data class ElementApi (
    @Expose
    @SerializedName("section_id")
    val sectionId: Int,
    @Expose
    @SerializedName("playlist_id")
    val playlistId: Int,
    @Expose
    @SerializedName("name")
    val name: String,
    @Expose
    @SerializedName("link")
    val link: String,
    @Expose
    @SerializedName("type")
    val type: String,
    @Expose
    @SerializedName("time")
    val time: Int,
    @Expose
    @SerializedName("order")
    val order: String,
    @Expose
    @SerializedName("fill")
    val fill: Int
) {
    /**
     * Only videos get a suffix. For example, the link "abc" becomes "abc_fhd.mp4", while images
     * and other types keep the link as is.
     */
    fun fileName(): String =
        when(ElementType.from(type)) {
            ElementType.IMAGE -> link
            ElementType.VIDEO -> "${link}_fhd.mp4"
            else -> link
        }

    /**
     * Images and videos are prefixed with their own base path plus a slash. For example, a VIDEO
     * with link "abc" resolves to videoPath + "/abc_fhd.mp4". Other types get no URL.
     */
    fun url(): String =
        when(ElementType.from(type)) {
            ElementType.IMAGE -> AppPreferences.imagePath + "/" + link
            ElementType.VIDEO -> AppPreferences.videoPath + "/" + link + "_fhd.mp4"
            else -> ""
        }
}
