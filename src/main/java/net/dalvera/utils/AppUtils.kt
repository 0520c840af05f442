/*
 * Extension and top-level helpers for Glide image loading by scale type and for checking that a
 * context can still load. They also build a short UTC offset string and turn the boot receiver
 * component on or off. A first-run dialog stores the user's boot choice and refreshes the
 * navigation menu to match.
 */
package net.dalvera.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.navigation.NavigationView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import net.dalvera.R
import net.dalvera.enums.ScaleType
import net.dalvera.persistence.AppPreferences
import net.dalvera.receiver.BootDeviceReceiver

fun ImageView.loadUrl(url: Any, scaleType: Int) {
    val circularProgressDrawable = CircularProgressDrawable(context)
    circularProgressDrawable.strokeWidth = 5f
    circularProgressDrawable.centerRadius = 30f
    circularProgressDrawable.setColorSchemeColors(Color.WHITE)
    circularProgressDrawable.start()

    // Glide.with fails for a destroyed Activity, so nothing is loaded when the context is null,
    // destroyed or finishing.
    if (isValidContextForGlide(context)) {
        val options = RequestOptions()
            .dontTransform()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
        when (ScaleType.from(scaleType)) {
            ScaleType.CENTER_CROP -> {
                Glide
                    .with(context)
                    .load(if (url is String) url else (url as File).path)
                    .apply(options)
                    .centerCrop()
                    .into(this)
            }
            ScaleType.FIT_CENTER -> {
                Glide
                    .with(context)
                    .load(if (url is String) url else (url as File).path)
                    .apply(options)
                    .fitCenter()
                    .into(this)
            }
        }
    }
}


@Suppress("DEPRECATION")
fun isValidContextForGlide(context: Context?): Boolean {
    if (context == null) {
        return false
    }
    if (context is Activity) {
        if (context.isDestroyed || context.isFinishing) {
            return false
        }
    }
    return true
}

/**
 * These equal PackageManager's enabled (1) and disabled (2) component states and are passed
 * straight to setComponentEnabledSetting.
 */
const val ENABLE_BOOT = 1
const val DISABLE_BOOT = 2

fun timeZone(): String {
    // Only the calendar's instant is formatted, so its GMT zone does not change the result.
    val tz = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
    val offset = SimpleDateFormat("Z", Locale.getDefault())
    val currentTimeZone: String = offset.format(tz.time)
    // The offset comes from the formatter's default zone. Its sign and hours are kept:
    // "+0530" gives "+05" and "-0300" gives "-03".
    return if (currentTimeZone.length > 2)
        currentTimeZone.substring(0, 3)
    else
        "0"
}

fun Context.setBootState(newState: Int) {
    val receiver = ComponentName(this, BootDeviceReceiver::class.java)
    // DONT_KILL_APP keeps the app's process running while the component state changes.
    packageManager.setComponentEnabledSetting(
        receiver,
        newState,
        PackageManager.DONT_KILL_APP
    )
}

fun Context.getBootState(): Boolean {
    val receiver = ComponentName(this, BootDeviceReceiver::class.java)
    // Only an explicit enabled state returns true; the default state (0) reads as false, even if
    // the manifest enables the receiver.
    return packageManager.getComponentEnabledSetting(receiver) == ENABLE_BOOT
}

fun Context.showBootAlert(nav: NavigationView) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.alert_boot_title)
    builder.setMessage(R.string.alert_boot_message)
    // Both buttons apply the choice, then read it back to update the menu, and mark the first run
    // as done.
    builder.setPositiveButton(R.string.alert_boot_yes) { dialog, which ->
        setBootState(ENABLE_BOOT)
        MenuItemHelper.changeBootState(nav, getBootState())
        AppPreferences.firstTimeInApp(true)
        dialog.dismiss()
    }
    builder.setNegativeButton(R.string.alert_boot_no) { dialog, which ->
        setBootState(DISABLE_BOOT)
        MenuItemHelper.changeBootState(nav, getBootState())
        AppPreferences.firstTimeInApp(true)
        dialog.dismiss()
    }
    // With cancelling off, the dialog closes only through one of the two buttons, so a choice is
    // always recorded.
    builder.setCancelable(false)
    builder.show()
}
