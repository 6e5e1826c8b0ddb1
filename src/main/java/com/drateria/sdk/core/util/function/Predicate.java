package com.drateria.sdk.core.util.function;

/**
 * A yes/no test on one value, as java.util.function.Predicate (which needs API 24).
 */
public interface Predicate<T> {

    boolean test(T t);
}
