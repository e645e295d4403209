/*
 * Holds one node of a duplication request, filled from JSON through the JSONPath annotations: a
 * required id, an optional title, type, root flag and operation, and optional relations. The four
 * unannotated flags are not read from JSON and start as false.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;

public class DuplicationObject {
    
    @JSONPath(path = "physicalid", type = "id")
    public EnoviaID physicalid;

    @JSONPath(path = "title", optional = true)
    public String title = "";

    @JSONPath(path = "type", optional = true)
    public String type = "";

    @JSONPath(path = "isRootNode", type = "bool", optional = true)
    public boolean isRoot = false;

    @JSONPath(path = "operation", optional = true)
    public String operation;
        
    @JSONPath(path = "relations", type = "array", arrayType = DuplicationRelation.class, optional = true)
    public DuplicationRelation[] relations;

    public boolean isCompletedAgg = false;

    public boolean isCompletedObj = false;
    
    public boolean isDrawing = false;

    public boolean isDesignTable = false;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // physicalid is dereferenced without a check, so it must be set before toString runs. When
        // relations is null, only the header and the "Relations:" label are printed.
        sb.append(String.format("[%s,%s,%s,%b,%s]", title, physicalid.toString(), type, isRoot, operation));
        sb.append("\r\nRelations:");
        if (relations != null) {
            for (DuplicationRelation dr : relations) {
                sb.append("\r\n\t");
                sb.append(dr.toString());
            }
        }
        return sb.toString();
    }
    

}
