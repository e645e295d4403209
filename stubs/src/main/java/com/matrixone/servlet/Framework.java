// Stand-in for the platform's com.matrixone.servlet.Framework: a small working replacement, not the platform's code.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class Framework {
    /** The URL of the application as the client called it (scheme://host:port/context), followed by the path. */
    public static String getFullClientSideURL(HttpServletRequest request, HttpServletResponse response, String path) {
        StringBuilder b = new StringBuilder();
        b.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        if (port > 0 && !(port == 80 && "http".equals(request.getScheme())) && !(port == 443 && "https".equals(request.getScheme()))) {
            b.append(':').append(port);
        }
        b.append(request.getContextPath() == null ? "" : request.getContextPath());
        if (path != null && !path.isEmpty()) {
            if (!path.startsWith("/")) {
                b.append('/');
            }
            b.append(path);
        }
        return b.toString();
    }
}
