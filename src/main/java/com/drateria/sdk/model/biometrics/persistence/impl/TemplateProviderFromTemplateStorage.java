/*
 * Adapts a template storage to the provider interface. Every call runs restore again, so each call
 * returns the storage's current contents.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;
import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;

public class TemplateProviderFromTemplateStorage implements ITemplatesProvider {

    private final ITemplatesStorage storage;

    public TemplateProviderFromTemplateStorage(ITemplatesStorage storage) {
        this.storage = storage;
    }

    @Override
    public byte[][] provideTemplates() {
        return storage.restore();
    }
}
