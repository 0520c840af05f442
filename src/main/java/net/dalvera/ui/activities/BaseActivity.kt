/*
 * Links a connectivity observer to the activity lifecycle. onCreate builds a ConnectivityReceiver
 * from the system ConnectivityManager, onResume subscribes the observer, and onPause and onDestroy
 * remove it. Subclasses must assign observer before onResume, or no subscription is made.
 */
package net.dalvera.ui.activities

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import net.dalvera.receiver.ConnectivityReceiver

abstract class BaseActivity : AppCompatActivity() {
    private lateinit var connectivityReceiver: ConnectivityReceiver
    /**
     * Subclasses set this. It is checked with isInitialized before each subscribe or remove, so
     * leaving it unset just means nothing is observed.
     */
    lateinit var observer: Observer<Boolean>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityReceiver = ConnectivityReceiver(cm)
    }

    override fun onResume() {
        super.onResume()
        if (this@BaseActivity::connectivityReceiver.isInitialized && this@BaseActivity::observer.isInitialized) {
            // observeForever is not tied to the lifecycle, so the matching removeObserver in
            // onPause is what stops updates while paused.
            connectivityReceiver.observeForever(observer)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this@BaseActivity::connectivityReceiver.isInitialized && this@BaseActivity::observer.isInitialized) {
            connectivityReceiver.removeObserver(observer)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this@BaseActivity::connectivityReceiver.isInitialized && this@BaseActivity::observer.isInitialized) {
            connectivityReceiver.removeObserver(observer)
        }
    }
}
