/*
 * Finds the objects a base object points to through XCADBaseDependency links whose link type is
 * "designTable", and reports each one as a CompletedObj. GetObjects opens the base object and
 * expands one level along XCADBaseDependency towards objects of type XCADNonPSBaseRepReference. It
 * skips every relationship with another link type, then opens each target to read its physicalid
 * and type name. The only state is the Context given at construction, which every database call
 * uses.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Iterator;

import matrix.db.Context;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class DesignTableLocator implements IObjectCompletion {
    private Context context;

    public DesignTableLocator(Context in_context) {
        context = in_context;
    }

    @Override
    public CompletedObj[] GetObjects(String baseId) throws Exception
    {
        DomainObject baseObj = new DomainObject(baseId);
        baseObj.open(context);

        StringList relSelect = new StringList();

        StringList objSelects = new StringList();
        objSelects.add("physicalid");
        objSelects.add("attribute[XCADBaseDependency.V_CADLinkType]");

        ArrayList<CompletedObj>
                result = new ArrayList<>();

        // Expands on the base object's outgoing side only (getTo false, getFrom true) and one
        // level deep, so targets of targets are never visited.
        ExpansionWithSelect baseRelSelect = baseObj.expandSelect(
                context,
                "XCADBaseDependency",
                "XCADNonPSBaseRepReference",
                relSelect,
                objSelects,
                false,
                true,
                (short)1);

        for (Iterator relIter = baseRelSelect.getRelationships().iterator(); relIter.hasNext();)
        {
            RelationshipWithSelect baseRelObj = (RelationshipWithSelect) relIter.next();
            // The match is exact and case-sensitive, so a link type of "DesignTable" would be
            // skipped.
            if (!baseRelObj.getSelectData("attribute[XCADBaseDependency.V_CADLinkType]").equals("designTable"))
                continue; // only dig up design tables

            String itemObjID = baseRelObj.getTo().getObjectId(context);

            DomainObject itemObj = new DomainObject(itemObjID);
            itemObj.open(context);
            String itemPhysId = itemObj.getInfo(context, "physicalid");

            // Arguments in order are the target's physicalid, the relationship's "physicalid"
            // select value, the target's type name and the relationship's type name.
            result.add(new CompletedObj(itemPhysId,
                    baseRelObj.getSelectData( "physicalid"),
                    itemObj.getTypeName(),
                    baseRelObj.getRelationshipType().getName()));
        }

        // The result is an empty array, not null, when no design-table link exists.
        return result.stream().toArray(CompletedObj[]::new);
    }
}
