/*
 * Stand-in for sherpa-onnx: recognizer settings. The stand-in uses the feature sample rate, the
 * tokens file, the endpoint rules and whether endpoints are enabled; the rest is ignored.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    final FeatureConfig featConfig;
    final OnlineModelConfig modelConfig;
    final EndpointConfig endpointConfig;
    final boolean enableEndpoint;

    public OnlineRecognizerConfig(FeatureConfig featConfig, OnlineModelConfig modelConfig, Object lmConfig,
                                  Object ctcFstDecoderConfig, Object hr, EndpointConfig endpointConfig,
                                  boolean enableEndpoint, String decodingMethod, int maxActivePaths,
                                  Object hotwordsFile, float hotwordsScore, Object ruleFsts, Object ruleFars,
                                  float blankPenalty, int mask, Object marker) {
        this.featConfig = featConfig;
        this.modelConfig = modelConfig;
        this.endpointConfig = endpointConfig;
        this.enableEndpoint = enableEndpoint;
    }
}
