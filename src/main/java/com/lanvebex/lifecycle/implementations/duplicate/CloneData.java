/*
 * Carries the inputs of a duplicateObjects call: a list of objects to clone, which may hold
 * repeats, and a set of excluded rel strings, which cannot.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Wrapps data used by duplicateObjects call
 */
public class CloneData{

   public Collection<ICloneBO> objs= new ArrayList<ICloneBO>();

   public Set<String> excludedRels = new HashSet<>();
}
