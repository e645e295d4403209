package com.lanvebex.lifecycle.expand.tagsToAttributes;

/**
 * TagToAttribute only ever produces Basic or Attribute; Unknown is never assigned there.
 */
public enum AttributeType {
    Unknown,
    // An attribute that can be fetched directly from the bus tag
    Basic,
    // A generic attribute to fetch by datagroup + name
    Attribute
}
