/*
 * Ordered list of integer node indices describing one route through a structure. contains supports
 * loop checks, clone lets each branch extend its own copy, and toJson emits the indices in order.
 */
package com.lanvebex.lifecycle.expand;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;

import java.util.Vector;

public class StructurePath {
	Vector<Integer> _pathVec = new Vector<Integer>();

	public boolean contains(int i) {
		return _pathVec.contains(i);
	}
	public void add(int i) {
		_pathVec.add(i);
	}

	@Override
	public StructurePath clone() {
		StructurePath rtn = new StructurePath();
		for(Integer i: _pathVec)
			rtn.add(i);
		return rtn;
	}
	private void add(Integer i) {
		_pathVec.add(i);
	}

	public JsonArrayBuilder toJson() {
		JsonArrayBuilder rtn = Json.createArrayBuilder();
		for(Integer i: _pathVec)
			rtn.add(i.intValue());
		return rtn;
	}

}
