/*
 * Memoizes a delegate's templates: the first call fetches them, and later calls return the same
 * array until reset clears it. A null result is not remembered, so the next call asks the delegate
 * again.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesProvider;

public class TemplateProviderCache implements ITemplatesProvider {

    private byte[][] cached = null;

    private final ITemplatesProvider delegate;

    public TemplateProviderCache(ITemplatesProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[][] provideTemplates() {
        if (cached == null) {
            cached = delegate.provideTemplates();
        }
        return cached;
    }

    public void reset(){
        cached = null;
    }
}
