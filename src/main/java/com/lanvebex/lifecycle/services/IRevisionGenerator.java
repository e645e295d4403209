/*
 * Produces revision strings for a type through a Context: a first revision, or one bounded by two
 * maximum counts.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IRevisionGenerator {
	String Generate(Context context, String type, int max2Revision, int max3Revision) throws MatrixException;
	String GenerateFirst(Context context, String type) throws MatrixException;
}
