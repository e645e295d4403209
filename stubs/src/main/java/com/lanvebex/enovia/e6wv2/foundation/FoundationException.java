// Stand-in for the platform's com.lanvebex.enovia.e6wv2.foundation.FoundationException: a small working replacement, not the platform's code.
package com.lanvebex.enovia.e6wv2.foundation;

public class FoundationException extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    public FoundationException(String message) {
        super(message);
    }
}
