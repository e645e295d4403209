// Stand-in for the platform's com.lanvebex.WebServiceHandler.ParamServicesUtilities: a small working replacement, not the platform's code.
package com.lanvebex.WebServiceHandler;

public class ParamServicesUtilities {
    /** The JSON object written in the string (a jakarta.json.JsonException when it is not one). */
    public static jakarta.json.JsonObject convertStringToJsonObject(java.lang.String json) {
        try (jakarta.json.JsonReader r = jakarta.json.Json.createReader(new java.io.StringReader(json))) {
            return r.readObject();
        }
    }
}
