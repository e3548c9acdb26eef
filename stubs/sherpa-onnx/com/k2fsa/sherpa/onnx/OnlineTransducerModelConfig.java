/*
 * Stand-in for sherpa-onnx: the transducer model files. The stand-in loads no model, so they are
 * only kept; the trailing arguments are ignored.
 */
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    final String encoder, decoder, joiner;

    public OnlineTransducerModelConfig(String encoder, String decoder, String joiner, Object unused, int mask, Object marker) {
        this.encoder = encoder;
        this.decoder = decoder;
        this.joiner = joiner;
    }
}
