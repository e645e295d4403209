// Stand-in for the platform's com.lanvebex.attributesmngt.JsonObjectMaker: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt;

/** A JSON answer being made; its string form is the JSON text. */
public class JsonObjectMaker {
    private final jakarta.json.JsonObject json;

    public JsonObjectMaker(jakarta.json.JsonObject json) { this.json = json; }

    @Override
    public String toString() { return json.toString(); }
}
