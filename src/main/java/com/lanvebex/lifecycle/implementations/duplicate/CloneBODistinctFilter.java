/*
 * Removes duplicate clone objects, as judged by their equals method, and returns a new list that
 * keeps the first occurrence of each in the collection's iteration order.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Distinct filtering functionality
 */
public class CloneBODistinctFilter{
   
   public static Collection<ICloneBO> filter( Collection<ICloneBO> objs){
      
      return objs.stream()
      .distinct()
      .collect(Collectors.toList());

   }
}
