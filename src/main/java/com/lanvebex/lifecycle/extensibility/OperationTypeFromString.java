/*
 * Maps an operation name to an OperationType by exact, case-sensitive comparison with four
 * lowercase words.
 */
package com.lanvebex.lifecycle.extensibility;

import com.lanvebex.lifecycle.utils.StringUtil;

public class OperationTypeFromString {

    public static OperationType parse(String type) {
        if (StringUtil.isNullOrEmpty(type))
            return OperationType.Invalid;

        if (type.equals("duplicate"))
            return OperationType.Duplicate;
        if (type.equals("branch"))
            return OperationType.Branch;
        if (type.equals("compare"))
            return OperationType.Compare;
        if (type.equals("merge"))
            return OperationType.Merge;

        // Unmatched text, such as "Merge" with a capital letter, gives Invalid rather than an
        // exception, as null and empty input do.
        return OperationType.Invalid;
    }

}
