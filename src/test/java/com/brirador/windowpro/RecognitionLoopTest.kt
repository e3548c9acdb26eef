/*
 * The rules the voice job rests on: RecognitionLoop's final text at an endpoint and its flush on
 * stop, fed through ShadowAudioRecord, and the engine's debug log trimmed past 64 KB.
 */
package com.brirador.windowpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/**
 * Robolectric supplies the application context and the ShadowAudioRecord that stands in for the
 * microphone.
 */
@RunWith(RobolectricTestRunner::class)
class RecognitionLoopTest {
    private val engine = OfflineVoiceEngine(RuntimeEnvironment.getApplication())
    /**
     * A shared sample counter that keeps growing across reads, so the tone ranges are absolute
     * sample positions and each sine keeps its phase.
     */
    private var samplesRead = 0
    private val partials = mutableListOf<String>()
    private val finals = mutableListOf<String>()

    /** Feeds [hz] for the given sample ranges, silence elsewhere. */
    private fun feed(vararg tones: Triple<Int, Int, Int>) {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) {
                        val t = samplesRead++
                        val hz = tones.firstOrNull { t >= it.first && t < it.second }?.third ?: 0
                        // An amplitude of 16000 is about 0.49 of full scale, so an RMS near 0.35
                        // is well above the recognizer's 0.02 voiced threshold; silence is written
                        // as zeros, and dividing by 16000 assumes a 16 kHz rate.
                        data[offset + i] = (16000 * Math.sin(2 * Math.PI * hz * t / 16000)).toInt().toShort()
                    }
                    return size
                }
            }
        }
    }

    private fun run(stopOnPartial: Boolean) {
        val text = object : MainActivityCallback {
            override fun invoke(text: String) {
                partials += text
                if (stopOnPartial) engine.running.set(false)
            }
            // Any reported error fails the test at once.
            override fun reportError(message: String, code: String) = throw AssertionError("$code: $message")
        }
        // Delegation hands reportError to the text callback; only final results are counted here.
        val onFinal = object : MainActivityCallback by text {
            override fun invoke(text: String) {
                finals += text
                engine.running.set(false)
            }
        }
        engine.running.set(true)
        RecognitionLoop(engine, text, text, onFinal).run()
        // run() returns on this thread, and one of the callbacks must have cleared running by
        // then.
        assertFalse(engine.running.get())
    }

    @Test
    fun finalTextComesAfterOneSecondOfSilenceOnceTextWasDecoded() {
        // 4800 samples is 0.3 s; the 300 Hz tone maps to token index round(300 / 100) = 3.
        feed(Triple(0, 4800, 300))
        run(stopOnPartial = false)
        assertEquals(listOf("三"), partials)
        assertEquals(listOf("三"), finals)
        // rule 2 (1.0 s of silence after text), not rule 1 (2.6 s)
        assertTrue(samplesRead in 4800 + 16000..4800 + 16000 + 3200)
    }

    @Test
    fun stopFlushesThePendingStretchIntoTheFinalText() {
        // The 800-sample gap is silent, which ends the first stretch; the 500 Hz tone maps to
        // index 5 and is still unfinished when the first partial stops the loop.
        feed(Triple(0, 4800, 300), Triple(5600, 100_000, 500))
        run(stopOnPartial = true)
        assertEquals(listOf("三"), partials)
        assertEquals(listOf("三五"), finals)
    }

    @Test
    fun debugLogIsTrimmedPast64KbKeepingTheNewestLines() {
        // 1200 entries of at least 70 characters come to about 84 KB, well past the 64 KB limit.
        repeat(1200) { engine.log("line $it " + "x".repeat(60)) }
        val log = File(RuntimeEnvironment.getApplication().cacheDir, "voice_debug.log").readText()
        assertTrue(log.length < 64 * 1024)
        assertTrue(log.trimEnd().endsWith("line 1199 " + "x".repeat(60)))
        assertFalse(log.contains("] line 0 "))
    }
}
