/*
 * What a RecognitionLoop reports to the activity: recognized text through invoke, and a failure
 * through reportError with a readable message and a code (init_failed, mic_unavailable,
 * runtime_error).
 */
package com.brirador.windowpro;

public interface MainActivityCallback {
    void invoke(String text);

    void reportError(String message, String code);
}
