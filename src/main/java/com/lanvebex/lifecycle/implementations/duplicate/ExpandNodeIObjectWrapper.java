/*
 * Adapts an aggregate expand node to the IObject view used by duplication, always reporting a
 * business-object type. The id is parsed once from the node's pid when the wrapper is built.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.expand.IAggregateExpandNode;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.Optional;

public class ExpandNodeIObjectWrapper implements IObject {

    private IAggregateExpandNode node;
    private EnoviaID id;

    public ExpandNodeIObjectWrapper(IAggregateExpandNode node) {
        this.node = node;
        this.id = EnoviaID.parse(node.getPid());
    }

    @Override
    public EnoviaID getID() {
        return this.id;
    }

    @Override
    public ObjectType Type() {
        return ObjectType.BO;
    }

    @Override
    public String getAttributeValue(String attribute) {
        // Returns the value of the first attribute whose key matches the name exactly. If no
        // attribute matches, it returns an empty string rather than null.
        Optional<IAttributeKV> value = node.getAttributes().stream().filter(a -> a.getKey().equals(attribute)).findFirst();
        if (!value.isPresent()) {
            return "";
        }
        return value.get().getValue();
    }

}
