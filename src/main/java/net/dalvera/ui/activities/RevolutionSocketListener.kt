package net.dalvera.ui.activities

import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Hands each message from the server's socket to the activity on the main thread.
 */
class RevolutionSocketListener(private val activity: RevolutionActivity) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        activity.runOnUiThread { activity.socketApiData(text) }
    }
}
