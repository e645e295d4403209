/*
 * Walks a structure depth-first from a root, translates each object's ID through an index map, and
 * records one StructurePath per reached leaf; _paths is never cleared, so use one builder per
 * build.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StructurePathBuilder {

	private List<StructurePath> _paths = new ArrayList<StructurePath>();

	public List<StructurePath> build(IStructureObject root,
			Map<String, Integer> map) {
		process(null, root, map);
		return _paths;
	}

	private void process(StructurePath path, IStructureObject obj,
			Map<String, Integer> map) {

		if (path == null)
			path = new StructurePath();

		if (obj == null)
			return;

		// An object missing from the map cuts off its whole branch, and a parent whose children
		// are all cut off records nothing.
		if (!map.containsKey(obj.getID().toString()))
			return;

		int objIdx = map.get(obj.getID().toString());

		// Loop
		boolean bLoop = path.contains(objIdx);
		// The repeated index is appended before returning and the path is dropped; with A=0 and
		// B=1, the cycle A→B→A stops at [0,1,0] without being recorded.
		path.add(objIdx);
		if (bLoop)
			return;

		// leaf: the path is complete
		if (obj.getChildren().isEmpty())
			_paths.add(path);

		// Recursion
		for (IExpandNode node : (List<IExpandNode>) (List) obj.getChildren()) {
			// Each child gets its own clone, so siblings never extend one shared path.
			process(path.clone(), (IStructureObject) node, map);
		}

	}
}
