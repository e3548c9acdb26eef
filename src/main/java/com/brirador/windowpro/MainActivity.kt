/*
 * Hosts the bundled web front end in one WebView and links it to native voice recognition, file
 * export and licensing through JavaScript bridges. onCreate builds the LicenseManager and
 * OfflineVoiceEngine, starts loading the model, sets up the WebView and its bridges, and only then
 * loads the page. Calls from the page arrive on a bridge thread, and results go back through
 * evaluateJavascript on the UI thread, either as calls to optional window callbacks or as a
 * CustomEvent. The voice engine is shared by the UI thread, its executor and a dedicated worker
 * thread, and onDestroy tears it down.
 */
package com.brirador.windowpro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * WindowPro Android 壳：用 WebView 托管打包在 assets/www 下的前端页面，
 * 并通过 JavaScript 桥接（NativeVoiceBridge / NativeFileBridge / NativeLicenseBridge / NativeSystemBridge）.
 */
class MainActivity : AppCompatActivity() {

    /**
     * These lateinit fields are assigned in onCreate, so any bridge or lifecycle call made before
     * onCreate would throw instead of seeing null.
     */
    private lateinit var licenseManager: LicenseManager
    private lateinit var offlineVoiceEngine: OfflineVoiceEngine
    private lateinit var webView: WebView

    // 最近一次请求的语音模式（"online" / "offline"）
    private var voiceMode: String = "offline"

    var pendingUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启动时静默刷新授权信息
        licenseManager = LicenseManager(applicationContext)
        // The license object is created before the bridges are registered, so every bridge call
        // can rely on it.
        licenseManager.silentRefresh()
        // 在后台线程预加载本地离线语音识别模型
        val engine = OfflineVoiceEngine(applicationContext)
        offlineVoiceEngine = engine
        // The model loads on the engine's own executor so onCreate does not block, and
        // isOfflineReady reports false until the recognizer exists.
        engine.executor.execute { engine.ensureLoaded() }

        webView = WebView(this)
        setContentView(webView)

        // 将 /assets/ 路径映射到 APK 内的 assets 目录
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // These settings must be applied before loadUrl below so the first page load uses them.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // 离线语音识别 + 文件导出 + 授权 + 系统功能 桥接
        webView.addJavascriptInterface(NativeVoiceJsBridge(), "NativeVoiceBridge")
        webView.addJavascriptInterface(NativeFileJsBridge(), "NativeFileBridge")
        webView.addJavascriptInterface(NativeLicenseJsBridge(), "NativeLicenseBridge")
        webView.addJavascriptInterface(MapDialBridge(this), "NativeSystemBridge")
        // The asset loader given here serves the /assets/ path that is mapped above.
        webView.webViewClient = AssetWebViewClient(this, assetLoader)
        webView.webChromeClient = SiteChromeClient(this)

        MapDialReceiver.register(this, MapDialReceiver(this))

        // This host is the default domain that WebViewAssetLoader answers for, so the path
        // resolves to assets/www/index.html inside the APK.
        webView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html")
    }

    override fun onDestroy() {
        val engine = offlineVoiceEngine
        // Recording stops and the executor is interrupted before the recognizer is released, so
        // the preload task cannot continue after teardown.
        engine.stop(false)
        engine.executor.shutdownNow()
        // The recognizer is released and set to null while holding engine.lock, and a failed
        // release is ignored. After this, isOfflineReady returns false.
        synchronized(engine.lock) {
            try {
                engine.recognizer?.release()
            } catch (e: Exception) {
            }
            engine.recognizer = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        // 退到后台时停止录音
        offlineVoiceEngine.stop(true)
        super.onPause()
    }

    /** 启动本地离线流式语音识别（在独立的 SherpaAsrWorker 线程中运行） */
    fun startOfflineRecognition(mode: String?) {
        Log.i("WindowProMain", "启动本地离线流式语音识别 (mode=$mode)")
        val engine = offlineVoiceEngine
        // The lambda reads voiceMode when it runs rather than when it is created, so a later
        // start() that changes the mode also changes what this callback reports.
        val onAutoStop = { elapsed: Long -> reportVoiceLifecycleToJs(voiceMode, "auto_stopped", elapsed) }
        // Backslash is escaped first, so later escapes are not doubled. For example, it's becomes
        // it\'s inside the single-quoted JS literal.
        val onText = { text: String ->
            // ASR 工作线程回调：合成 JS 并切回主线程注入 WebView
            val safeText = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
            val js = "window.applyVoiceTextToModeComposer && window.applyVoiceTextToModeComposer('$safeText', '$voiceMode');"
            runOnUiThread { webView.evaluateJavascript(js, null) }
        }
        val onError = { errMsg: String ->
            toastOnMain("离线语音识别失败：$errMsg")
            reportVoiceLifecycleToJs(voiceMode, "error", 0L)
        }
        // Any earlier run is stopped first, so the engine only refers to the worker created here.
        engine.stop(false)
        // The running flag is set before the thread starts, so it is already true when the worker
        // first runs.
        engine.running.set(true)
        // The worker gets the error, auto-stop and text callbacks, and each of them hops to the UI
        // thread itself.
        val worker = Thread(AsrWorkerTask(engine, onError, onAutoStop, onText), "SherpaAsrWorker")
        engine.workerThread = worker
        worker.start()
    }

    /**
     * Sends the event in two forms: a voice_realtime_lifecycle CustomEvent on window, and an
     * optional window.onVoiceRecognitionLifecycle call.
     */
    private fun reportVoiceLifecycleToJs(mode: String?, reason: String, elapsedMs: Long) {
        val safeMode = (mode ?: "unknown").replace("\\", "\\\\").replace("'", "\\'")
        val event = "voice_realtime_lifecycle"
        // For mode offline, reason auto_stopped and 1500 ms, this yields
        // '{"mode":"offline","reason":"auto_stopped","elapsed_ms":1500}', which JSON.parse turns
        // into the event detail.
        val payload = "'{\"mode\":\"$safeMode\",\"reason\":\"$reason\",\"elapsed_ms\":$elapsedMs}'"
        val js =
            "window.dispatchEvent(new CustomEvent('$event',{detail:JSON.parse($payload)}));" +
                "if(window.onVoiceRecognitionLifecycle){window.onVoiceRecognitionLifecycle('$safeMode','$reason',$elapsedMs);}"
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    // ── 原生文件选择 ─────────────────────────────────────────────────────────
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The picked URIs are passed on as an array and the callback is then cleared, so one callback
     * receives at most one result.
     */
    val documentLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        filePathCallback?.onReceiveValue(uris.toTypedArray())
        filePathCallback = null
    }

    // ── 离线语音 JS 桥 ────────────────────────────────────────────────────────
    inner class NativeVoiceJsBridge {
        // 网页侧通过 NativeVoiceBridge.isOfflineReady() 探测本地模型是否已加载就绪
        @JavascriptInterface
        fun isOfflineReady(): Boolean = offlineVoiceEngine.recognizer != null

        @JavascriptInterface
        fun start(mode: String?) {
            // The one-argument overload delegates with the source floating_draw.
            start(mode, "floating_draw")
        }

        @JavascriptInterface
        fun start(mode: String?, source: String?) {
            // Any value other than exactly online, including null, becomes offline.
            val normalizedMode = if (mode == "online") "online" else "offline"
            voiceMode = normalizedMode
            // Bridge methods run off the main thread, so the quota check, permission check and
            // start are moved to the UI thread.
            runOnUiThread {
                // 免费用户按次数消耗离线语音体验额度
                if (!licenseManager.tryConsumeVoiceQuota()) {
                    // JSONObject.quote produces quoted string literals that can be pasted straight
                    // into the JS call.
                    val codeJson = JSONObject.quote("pro_required")
                    val messageJson = JSONObject.quote("免费 10 次离线语音体验已用完，开通 Pro 享无限次使用")
                    runOnUiThread {
                        webView.evaluateJavascript(
                            "window.onNativeVoiceStatus && window.onNativeVoiceStatus($codeJson, $messageJson)",
                            null
                        )
                    }
                    // The user has run out of quota, so the page is told and recording never
                    // starts.
                    return@runOnUiThread
                }
                // With permission granted, recognition starts at once. Otherwise the launcher asks
                // for it, and its result goes to offlineVoiceEngine.onPermissionGranted.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    startOfflineRecognition(normalizedMode)
                } else {
                    offlineVoiceEngine.pendingStart = Runnable { startOfflineRecognition(normalizedMode) }
                    recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }

        /**
         * Does the same stop as onPause, run on the UI thread.
         */
        @JavascriptInterface fun stop() {
            runOnUiThread { offlineVoiceEngine.stop(true) }
        }
    }

    // ── 文件导出 JS 桥 ─────────────────────────────────────────────────────────
    inner class NativeFileJsBridge {
        @JavascriptInterface
        fun saveBase64File(filename: String?, mime: String?, base64Data: String?) {
            saveBase64File(filename, mime, base64Data, "")
        }

        @JavascriptInterface
        fun saveBase64File(filename: String?, mime: String?, base64Data: String?, exportKind: String?) {
            // Null or blank data returns silently, and the page gets no callback.
            if (base64Data == null || base64Data.isBlank()) return
            // A null filename becomes a timestamped name with no extension.
            val safeName = filename ?: "window_export_${System.currentTimeMillis()}"
            // Each of \ / : * ? " < > | becomes an underscore, so a/b:c.png becomes a_b_c.png.
            val fileName = safeName.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
            val mimeType = if (mime.isNullOrBlank()) "application/octet-stream" else mime
            val kind = inferExportKind(exportKind, fileName, mimeType)
            // Pro status is read once, and that one value drives both the feature gate and the
            // watermark choice below.
            val proActive = licenseManager.isProActive()
            // 汇总图、对比图、BOM 与 JSON 备份仅限 Pro 会员导出
            if (!proActive && listOf("summary_png", "comparison_png", "bom_csv", "backup_json", "series_json").contains(kind)) {
                // Kinds not listed here fall to the generic name, but only the five kinds checked
                // above can reach this point.
                val featureName = when (kind) {
                    "summary_png" -> "整屋方案汇总图导出"
                    "comparison_png" -> "多方案对比图导出"
                    "bom_csv" -> "BOM 下单表导出"
                    "backup_json", "series_json" -> "数据与型材库 JSON 备份"
                    else -> "专业版导出功能"
                }
                val message = "「$featureName」为 Pro 会员专属功能"
                val kindJson = JSONObject.quote(kind)
                val messageJson = JSONObject.quote(message)
                runOnUiThread {
                    webView.evaluateJavascript(
                        "window.onProFeatureRequired && window.onProFeatureRequired($kindJson, $messageJson)",
                        null
                    )
                }
                return
            }
            // Decoding, file writes and the chooser all run on the UI thread. Any exception,
            // including bad Base64, ends in a failure toast.
            runOnUiThread {
                try {
                    var bytes = Base64.decode(base64Data, Base64.DEFAULT)
                    // Only free users exporting drawing_png use up the clean-PNG quota. After it
                    // runs out, the bytes are watermarked before they are saved.
                    if (!proActive && kind == "drawing_png") {
                        if (!licenseManager.tryConsumeCleanPngQuota()) {
                            bytes = licenseManager.applyTrialWatermarkToPng(bytes)
                            Toast.makeText(this@MainActivity, "免费无水印体验已用完，已加印试用版水印", Toast.LENGTH_SHORT).show()
                        }
                    }
                    val exportDir = File(cacheDir, "exports")
                    exportDir.mkdirs()
                    val imageFile = File(exportDir, fileName)
                    FileOutputStream(imageFile).use { it.write(bytes) }

                    // 额外保存一份到应用的 Documents 目录，失败不影响分享
                    try {
                        val appDirs = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        if (appDirs != null) {
                            appDirs.mkdirs()
                            FileOutputStream(File(appDirs, fileName)).use { it.write(bytes) }
                        }
                    } catch (e: Exception) {
                    }

                    // Only the cache copy is shared. getUriForFile needs the authority
                    // packageName.fileprovider, and it needs this path to be allowed by that
                    // provider.
                    val imageUri: Uri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "$packageName.fileprovider",
                        imageFile
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, imageUri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The read grant lets whichever app the user picks open the content URI.
                    startActivity(Intent.createChooser(shareIntent, "保存或发送图纸：$fileName"))
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "导出失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 未显式指定导出类型时，按 MIME 类型与文件名推断
        private fun inferExportKind(exportKind: String?, fileName: String, mimeType: String): String {
            // An explicit kind wins after trimming and lowercasing, so " Drawing_PNG " becomes
            // drawing_png.
            val explicitKind = (exportKind ?: "").trim().lowercase(Locale.ROOT)
            if (explicitKind.isNotEmpty()) {
                return explicitKind
            }
            // The order of checks decides ties. 方案汇总.png with image/png gives summary_png because
            // that name test comes before the image test. data.json with application/json gives
            // backup_json.
            return if (mimeType.contains("csv", ignoreCase = true) || fileName.endsWith(".csv")) {
                "bom_csv"
            } else if (mimeType.contains("json", ignoreCase = true) || fileName.endsWith(".json")) {
                if (fileName.contains("系列") || fileName.contains("series", ignoreCase = true)) "series_json" else "backup_json"
            } else if (fileName.contains("汇总")) {
                "summary_png"
            } else if (fileName.contains("对比")) {
                "comparison_png"
            } else if (mimeType.startsWith("image/", ignoreCase = true) || fileName.endsWith(".png")) {
                "drawing_png"
            } else {
                "other"
            }
        }
    }

    // ── 授权 JS 桥 ─────────────────────────────────────────────────────────────
    inner class NativeLicenseJsBridge {
        /**
         * Returns the license state as a string to the page right away, with no callback.
         */
        @JavascriptInterface
        fun getLicenseStateJson(): String = licenseManager.getLicenseStateJson()

        /**
         * A null code becomes an empty string, and the result object's toString is returned
         * directly to JS.
         */
        @JavascriptInterface
        fun activateOffline(codeRaw: String?): String =
            licenseManager.activateOffline(codeRaw.orEmpty()).toString()

        // 在线激活异步进行，结果回调给网页端
        @JavascriptInterface
        fun activateOnline(codeRaw: String?) {
            // The result is quoted into a JS string literal and parsed back into an object on the
            // page. The UI hop is there because the callback's thread is not fixed here.
            licenseManager.activateOnline(codeRaw.orEmpty()) { res ->
                val resultJson = JSONObject.quote(res.toString())
                runOnUiThread {
                    webView.evaluateJavascript(
                        "window.onLicenseActivateOnlineDone && window.onLicenseActivateOnlineDone(JSON.parse($resultJson))",
                        null
                    )
                }
            }
        }

        @JavascriptInterface
        fun activateOnlineWithProfile(codeRaw: String?, profileJson: String?) {
            // Works like activateOnline, except profileJson is passed through as given, even when
            // it is null.
            licenseManager.activateOnline(codeRaw.orEmpty(), profileJson) { res ->
                val resultJson = JSONObject.quote(res.toString())
                runOnUiThread {
                    webView.evaluateJavascript(
                        "window.onLicenseActivateOnlineDone && window.onLicenseActivateOnlineDone(JSON.parse($resultJson))",
                        null
                    )
                }
            }
        }

        @JavascriptInterface
        fun openExternalUrl(url: String?) {
            val u = url.orEmpty().trim()
            // Only http and https links are opened. Any other scheme, or an empty string, is
            // ignored without telling the page.
            if (!u.startsWith("https://") && !u.startsWith("http://")) return
            runOnUiThread {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "无法打开链接，请手动复制访问", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── RECORD_AUDIO 运行时权限回调（委托给 OfflineVoiceEngine） ─────────────────
    private val recordAudioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        offlineVoiceEngine.onPermissionGranted(isGranted)
    }

    /**
     * Can be called from any thread, including the ASR worker's error callback.
     */
    private fun toastOnMain(msg: String) {
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

}
