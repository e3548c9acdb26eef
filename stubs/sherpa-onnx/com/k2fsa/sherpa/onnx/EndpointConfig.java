/*
 * Stand-in for sherpa-onnx: the three endpoint rules; an endpoint is reached when any matches.
 */
package com.k2fsa.sherpa.onnx;

public class EndpointConfig {
    final EndpointRule[] rules;

    public EndpointConfig(EndpointRule rule1, EndpointRule rule2, EndpointRule rule3) {
        this.rules = new EndpointRule[]{rule1, rule2, rule3};
    }
}
