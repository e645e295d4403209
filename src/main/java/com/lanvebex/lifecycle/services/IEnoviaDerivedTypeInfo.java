/*
 * Gives an Optional parent type name for a child type name.
 */
package com.lanvebex.lifecycle.services;

import java.util.Optional;

import matrix.util.MatrixException;

public interface IEnoviaDerivedTypeInfo {
	Optional<String> GetParentType(String childType) throws MatrixException;
}
