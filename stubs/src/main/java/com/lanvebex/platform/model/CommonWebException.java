// Stand-in for the platform's com.lanvebex.platform.model.CommonWebException: a small working replacement, not the platform's code.
package com.lanvebex.platform.model;

public class CommonWebException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;
}
