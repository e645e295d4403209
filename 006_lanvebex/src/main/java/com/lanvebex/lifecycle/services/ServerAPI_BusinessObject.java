package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.RelationshipType;

public class ServerAPI_BusinessObject {

	// Context
	Context _context;

	public ServerAPI_BusinessObject(Context context) {
		this._context = context;
	}

	/**
	 * Clone an ER
	 * 
	 * @param id     ER ID
	 * @param prefix Clone prefix name
	 * @return cloned ER id
	 * @throws Exception
	 */
	public String cloneER(String id, String prefix) throws Exception {
		BusinessObject boSource = new BusinessObject(id);

		// Open source
		boSource.open(_context);

		// Clone name
		String cloneNamer = prefix + boSource.getName();

		// First revision of the source policy
		String revision = boSource.getPolicy(_context).getRevisionString(_context, 0, 0);

		// Target vault
		String vault = boSource.getVault();

		// Clone
		BusinessObject boClone = boSource.clone(_context, cloneNamer, revision, vault);
		String cloneId = boClone.getObjectId();

		// Create cloned BO
		DomainObject clone = new DomainObject(cloneId);

		// Types whose source gets linked to its clone
		String types = "Comment,Chapter," + "Requirement Specification,Requirement," + "Requirement Group";

		// Verify source type
		boolean isKindOfResult = new DomainObject(boSource).isKindOf(_context, types);

		if (isKindOfResult) {
			// Push context
			ContextUtil.pushContext(_context);

			// Link source to clone
			boSource.connect(_context, new RelationshipType("Clone"), true, clone);

			// Pop context
			ContextUtil.popContext(_context);
		}

		return clone.getInfo(_context, "physicalid");
	}
}
