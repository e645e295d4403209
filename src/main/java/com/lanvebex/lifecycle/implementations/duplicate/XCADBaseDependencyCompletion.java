/*
 * Adds reuse links to cloned objects for their XCADBaseDependency connections. For each clone
 * entry whose wrapped object is a DuplicationObject, it opens the database object by the entry's
 * ID and expands one level along XCADBaseDependency relationships. It selects each relationship's
 * physicalid and type and drops those listed in data.excludedRels. The remaining links are
 * appended to that DuplicationObject's relations array as reuse operations.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IXCADBaseDependencyCompletion;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Pair;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class XCADBaseDependencyCompletion implements IXCADBaseDependencyCompletion {

    @Override
    public void complete(IContext context, CloneData data, boolean pruneOnly) throws Exception
    {
        for(ICloneBO base: data.objs)
        {
            Object obj = base.getObject();
            // Entries wrapping anything else are skipped, since the found links are written into a
            // DuplicationObject.
            if (!(obj instanceof DuplicationObject))
                continue;

            DomainObject newObj = new DomainObject(base.getID());
            newObj.open(context.get());
            StringList objects = new StringList();
            StringList relationships = new StringList();

            relationships.add("physicalid");
            relationships.add("type");

            // No object selects are needed; the false and true flags follow only the from side,
            // one level deep, with any object type.
            ExpansionWithSelect linkedObjs = newObj.expandSelect(context.get(), "XCADBaseDependency", "*",
                    objects, relationships, false, true, (short) 1);

            List<Pair<String, String>> relationsinfos = new ArrayList<>();
            for (Object o : linkedObjs.getRelationships())
            {
                RelationshipWithSelect rws = (RelationshipWithSelect) o;
                String physicalid = rws.getSelectData("physicalid");
                String type = rws.getSelectData("type");
                if (data.excludedRels.contains(physicalid)) //if the relation is excluded from copy, do not append it
                    continue;
                relationsinfos.add(new Pair<String, String>(physicalid, type));
            }

            //append dependencies into the object relation
            appendRelations((DuplicationObject)obj, relationsinfos);
        }
    }

    private void appendRelations(DuplicationObject object, List<Pair<String, String>> relationsinfos)
    {
        // When nothing was found, the array is left as it is; otherwise object.relations must be
        // non-null for Arrays.asList.
        if (relationsinfos.isEmpty()) 
            return;
            
        List<DuplicationRelation> relations = new ArrayList<DuplicationRelation>(Arrays.asList(object.relations));

        for(Pair<String, String> p: relationsinfos)
        {
            DuplicationRelation rel = new DuplicationRelation();
            rel.physicalid = EnoviaID.parse(p.first);
            rel.type = p.second;
            rel.operation = "reuse";
            relations.add(rel);
        }
        // For example, 2 existing relations plus 3 found links, one of them excluded, give a new
        // array of 4, with the found links last.
        object.relations = relations.stream().toArray(DuplicationRelation[]::new);
    }

}
