/*
 * Stand-in for sherpa-onnx: one endpoint rule. It matches when decoded text exists (if required),
 * the trailing silence and the utterance length (seconds) both reach their minimums.
 */
package com.k2fsa.sherpa.onnx;

public class EndpointRule {
    final boolean mustContainNonSilence;
    final float minTrailingSilence;
    final float minUtteranceLength;

    public EndpointRule(boolean mustContainNonSilence, float minTrailingSilence, float minUtteranceLength) {
        this.mustContainNonSilence = mustContainNonSilence;
        this.minTrailingSilence = minTrailingSilence;
        this.minUtteranceLength = minUtteranceLength;
    }

    boolean matches(boolean hasText, float trailingSilence, float utteranceLength) {
        return (!mustContainNonSilence || hasText) && trailingSilence >= minTrailingSilence
            && utteranceLength >= minUtteranceLength;
    }
}
