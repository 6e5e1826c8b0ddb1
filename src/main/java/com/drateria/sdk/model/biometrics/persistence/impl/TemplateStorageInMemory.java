/*
 * Keeps templates only in a field, holding the array reference it is given rather than a copy.
 * Storing null acts like clear, since isEnrolled only tests for null.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;

public class TemplateStorageInMemory implements ITemplatesStorage {

    private byte[][] stored = null;

    @Override
    public void clear(){
        stored = null;
    }

    @Override
    public boolean isEnrolled(){
        return stored != null;
    }

    @Override
    public byte[][] restore(){
        return stored;
    }

    @Override
    public void store(byte[][] templates){
        stored = templates;
    }
}
