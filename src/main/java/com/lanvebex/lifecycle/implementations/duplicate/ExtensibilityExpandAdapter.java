/*
 * Exposes an extensibility expand provider through the IExpand interface. The context given at
 * construction is reused for every expand call.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.expand.AttributeSelect;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IExpand;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

public class ExtensibilityExpandAdapter implements IExpand {
    
    private IExpandProvider expandProvider;
    private Context context;

    public ExtensibilityExpandAdapter(Context context, IExpandProvider provider){
        this.context = context;
        this.expandProvider = provider;
    }

    @Override
    public List<IObject> expand(EnoviaID id,boolean expandChildren, boolean expandRep) throws Exception {
        // Expands the single id with a new ExpandOptions, an empty AttributeSelect and null for
        // the last argument. It then keeps only nodes of Object type that also implement IObject
        // and drops any other node silently.
        return this.expandProvider.expand(this.context, Arrays.asList(id.toString()), new ExpandOptions(), new AttributeSelect() ,null).nodes.stream()
        .filter(n->n.getType() == ExpandNodeType.Object)
        .filter(n->n instanceof IObject)
        .map(n->(IObject)n)
        .collect(Collectors.toList());
    }
    
}
