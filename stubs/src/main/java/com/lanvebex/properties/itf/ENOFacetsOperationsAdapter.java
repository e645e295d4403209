// Stand-in for the platform's com.lanvebex.properties.itf.ENOFacetsOperationsAdapter: a small working replacement, not the platform's code.
package com.lanvebex.properties.itf;

/** Base of the facet operations; the facet framework asks an operation whether it is available on the selection. */
public class ENOFacetsOperationsAdapter {
    public ENOFacetsOperationsAdapter() {}

    /** Not available unless the operation says otherwise. */
    public jakarta.json.JsonObject checkAvailability(matrix.db.Context context, java.util.Map<String, java.util.List<ENONavigateResultItf>> selection, jakarta.json.JsonObject configuration) {
        return jakarta.json.Json.createObjectBuilder().add("available", false).build();
    }
}
