/*
 * Starts each active period from the deprecated activeNetworkInfo snapshot, where no active
 * network reads as false, then follows the default network through a callback registered only
 * while the LiveData has an active observer. Callback events come off the main thread, so update
 * posts them and skips a state equal to the current value.
 */
package net.dalvera.receiver

import android.net.ConnectivityManager
import android.net.Network

import androidx.lifecycle.LiveData

/**
 * True while a network is connected: the current state when observed, then each change.
 */
class ConnectivityReceiver(private val cm: ConnectivityManager) : LiveData<Boolean>() {

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(true)
        override fun onLost(network: Network) = update(false)
    }

    @Suppress("DEPRECATION")
    override fun onActive() {
        value = cm.activeNetworkInfo?.isConnected == true
        cm.registerDefaultNetworkCallback(callback)
    }

    override fun onInactive() = cm.unregisterNetworkCallback(callback)

    private fun update(connected: Boolean) {
        if (value != connected) postValue(connected)
    }
}
