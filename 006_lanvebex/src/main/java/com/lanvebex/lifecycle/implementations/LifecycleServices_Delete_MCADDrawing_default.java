/*
 * Deletes drawing objects by passing each input element's physical id, with a fixed level, to the
 * DEC lifecycle "delete" operation. Each returned "results" and "report" entry is then tagged with
 * an "impl" class name. A report entry carrying an error, or any exception, replaces the whole
 * answer with an error result built by LifecycleServices_Common.createResultFromException.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
 * ENOLifecycleDeleteIf default delegation impl (For MCADDrawing)
 */
public class LifecycleServices_Delete_MCADDrawing_default extends ENOLifecycleDeleteAdapter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter#Delete(matrix.db.Context, com.matrixone.json.JSONObject)
	 */
	@Override
	public JSONObject Delete(Context ctx, JSONObject jsonInputData) {
		JSONObject result = new JSONObject();
		try {
			// Rebuild the input data with only the physical id and a level for each element
			JSONObject jsonInputData2 = new JSONObject();
			JSONArray dataArray = new JSONArray();
			JSONArray dataArray2 = jsonInputData.getJSONArray("data");
			for (int i = 0; i < dataArray2.length(); i++) {
				JSONObject dataElement2 = dataArray2.getJSONObject(i);
				// Null elements are skipped, so the rebuilt array can be shorter than the input.
				if (dataElement2 != null) {
					JSONObject dataElement = new JSONObject();
					String id = dataElement2.getString("physicalid");
					// Every element gets level "0", whatever the input held.
					String level = "0";
					dataElement.put("physicalid", id);
					dataElement.put("level", level);
					dataArray.put(dataElement);
				}
			}
			jsonInputData2.put("data", dataArray);

			// The default delete implementation is delegated to the DEC
			result = ServerAPI_DEC.callDECLifecycleOperationItf("delete", jsonInputData2, ctx);

			// A null DEC answer is returned as null, untouched.
			if (result != null) {
				if (result.contains("results")) {
					for (int i = 0; i < result.getJSONArray("results").length(); i++) {
						result.getJSONArray("results").getJSONObject(i).put("impl", "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
				if (result.contains("report")) {
					for (int i = 0; i < result.getJSONArray("report").length(); i++) {
						JSONObject report = result.getJSONArray("report").getJSONObject(i);
						String error = null;
						try {
							// If the "error" value is absent or unreadable, the empty catch leaves
							// error null and the entry counts as a success.
							error = report.getString("error");
						} catch (Exception e) {
						}
						// A reported error turns the whole result into a failure
						if (error != null) {
							throw new Exception(error);
						}
						report.put("impl", "com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// An error raised from a report entry lands here too, so the partially tagged DEC
			// answer is discarded.
			result = LifecycleServices_Common.createResultFromException(e);
		}

		return result;
	}

}
