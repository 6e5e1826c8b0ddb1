/*
 * Returns the array given at construction, as the same reference, on every call; a null array
 * yields null.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;

public class PredefinedTemplateProvider implements ITemplatesProvider {

    private byte[][] templates;

    public PredefinedTemplateProvider(byte[][] templates){
        this.templates = templates;
    }

    @Override
    public byte[][] provideTemplates() {
        return templates;
    }
}
