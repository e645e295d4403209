/*
 * Produces revision strings by delegating to the named Policy's getRevisionString.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;

public class RevisionGenerator implements IRevisionGenerator {
	@Override
	public String Generate(Context ctx, String policyName, int chars, int decValue) throws MatrixException {
		return new Policy(policyName).getRevisionString(ctx, chars, decValue);
	}

	@Override
	public String GenerateFirst(Context ctx, String policyName) throws MatrixException {
		// The first revision is what Generate returns with chars and decValue both zero.
		return Generate(ctx,policyName,0,0);
	}
}
