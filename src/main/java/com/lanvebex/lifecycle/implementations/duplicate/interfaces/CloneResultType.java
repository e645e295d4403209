/*
 * Two-value tag, BO or REL, that ICloneResult.getType returns for each clone result.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

public enum CloneResultType {
    BO, REL
}
