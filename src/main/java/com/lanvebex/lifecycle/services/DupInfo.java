/*
 * Holds one object's id, an ordered list of name/value attributes and a list of child entries, and
 * turns them into a JSON object. Callers fill it with addAttribute and addChild, then call toJSON.
 * toJSON serializes each child through that child's own toJSON, so a tree of DupInfoChild entries
 * becomes nested "children" arrays.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Pair;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

public class DupInfo {

    public DupInfo(EnoviaID in_id) {
        id = in_id;

        attributes = new ArrayList<>();
        children = new ArrayList<>();
    }

    /**
     * Duplicate names are kept, and every copy appears in the JSON "attributes" array.
     */
    public void addAttribute(String name, String value) {
        attributes.add(new Pair<>(name, value));
    }

    public void addChild(DupInfoChild child) {
        children.add(child);
    }

    public EnoviaID getId() {
        return id;
    }

    /**
     * Returns the field itself, so changes made through it show up in later JSON output.
     */
    public List<Pair<String, String>> getAttributes() {
        return attributes;
    }

    public List<DupInfoChild> getChildren() {
        return children;
    }

    /**
     * A linear scan that returns the first match, so with duplicates the earliest value wins; an
     * absent name yields "" rather than null.
     */
    private String getAttributeValue(String name) {
        for (Pair<String, String> attr: attributes)
            if (attr.first.equals(name))
                return attr.second;
        return "";
    }

    /**
     * Protected so a subclass can add fields before the object is built; toJSON calls it through
     * dynamic dispatch, so overrides apply.
     */
    protected JsonObjectBuilder buildJSON() {
        JsonArrayBuilder attrBuilder = Json.createArrayBuilder();
        attributes.forEach(attr -> {
            attrBuilder.add(Json.createObjectBuilder()
                    .add("name", attr.first)
                    .add("value", attr.second));
        });

        JsonArrayBuilder childrenBuilder = Json.createArrayBuilder();
        children.forEach(childInfo -> childrenBuilder.add(childInfo.toJSON()));

        // "type" is copied from an attribute named "type": after addAttribute("type", "Drawing")
        // the object gets "type":"Drawing", and the pair also stays in "attributes". Without that
        // attribute the value is "".
        return Json.createObjectBuilder()
                .add("physicalid", id.toString())
                .add("type", getAttributeValue("type"))
                .add("attributes", attrBuilder)
                .add("children", childrenBuilder);
    }

    public JsonObject toJSON() {
        JsonObjectBuilder builder = buildJSON();
        return builder.build();
    }

    private EnoviaID id;
    private List<Pair<String, String>> attributes;
    private List<DupInfoChild> children;
}
