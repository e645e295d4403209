/*
 * Implements IMQLExpressionValueReader by reporting every MQL expression as enabled, without
 * evaluating it or reading any context.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;

public class AlwaysTrueMQLExpressionValueReader implements IMQLExpressionValueReader {

	private Context context = null;

	// Constructor
	public AlwaysTrueMQLExpressionValueReader() {
	}

	@Override
	public boolean getEnabled(String mqlExpr) {
		return true;
	}
}
