/*
 * Serves every request the asset loader answers (the bundled page and its files from the APK's
 * assets) and hands a navigation to any other address to the system instead of loading it in the
 * app.
 */
package com.brirador.windowpro

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class AssetWebViewClient(
    private val activity: Activity,
    private val assetLoader: WebViewAssetLoader,
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // 打包页面所在的域名留在 WebView 内，其他地址交给系统打开
        if (request.url.host == WebViewAssetLoader.DEFAULT_DOMAIN) return false
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
        }
        return true
    }
}
