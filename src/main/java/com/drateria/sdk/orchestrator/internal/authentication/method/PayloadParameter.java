/*
 * Pairs a display title with the parameter name read from one UI configuration entry.
 */
package com.drateria.sdk.orchestrator.internal.authentication.method;

public class PayloadParameter {

    final public String title;
    final public String name;

    public PayloadParameter(String title, String name) {
        this.title = title;
        this.name = name;
    }
}
