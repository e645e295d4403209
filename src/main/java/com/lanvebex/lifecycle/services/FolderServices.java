package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.Predicate;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class FolderServices {

    /**
     * Take an object like this, which can have variable fields, grab value of them.
     * {
     * "physicalid" : "8668ADAB000015FF5EFE84920001E5E1",
     * "derivedfromphysicalid" : "8668ADAB000015FF5EFE84920001E5E1"
     * }
     * @param in_result object with physicalid, could have derivedfromphysicalid as well.
     * @return a set of one or two values.
     */
    public static Pair<String, String> unpackResultItem(JSONObject in_result) throws matrix.util.MatrixException {
        if (in_result == null)
            return null;

        // The camelCase key wins when both spellings are present. No physicalid yields null, which
        // callers skip. No derived id gives an empty second value.
        if (in_result.contains("physicalid") && in_result.contains("derivedFromPhysicalid"))
            return Pair.create(in_result.getString("physicalid"), in_result.getString("derivedFromPhysicalid"));
        else if (in_result.contains("physicalid") && in_result.contains("derivedfromphysicalid"))
            return Pair.create(in_result.getString("physicalid"), in_result.getString("derivedfromphysicalid"));
        else if (in_result.contains("physicalid"))
            return Pair.create(in_result.getString("physicalid"), "");

        return null;
    }

    /**
     * Create list of ids of items that could be placed upon the given set of results.
     * @param in_results list of within set of JSON objects.
     * @return array of ids for folder addition.
     */
    public static String[] createPHIDArrayFromResult(JSONArray in_results, Predicate<Pair<String, String>> test, JSONArray out_filteredResults)
            throws matrix.util.MatrixException {
        var items = new ArrayList<String>();

        // Expects an array of arrays and skips inner arrays that come back null. Each accepted
        // item is also appended to out_filteredResults, in step with the returned ids.
        for (int i = 0 ; i < in_results.length(); ++i){
            JSONArray inner = in_results.getJSONArray(i);

            if (inner == null)
                continue;

            for (int j = 0; j < inner.length(); ++j) {
                JSONObject item = inner.getJSONObject(j);
                Pair<String, String> oid = unpackResultItem(item);
                if (oid == null)
                    continue;
                if (!test.test(oid))
                    continue;

                // Only the physicalid is returned; the derived id only reaches the predicate.
                items.add(oid.first);

                out_filteredResults.put(item);
            }
        }

        return (String[]) items.toArray(new String[0]);
    }

    /**
     * Take results and add them to a given folder.
     * @param in_context A proper context.
     * @param in_physicalid The physicalid of a folder.
     * @param in_results a set of results to add to the folder.
     */
    public static JSONArray addResultsToFolder(Context in_context, String in_physicalid, JSONArray in_results) throws Exception {
        var results = new JSONArray();

        // A missing folder id or missing results gives an empty array with no database access.
        if (in_physicalid == null || in_results == null)
            return results;

        var ids = createPHIDArrayFromResult(in_results, new FolderAddPredicate(in_context), results);

        if (ids.length < 1)
            return results;

        var folder = new WorkspaceVault(in_physicalid);

        // The folder is read under the pushed context. The finally block restores the caller's
        // context even if the read throws. The add below runs as the caller.
        ContextUtil.pushContext(in_context);
        MapList items;
        try {
            items = folder.getItems(
                    in_context,
                    new StringList("physicalid"),
                    new StringList(),
                    "",
                    "");
        } finally {
            ContextUtil.popContext(in_context);
        }

        StringList existingIds = new StringList();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); ++i)
                existingIds.add(((Map<String, String>)items.get(i)).get("physicalid"));
        }

        StringList filteredIds = new StringList();
        // Ids already in the folder are dropped. For example, with A, B and C requested and B
        // present, only A and C are added, yet all three items are returned.
        for (int i = 0; i < ids.length; ++i) {
            if (existingIds.contains(ids[i]))
                continue;
            filteredIds.add(ids[i]);
        }

        ids = new String[filteredIds.size()];
        for (int i = 0; i < ids.length; ++i)
            ids[i] = filteredIds.get(i);

        folder.addItems(in_context, ids, false);

        return results;
    }


}
