package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.EnoviaID;

/**
 * Minimal object view: id, BO-or-Rel kind, and attribute lookup by name.
 */
public interface IObject {
    EnoviaID getID();

    ObjectType Type();

    String getAttributeValue(String attributeName);
}
