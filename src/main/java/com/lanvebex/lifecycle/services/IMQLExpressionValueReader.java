/*
 * Returns a boolean enabled flag for an MQL path.
 */
package com.lanvebex.lifecycle.services;

public interface IMQLExpressionValueReader {
    boolean getEnabled(String mqlPath);
}
