/*
 * Holds nothing: its sole constructor accepts a context, service container and duplicate helper
 * and discards them.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.utils.SvcContainer;

import matrix.db.Context;

public class ServerAPI_PLMCoreModeler {

	public ServerAPI_PLMCoreModeler(Context context, SvcContainer svcContainer, IBasicDuplicate basicDuplicate) {
	}
	
}
