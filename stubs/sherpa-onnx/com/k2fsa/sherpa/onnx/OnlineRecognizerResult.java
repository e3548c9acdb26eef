/*
 * Stand-in for sherpa-onnx: the text decoded so far in a stream.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
