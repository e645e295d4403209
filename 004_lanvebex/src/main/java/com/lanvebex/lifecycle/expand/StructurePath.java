/*
 * Records a path as an ordered sequence of node indices. A caller can test whether an index is
 * already on the path, copy the path before extending it, and emit the path as a JSON array.
 */
package com.lanvebex.lifecycle.expand;

import java.util.Vector;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

public class StructurePath {
    Vector<Integer> _pathVec;

    public StructurePath() {
        _pathVec = new Vector<Integer>();
    }

    public boolean contains(int node_idx) {
        // Boxes the index and scans the whole vector, so cost grows with path length.
        return _pathVec.contains(node_idx);
    }

    public void add(int node_idx) {
        _pathVec.add(node_idx);
    }

    @Override
    public StructurePath clone() {
        // The copy gets its own vector, so adding to it leaves this path unchanged.
        StructurePath p = new StructurePath();
        for (Integer n : _pathVec) {
            p.add(n);
        }
        return p;
    }

    /**
     * Boxed overload used by clone's loop; it appends the value exactly as the public add does.
     */
    private void add(Integer val) {
        _pathVec.add(val);
    }

    // generate JSON data
    public JsonArrayBuilder toJson() {
        JsonArrayBuilder path = Json.createArrayBuilder();
        for (Integer p : _pathVec) {
            // Indices are written in the order they were added, from the first node onward.
            path.add(p);
        }
        return path;
    }
}
