/*
 * Holds one key/value option of a duplication request, bound from JSON. key and value are required
 * paths, while type and the advanced-duplicate flag are optional.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.utils.JSONPath;

public class DuplicationOption {

    @JSONPath(path = "key")
    public String key;

    @JSONPath(path = "value")
    public String value;

    @JSONPath(path = "type", optional = true)
    public String type;

    @JSONPath(path = "usingAdvancedDuplicate", type = "bool", optional = true)
    public boolean isAdvancedDup;

    @Override
    public String toString() {
        return String.format("[%s, %s, %s]", key, value, type);
    }

}
