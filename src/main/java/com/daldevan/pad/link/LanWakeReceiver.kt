/*
 * Handles a power-connected broadcast by asking CursorLinkService to recover an attached ESP32
 * route, and only when that call returns false asks it to wake a LAN reconnect instead.
 */
package com.daldevan.pad.link

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 接电触发：恢复已插 ESP32 路由，否则唤醒 LAN 重连。 */
class LanWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_POWER_CONNECTED) return
        if (CursorLinkService.recoverAttachedEsp32(context)) {
            Log.i(TAG, "USB power connected → recover attached ESP32 route")
        } else {
            Log.i(TAG, "USB power connected without ESP32 → wake LAN route")
            CursorLinkService.wakeLanReconnect(context)
        }
    }
    companion object { private const val TAG = "K2Cal" }
}
