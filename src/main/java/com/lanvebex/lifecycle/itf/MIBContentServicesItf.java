/*
 * Declares queries that resolve content URIs to module/branch pairs and to branch UUIDs, either
 * singly, as lists or as a URI-keyed map, plus checks for whether one URI, or every URI in a list,
 * is a CID; lookups may throw MatrixException.
 */
package com.lanvebex.lifecycle.itf;

import java.util.Collection;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public interface MIBContentServicesItf {

	Collection<MIBModuleBranchPair> queryModulesBranchesFromContentUris(StringList contentUris) throws MatrixException;

	String queryBranchUuid(MIBModuleBranchPair moduleBranchPair) throws MatrixException;

	StringList queryBranchesUuids(Collection<MIBModuleBranchPair> moduleBranchPairs) throws MatrixException;

	StringList queryBranchesUuidsFromContentUris(StringList contentUris) throws MatrixException;

	Map<String, String> queryBranchesUuidsFromContentUrisAsMap(StringList contentUris) throws MatrixException;

	boolean isCID(String contentUri);

	boolean areAllCID(StringList contentUris);
}
