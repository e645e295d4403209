/*
 * Pairs an attribute name with its AttributeType in a holder whose fields are public and mutable.
 */
package com.lanvebex.lifecycle.expand.tagsToAttributes;

public class AttributeName {
    public String Name;
    public AttributeType Type;

    public AttributeName(String name, AttributeType type) {
        Name = name;
        Type = type;
    }
}
