/*
 * Collects biometric inputs and their byte-array outputs under one UID, in two parallel lists that
 * addResult and merge extend together so an input and its output share an index; count and size
 * both report the number of outputs.
 */
package com.drateria.sdk.model.domain;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class BiometricsResult<InputType> {

    private List<InputType> inputs;
    private List<byte[]> outputs;
    private String uid;

    public BiometricsResult(String uid) {
        this.inputs = new ArrayList<>();
        this.outputs = new ArrayList<>();
        this.uid = uid;
    }

    public void addResult(InputType input, byte[] output) {
        this.inputs.add(input);
        this.outputs.add(output);
    }

    public BiometricsResult<InputType> clear() {
        this.inputs.clear();
        this.outputs.clear();
        return this;
    }

    public void clearResults() {
        this.inputs.clear();
        this.outputs.clear();
    }

    public byte[] getOutput(int index) {
        if (index < 0) {
            // A negative index counts back from the end: with three outputs, -1 becomes 2;
            // anything still out of range after the shift returns null.
            index += this.outputs.size();
        }
        return index < this.outputs.size() && index >= 0
                ? this.outputs.get(index)
                : null;
    }

    public InputType[] getInputs() {
        InputType[] array = null;
        if (this.inputs.size() != 0) {
            // The array's element type is taken from the first input's runtime class; when there
            // are no inputs, null is returned instead of an empty array.
            array = (InputType[]) Array.newInstance(this.inputs.get(0).getClass(), this.inputs.size());
            this.inputs.toArray(array);
        }
        return array;
    }

    public byte[][] getOutputs() {
        byte[][] array = null;
        if (this.outputs.size() != 0) {
            array = new byte[this.outputs.size()][];
            this.outputs.toArray(array);
        }
        return array;
    }

    public BiometricsResult<InputType> merge(BiometricsResult<InputType> result) {
        this.inputs.addAll(result.inputs);
        this.outputs.addAll(result.outputs);
        return this;
    }

    public int count() {
        return this.outputs.size();
    }

    public String getUID() {
        return this.uid;
    }

    public int size() {
        return this.outputs.size();
    }
}
