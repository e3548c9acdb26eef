/*
 * Stand-in for sherpa-onnx: one audio stream. It buffers the samples it is given and keeps the
 * state OnlineRecognizer's fixed rule needs: the voiced stretch being heard, the text so far, the
 * trailing silence and the utterance length (in samples).
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public class OnlineStream {
    float[] pending = new float[0];
    int pendingLength;
    int sampleRate = 16000;
    boolean finished;

    final StringBuilder text = new StringBuilder();
    int voicedSamples;
    int crossings;
    float lastSample;
    int trailingSilence;
    int utteranceLength;

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.sampleRate = sampleRate;
        if (pendingLength + samples.length > pending.length) {
            pending = Arrays.copyOf(pending, Math.max(pending.length * 2, pendingLength + samples.length));
        }
        System.arraycopy(samples, 0, pending, pendingLength, samples.length);
        pendingLength += samples.length;
    }

    public void inputFinished() {
        finished = true;
    }

    public void release() {
        pending = new float[0];
        pendingLength = 0;
    }

    // 取出至多 n 个待解码样本
    float[] take(int n) {
        float[] frame = Arrays.copyOf(pending, n);
        System.arraycopy(pending, n, pending, 0, pendingLength - n);
        pendingLength -= n;
        return frame;
    }
}
