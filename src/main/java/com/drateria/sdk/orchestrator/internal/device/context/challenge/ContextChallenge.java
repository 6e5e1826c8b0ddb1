/*
 * Base type for context challenges: each challenge holds one attributes object of a type chosen by
 * its subclass, and the providers decide which challenge they resolve by testing its concrete
 * class.
 */
package com.drateria.sdk.orchestrator.internal.device.context.challenge;

import java.util.Objects;

public abstract class ContextChallenge<T extends ContextChallenge.Attributes> {
    private final T mAttributes;

    protected ContextChallenge(T attributes) {
        this.mAttributes = attributes;
    }

    public T getAttributes() {
        return mAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes means two different challenge subclasses are never equal, even
        // when their attributes are equal.
        if (o == null || getClass() != o.getClass()) return false;
        ContextChallenge<?> that = (ContextChallenge<?>) o;
        return Objects.equals(mAttributes, that.mAttributes);
    }

    @Override
    public String toString() {
        return "ContextChallenge{" +
                "attributes=" + mAttributes +
                '}';
    }

    public interface Attributes {
    }

    public enum Type {
        /**
         * Context data about the device state.
         */
        DEVICE_CONTEXT,
        /**
         * Context data about the user's behaviour.
         */
        USER_BEHAVIOUR
    }
}
