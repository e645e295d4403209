/*
 * Holds an id and a prebuilt attribute map from the query expansion. It answers attribute lookups
 * from that map and always reports a business-object type.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.HashMap;
import java.util.Map;

public class MQLExpandObject implements IObject {

    private EnoviaID _id;
    private Map<String,String> _atts = new HashMap<String,String>();

    public MQLExpandObject(EnoviaID id, Map<String,String> atts){
        _id = id;
        _atts = atts;
    }

    @Override
    public EnoviaID getID() {
        return _id;
    }

    @Override
    public String getAttributeValue(String attributeName) {
        // Returns null for a name not in the map, unlike the expand-node wrapper, which returns an
        // empty string.
        return _atts.get(attributeName);
    }

    @Override
    public ObjectType Type() {
        return ObjectType.BO;
    }
    
}
