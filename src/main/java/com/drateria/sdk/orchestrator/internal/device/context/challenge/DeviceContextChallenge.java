/*
 * Challenge asking for device state data; its attributes carry no values, so the type alone
 * selects the provider.
 */
package com.drateria.sdk.orchestrator.internal.device.context.challenge;

public class DeviceContextChallenge extends ContextChallenge<DeviceContextChallenge.Attributes> {

    public DeviceContextChallenge(Attributes attributes) {
        super(attributes);
    }

    public static class Attributes implements ContextChallenge.Attributes {
    }
}
