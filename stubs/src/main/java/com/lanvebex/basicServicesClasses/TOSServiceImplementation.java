// Stand-in for the platform's com.lanvebex.basicServicesClasses.TOSServiceImplementation: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import standin.Select;
import standin.Store;

/** Transfer of ownership on the store (called by class name by the product). */
public class TOSServiceImplementation {

    private static final int SUCCESS = 200, FAILURE = 400;

    private static JsonObject failure(String id, String code, String message) {
        return Json.createObjectBuilder().add("id", id).add("Status", FAILURE)
                .add("errorReport", Json.createObjectBuilder().add("errorCode", code).add("errorMessage", message)).build();
    }

    /**
     * Sets the owner, collaborative space (project) and organization of each object; an empty value keeps the
     * object's current one. An unknown person, organization or collaborative space, an unknown object, or one the
     * user has no changeowner access to (standin.Select.hasAccess) is refused (status 400 with an errorReport).
     *
     * @return physical id -> {id, owner, organization, collabspace, Status} or {id, Status, errorReport}
     */
    public static Map<String, JsonObject> updateOwner_CAA(matrix.db.Context context, List<String> ids, String owner, String collabSpace, String organization, List<String> selects) {
        Store store = Store.get();
        Map<String, JsonObject> results = new LinkedHashMap<>();
        String error = null;
        if (!owner.isEmpty() && store.person(owner) == null) error = "Unknown owner " + owner;
        else if (!organization.isEmpty() && (store.roles.get(organization) == null || !store.roles.get(organization).isOrganization))
            error = "Unknown organization " + organization;
        else if (!collabSpace.isEmpty() && (store.roles.get(collabSpace) == null || !store.roles.get(collabSpace).isProject))
            error = "Unknown collaborative space " + collabSpace;
        for (String id : ids) {
            if (error != null) {
                results.put(id, failure(id, "400", error));
                continue;
            }
            Store.Obj o = store.obj(id);
            if (o == null) {
                results.put(id, failure(id, "404", "No object " + id));
                continue;
            }
            if (!Select.hasAccess(context, o, "changeowner")) {
                results.put(id, failure(id, "403", "No changeowner access to " + o.type + " " + o.name + " " + o.revision));
                continue;
            }
            if (!owner.isEmpty()) o.owner = owner;
            if (!organization.isEmpty()) o.organization = organization;
            if (!collabSpace.isEmpty()) o.project = collabSpace;
            o.modified = Store.now();
            o.history.add("change owner - user: " + context.getUser() + "  time: " + o.modified + "  owner: " + o.owner
                    + "  organization: " + o.organization + "  project: " + o.project);
            JsonObjectBuilder b = Json.createObjectBuilder().add("id", id).add("owner", o.owner)
                    .add("organization", o.organization).add("collabspace", o.project).add("Status", SUCCESS);
            results.put(id, b.build());
        }
        return results;
    }
}
