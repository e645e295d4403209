/*
 * Resolves content URIs and module/branch pairs to branch UUIDs through the database session held
 * since construction. One select query over the content URIs returns module/branch pairs, which
 * are keyed by branch UUID so that content on the same branch yields a single pair. The UUID-list
 * method projects that result. A per-pair MQL print fills in each pair's UUID and is looped for
 * collections. The map variant builds composite "contenturl/branch" keys and keeps only those
 * found in the input list. Two further methods test URIs for the "cid:" prefix.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.itf.MIBContentServicesItf;
import com.lanvebex.lifecycle.itf.MIBModuleBranchPair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MQLExecWithBindParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class MIBContentServices implements MIBContentServicesItf {
	/**
	 * Set by the constructor and used by every query here; no other method shown assigns it.
	 */
	Context _context = null;

	public MIBContentServices(Context context) {
		_context = context;
	}

	/**
	 * Find Modules and branch from a set of content uri
	 * 
	 * @param content_uris content uris to query
	 * @return module and branch pairs, one per branch uuid
	 * @throws MatrixException
	 */
	public Collection<MIBModuleBranchPair> queryModulesBranchesFromContentUris(StringList content_uris) throws MatrixException {
		// Keyed by branch UUID, so two content URIs on the same branch produce one pair, and the
		// last row read wins.
		Map<String, MIBModuleBranchPair> result_map = new HashMap<String, MIBModuleBranchPair>();
		try (QueryIterator queryIterator = QueryParams.getParams().setIds(content_uris)
				.setSelectStatements(StringList.create("branch", "module", "branch.uuid")).exec(_context)) {
			queryIterator.stream().forEach(select -> {
				String module_uuid = ((BusinessObjectWithSelect)select).getSelectData("module") ;
				String branch_name = ((BusinessObjectWithSelect)select).getSelectData("branch") ;
				String branch_uuid = ((BusinessObjectWithSelect)select).getSelectData("branch.uuid") ;
				
				// Rows with no branch UUID are dropped, so the result can be smaller than the
				// input list.
				if(!branch_uuid.isEmpty())
				{
					MIBModuleBranchPair module_branch_pair = new MIBModuleBranchPair(module_uuid, branch_name) ;
					module_branch_pair.branch_uuid = branch_uuid ;
					result_map.put(branch_uuid,module_branch_pair) ;
				}
			});
		}
		return result_map.values() ;
	}

	/**
	 * Find the branch uuid of a module and branch pair
	 *
	 * @return the branch uuid, also stored in the pair
	 * @throws MatrixException
	 */
	public String queryBranchUuid(MIBModuleBranchPair module_branch) throws MatrixException {
		// For a branch named main this selects "branch[main].uuid". The same string is then used
		// to read the value from the returned map.
		String branch_uuid_attr = "branch[" + module_branch.branch + "].uuid" ;
		String branch_uuid = (String) MQLExecWithBindParams.getParams()
				.setCmd("print module $1").setArgs(module_branch.module)
				.setSelects(branch_uuid_attr)
				.exec(_context).get(branch_uuid_attr) ;
		// The pair passed in is changed as a side effect, so callers holding it see the UUID
		// afterwards.
		module_branch.branch_uuid = branch_uuid ;
		return branch_uuid ;
	}

	/**
	 * Find the branch uuids of a collection of module and branch pairs
	 *
	 * @return the branch uuids
	 * @throws MatrixException
	 */
	public StringList queryBranchesUuids(Collection<MIBModuleBranchPair> modules_branches) throws MatrixException {
		StringList result  = new StringList() ;
		// Runs one MQL print per pair and adds the results in the collection's iteration order.
		for(MIBModuleBranchPair module_branch : modules_branches )
			result.add(queryBranchUuid(module_branch)) ;
		return result ;
	}

	public StringList queryBranchesUuidsFromContentUris(StringList content_uris) throws MatrixException {
		// Order follows the HashMap's values, not the input order, and duplicate branches are
		// already collapsed.
		return queryModulesBranchesFromContentUris(content_uris).stream().map(e -> e.branch_uuid ).collect(Collectors.toCollection(StringList::new)) ;
	}

	public Map<String,String> queryBranchesUuidsFromContentUrisAsMap(StringList content_uris) throws MatrixException {
		Map<String,String> map_result = new HashMap<String, String>() ;
		try (QueryIterator queryIterator = QueryParams.getParams().setIds(content_uris)
				.setSelectStatements(StringList.create("contenturl", "branch", "branch.uuid")).exec(_context)) {
			queryIterator.stream().forEach(select -> {
				String content_uri = ((BusinessObjectWithSelect)select).getSelectData("contenturl") ;
				String branch_name = ((BusinessObjectWithSelect)select).getSelectData("branch") ;
				String branch_uuid = ((BusinessObjectWithSelect)select).getSelectData("branch.uuid") ;

				// In decorated mode the key ends with the branch UUID, otherwise with the branch
				// name. For example, content URL cid:x on branch main gives "cid:x/main".
				if( LifecycleServices.isDecoratedCID(_context) ) {
					if( (!content_uri.isEmpty()) && (! branch_uuid.isEmpty()) )
						map_result.put(content_uri + "/" + branch_uuid, branch_uuid) ;
				} else if (!(content_uri.isEmpty() || branch_name.isEmpty()))
					map_result.put(content_uri + "/" + branch_name, branch_uuid) ;
			});
		}

		Map<String,String> content_uris_branches_map = new HashMap<String, String>();
		// Only input strings equal to a built composite key are kept. An entry such as a plain
		// content URI, or one with no matching row, is absent from the returned map.
		for(String key : content_uris)
			if( map_result.containsKey(key) )
				content_uris_branches_map.put(key, map_result.get(key)) ;
		return content_uris_branches_map ;
	}

	@Override
	public boolean isCID(String uri) {
		if(uri.startsWith("cid:"))
			return true;
		else
			return false;
	}

	/**
	 * Returns true for an empty list and stops at the first URI without the prefix.
	 */
	public boolean areAllCID (StringList uris) {
		boolean bResult = true;
		for(String uri : uris) {
			if(!isCID(uri)) {
				bResult = false;
				break;
			}
		}
		return bResult;
	}
}
