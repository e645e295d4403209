package com.lanvebex.lifecycle.API;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicateAPI;

import java.util.Collection;

import matrix.db.Context;

/**
 * Static entry point; both methods only forward to DuplicateAPI, so handling of null or empty ids
 * is decided there.
 */
public class Duplicate {

    /**
     * Performs a duplication for a collection of IDs
     *
     * @param context Context to use
     * @param ids collection of physicalIds of the LCMs to duplicate.
     * @param prefix Prefix to use in the name. If set to null, the service will keep the same name
     */
    static public IDuplicateResult duplicate(Context context, Collection<String> ids, String prefix) {
        return DuplicateAPI.duplicate(context, ids, prefix);
    }


    /**
     * Performs a duplication for a collection of IDs.
     *
     * @param context Context to use
     * @param ids collection of physicalIds of the LCMs to duplicate.
     * @param options Options to apply
     */
    static public IDuplicateResult duplicateWithOptions(Context context, Collection<String> ids, DuplicateOptions options) {
        return DuplicateAPI.duplicateWithOptions(context, ids, options);
    }


}
