// Stand-in for the platform's com.lanvebex.vplm.modeler.dmt.implementation delete services: deletes on the store.
package com.lanvebex.vplm.modeler.dmt.implementation;

import java.util.ArrayList;
import java.util.List;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.util.MatrixException;
import standin.Store;

/**
 * Deletes the objects of {"data":[{"physicalid":..}]} from the store with the connections they are an end of, refusing
 * an object the user has no access to; for a folder type, the folders it holds (objects of the same kind it is the
 * "from" end of) go with it. Answers
 * {"status", "results":[{"physicalid"}], "report":[{"error","physicalids"}]}. The other services answer the
 * product adapter's default.
 */
abstract class StoreDeleteServices extends com.lanvebex.lifecycle.interfaces.LifecycleServicesAdapter {

    /** The base type of the held objects deleted with an object, or null. */
    abstract String heldFolderType();

    @Override
    public JSONObject delete(matrix.db.Context context, JSONObject data) {
        Store store = Store.get();
        JSONObject out = new JSONObject();
        JSONArray results = new JSONArray(), report = new JSONArray(), failed = new JSONArray(), denied = new JSONArray();
        try {
            JSONArray rows = data.contains("data") ? data.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                String pid = rows.getJSONObject(i).getString("physicalid");
                Store.Obj o = store.obj(pid);
                if (o == null) {
                    failed.put(pid);
                    continue;
                }
                if (!standin.Select.hasAccess(context, o, "delete")) {
                    denied.put(pid);
                    continue;
                }
                deleteWithHeld(store, o, new ArrayList<>());
                JSONObject r = new JSONObject();
                r.put("physicalid", pid);
                results.put(r);
            }
            if (failed.length() > 0) {
                JSONObject e = new JSONObject();
                e.put("error", "Object not found");
                e.put("physicalids", failed);
                report.put(e);
            }
            if (denied.length() > 0) {
                JSONObject e = new JSONObject();
                e.put("error", "No delete access");
                e.put("physicalids", denied);
                report.put(e);
            }
            out.put("status", failed.length() + denied.length() > 0 ? "failure" : "success");
            out.put("results", results);
            out.put("report", report);
        } catch (MatrixException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return out;
    }

    private void deleteWithHeld(Store store, Store.Obj o, List<String> seen) {
        if (seen.contains(o.id)) return;
        seen.add(o.id);
        String held = heldFolderType();
        if (held != null)
            for (Store.Rel r : store.relsFrom(o)) {
                Store.Obj to = store.obj(r.to);
                if (to != null && store.isKindOf(to.type, held)) deleteWithHeld(store, to, seen);
            }
        store.delete(o);
    }
}
