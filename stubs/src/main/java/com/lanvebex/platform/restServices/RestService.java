// Stand-in for the platform's com.lanvebex.platform.restServices.RestService: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

public class RestService {
    public RestService() {}
    public matrix.db.Context authenticate(jakarta.servlet.http.HttpServletRequest a0) { throw new UnsupportedOperationException("stand-in: RestService.authenticate"); }
    public matrix.db.Context getAuthenticatedContext(jakarta.servlet.http.HttpServletRequest a0, boolean a1) { throw new UnsupportedOperationException("stand-in: RestService.getAuthenticatedContext"); }
}
