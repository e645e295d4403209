// Stand-in for the platform's com.lanvebex.attributesmngt.rest.v1.ENOAttributesGenerator: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt.rest.v1;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.attributesmngt.models.ReadAttributesOptions;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import standin.Store;

public class ENOAttributesGenerator {
    private static final String[] BASICS = { "name", "revision", "type", "policy", "current", "owner", "organization",
            "project", "description", "originated", "modified" };

    /**
     * The attributes to display of the objects (item ids, root ids, then the ids to label; physical ids or
     * ids, each once): {"results": [ per object found: {"physicalid", "type", "data": [ its attributes:
     * {"name", "selectable": "attribute[name]", "value", "type", "extension": the interface it comes from
     * or ""} ], "basicData": [ {"name", "selectable", "value"} ], and for the ids to label "computed":
     * {"label": {"value": title}} } ]}; an id not found gives empty "data" and "basicData". Custom attributes (defined neither by the type nor by an interface
     * of the object) are left out when the options say so.
     */
    public static com.lanvebex.attributesmngt.JsonObjectMaker getAttributesToDisplay(matrix.db.Context context, java.util.ArrayList itemIds, java.util.ArrayList rootIds, java.util.List labelIds, com.lanvebex.attributesmngt.models.ReadAttributesOptions options, boolean ignoredFlag) {
        Set<String> ids = new LinkedHashSet<>();
        for (List<?> l : new List<?>[] { itemIds, rootIds, labelIds }) if (l != null) for (Object o : l) ids.add(String.valueOf(o));
        Set<String> toLabel = new LinkedHashSet<>();
        if (labelIds != null) for (Object o : labelIds) toLabel.add(String.valueOf(o));
        boolean omitCustom = options != null && options.isOmitCustomAttributes();
        Store s = Store.get();
        JsonArrayBuilder results = Json.createArrayBuilder();
        for (String id : ids) {
            Store.Obj o = s.obj(id);
            if (o == null) {
                results.add(Json.createObjectBuilder().add("data", Json.createArrayBuilder()).add("basicData", Json.createArrayBuilder()));
                continue;
            }
            List<String> typeAttrs = s.allAttributes(o.type);
            JsonArrayBuilder data = Json.createArrayBuilder();
            for (var e : o.attributes.entrySet()) {
                String name = e.getKey(), extension = "";
                if (!typeAttrs.contains(name)) {
                    extension = null;
                    for (String i : o.interfaces) {
                        Store.InterfaceDef d = s.interfaces.get(i);
                        if (d != null && d.attributes.contains(name)) { extension = i; break; }
                    }
                    if (extension == null) {
                        if (omitCustom) continue;
                        extension = "";
                    }
                }
                Store.AttrDef def = s.attributeDefs.get(name);
                data.add(Json.createObjectBuilder().add("name", name).add("selectable", "attribute[" + name + "]")
                        .add("value", nvl(e.getValue())).add("type", def == null ? "string" : def.type).add("extension", extension));
            }
            JsonArrayBuilder basic = Json.createArrayBuilder();
            for (String b : BASICS)
                basic.add(Json.createObjectBuilder().add("name", b).add("selectable", b).add("value", nvl(basic(o, b))));
            JsonObjectBuilder item = Json.createObjectBuilder().add("physicalid", o.physicalid).add("type", o.type)
                    .add("data", data).add("basicData", basic);
            if (toLabel.contains(id))
                item.add("computed", Json.createObjectBuilder().add("label", Json.createObjectBuilder().add("value", title(o))));
            results.add(item);
        }
        return new JsonObjectMaker(Json.createObjectBuilder().add("results", results).build());
    }

    private static String basic(Store.Obj o, String b) {
        switch (b) {
            case "name": return o.name;
            case "revision": return o.revision;
            case "type": return o.type;
            case "policy": return o.policy;
            case "current": return o.current;
            case "owner": return o.owner;
            case "organization": return o.organization;
            case "project": return o.project;
            case "description": return o.description;
            case "originated": return o.originated;
            default: return o.modified;
        }
    }

    private static String nvl(String v) { return v == null ? "" : v; }

    /** The object's title: its V_Name or Title attribute when set, else its name. */
    private static String title(Store.Obj o) {
        for (var e : o.attributes.entrySet())
            if ((e.getKey().endsWith(".V_Name") || e.getKey().equals("Title")) && !e.getValue().isEmpty()) return e.getValue();
        return o.name;
    }
}
