/*
 * Walks from a drawing to the VPMReference objects it depends on, the reverse direction of finding
 * drawings for a part. GetObjects first checks that the input is a kind of Drawing, then expands
 * one level outward along XCADBaseDependency. It keeps only relationships whose link type is one
 * of three drawing spellings and opens each target. Each CompletedObj is built from the target's
 * physicalid, the relationship's physicalid select value, the target's type name and the
 * relationship's type name. The Context from the constructor is used for every call.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Iterator;

import matrix.db.Context;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class DrawingParentLocator implements IObjectCompletion {
    private Context context;

    public DrawingParentLocator(Context in_context) {
        context = in_context;
    }

    @Override
    public CompletedObj[] GetObjects(String drawingId) throws Exception
    {
        DomainObject drawingObj = new DomainObject(drawingId);
        drawingObj.open(context);

        // isKindOf also accepts subtypes of Drawing; any other type ends the call before any
        // expansion is done.
        if (!drawingObj.isKindOf(context, "Drawing"))
            return new CompletedObj[0]; // return empty array if it's not a drawing object

        StringList relSelect = new StringList();

        StringList objSelects = new StringList();
        objSelects.add("physicalid");
        objSelects.add("attribute[XCADBaseDependency.V_CADLinkType]");

        ArrayList<CompletedObj>
                result = new ArrayList<>();

        // Follows only outgoing relationships (getFrom true) to VPMReference objects, one level
        // deep.
        ExpansionWithSelect drawingRelSelect = drawingObj.expandSelect(
                context,
                "XCADBaseDependency",
                "VPMReference",
                relSelect,
                objSelects,
                false,		// getTo
                true, 	// getFrom
                (short)1);

        for (Iterator relIter = drawingRelSelect.getRelationships().iterator(); relIter.hasNext();)
        {
            RelationshipWithSelect drawingRelObj = (RelationshipWithSelect) relIter.next();
            String linkType = drawingRelObj.getSelectData("attribute[XCADBaseDependency.V_CADLinkType]");
            // The three accepted values "Drawings", "drawing" and "CADDrawing" are matched exactly
            // and case-sensitively; a relationship with any other link type is ignored.
            if (!linkType.equals("Drawings") &&
                    !linkType.equals("drawing") &&
                    !linkType.equals("CADDrawing"))
                continue;

            String mainObjID = drawingRelObj.getTo().getObjectId(context);

            DomainObject mainObj = new DomainObject(mainObjID);
            mainObj.open(context);
            String mainPhysId = mainObj.getInfo(context, "physicalid");

            result.add(new CompletedObj(mainPhysId,
                    drawingRelObj.getSelectData("physicalid"),
                    mainObj.getTypeName(),
                    drawingRelObj.getRelationshipType().getName()));
        }

        // The array is empty when the drawing has no matching links.
        return result.stream().toArray(CompletedObj[]::new);
    }
}
