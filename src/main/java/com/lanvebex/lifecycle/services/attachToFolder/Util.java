/*
 * Turns attach requests into AttachData pairs that link an item's EnoviaID to a target ID, built
 * from matrixone JSON, jakarta JSON or an operation result. Items are identified by their
 * "physicalid" string, and entries without one are skipped. The revision variant links each item
 * to the folders valid for its previous revision, using default lookups unless a test has pushed
 * replacements onto the shared static stack.
 */
package com.lanvebex.lifecycle.services.attachToFolder;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemType;
import com.lanvebex.lifecycle.services.attachToFolder.impl.DefaultGetPreviousRevision;
import com.lanvebex.lifecycle.services.attachToFolder.impl.DefaultGetValidFoldersForRevision;
import com.lanvebex.lifecycle.services.attachToFolder.impl.IGetPreviousRevision;
import com.lanvebex.lifecycle.services.attachToFolder.impl.IGetValidFoldersForRevision;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Pair;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Util {

	public static List<AttachData> createAttachListFromJsonArray(String toID, JSONArray attachTo) throws Exception {
		// The target is parsed once before the loop, so a bad toID throws before any item is read.
		EnoviaID toIDObj = EnoviaID.parse(toID);
		ArrayList<AttachData> outList = new ArrayList<AttachData>();
		// Elements may be objects or arrays of objects, and other element types are ignored; for
		// example [{physicalid:A}, [{physicalid:B}, {}]] yields (A,to) and (B,to).
		for (int i = 0; i < attachTo.length(); i++) {
			Object obj = attachTo.get(i);
			if (obj instanceof JSONArray) {
				JSONArray jsonObj = ((JSONArray) obj);
				if (jsonObj != null) {
					for (int k = 0; k < jsonObj.length(); k++) {
						addObjToList(jsonObj.getJSONObject(k), outList, toIDObj);
					}
				}

			} else if (obj instanceof JSONObject) {
				addObjToList((JSONObject) obj, outList, toIDObj);
			}
		}
		return outList;
	}

	/**
	 * @param toID     ID of the target to attach to
	 * @param attachTo The array of items to be attached.
	 * @return The Array of tupple of item to folder to be attached.
	 * @throws Exception should a conversion to EnoviaID fails
	 */
	public static List<AttachData> createAttachListFromJsonArray(String toID, JsonArray attachTo) throws Exception {
		EnoviaID toIDObj = EnoviaID.parse(toID);
		ArrayList<AttachData> outList = new ArrayList<AttachData>();
		for (int i = 0; i < attachTo.size(); i++) {
			Object obj = attachTo.get(i);
			if (obj instanceof JsonArray) {
				JsonArray jsonObj = ((JsonArray) obj);
				if (jsonObj != null) {
					for (int k = 0; k < jsonObj.size(); k++) {
						// getJsonObject casts, so a non-object inside a nested array throws
						// instead of being skipped.
						addObjToList(jsonObj.getJsonObject(k), outList, toIDObj);
					}
				}

			} else if (obj instanceof JsonObject) {
				addObjToList((JsonObject) obj, outList, toIDObj);
			}
		}
		return outList;
	}

	public static List<AttachData> createAttachListFromOperationResult(String toID, IOperationResult operationRes)
			throws Exception {
		EnoviaID toIDObj = EnoviaID.parse(toID);
		ArrayList<AttachData> outList = new ArrayList<AttachData>();
		operationRes.getResult().forEach(r -> {
			// Only business-object results become attach entries, each paired with the same parsed
			// toID.
			if (r.getType() == ResultItemType.BO) {
				outList.add(new AttachData(EnoviaID.parse(r.getTargetID()), toIDObj));
			}
		});
		return outList;
	}

	/**
	 * Filters the result array from operation to keep the result in same array.
	 * 
	 * @param filterArr     The arrays of input
	 * @param filterBasedOn The result from attachment
	 * @return returns the filtered array.
	 * @throws Exception should a conversion to EnoviaID fails
	 */
	public static JSONArray filterResultArray(JSONArray filterArr, Result filterBasedOn) throws Exception {
		JSONArray output = new JSONArray();
		for (int i = 0; i < filterArr.length(); i++) {
			// Every top-level element is read as an array of objects that carry "physicalid";
			// parse failures propagate.
			JSONArray arr = filterArr.getJSONArray(i);
			if (arr != null) {
				JSONArray outArr = new JSONArray();
				// if the element is json array;
				for (int j = 0; j < arr.length(); j++) {
					JSONObject obj = arr.getJSONObject(j);
					EnoviaID id = EnoviaID.parse(obj.getString("physicalid"));
					// An object is kept when its id was either attached or failed, and any other
					// id is dropped.
					if (filterBasedOn.attached.contains(id) || filterBasedOn.failed.contains(id)) {
						outArr.put(obj);
					}
				}
				// The filtered inner array is appended even when empty, so output positions match
				// the non-null input arrays.
				output.put(outArr);
			}
		}
		return output;
	}

	private static void addObjToList(JSONObject jsonObject, List<AttachData> linkList, EnoviaID toID)
			throws MatrixException {
		// Objects lacking "physicalid" are skipped silently rather than raising an error.
		if (jsonObject.contains("physicalid"))
			linkList.add(new AttachData(EnoviaID.parse(jsonObject.getString("physicalid")), toID));
	}

	private static void addObjToList(JsonObject jsonObject, List<AttachData> linkList, EnoviaID toID)
			throws MatrixException {

		if (jsonObject.containsKey("physicalid"))
			linkList.add(new AttachData(EnoviaID.parse(jsonObject.getString("physicalid")), toID));

	}

	public static List<AttachData> createRevisionAttachListFromJsonArray(Context ctx, JSONArray attachTo)
			throws Exception {
		IGetPreviousRevision prev = null;
		IGetValidFoldersForRevision folders = null;
		/* Unit tests can push their own implementations onto the stack */
		if (unitTestStack.isEmpty()) {
			prev = new DefaultGetPreviousRevision(ctx);
			folders = new DefaultGetValidFoldersForRevision(ctx);
		} else {
			var tuple = unitTestStack.pop();
			prev = tuple.first;
			folders = tuple.second;
		}
		List<AttachData> out = new ArrayList<>();

		for (int i = 0; i < attachTo.length(); i++) {
			var obj = attachTo.getJSONObject(i);
			// Null entries and entries without "physicalid" contribute nothing.
			if (obj == null || !obj.contains("physicalid"))
				continue;

			EnoviaID id = EnoviaID.parse(obj.getString("physicalid"));
			// The previous revision is looked up from the whole JSON object, not just its id.
			var prevRev = prev.get(obj);
			// A null or empty folder list adds nothing for this item; otherwise the item gets one
			// entry per folder, e.g. two folders give two pairs.
			String[] fList = folders.get(prevRev);
			if (fList != null && fList.length > 0) {
				for (int k = 0; k < fList.length; k++) {
					out.add(new AttachData(id, EnoviaID.parse(fList[k])));
				}
			}
		}
		return out;
	}

	/**
	 * Static and shared by every caller, so a pushed pair is used by whichever call runs next.
	 */
	static Stack<Pair<IGetPreviousRevision, IGetValidFoldersForRevision>> unitTestStack = new Stack<>();

	public static void pushUnitTestImpls(IGetPreviousRevision prev, IGetValidFoldersForRevision folders) {
		unitTestStack.push(new Pair<>(prev, folders));
	}

}
