/*
 * Runs one listening session on the calling thread. It takes the engine's shared recognizer, opens
 * a 16 kHz mono microphone and feeds normalized samples into a new stream until the engine's
 * running flag turns false. Changed partial text goes to onPartial. At each endpoint the last text
 * goes to onFinal and the stream is reset, and on stop a short flush emits any pending sentence.
 * The running flag is both the stop signal checked on each loop and the state this loop clears on
 * every exit, so callers stop the loop by clearing that flag, for example through stop.
 */
package com.brirador.windowpro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import kotlin.text.StringsKt;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineStream;

/**
 * 本地语音识别主循环（sherpa-onnx asr-zh 模型 + AudioRecord）。
 *
 *   - 每帧把 16-bit PCM 样本归一化为 [-1, 1] 的 float 后送入识别器。
 *   - 麦克风音源依次尝试 VOICE_RECOGNITION、MIC。
 *   - 识别中的文本去重后回调 onPartial，端点或停止时回调 onFinal。
 *   - 模型加载或识别异常时调 onError() 通知主界面。
 *   - 退出时停止录音并释放 AudioRecord 与 OnlineStream。
 */
public final class RecognitionLoop implements Runnable {
    /**
     * Shared with the code that starts and stops the loop. Its running flag must already be true
     * when run() begins, or the loop returns right after loading the model.
     */
    public final OfflineVoiceEngine engine;
    /**
     * Receives a readable message plus one of the codes init_failed, mic_unavailable or
     * runtime_error.
     */
    public final MainActivityCallback onError;
    public final MainActivityCallback onPartial;
    public final MainActivityCallback onFinal;

    public RecognitionLoop(OfflineVoiceEngine engine, MainActivityCallback onError, MainActivityCallback onPartial, MainActivityCallback onFinal) {
        this.engine = engine;
        this.onError = onError;
        this.onPartial = onPartial;
        this.onFinal = onFinal;
    }

    @Override public void run() {
        OnlineRecognizer recognizer = engine.ensureLoaded();
        // The model failed to load. Running is cleared so callers see the session as ended, and a
        // null initError falls back to a generic text.
        if (recognizer == null) {
            engine.running.set(false);
            String err = engine.initError;
            onError.reportError("离线语音模型加载失败：" + (err != null ? err : "未知错误"), "init_failed");
            return;
        }
        // Checked after the possibly slow model load, so a stop requested during loading ends the
        // run quietly, without opening the microphone or reporting an error.
        if (!engine.running.get()) return;

        int minBufSize = AudioRecord.getMinBufferSize(OfflineVoiceEngine.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Byte sizes are floored at 6400 and then doubled. For example, a reported minimum of 1280
        // becomes 12800 bytes, which is 6400 samples or four 1600-sample reads.
        if (minBufSize < 6400) minBufSize = 6400;
        int bufSize = minBufSize * 2;

        // 麦克风音源：VOICE_RECOGNITION → MIC
        int[] audioSources = new int[]{ MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC };

        AudioRecord record = null;
        for (int audioSource : audioSources) {
            try {
                // Sources are tried in order. A candidate that constructs but is not initialized
                // is released before the next one is tried, and a constructor exception is logged
                // before falling through to the next source.
                AudioRecord candidate = new AudioRecord(audioSource, OfflineVoiceEngine.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                if (candidate.getState() == AudioRecord.STATE_INITIALIZED) { record = candidate; break; }
                candidate.release();
            } catch (Exception e) {
                Log.w("OfflineVoiceEngine", "AudioRecord source=" + audioSource + " 初始化失败: " + e.getMessage());
            }
        }
        // Both sources failed, so the session ends with mic_unavailable.
        if (record == null) {
            engine.running.set(false);
            onError.reportError("麦克风初始化失败，请确认未被其他应用占用", "mic_unavailable");
            return;
        }

        // A fresh stream is created for every run and released in the finally block.
        OnlineStream stream = recognizer.createStream("");
        // 每次读取 1600 个采样点
        short[] shortBuf = new short[1600];
        // 整帧读取时复用 floatBuf，不足一帧时另行分配
        float[] floatBuf = new float[shortBuf.length];

        try {
            record.startRecording();
            engine.log("离线语音录音已启动");

            String lastEmittedText = "";
            while (engine.running.get()) {
                // This is a blocking read that returns the number of samples read. Zero or an
                // error code skips the frame without touching the stream.
                int nRead = record.read(shortBuf, 0, shortBuf.length);
                if (nRead <= 0) {
                    if (nRead < 0) Log.w("OfflineVoiceEngine", "AudioRecord.read 返回错误码 " + nRead);
                    continue;
                }
                // 把 16-bit 量化样本归一化为 float [-1, 1]
                float[] samples = (nRead == floatBuf.length) ? floatBuf : new float[nRead];
                for (int i = 0; i < nRead; i++) {
                    // Examples: -32768 maps to -1.0, 16384 maps to 0.5, and 32767 maps to about
                    // 0.99997.
                    samples[i] = shortBuf[i] / 32768.0f;
                }
                stream.acceptWaveform(samples, OfflineVoiceEngine.SAMPLE_RATE);

                while (recognizer.isReady(stream)) recognizer.decode(stream);
                // The result is read only after every ready frame has been decoded, so it reflects
                // all the audio fed so far.
                String currentText = StringsKt.trim(recognizer.getResult(stream).getText()).toString();

                // Empty text is never emitted, and unchanged text is suppressed, so silence and
                // repeated decodes produce no partial callbacks.
                if (currentText.length() > 0 && !currentText.equals(lastEmittedText)) {
                    lastEmittedText = currentText;
                    onPartial.invoke(currentText);
                }

                // Endpoint rules come from createRecognizerConfig. For example, a partial of 你好
                // followed by an endpoint gives onFinal(你好) and then clears the text. The stream
                // is reset even when nothing was emitted, so each segment starts fresh.
                if (recognizer.isEndpoint(stream)) {
                    if (lastEmittedText.length() > 0) {
                        engine.log("Final(停顿): " + lastEmittedText);
                        onFinal.invoke(lastEmittedText);
                        lastEmittedText = "";
                    }
                    recognizer.reset(stream);
                }
            }

            // 停止时补一段静音尾帧并结束输入，取最终结果
            if (lastEmittedText.length() > 0) {
                // Runs only when a partial is pending. 5333 zero samples add about a third of a
                // second of silence at 16 kHz before input is marked finished.
                stream.acceptWaveform(new float[5333], OfflineVoiceEngine.SAMPLE_RATE);
                stream.inputFinished();
                while (recognizer.isReady(stream)) recognizer.decode(stream);
                String remainingText = StringsKt.trim(recognizer.getResult(stream).getText()).toString();
                // An empty flushed result keeps the last partial, so pending text is still
                // delivered as final.
                if (remainingText.length() != 0) lastEmittedText = remainingText;
                if (lastEmittedText.length() > 0) {
                    engine.log("Final(停止): " + lastEmittedText);
                    onFinal.invoke(lastEmittedText);
                }
            }
        } catch (Throwable t) {
            // 写入日志，仍在运行时通过 error 回调通知主界面
            engine.log("离线语音识别循环异常: " + t.getMessage());
            Log.e("OfflineVoiceEngine", "离线语音识别循环异常", t);
            // The error is reported only if the loop was still meant to run; failures after a stop
            // request are only logged.
            if (engine.running.get()) {
                String msg = t.getMessage();
                onError.reportError("离线语音识别异常：" + (msg != null ? msg : "请重试"), "runtime_error");
            }
        } finally {
            // Running is cleared on every exit path. stop() is called only while recording, and
            // each release has its own guard so one failure does not skip the others.
            engine.running.set(false);
            try { if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
            try { stream.release(); } catch (Exception ignored) {}
            engine.log("离线语音录音已停止");
        }
    }

}
