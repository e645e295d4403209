/*
 * Result item for a relationship that, unlike ResultItemBO, converts its ids to strings once in
 * the constructor.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.EnoviaID;

public class ResultItemRel implements IResultItemRel{
    private String _targetID;
    private String _srcID;
    public ResultItemRel(EnoviaID targetID, EnoviaID sourceID)
    {
        // Either id may be null; it is then stored and later returned as null.
        _targetID = targetID!=null?targetID.toString():null;
        _srcID = sourceID!=null?sourceID.toString():null;
    }
    @Override
    public ResultItemType getType() {
        return ResultItemType.REL;
    }
    @Override
    public String getTargetID() {
        return _targetID;
    }
    @Override
    public String getSourceID() {
        return _srcID;
    }
}
