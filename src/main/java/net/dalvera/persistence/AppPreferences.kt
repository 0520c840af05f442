/*
 * Keeps the screen's state in one private SharedPreferences file named after the package, behind
 * typed getters and savers. init must run before any other member, because every accessor reads
 * the lateinit handle. Writes use apply, so later reads in this process see the new value at once
 * while the disk write happens in the background. The last screen payload is stored as Gson JSON
 * and rebuilt on each read.
 */
package net.dalvera.persistence

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import net.dalvera.apimodels.RevolutionApi

/**
 * The screen's settings and last data, kept in the app's SharedPreferences.
 */
object AppPreferences {

    private const val IMAGE_PATH = "IMAGE_PATH"
    private const val VIDEO_PATH = "VIDEO_PATH"
    private const val CODE = "CODE"
    private const val MEMORY_AVAILABLE = "MEMORY_AVAILABLE"
    private const val SCREEN_ROTATION = "SCREEN_ROTATION"
    private const val SOCKET_LINK = "SOCKET_LINK"
    private const val REVOLUTION_API_DATA = "REVOLUTION_API_DATA"
    private const val FIRST_TIME_IN_APP = "FIRST_TIME_IN_APP"
    /**
     * Cache limit in MB used until one is saved.
     */
    private const val DEFAULT_MEMORY_AVAILABLE = 1024

    /**
     * Unset until init; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    /**
     * An unsaved key reads as the empty string.
     */
    val imagePath: String get() = preferences.getString(IMAGE_PATH, "")!!
    val videoPath: String get() = preferences.getString(VIDEO_PATH, "")!!
    val code: String get() = preferences.getString(CODE, "")!!

    fun saveImagePath(path: String) = preferences.edit().putString(IMAGE_PATH, path).apply()
    fun saveVideoPath(path: String) = preferences.edit().putString(VIDEO_PATH, path).apply()
    fun saveCode(code: String) = preferences.edit().putString(CODE, code).apply()

    /** The cache limit in MB. */
    var memoryAvailable: Int
        get() = preferences.getInt(MEMORY_AVAILABLE, DEFAULT_MEMORY_AVAILABLE)
        set(sizeInMb) = preferences.edit().putInt(MEMORY_AVAILABLE, sizeInMb).apply()

    /**
     * The contains check tells a saved 0 rotation apart from none saved, which reads as null.
     */
    val screenRotation: Float?
        get() = if (preferences.contains(SCREEN_ROTATION)) preferences.getFloat(SCREEN_ROTATION, 0f) else null

    fun saveScreenRotation(rotation: Float) = preferences.edit().putFloat(SCREEN_ROTATION, rotation).apply()

    fun getSocketLink(): String = preferences.getString(SOCKET_LINK, "")!!
    fun saveSocketLink(link: String) = preferences.edit().putString(SOCKET_LINK, link).apply()

    fun saveRevolutionApiData(revolutionApi: RevolutionApi) =
        preferences.edit().putString(REVOLUTION_API_DATA, Gson().toJson(revolutionApi)).apply()

    /**
     * Null when no payload is saved; Gson builds a new object on each call.
     */
    fun revolutionApiData(): RevolutionApi? =
        preferences.getString(REVOLUTION_API_DATA, null)?.let { Gson().fromJson(it, RevolutionApi::class.java) }

    fun removeRevolutionApiData() = preferences.edit().remove(REVOLUTION_API_DATA).apply()

    /** False until the start-at-boot question has been answered. */
    fun isFirstTimeInApp(): Boolean = preferences.getBoolean(FIRST_TIME_IN_APP, false)
    /**
     * Saves whether the boot question was answered, under the same key isFirstTimeInApp reads.
     */
    fun firstTimeInApp(answered: Boolean) = preferences.edit().putBoolean(FIRST_TIME_IN_APP, answered).apply()
}
