package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.populateOperationResultStrategy;

import java.util.function.Predicate;

/**
 * Result filter used by the API: basic duplication keeps every clone result.
 * No advance dup is used on API Side : so no filter is given for it.
 */
public class APIPopulateOperationResultStrategy implements populateOperationResultStrategy {
   public APIPopulateOperationResultStrategy() {
   }

   @Override
   public Predicate<ICloneResult> getBasicDupFiltering() {
      // Accepts every clone result, so API callers see all clones, not only those whose source
      // object was part of the input.
      return (p) -> true;
   }

   @Override
   public Predicate<ICloneResult> getAdvDupFiltering()
   {
      return null;
   }
}
