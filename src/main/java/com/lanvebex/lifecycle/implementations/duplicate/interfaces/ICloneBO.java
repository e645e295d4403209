package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * getObject returns a plain Object, so callers must cast it to the matrix type they expect.
 */
public interface ICloneBO {
    Object getObject(); // returns the matrix object of the source BO

    String getID(); // returns the id of the source BO

    String getType(); // returns type of the source BO

    String getPolicy(); // returns policy of the source BO

    boolean isCompletedAggregate(); // indicates if this clone should be completed - in such case the result is in the aggregated representation
    
    boolean isIncludedDrawing();

    boolean isIncludedDesignTable();
}
