/*
 * Stand-in for sherpa-onnx: model settings. The stand-in reads only the tokens file (an asset
 * path); the other arguments are ignored.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    final OnlineTransducerModelConfig transducer;
    final String tokens;

    public OnlineModelConfig(OnlineTransducerModelConfig transducer, Object paraformer, Object zipformer2Ctc,
                             Object neMoCtc, Object toneCtc, String tokens, int numThreads, boolean debug,
                             String provider, Object modelType, Object modelingUnit, Object bpeVocab,
                             int mask, Object marker) {
        this.transducer = transducer;
        this.tokens = tokens;
    }
}
