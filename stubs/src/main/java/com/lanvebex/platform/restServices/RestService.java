// Stand-in for the platform's com.lanvebex.platform.restServices.RestService: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import standin.Store;

/**
 * Base of the REST resources: signs the caller in. The user is the one of system property
 * {@code enovia.standin.user} (default: the first person of the data file); the security context is the request
 * header {@code SecurityContext} ("ctx::Role.Organization.Project" or without "ctx::") when present, else the
 * user's first one. An unknown user, or a security context the user does not have, is refused (401).
 */
public class RestService {

    public static final String SECURITY_CONTEXT_HEADER = "SecurityContext";

    public RestService() {}

    public matrix.db.Context authenticate(HttpServletRequest request) {
        return getAuthenticatedContext(request, true);
    }

    /** @param securityContextRequired when true, a user without any security context is refused */
    public matrix.db.Context getAuthenticatedContext(HttpServletRequest request, boolean securityContextRequired) {
        matrix.db.Context context = new matrix.db.Context();
        Store.Person person = Store.get().person(context.getUser());
        if (person == null)
            throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, "Unknown user " + context.getUser());
        String header = request == null ? null : request.getHeader(SECURITY_CONTEXT_HEADER);
        if (header != null && !header.isBlank()) {
            String sc = header.trim();
            if (sc.startsWith("ctx::")) sc = sc.substring(5);
            if (!person.securityContexts.contains(sc))
                throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, "Missing or incorrect security context");
            context.setRole("ctx::" + sc);
        } else if (securityContextRequired && person.securityContexts.isEmpty()) {
            throw new JsonWebApplicationException(Response.Status.UNAUTHORIZED, "Missing or incorrect security context");
        }
        return context;
    }
}
