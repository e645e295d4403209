package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.Predicate;

import matrix.db.Context;

/**
 * Filter for objects to be added to folder.
 */
public class FolderAddPredicate implements Predicate<Pair<String, String> > {
    /**
     *
     * @param in_context dbcontext declared and set.
     */
    public FolderAddPredicate(Context in_context){
        dbContext = in_context;
    }

    @Override
    public boolean test(Pair<String, String> item) {
        // Only the pair's first element decides addability; the second is ignored.
        return LifecycleServices.isAddableToFolder(this.dbContext, item.first);
    }

    private Context dbContext;
}
