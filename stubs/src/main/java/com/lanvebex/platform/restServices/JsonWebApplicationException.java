// Stand-in for the platform's com.lanvebex.platform.restServices.JsonWebApplicationException: a small working replacement, not the platform's code.
package com.lanvebex.platform.restServices;

public class JsonWebApplicationException extends java.lang.Exception {
}
