package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Marker subtype for relationship result items; it adds no members.
 */
public interface IResultItemRel extends IResultItem {
}
