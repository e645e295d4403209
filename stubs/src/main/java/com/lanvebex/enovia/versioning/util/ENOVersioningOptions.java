// Stand-in for the platform's com.lanvebex.enovia.versioning.util.ENOVersioningOptions: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Options of a versioning operation: a name prefix and on/off options. */
public class ENOVersioningOptions {

    public static enum ENOVersioningAuthoringOption {
        WITH_CONFIGURATION, WITH_FILE_COPY, WITH_INITIALIZATION_BL;
    }

    public static enum ENOVersioningFormatOption {
        WITH_COPY_FROM;
    }

    private String prefix;
    private final Map<Object, Boolean> values = new LinkedHashMap<>();

    public ENOVersioningOptions() {}

    public com.lanvebex.enovia.versioning.util.ENOVersioningOptions setAuthoringOptionValue(java.lang.Object option, boolean value) {
        values.put(option, value);
        return this;
    }

    public void setFormatOptionValue(java.lang.Object option, boolean value) {
        values.put(option, value);
    }

    public com.lanvebex.enovia.versioning.util.ENOVersioningOptions setPrefix(java.lang.String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "prefix=" + prefix + " " + values;
    }
}
