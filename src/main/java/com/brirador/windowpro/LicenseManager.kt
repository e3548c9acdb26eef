/*
 * The app's licence and free quotas, kept in SharedPreferences. A licence is stored only by a
 * successful activation: an offline code whose signature checks against the seller's public key
 * (a setting), or the answer of the licence server at the URL in a setting. Free users get 10
 * offline voice sessions and 3 clean drawing PNGs in all; later PNGs carry a trial watermark.
 */
package com.brirador.windowpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Every read and write goes through the private "license" preferences file, so the plan, the
 * expiry, both quota counters and the device id survive restarts.
 */
class LicenseManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    /** 启动时刷新：已过期的授权不再保留 */
    fun silentRefresh() {
        // Only a stored plan that has expired is dropped. The quota counters and the device id
        // stay, so a lapsed licence does not refill the free sessions.
        if (prefs.contains(KEY_PLAN) && !isProActive()) {
            prefs.edit().remove(KEY_PLAN).remove(KEY_EXPIRES).apply()
        }
    }

    /**
     * An expiry of 0 means no end date. Otherwise the licence counts as active until the stored
     * millisecond time passes: expires_at = now + 1000 is active now and inactive one second
     * later.
     */
    fun isProActive(): Boolean {
        val expiresAt = prefs.getLong(KEY_EXPIRES, 0L)
        return prefs.contains(KEY_PLAN) && (expiresAt == 0L || expiresAt > System.currentTimeMillis())
    }

    fun tryConsumeVoiceQuota(): Boolean = consume(KEY_VOICE_USED, FREE_VOICE_SESSIONS)

    fun tryConsumeCleanPngQuota(): Boolean = consume(KEY_PNG_USED, FREE_CLEAN_PNGS)

    /**
     * A Pro user passes without the counter moving. For a free user with limit 3, used = 2 is
     * stored as 3 and true is returned; the next call sees 3 >= 3 and returns false without
     * writing.
     */
    private fun consume(key: String, limit: Int): Boolean {
        if (isProActive()) return true
        val used = prefs.getInt(key, 0)
        if (used >= limit) return false
        prefs.edit().putInt(key, used + 1).apply()
        return true
    }

    /** 在图片中央斜向加印试用版水印，返回新的 PNG 字节 */
    fun applyTrialWatermarkToPng(bytes: ByteArray): ByteArray {
        // Bytes that are not an image decode to null, and that null becomes the exception rather
        // than a blank result.
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("图片无法解码")
        // BitmapFactory returns an immutable bitmap, and a Canvas needs a mutable one, so the text
        // is drawn on a mutable ARGB_8888 copy.
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 220, 30, 30)
            // The text size follows the width but has a floor: a 200 px wide image gives 20, and a
            // 100 px one gives max(16, 10) = 16.
            textSize = maxOf(16f, bitmap.width / 10f)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val canvas = Canvas(bitmap)
        // The canvas turns about the image centre, and the centred text has its baseline at that
        // centre, so the mark lies tilted across the middle.
        canvas.rotate(-30f, bitmap.width / 2f, bitmap.height / 2f)
        canvas.drawText("WindowPro 试用版", bitmap.width / 2f, bitmap.height / 2f, paint)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /**
     * Quota left is clamped at zero and is reported even for Pro users. Plan and expiresAt are
     * null unless a licence is active, and putting null removes the key, so a free state has no
     * plan or expiry fields.
     */
    fun getLicenseStateJson(): String {
        val pro = isProActive()
        return JSONObject()
            .put("pro", pro)
            .put("plan", if (pro) prefs.getString(KEY_PLAN, null) else null)
            .put("expiresAt", if (pro) prefs.getLong(KEY_EXPIRES, 0L) else null)
            .put("voiceQuotaLeft", maxOf(0, FREE_VOICE_SESSIONS - prefs.getInt(KEY_VOICE_USED, 0)))
            .put("cleanPngQuotaLeft", maxOf(0, FREE_CLEAN_PNGS - prefs.getInt(KEY_PNG_USED, 0)))
            .put("deviceId", deviceId())
            .toString()
    }

    /** 离线激活码：Base64URL(授权 JSON) + "." + Base64URL(SHA256withECDSA 签名) */
    fun activateOffline(code: String): JSONObject {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return result(false, "empty_code", "请输入激活码")
        val license = try {
            verifyOfflineCode(trimmed)
        } catch (e: Exception) {
            null
        } ?: return result(false, "invalid_code", "激活码无效，请核对后重试")
        // A payload without a deviceId field is compared against this device's own id, so only a
        // payload that names a different id is refused.
        if (license.optString("deviceId", deviceId()) != deviceId()) {
            return result(false, "device_mismatch", "该激活码不属于本设备")
        }
        return store(license)
    }

    private fun verifyOfflineCode(code: String): JSONObject? {
        // The code needs exactly one dot. "a.b.c" splits into 3 parts and returns null.
        val parts = code.split('.')
        if (parts.size != 2) return null
        val flags = Base64.URL_SAFE or Base64.NO_WRAP
        val payload = Base64.decode(parts[0], flags)
        // The public key is read from a string resource as standard Base64 holding an
        // X.509-encoded EC key. Any decoding, key or signature error throws, and activateOffline
        // reports that as invalid_code.
        val keyBytes = Base64.decode(context.getString(R.string.license_public_key), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes)))
        // The signature covers the decoded payload bytes, not the Base64 text.
        verifier.update(payload)
        if (!verifier.verify(Base64.decode(parts[1], flags))) return null
        // The payload is parsed only after the signature checks. A payload that is not a JSON
        // object throws, which also ends as invalid_code.
        return JSONObject(String(payload, Charsets.UTF_8))
    }

    /**
     * The profile passed here is null. A null put removes the key, so the request body carries
     * only code and deviceId.
     */
    fun activateOnline(code: String, callback: (JSONObject) -> Unit) = activateOnline(code, null, callback)

    /** 在后台线程请求授权服务器，结果在该线程回调 */
    fun activateOnline(code: String, profileJson: String?, callback: (JSONObject) -> Unit) {
        // Each call starts a new thread, and the callback runs on that thread rather than on the
        // main thread, so the caller must post any view work itself.
        Thread({ callback(requestOnline(code.trim(), profileJson)) }, "LicenseActivate").start()
    }

    private fun requestOnline(code: String, profileJson: String?): JSONObject {
        if (code.isEmpty()) return result(false, "empty_code", "请输入激活码")
        val body = JSONObject().put("code", code).put("deviceId", deviceId()).put("profile", profileJson)
        val answer = try {
            val conn = URL(context.getString(R.string.license_server_url)).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // A status below 400 reads the normal body, and any other status reads the error body,
            // so a refusal from the server comes back with its own code and message. Any exception
            // becomes network_error, whether it is a timeout after 8000 ms or a body that is not
            // JSON.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } catch (e: Exception) {
            return result(false, "network_error", "无法连接授权服务器，请检查网络后重试")
        }
        // A missing "ok" counts as false, and a missing "code" is reported as "rejected".
        if (!answer.optBoolean("ok")) {
            return result(false, answer.optString("code", "rejected"), answer.optString("message", "激活失败"))
        }
        return store(answer.optJSONObject("license") ?: JSONObject())
    }

    private fun store(license: JSONObject): JSONObject {
        val expiresAt = license.optLong("expiresAt", 0L)
        // store refuses a licence that is already past its expiry, for example expiresAt = now -
        // 1. An expiry of 0 is stored and means no end.
        if (expiresAt != 0L && expiresAt <= System.currentTimeMillis()) {
            return result(false, "expired", "该授权已过期")
        }
        // A licence with no plan field is stored as "pro".
        prefs.edit().putString(KEY_PLAN, license.optString("plan", "pro")).putLong(KEY_EXPIRES, expiresAt).apply()
        return result(true, null, "激活成功")
    }

    /**
     * A null code removes the key, so a success result holds only ok and message.
     */
    private fun result(ok: Boolean, code: String?, message: String): JSONObject =
        JSONObject().put("ok", ok).put("code", code).put("message", message)

    /**
     * The first call makes a random UUID and saves it. apply() updates the in-memory preferences
     * at once, so later calls return the same id.
     */
    private fun deviceId(): String = prefs.getString(KEY_DEVICE, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE, it).apply() }

    /**
     * These strings name the entries in the preferences file. Renaming one loses the value already
     * stored under the old name.
     */
    private companion object {
        const val FREE_VOICE_SESSIONS = 10
        const val FREE_CLEAN_PNGS = 3
        const val KEY_PLAN = "plan"
        const val KEY_EXPIRES = "expires_at"
        const val KEY_VOICE_USED = "voice_used"
        const val KEY_PNG_USED = "clean_png_used"
        const val KEY_DEVICE = "device_id"
    }
}
