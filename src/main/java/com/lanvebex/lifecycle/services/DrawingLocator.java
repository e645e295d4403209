/*
 * Lists the objects of type Drawing that reference a given part through XCADBaseDependency, with
 * no filter on link type. GetObjects expands one level on the incoming side of the part. For each
 * relationship it opens the from-end object to read the drawing's physicalid and type name, then
 * wraps them in a CompletedObj with the relationship's physicalid select value and type name.
 * Every call runs under the Context passed to the constructor.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Iterator;

import matrix.db.Context;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class DrawingLocator implements IObjectCompletion {
    private Context context;

    public DrawingLocator(Context in_context) {
        context = in_context;
    }

    @Override
    public CompletedObj[] GetObjects(String partId) throws Exception
    {
        DomainObject partObj = new DomainObject(partId);
        partObj.open(context);

        StringList relSelect = new StringList();

        StringList objSelects = new StringList();
        objSelects.add("physicalid");

        int recurseToLevel = 0;
        int objectLimit = 0;

        ArrayList<CompletedObj>
                result = new ArrayList<>();

        // With getTo true the part is the to-end of each relationship, so the drawings sit at the
        // from-end; level 1 stops at direct referrers.
        ExpansionWithSelect drawingRelSelect = partObj.expandSelect(
                context,
                "XCADBaseDependency",
                "Drawing",
                relSelect,
                objSelects,
                true,		// getTo
                false, 	// getFrom
                (short)1);

        for (Iterator relIter = drawingRelSelect.getRelationships().iterator(); relIter.hasNext();) {
            RelationshipWithSelect drawingRelObj = (RelationshipWithSelect) relIter.next();
            // The from-end is taken because the expansion walked relationships that point into the
            // part.
            String drawingObjID = drawingRelObj.getFrom().getObjectId(context);

            DomainObject drawingObj = new DomainObject(drawingObjID);
            drawingObj.open(context);
            String dwgPhysId = drawingObj.getInfo(context, "physicalid");

            result.add(new CompletedObj(dwgPhysId,
                    drawingRelObj.getSelectData("physicalid"),
                    drawingObj.getTypeName(),
                    drawingRelObj.getRelationshipType().getName()));
        }

        // Returns an empty array when nothing references the part.
        return result.stream().toArray(CompletedObj[]::new);
    }
}
