/*
 * Evaluates an MQL expression to a boolean through LifecycleServices.getExpressionValue, using the
 * context fixed at construction.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;

public class DefaultMQLExpressionValueReader implements IMQLExpressionValueReader
{
	private Context context;

	public DefaultMQLExpressionValueReader(Context context)
	{
		this.context = context;
	}

	@Override
	public boolean getEnabled(String MQLExpression)
	{
		return LifecycleServices.getExpressionValue(context, MQLExpression);
	}
}
