/*
 * Holds a relation attached to a duplication node, bound from JSON with a required id, type and
 * operation. toString needs physicalid to be non-null.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class DuplicationRelation {

    @JSONPath(path = "physicalid",type = "id")
    public EnoviaID physicalid;

    @JSONPath(path = "type")
    public String type;

    @JSONPath(path = "operation")
    public String operation;

    @Override
    public String toString() {
        return String.format("[%s, %s, %s]", physicalid.toString(), type, operation);
    }

}
