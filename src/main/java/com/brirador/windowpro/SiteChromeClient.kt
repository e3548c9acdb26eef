/*
 * The page's chrome client: a file input (onShowFileChooser) opens the system document picker
 * with the input's MIME types, and MainActivity's documentLauncher hands the picked URIs back to
 * the callback kept here.
 */
package com.brirador.windowpro

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class SiteChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // 上一次未完成的选择先以 null 结束，页面才能再次打开选择器
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        val types = fileChooserParams.acceptTypes.filter { it.isNotBlank() }
        activity.documentLauncher.launch(if (types.isEmpty()) arrayOf("*/*") else types.toTypedArray())
        return true
    }
}
