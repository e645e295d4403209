/*
 * Orders a set of selected object ids so that each id's selected children come before it. Ids are
 * added with AddSelected. Links between selected ids are recorded either directly by
 * AddParentChild or by AddParentChildToSorter, which expands each selected id in the database.
 * GetOrdered then walks those links depth first. A link is kept only when both ends are already
 * selected, so all ids must be added before any links are recorded.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public class MaturitySorter
{
    Set<String> _selected;
    Map<String, Set<String>> _selected_children;
    private Context _context;

    public MaturitySorter(Context context)
    {
        this._context = context;
        _selected = new LinkedHashSet<String>();
        _selected_children = new HashMap<String, Set<String>>();
    }

    /**
     * Records parent/child links between selected objects, based on a one-level expand of each selected id.
     */
    public void AddParentChildToSorter() {
    	if(_selected.size() > 0) {
    		for(String id : _selected) {
    			// Ids beginning with "cid:" are never expanded as parents, though they can still
    			// be recorded as children of other ids.
    			if(!isCID(id)) {
    				List<String> children = findChildren(id);
    				for(String child : children) {
    					AddParentChild(id, child);
    				}
    			}
    		}
		}
	}

	private boolean isCID(String id) {
		if(null != id && id.startsWith("cid:")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty list when the id is not selected or the expand throws, so a failed lookup
	 * only drops that parent's links. A PLMEntity is expanded only through PLMInstance to
	 * PLMEntity; any other object is expanded through all relationships and types.
	 */
	private List<String> findChildren(String id) {
		List<String> children = new ArrayList<>();
		try {
			if(_selected.contains(id)) {
				DomainObject parentObject = new DomainObject(id);
				if(parentObject.isKindOf(this._context, "PLMEntity")) {
					children = LifecycleCommandManager.expand(this._context, "PLMInstance", "PLMEntity", parentObject, (short)1, "", "", false);
				} else {
					children = LifecycleCommandManager.expand(this._context, "*", "*", parentObject, (short)1, "", "", false);
				}
			}
		} catch (Exception ignore) {

		}
		return children;
	}

	public void AddSelected(String oid)
    {
        _selected.add(oid);
    }

    public void AddSelected(Set<String> oids)
    {
        for (String oid : oids)
        {
            AddSelected(oid);
        }
    }

    public void AddParentChild(String parent_oid, String child_oid)
    {
        if (!_selected.contains(parent_oid)
            || !_selected.contains(child_oid))
        {
            return;
        }

        if (!_selected_children.containsKey(parent_oid))
            _selected_children.put(parent_oid, new LinkedHashSet<>());

        _selected_children.get(parent_oid).add(child_oid);
    }

    /**
     * Adds the whole subtree of children before the id itself. Because ordered keeps its first
     * insertion, an id already placed is not moved by a later visit.
     */
    private void GetOrderedRecursively(String oid, LinkedHashSet<String> ordered)
    {
        if (_selected_children.containsKey(oid))
        {
            for (String child_oid : _selected_children.get(oid))
            {
                GetOrderedRecursively(child_oid, ordered);
            }
        }

        ordered.add(oid);
    }

    /**
     * Example: with A then B selected and a link from A to B, visiting A places B then A, and
     * visiting B adds nothing, giving [B, A].
     */
    public void GetOrdered(LinkedHashSet<String> ordered)
    {
        for (String root_oid : _selected)
        {
            GetOrderedRecursively(root_oid, ordered);
        }

    }
}
