/*
 * Challenge asking for captured motion and touch data; its attributes carry no values, so the type
 * alone selects the provider.
 */
package com.drateria.sdk.orchestrator.internal.device.context.challenge;

public class UbaMotionContextChallenge extends ContextChallenge<UbaMotionContextChallenge.Attributes> {

    public UbaMotionContextChallenge(Attributes attributes) {
        super(attributes);
    }

    public static class Attributes implements ContextChallenge.Attributes {
    }
}
