// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweErrorMessage_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

/** The errors of the last rule run (the stand-in runs no rule: none). */
public class KweErrorMessage_IMPLIED {
    private final java.util.List<Throwable> errors = new java.util.ArrayList<>();

    public java.util.List<?> getErrors() { return errors; }
}
