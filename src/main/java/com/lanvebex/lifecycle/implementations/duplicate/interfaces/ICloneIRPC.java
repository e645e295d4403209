/*
 * Contract for cloning ICloneBO inputs, optionally together with ICloneRel inputs, that returns a
 * list of ICloneResult.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import java.util.Collection;
import java.util.List;

import matrix.util.MatrixException;

public interface ICloneIRPC {
 List<ICloneResult> Clone(Collection<ICloneBO> boList, Collection<ICloneRel> relList) throws MatrixException;
 List<ICloneResult> Clone(Collection<ICloneBO> boList) throws MatrixException;
}
