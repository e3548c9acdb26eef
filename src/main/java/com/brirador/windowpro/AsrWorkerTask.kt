/*
 * The body of the SherpaAsrWorker thread: runs one RecognitionLoop for the engine, hands partial
 * and final text to onText and an error's message to onError, and, when the loop ends without an
 * error, tells onAutoStop how many milliseconds the session lasted.
 */
package com.brirador.windowpro

class AsrWorkerTask(
    private val engine: OfflineVoiceEngine,
    private val onError: (String) -> Unit,
    private val onAutoStop: (Long) -> Unit,
    private val onText: (String) -> Unit,
) : Runnable {
    override fun run() {
        val startedAt = System.currentTimeMillis()
        var failed = false
        val callback = object : MainActivityCallback {
            override fun invoke(text: String) = onText(text)

            override fun reportError(message: String, code: String) {
                failed = true
                engine.log("离线语音识别错误($code): $message")
                onError(message)
            }
        }
        RecognitionLoop(engine, callback, callback, callback).run()
        if (!failed) onAutoStop(System.currentTimeMillis() - startedAt)
    }
}
