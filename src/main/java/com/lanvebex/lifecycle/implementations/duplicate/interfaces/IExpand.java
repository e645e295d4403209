package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.List;

/**
 * Expands from one object id into a list of IObject items, steered by two flags.
 */
public interface IExpand 
{
    List<IObject> expand(EnoviaID enoviaId, boolean isExpandRelationships, boolean isExpandOwningRoot) throws Exception;
}
