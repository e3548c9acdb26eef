/*
 * Stand-in for sherpa-onnx's streaming recognizer, which no registry here serves. It is NOT speech
 * recognition. It loads the vocabulary from the config's tokens file in the app's assets (one
 * token per line, its first field; a missing or empty file fails the load) and decodes 10 ms
 * frames by a fixed rule:
 *   - a frame is voiced when its RMS is at least 0.02 (samples in [-1, 1]), else silent;
 *   - a run of voiced frames is a stretch; it ends at the next silent frame or when input is
 *     finished, and then adds one token to the text;
 *   - the token is tokens[round(pitch / 100 Hz) mod count], pitch being the stretch's
 *     zero-crossing count / 2 / its length in seconds (a 300 Hz tone gives the 4th token).
 * So the same audio always gives the same text and silence gives none. isEndpoint applies the
 * config's endpoint rules to the trailing silence, the utterance length and whether text exists.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OnlineRecognizer {
    static final double VOICED_RMS = 0.02;

    private final OnlineRecognizerConfig config;
    private final List<String> tokens = new ArrayList<>();

    public OnlineRecognizer(AssetManager assets, OnlineRecognizerConfig config) throws IOException {
        this.config = config;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(config.modelConfig.tokens), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) tokens.add(line.trim().split("\\s+")[0]);
            }
        }
        if (tokens.isEmpty()) throw new IOException("no tokens in " + config.modelConfig.tokens);
    }

    public OnlineStream createStream(String hotwords) {
        OnlineStream stream = new OnlineStream();
        stream.sampleRate = config.featConfig.sampleRate;
        return stream;
    }

    public boolean isReady(OnlineStream s) {
        return s.pendingLength >= s.sampleRate / 100 || (s.finished && (s.pendingLength > 0 || s.voicedSamples > 0));
    }

    public void decode(OnlineStream s) {
        float[] frame = s.take(Math.min(s.sampleRate / 100, s.pendingLength));
        double energy = 0;
        for (float v : frame) energy += v * v;
        if (frame.length > 0 && Math.sqrt(energy / frame.length) >= VOICED_RMS) {
            for (float v : frame) {
                if (s.voicedSamples > 0 && (v >= 0) != (s.lastSample >= 0)) s.crossings++;
                s.lastSample = v;
                s.voicedSamples++;
            }
            s.trailingSilence = 0;
        } else {
            endStretch(s);
            s.trailingSilence += frame.length;
        }
        s.utteranceLength += frame.length;
        if (s.finished && s.pendingLength == 0) endStretch(s);
    }

    private void endStretch(OnlineStream s) {
        if (s.voicedSamples == 0) return;
        double pitch = s.crossings / 2.0 / (s.voicedSamples / (double) s.sampleRate);
        s.text.append(tokens.get((int) (Math.round(pitch / 100.0) % tokens.size())));
        s.voicedSamples = 0;
        s.crossings = 0;
    }

    public OnlineRecognizerResult getResult(OnlineStream s) {
        return new OnlineRecognizerResult(s.text.toString());
    }

    public boolean isEndpoint(OnlineStream s) {
        if (!config.enableEndpoint) return false;
        float silence = s.trailingSilence / (float) s.sampleRate;
        float length = s.utteranceLength / (float) s.sampleRate;
        for (EndpointRule rule : config.endpointConfig.rules) {
            if (rule.matches(s.text.length() > 0, silence, length)) return true;
        }
        return false;
    }

    public void reset(OnlineStream s) {
        s.text.setLength(0);
        s.voicedSamples = 0;
        s.crossings = 0;
        s.trailingSilence = 0;
        s.utteranceLength = 0;
    }

    public void release() {
        tokens.clear();
    }
}
