/*
 * Holds the recognizer and the shared state a RecognitionLoop uses. It builds the sherpa-onnx
 * streaming configuration, loads the recognizer from app assets on first demand and keeps the
 * running flag that a loop polls. ensureLoaded loads under lock and records initError on
 * failure, leaving the recognizer null so a later call tries again. log writes to Logcat and to a
 * size-capped file in the cache directory. stop clears the flag and waits briefly for the
 * thread stored in the workerThread field. onPermissionGranted runs the start that waited for the
 * microphone permission.
 */
package com.brirador.windowpro;

import collectionutil.CollectionUtils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.k2fsa.sherpa.onnx.EndpointConfig;
import com.k2fsa.sherpa.onnx.EndpointRule;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.io.FilesKt;

/**
 * 本地离线语音识别引擎（sherpa-onnx + asr-zh 模型）。
 *
 * 设计：
 *   - 模型加载一次后长期持有，双检锁保证只加载一次。
 *   - 调试日志追加到缓存目录下的文件，超过 64KB 时裁剪。
 */
public final class OfflineVoiceEngine {
    /**
     * Created in context.getCacheDir() by log().
     */
    static final String LOG_FILE_NAME = "voice_debug.log";
    static final long MAX_LOG_SIZE = 64L * 1024L; // 64KB

    // 录音采样率与模型特征采样率保持一致
    static final int SAMPLE_RATE = 16000;

    /**
     * Volatile so the unlocked first check in ensureLoaded sees a fully published instance; it
     * stays null until a load succeeds.
     */
    public volatile OnlineRecognizer recognizer;
    /**
     * Message of the last failed load, cleared on success; RecognitionLoop puts it in the
     * init_failed message.
     */
    public volatile String initError;
    public final Object lock = new Object();
    public final Object logLock = new Object();
    public final Context context;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cleared by stop and by RecognitionLoop on exit; the loop keeps reading audio only
     * while it is true.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    public Thread workerThread;
    /**
     * The recognition start that start(mode) left waiting for the RECORD_AUDIO permission.
     */
    public Runnable pendingStart;

    public OfflineVoiceEngine(Context context) {
        this.context = context;
    }

    // ================= 配置构造 =================
    public static OnlineRecognizerConfig createRecognizerConfig() {
        // Features are computed at the shared 16 kHz rate with dimension 80.
        FeatureConfig featConfig = new FeatureConfig(SAMPLE_RATE, 80, 0.0f, 4, null);
        // Paths are relative to the app assets, which ensureLoaded passes to OnlineRecognizer
        // through the AssetManager.
        OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig(
            "asr-zh/encoder-epoch-99-avg-1.int8.onnx",   // encoder
            "asr-zh/decoder-epoch-99-avg-1.int8.onnx",   // decoder
            "asr-zh/joiner-epoch-99-avg-1.int8.onnx",    // joiner
            null, 8, null
        );
        // Following sherpa-onnx EndpointRule(mustContainNonSilence, minTrailingSilence,
        // minUtteranceLength), an endpoint fires after 2.6 s of trailing silence even with no
        // speech, after 1.0 s of silence once something was decoded, or when an utterance reaches
        // 20 s.
        EndpointRule rule1 = new EndpointRule(false, 2.6f, 0.0f);
        EndpointRule rule2 = new EndpointRule(true, 1.0f, 0.0f);
        EndpointRule rule3 = new EndpointRule(false, 0.0f, 20.0f);
        // Uses the tokens file next to the model, two threads and the cpu provider.
        OnlineModelConfig modelConfig = new OnlineModelConfig(
            transducer, null, null, null, null,
            "asr-zh/tokens.txt", 2, false, "cpu", null, null, null, 3614, null
        );
        // Endpoint detection is turned on (true), and decoding uses modified_beam_search with 4
        // active paths.
        return new OnlineRecognizerConfig(
            featConfig, modelConfig, null, null, null,
            new EndpointConfig(rule1, rule2, rule3),
            true,
            "modified_beam_search",
            4,
            null, 0.0f, null, null, 0.0f, 15900, null
        );
    }

    // ================= 日志工具 =================
    public void log(String message) {
        // Logcat is written first, so the message appears even when the file write fails.
        Log.i("OfflineVoiceEngine", message);
        // logLock keeps the append and the trim together, so concurrent callers cannot interleave
        // or trim mid-write.
        synchronized (logLock) {
            try {
                File file = new File(context.getCacheDir(), LOG_FILE_NAME);
                String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(new Date());
                FilesKt.appendText(file, "[" + timestamp + "] " + message + "\n", StandardCharsets.UTF_8);
                // The size is checked after each append. Once over 64KB the file is rewritten from
                // the newer half of its lines. Any exception is swallowed so
                // logging never fails the caller.
                if (file.length() > MAX_LOG_SIZE) {
                    String trimmed = String.join("\n", CollectionUtils.trimLines(FilesKt.readLines(file, StandardCharsets.UTF_8)));
                    FilesKt.writeText(file, trimmed + "\n", StandardCharsets.UTF_8);
                }
            } catch (Exception ignored) {}
        }
    }

    // ================= recognizer 懒加载 =================
    public OnlineRecognizer ensureLoaded() {
        // Fast path without locking once a recognizer exists.
        OnlineRecognizer existing = recognizer;
        if (existing != null) return existing;
        // 双检锁：第一检查避免反复 sync；二检查保证单例加载
        synchronized (lock) {
            // Re-read under the lock, so a thread that waited while another one loaded returns
            // that instance instead of loading again.
            existing = recognizer;
            if (existing != null) return existing;
            long loadStart = System.currentTimeMillis();
            log("正在加载本地中文离线语音模型...");
            try {
                OnlineRecognizerConfig config = createRecognizerConfig();
                OnlineRecognizer r = new OnlineRecognizer(context.getAssets(), config);
                recognizer = r;
                initError = null;
                log("本地离线语音模型(beam_search)加载完成，耗时 " + (System.currentTimeMillis() - loadStart) + " ms");
                return r;
            } catch (Throwable t) {
                String message = t.getMessage();
                // Falls back to the exception class name, so initError is never null after a
                // failure.
                initError = message != null ? message : t.getClass().getSimpleName();
                log("本地离线语音模型加载失败: " + initError);
                Log.e("OfflineVoiceEngine", "本地离线语音模型加载失败", t);
                // Returns null and leaves recognizer null, so the next call retries the load.
                return null;
            }
        }
    }

    /**
     * flush only picks the wait: 800 ms instead of 300 ms, giving the loop time for its final
     * decode. join returns after the timeout even if the thread is still alive. A thread joining
     * itself would only wait out the timeout, so that case is skipped. The field is cleared before
     * waiting.
     */
    public void stop(boolean flush) {
        running.set(false);
        Thread oldThread = workerThread;
        workerThread = null;
        if (oldThread != null && oldThread != Thread.currentThread()) {
            long joinTimeout = flush ? 800L : 300L;
            try { oldThread.join(joinTimeout); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * The RECORD_AUDIO result: granted runs the waiting start in its mode, refused records nothing
     * and tells the user.
     */
    public void onPermissionGranted(boolean granted) {
        Runnable start = pendingStart;
        pendingStart = null;
        if (!granted) {
            Toast.makeText(context, "未获得录音权限，无法使用离线语音输入", Toast.LENGTH_SHORT).show();
        } else if (start != null) {
            start.run();
        }
    }
}
