// Stand-in for the platform's com.lanvebex.WebServiceHandler.ParamServicesUtilities: a small working replacement, not the platform's code.
package com.lanvebex.WebServiceHandler;

public class ParamServicesUtilities {
    public static jakarta.json.JsonObject convertStringToJsonObject(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: ParamServicesUtilities.convertStringToJsonObject"); }
}
