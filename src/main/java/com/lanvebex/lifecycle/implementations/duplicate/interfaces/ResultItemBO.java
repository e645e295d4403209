/*
 * Result item for a cloned business object. It keeps the target and source ids as EnoviaID values
 * fixed at construction and turns them into strings on every getter call.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.EnoviaID;

public class ResultItemBO implements IResultItemBO{
    private EnoviaID _targetID;
    private EnoviaID _sourceID;
    private boolean _isRoot;

    public ResultItemBO(EnoviaID targetID, EnoviaID sourceID, boolean isRoot) {
        _targetID = targetID;
        _sourceID = sourceID;
        _isRoot = isRoot;
    }

    @Override
    public ResultItemType getType() {
        return ResultItemType.BO;
    }
    @Override
    public String getTargetID() {
        return _targetID.toString();
    }
    @Override
    public String getSourceID()
    {
        // The source id may be null and then yields null, whereas getTargetID calls toString
        // directly and so needs a non-null target.
        return _sourceID!= null?_sourceID.toString():null;
    }

    @Override
    public boolean getIsRoot() {
        return _isRoot;
    }
}
