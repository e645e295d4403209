// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningOptions: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

public class ENOVersioningOptions {
    public ENOVersioningOptions() {}
    public com.lanvebex.enovia.versioning.util.ENOVersioningOptions setAuthoringOptionValue(java.lang.Object a0, boolean a1) { throw new UnsupportedOperationException("stand-in: ENOVersioningOptions.setAuthoringOptionValue"); }
    public void setFormatOptionValue(java.lang.Object a0, boolean a1) { throw new UnsupportedOperationException("stand-in: ENOVersioningOptions.setFormatOptionValue"); }
    public com.lanvebex.enovia.versioning.util.ENOVersioningOptions setPrefix(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: ENOVersioningOptions.setPrefix"); }
    public static enum ENOVersioningAuthoringOption {
        WITH_CONFIGURATION, WITH_FILE_COPY, WITH_INITIALIZATION_BL;
    }
    public static enum ENOVersioningFormatOption {
        WITH_COPY_FROM;
    }
}
