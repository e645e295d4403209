package com.lanvebex.lifecycle.services.attachToFolder.impl;

/**
 * Callers treat both null and an empty array as no folders.
 */
public interface IGetValidFoldersForRevision {
	/**
	 * @param revisionId the id of a revision
	 * @return the physical ids of the folders that hold the revision, or null
	 */
	public String[] get(String revisionId) throws Exception;
}
