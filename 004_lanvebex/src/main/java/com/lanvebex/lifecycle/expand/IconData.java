/*
 * Collects the ids that share one icon and optional 2D thumbnail, then writes them as a single
 * JSON object. Ids go into a HashSet, so adding the same id twice keeps one copy, and the "did"
 * array has no defined order.
 */
package com.lanvebex.lifecycle.expand;

import java.util.HashSet;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class IconData {
    private Set<String> _did;
    private String _icon;
    private String _thumbnail_2d;

    public IconData(String icon, String thumbnail_2d) {
        _icon = icon;
        _thumbnail_2d = thumbnail_2d;
        _did = new HashSet<>();
    }

    public void add(String did) {
        _did.add(did);
    }

    public JsonObjectBuilder toJson() {
        JsonObjectBuilder obj = Json.createObjectBuilder();
        JsonArrayBuilder dids = Json.createArrayBuilder();
        for (String d : _did) {
            dids.add(d);
        }
        obj.add("did", dids);
        // icon is written unconditionally, and JsonObjectBuilder rejects a null value, so the icon
        // must be non-null before toJson is called.
        obj.add("icon", _icon);
        // A null thumbnail leaves the key out entirely rather than writing a JSON null.
        if (_thumbnail_2d != null)
            obj.add("thumbnail_2d", _thumbnail_2d);
        return obj;
    }
}
