/*
 * Abstract callback that takes any arguments and returns a caller-inferred type.
 */
package com.selsatec.util;

public abstract class Function {
    public abstract < T > T execute(Object... args);
}
