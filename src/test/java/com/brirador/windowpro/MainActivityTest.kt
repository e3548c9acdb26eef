/*
 * Drives MainActivity under Robolectric as the page would: start, voice input, export, licence,
 * map/dial and the file chooser, each through the bridges and clients the activity registers.
 */
package com.brirador.windowpro

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import licenseserver.LicenseServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path

/**
 * NATIVE graphics mode makes bitmap decoding, compressing and drawing produce real pixels, which
 * the watermark check at the end of the export test depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        // setup() runs the activity through create, start and resume, so the page, the bridges and
        // the receiver are all in place before each test.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The WebView is expected as the first child of the content root.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    @After
    fun tearDown() {
        // Each test ends by taking the activity through pause, stop and destroy, so nothing one
        // test registers carries into the next.
        controller.pause().stop().destroy()
    }

    /**
     * Returns the object registered under that JavaScript name. The cast is unchecked, so a wrong
     * type fails only where the result is used.
     */
    private fun <T> bridge(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return shadowOf(webView).getJavascriptInterface(name) as T
    }

    /** Runs the main looper a task at a time until the page is sent a script holding [part]. */
    private fun awaitJs(part: String): String {
        // Background threads post their results to the main looper, so tasks run one at a time and
        // the last evaluated script is checked after each. When the looper is idle, the loop
        // sleeps 5 ms to give the workers time, and it gives up after 10 s.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.contains(part)) return js
        }
        fail("no script with $part; last: ${shadowOf(webView).lastEvaluatedJavascript}")
        // fail already throws. This line only gives the compiler a way out of the function without
        // a return value.
        throw AssertionError()
    }

    /**
     * A minimal request object. Only the URL matters to the asset client shown.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** 300 Hz tone for 0.3 s, then silence; each read takes 5 ms. */
    private fun feedTone() {
        // position carries over between reads, so the signal runs on across buffers. At 16000
        // samples per second, samples below 4800 make the 0.3 s of tone, and all later samples are
        // 0; sample t = 0 gives sin(0) = 0.
        var position = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // The 5 ms sleep paces each read the way a real microphone would, instead of
                    // returning the whole signal at once.
                    Thread.sleep(5)
                    for (i in 0 until size) {
                        val t = position++
                        data[offset + i] = if (t < 4800) (16000 * Math.sin(2 * Math.PI * 300 * t / 16000)).toInt().toShort() else 0
                    }
                    return size
                }
            }
        }
    }

    /**
     * Looks for any live thread named SherpaAsrWorker among all threads in the process.
     */
    private fun workerRunning() = Thread.getAllStackTraces().keys.any { it.name == "SherpaAsrWorker" && it.isAlive }

    @Test
    fun startLoadsBundledPageWithBridgesAndPreloadsModel() {
        // The page loads from the asset loader's default domain under /assets/, which is the host
        // AssetWebViewClient keeps inside the WebView.
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(webView).lastLoadedUrl)
        for (name in listOf("NativeVoiceBridge", "NativeFileBridge", "NativeLicenseBridge", "NativeSystemBridge")) {
            assertTrue(name, shadowOf(webView).getJavascriptInterface(name) != null)
        }
        val client = shadowOf(webView).webViewClient
        val page = client.shouldInterceptRequest(webView, request(shadowOf(webView).lastLoadedUrl))!!
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(activity.assets.open("www/index.html").readBytes(), page.data.readBytes())

        // Any other host is handed to the system: the client returns true and an ACTION_VIEW for
        // that URL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/")))
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).nextStartedActivity.data)

        val voice = bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge")
        // The model preloads off the main thread, so the test polls for up to 10 s before
        // asserting.
        val end = System.currentTimeMillis() + 10_000
        while (!voice.isOfflineReady() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(voice.isOfflineReady())
    }

    @Test
    fun offlineVoiceSendsRecognizedTextThenAutoStops() {
        // Permission is granted first so that start records at once instead of asking.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedTone()
        val voice = bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge")
        voice.start("offline")
        assertTrue(awaitJs("applyVoiceTextToModeComposer('三', 'offline')").isNotEmpty())
        // After stop, the lifecycle script must report auto_stopped, which comes from onAutoStop
        // in AsrWorkerTask when the loop ends without an error, and the worker thread must be
        // gone.
        voice.stop()
        assertTrue(awaitJs("voice_realtime_lifecycle").contains("\"reason\":\"auto_stopped\""))
        assertFalse(workerRunning())
    }

    @Test
    fun failingMicrophoneReadShowsErrorToastAndLifecycle() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int =
                    throw IllegalStateException("mic gone")
            }
        }
        bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge").start("offline", "composer")
        // A read that throws must end the session through reportError: the lifecycle reports
        // "error" and the toast carries the exception's message inside two prefixes.
        assertTrue(awaitJs("voice_realtime_lifecycle").contains("\"reason\":\"error\""))
        assertEquals("离线语音识别失败：离线语音识别异常：mic gone", ShadowToast.getTextOfLatestToast())
    }

    /** Answers the RECORD_AUDIO request that start() made, as the system would. */
    private fun answerPermission(result: Int) {
        // Only RECORD_AUDIO may have been asked for. The answer goes straight to
        // onRequestPermissionsResult with the same request code, as the system would send it.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun refusedPermissionRecordsNothing() {
        bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge").start("offline")
        // -1 is PERMISSION_DENIED. No recording thread may start after a refusal.
        answerPermission(-1)
        assertEquals("未获得录音权限，无法使用离线语音输入", ShadowToast.getTextOfLatestToast())
        assertFalse(workerRunning())
    }

    @Test
    fun grantedPermissionStartsTheWaitingRecognition() {
        feedTone()
        bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge").start("offline")
        // Without the permission, start only asks and does not start the worker. 0 is
        // PERMISSION_GRANTED, and granting it must start the recognition that was waiting.
        assertFalse(workerRunning())
        answerPermission(0)
        awaitJs("applyVoiceTextToModeComposer('三', 'offline')")
    }

    @Test
    fun freeVoiceQuotaRunsOutAfterTenSessions() {
        val voice = bridge<MainActivity.NativeVoiceJsBridge>("NativeVoiceBridge")
        // Permission is never granted here, yet each start still uses a session. The first ten
        // send no script, and the eleventh reports pro_required.
        repeat(10) { voice.start("offline") }
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        voice.start("offline")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onNativeVoiceStatus(\"pro_required\""))
    }

    private fun png(): String {
        // A plain white 200 × 100 image, so any non-white pixel afterwards can only come from the
        // watermark.
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun exportSavesSharesAndWatermarksAfterFreeQuota() {
        val files = bridge<MainActivity.NativeFileJsBridge>("NativeFileBridge")
        val data = png()
        // The slash and colon in the name are replaced with underscores. The file is written to
        // the cache's exports folder, copied to the app's external Documents folder, and shared
        // through a chooser with a FileProvider content URI.
        files.saveBase64File("a/b:c.png", "image/png", data)
        val saved = File(activity.cacheDir, "exports/a_b_c.png")
        assertArrayEquals(Base64.decode(data, Base64.DEFAULT), saved.readBytes())
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "a_b_c.png").exists())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://com.brirador.windowpro.fileprovider/exports/a_b_c.png",
            share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // The first save used one of the 3 clean PNGs, so d0 and d1 use the other two and d2, the
        // fourth, is watermarked with a toast.
        repeat(3) { files.saveBase64File("d$it.png", "image/png", data) }
        assertEquals("免费无水印体验已用完，已加印试用版水印", ShadowToast.getTextOfLatestToast())
        val marked = BitmapFactory.decodeFile(File(activity.cacheDir, "exports/d2.png").path)
        assertTrue((0 until 200).any { x -> (0 until 100).any { y -> marked.getPixel(x, y) != Color.WHITE } })
    }

    @Test
    fun exportRefusesProKindsBadDataAndIgnoresBlank() {
        val files = bridge<MainActivity.NativeFileJsBridge>("NativeFileBridge")
        // A CSV and the summary PNG name are Pro kinds and are refused by name before any
        // decoding. "Y" is not valid Base64 and ends in an export failure toast. Blank data writes
        // no file.
        files.saveBase64File("bom.csv", "text/csv", "YQ==")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onProFeatureRequired(\"bom_csv\""))
        files.saveBase64File("方案汇总.png", "image/png", "YQ==")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("onProFeatureRequired(\"summary_png\""))
        files.saveBase64File("x.txt", "text/plain", "Y", "other")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出失败："))
        files.saveBase64File("y.txt", "text/plain", "  ")
        assertFalse(File(activity.cacheDir, "exports/y.txt").exists())
    }

    @Test
    fun licenceStaysFreeAndActivationsAreRefused() {
        val license = bridge<MainActivity.NativeLicenseJsBridge>("NativeLicenseBridge")
        val state = JSONObject(license.getLicenseStateJson())
        assertFalse(state.getBoolean("pro"))
        assertEquals(10, state.getInt("voiceQuotaLeft"))
        assertEquals(3, state.getInt("cleanPngQuotaLeft"))
        assertEquals("请输入激活码", JSONObject(license.activateOffline("")).getString("message"))
        // "bogus" has no dot, so verifyOfflineCode returns null and the message is the
        // invalid-code text.
        val bogus = JSONObject(license.activateOffline("bogus"))
        assertFalse(bogus.getBoolean("ok"))
        assertEquals("激活码无效，请核对后重试", bogus.getString("message"))

        // A local licence server starts on the port taken from the same strings.xml setting the
        // app reads, so activateOnline reaches it.
        val server = LicenseServer.start(LicenseServer.settingPort(Path.of("src/main/res/values/strings.xml")))
        try {
            license.activateOnline("ABCD-1234")
            assertTrue(awaitJs("onLicenseActivateOnlineDone").contains("激活码未通过授权服务器验证"))
            license.activateOnlineWithProfile("ABCD-5678", "{\"name\":\"x\"}")
            // The result is handed to the page inside JSON.parse as an escaped string, so the
            // expected text includes the escaped quotes around activation_refused.
            assertTrue(awaitJs("onLicenseActivateOnlineDone(JSON.parse(\"{\\\"ok\\\":false,\\\"code\\\":\\\"activation_refused\\\"").isNotEmpty())
        } finally {
            server.stop(0)
        }
        // Once the server is stopped, the same activation cannot connect and must report
        // network_error, and the state stays free.
        license.activateOnline("ABCD-1234")
        assertTrue(awaitJs("无法连接授权服务器").contains("network_error"))
        assertFalse(JSONObject(license.getLicenseStateJson()).getBoolean("pro"))

        // Only the https URL may start an activity; the ftp one starts nothing.
        license.openExternalUrl("ftp://example.org/x")
        assertNull(shadowOf(activity).nextStartedActivity)
        license.openExternalUrl("https://example.org/buy")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun systemBridgeOpensMapAndDialerThroughReceiver() {
        val system = bridge<MapDialBridge>("NativeSystemBridge")
        system.openMap("人民路 8 号")
        // Running the main looper delivers the broadcast to MapDialReceiver, which starts the map
        // or dial intent from the stored URI.
        shadowOf(Looper.getMainLooper()).idle()
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("geo:0,0?q=" + Uri.encode("人民路 8 号"), map.data.toString())
        system.dial("13800000000")
        shadowOf(Looper.getMainLooper()).idle()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13800000000", dial.data.toString())
        // Blank values are dropped before any broadcast, so nothing new is started;
        // nextStartedActivity already took the earlier intents off the queue.
        system.openMap(" ")
        system.dial("")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fileInputOpensPickerAndReturnsPickedFiles() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        var picked: Array<Uri>? = null
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { picked = it }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertArrayEquals(arrayOf("*/*"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val uri = Uri.parse("content://docs/plan.pdf")
        // A RESULT_OK with a data URI is fed back to the document launcher, and the page's
        // callback must receive exactly that URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), picked)
    }
}
