/*
 * Delegates the folder lookup for a revision id to LifecycleServices.getValidFoldersForRevision,
 * using the context given at construction; any exception passes through to the caller.
 */
package com.lanvebex.lifecycle.services.attachToFolder.impl;

import com.lanvebex.lifecycle.services.LifecycleServices;

import matrix.db.Context;

public class DefaultGetValidFoldersForRevision implements IGetValidFoldersForRevision {
	private Context context;

	public DefaultGetValidFoldersForRevision(Context context) {
		this.context = context;
	}

	@Override
	public String[] get(String revisionId) throws Exception {
		return LifecycleServices.getValidFoldersForRevision(context, revisionId);
	}
}
