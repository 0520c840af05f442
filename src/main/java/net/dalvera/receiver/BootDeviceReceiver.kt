package net.dalvera.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.dalvera.ui.activities.RevolutionActivity

/**
 * Opens the player after boot; it runs only while enabled from the menu or the boot question.
 */
class BootDeviceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            context.startActivity(Intent(context, RevolutionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
