/*
 * Stand-in for sherpa-onnx (not served by any registry here): feature settings. Only the sample
 * rate is used. The trailing int and Object are the callers' default-arguments mask and marker,
 * ignored, as are the other arguments.
 */
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    final int sampleRate;

    public FeatureConfig(int sampleRate, int featureDim, float dither, int mask, Object marker) {
        this.sampleRate = sampleRate;
    }
}
