/*
 * Receives the app's own map/dial broadcast and opens activity.pendingUri: a geo: URI with
 * ACTION_VIEW, a phone number with ACTION_DIAL (which needs no permission). The URI is cleared
 * after, and the user is told when no app can open it. register adds it, not exported.
 */
package com.brirador.windowpro

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast

class MapDialReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val uri = activity.pendingUri ?: return
        activity.pendingUri = null
        val action = if (uri.scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW
        try {
            activity.startActivity(Intent(action, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "没有可以打开的地图或拨号应用", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val ACTION = "com.brirador.windowpro.MAP_DIAL"

        fun register(activity: MainActivity, receiver: MapDialReceiver) {
            val filter = IntentFilter(ACTION)
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                activity.registerReceiver(receiver, filter)
            }
        }
    }
}
