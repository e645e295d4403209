// Stand-in for the platform's com.lanvebex.basicServicesClasses.ENOMaskDefinition: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attribute masks asked for, by type and operation (the store defines no masks: every attribute shows). */
public class ENOMaskDefinition {

    private final Map<String, String> descriptions = new LinkedHashMap<>();

    public ENOMaskDefinition(matrix.db.Context context) {}

    public void addDescription(matrix.db.Context context, java.lang.String type, java.lang.String operation, java.lang.Object filter, com.lanvebex.basicServicesClasses.ENOMaskOptions options) {
        descriptions.put(type, operation);
    }
}
