/*
 * NativeSystemBridge: the page asks for a map of an address or the dialer for a phone number. The
 * geo:/tel: URI is kept in activity.pendingUri and handed to the app's own map/dial broadcast,
 * which MapDialReceiver opens. An empty value is ignored.
 */
package com.brirador.windowpro

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

class MapDialBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun openMap(address: String?) {
        val value = address.orEmpty().trim()
        if (value.isNotEmpty()) send(Uri.parse("geo:0,0?q=" + Uri.encode(value)))
    }

    @JavascriptInterface
    fun dial(number: String?) {
        val value = number.orEmpty().trim()
        if (value.isNotEmpty()) send(Uri.fromParts("tel", value, null))
    }

    private fun send(uri: Uri) {
        activity.pendingUri = uri
        activity.sendBroadcast(Intent(MapDialReceiver.ACTION).setPackage(activity.packageName))
    }
}
