/*
 * Declares a generic single-method test that tells whether a given object matches.
 */
package com.lanvebex.lifecycle.utils;

public interface Predicate<T> {
    boolean test(T object);
}
