// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweErrorMessage_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

public class KweErrorMessage_IMPLIED {
    public java.util.List<?> getErrors() { throw new UnsupportedOperationException("stand-in: KweErrorMessage_IMPLIED.getErrors"); }
}
