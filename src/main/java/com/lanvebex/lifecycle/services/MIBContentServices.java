/*
 * Resolves content URIs and module/branch pairs to branch UUIDs through the Matrix session held in
 * _context. queryModulesBranchesFromContentUris runs one select query over the given ids and
 * builds MIBModuleBranchPair objects that already carry their branch_uuid, and
 * queryBranchesUuidsFromContentUris only projects those. queryBranchUuid issues one MQL print per
 * pair and writes the UUID back into it, and queryBranchesUuids repeats that for each element.
 * queryBranchesUuidsFromContentUrisAsMap runs its own query keyed by content URL plus UUID, while
 * isCID and areAllCID test the "cid:" prefix without any database access.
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

public class MIBContentServices implements MIBContentServicesItf
{
  /**
   * Session given to the constructor; each query and MQL call below runs against it.
   */
  Context _context = null;

  // -- Constructor
  public MIBContentServices(Context context) {
    _context = context;
  }

  public Collection<MIBModuleBranchPair> queryModulesBranchesFromContentUris(StringList contentUris) throws MatrixException
  {
    // Keyed by branch UUID, so several content objects on the same branch collapse into one pair,
    // and the last row read sets its module and branch strings.
    Map<String,MIBModuleBranchPair> modulesBranchesUuids = new HashMap<String,MIBModuleBranchPair>();

    try (QueryIterator qit = QueryParams.getParams().setIds(contentUris)
                                                    .setSelectStatements(StringList.create("branch", "module", "branch.uuid"))
                                                    .exec(_context))
    {
      qit.stream().forEach( (BusinessObjectWithSelect contentInfo) -> {
         final String moduleString = contentInfo.getSelectData("module");
         final String branchString = contentInfo.getSelectData("branch");
         final String branchUuidString = contentInfo.getSelectData("branch.uuid");

         // Rows without a branch UUID are dropped, so the result can be smaller than the input
         // list.
         if ( ! branchUuidString.isEmpty() ) {
           final MIBModuleBranchPair moduleBranchPair = new MIBModuleBranchPair(moduleString, branchString);
           moduleBranchPair.branch_uuid = branchUuidString;
           modulesBranchesUuids.put(branchUuidString, moduleBranchPair);
         }
      });
    }

    // Returns the map's values view, and HashMap keeps no order, so the order need not follow
    // contentUris.
    return modulesBranchesUuids.values();
  }

  public String queryBranchUuid(MIBModuleBranchPair moduleBranchPair) throws MatrixException
  {
    // Select for the named branch's UUID, e.g. branch B1 gives branch[B1].uuid; the same string is
    // the key used to read the result map below.
    final String selector = "branch[" + moduleBranchPair.branch + "].uuid";
    // The module name is passed as bind argument $1 rather than pasted into the command text.
    final var result = MQLExecWithBindParams.getParams().setCmd("print module $1").setArgs(moduleBranchPair.module)
                                                               .setSelects(selector)
                                                               .exec(_context);

    final String result_uuid = (String) result.get(selector);
    // Side effect: the caller's pair now carries the UUID, the same field that
    // queryModulesBranchesFromContentUris fills.
    moduleBranchPair.branch_uuid = result_uuid;

    return result_uuid;
  }

  public StringList queryBranchesUuids(Collection<MIBModuleBranchPair> modulesBranches) throws MatrixException
  {
    final StringList modulesBranchesUuids = new StringList();

    for (final MIBModuleBranchPair pair : modulesBranches) {
      // One MQL round trip per pair, in the collection's iteration order; an exception on any pair
      // aborts the loop and nothing is returned.
      modulesBranchesUuids.add(queryBranchUuid(pair));
    }

    return modulesBranchesUuids;
  }

  public StringList queryBranchesUuidsFromContentUris(StringList contentUris) throws MatrixException
  {
    final Collection<MIBModuleBranchPair> modulesBranches = queryModulesBranchesFromContentUris(contentUris);
    // No further database call is made, because every pair from the query already holds a
    // non-empty branch_uuid, so the list has one distinct UUID per branch.
    final StringList modulesBranchesUuids = modulesBranches.stream()
                                                     .map((MIBModuleBranchPair m) -> m.branch_uuid)
                                                     .collect(Collectors.toCollection(StringList::new));

    return modulesBranchesUuids;
  }

  public Map<String,String> queryBranchesUuidsFromContentUrisAsMap(StringList contentUris) throws MatrixException
  {
    Map<String,String> modulesBranchesUuids = new HashMap<String,String>();

    try (QueryIterator qit = QueryParams.getParams().setIds(contentUris)
                                                    .setSelectStatements(StringList.create("contenturl", "branch.uuid"))
                                                    .exec(_context))
    {
      qit.stream().forEach( (BusinessObjectWithSelect contentInfo) -> {
         final String contentUrl = contentInfo.getSelectData("contenturl");
         final String branchUuidString = contentInfo.getSelectData("branch.uuid");
         if ( !contentUrl.isEmpty() && ! branchUuidString.isEmpty() ) {
           // Key is the content URL, a slash and the UUID, e.g. URL x with UUID u gives key x/u;
           // rows missing either value are skipped.
           modulesBranchesUuids.put(contentUrl+"/"+branchUuidString, branchUuidString);
         }
      });
    }

    // keep only the entries whose key is one of the input uris
    Map<String,String> modulesBranchesUuidsSorted = new HashMap<String,String>();
    // Only input strings exactly equal to such a combined key are copied, so in the example above
    // an input of x/u is kept, and repeated inputs map to a single entry.
    for (final String contentUri : contentUris) {
      if (modulesBranchesUuids.containsKey(contentUri)) {
        modulesBranchesUuidsSorted.put(contentUri, modulesBranchesUuids.get(contentUri));
      }
    }

    return modulesBranchesUuidsSorted;
  }

  @Override
  public boolean isCID(String contentUl)
  {
    // Case-sensitive prefix check; a null argument throws NullPointerException.
    if (contentUl.startsWith("cid:"))
      return true;

    return false;
  }

  public boolean areAllCID(StringList contentUsl)
  {
    boolean allCID = true;
    // Stops at the first entry without the prefix; an empty list yields true.
    for (final String contentUrl : contentUsl) {
      if (isCID(contentUrl) == false) {
        allCID = false;
        break;
      }
    }
    return allCID;
  }

}
