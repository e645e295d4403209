/*
 * Wraps a duplicate operation with pre- and post-processing calls to the lifecycle extension
 * service. Each public Preprocess or Postprocess method fills the shared CompletionObject's
 * completion table and origin, calls the service through doPreprocessing or doPostprocessing, and
 * then checks the returned JSON. A missing "result" key or any value other than "success" becomes
 * a CompletionException that carries a failure report. SetOrigin changes the origin stamped on
 * every later call; otherwise it stays "Web". The static notSuccess, fatalError and
 * createErrorReport methods build that report: status "failure", an empty "results" array and a
 * "report" array of error entries.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.INLSService;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Completion implements ICompletion 
{
	Context _context;
	/**
	 * Turns message keys into localized text, both for wrapped service exceptions and for the
	 * failure reports.
	 */
	INLSService _nlsSvc;
	
	final static private String RESULTS		= "results";
	final static private String RESULT		= "result";
	final static private String EXCLUDE		= "exclude";

	/**
	 * Copied onto the CompletionObject before every pre- and post-processing call.
	 */
	private String _origin = "Web";


	public Completion(Context ctx) {
		_context = ctx;
		_nlsSvc = new DefaultNLSService(ctx);
	}

	@Override
	public void SetOrigin(String OriginOrCall) {
		_origin = OriginOrCall;
	}

	// Duplicate pre-processing
	@Override
	public void PreprocessDup(DuplicationObject[] inputList, List<IObject> partsToProcess,
			CompletionObject completionObject, boolean isListOrdered) throws Exception {
		// Each IObject's ID is turned into a string so the ID-list overload of doPreprocessing
		// builds a fresh completion table; isListOrdered is passed on as the sequence flag.
		JSONObject result = doPreprocessing(
				partsToProcess.stream().map(part-> part.getID().toString()).collect(Collectors.toList()),
				completionObject, 
				"Duplicate",
				isListOrdered);

		if (!result.contains(RESULT))
		{
			// fatalError reports against the first input object only, with the generic
			// no-information message.
			throw new CompletionException(fatalError(inputList, _nlsSvc));
		}
		else if (result.contains(RESULT) && !"success".equals(result.getString(RESULT)))
		{
			throw new CompletionException(notSuccess(result, inputList, completionObject, _nlsSvc));
		}
	}

	// Advanced duplicate pre-processing
	@Override
	public void PreprocessDupAdv(DuplicationObject[] inputList, CompletionObject completionObject) throws Exception {
		// Uses the DuplicationObject overload, which updates the existing table instead of
		// replacing it; ordering is always off here.
		JSONObject result = doPreprocessing(
				inputList,
				completionObject, 
				"Advance Duplicate",
				false);
		
		if (!result.contains(RESULT))
		{
			throw new CompletionException(fatalError(inputList, _nlsSvc));
		}
		else if (result.contains(RESULT) && !"success".equals(result.getString(RESULT)))
		{
			throw new CompletionException(notSuccess(result, inputList, completionObject, _nlsSvc));
		}
	}
	
	// Duplicate post-processing
	@Override
	public void PostprocessDup(DuplicationObject[] baseinputList, List<ICloneResult> duplicated_pairs,
			CompletionObject completionObject, boolean isListOrdered) throws Exception {
		JSONObject result = doPostprocessing(duplicated_pairs, "Duplicate", completionObject, isListOrdered);

		// error handling
		if (!result.contains(RESULT))
		{
			throw new CompletionException(fatalError(baseinputList, _nlsSvc));
		}
		else if (!"success".equals(result.get(RESULT)))
		{
			throw new CompletionException(notSuccess(result, baseinputList, completionObject, _nlsSvc));
		}
	}

	// Advanced duplicate post-processing
	@Override
	public void PostprocessDupAdv(DuplicationObject[] inputList, List<ICloneResult> duplicated_pairs,
			CompletionObject completionObject) throws Exception {
		JSONObject result = doPostprocessing(duplicated_pairs, "Advance Duplicate", completionObject, false);
		
		if (!result.contains(RESULT))
		{
			// The raw service response is printed before it is turned into a report, so the
			// details stay visible in the console.
			System.out.println("Duplicate - PostprocessDupAdv error : " + result.toString());

			throw new CompletionException(fatalError(inputList, _nlsSvc));
		}
		else if (!"success".equals(result.get(RESULT)))
		{
			System.out.println("Duplicate - PostprocessDupAdv failed : " + result.toString());

			throw new CompletionException(notSuccess(result, inputList, completionObject, _nlsSvc));
		}
	}


	/**
	 * Builds a new initial table from the ID list and replaces the CompletionObject's table with
	 * it before the call. Any exception thrown by the service is rethrown as a CompletionException
	 * that carries a localized message.
	 */
	private JSONObject doPreprocessing(List<String> partsToProcess, CompletionObject completionObject, String command, boolean isSequenceMatters) throws Exception
	{
		JSONObject resultJSON = new JSONObject();
		LifecycleExtensionServices svc = LifecycleExtensionServices.getInstance();

		Hashtable<String, CompletionData> table = svc.packInitialCompletionTable(new ArrayList<String>(partsToProcess), null, false, completionObject);
		completionObject.setCompletionTable(table);
		completionObject.setOrigin(_origin);
		try
		{
			resultJSON = svc.callPreprocessing(_context, command, isSequenceMatters, completionObject);
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			// An exception with no message, such as a bare NullPointerException, is described by
			// its toString (its class name) instead, so the formatted text is never empty.
			if (msg == null)
				msg = e.toString();
			
			throw new CompletionException(MessageFormat.format(_nlsSvc.get("lifecycle.command.duplicate.completionException"),msg));
		}

		return resultJSON;
	}

	private JSONObject doPreprocessing(DuplicationObject[] inputList, CompletionObject completionObject, String command, boolean isSequenceMatters) throws Exception
	{
		JSONObject resultJSON = new JSONObject();
		LifecycleExtensionServices svc = LifecycleExtensionServices.getInstance();

		// The sequence flag is hard-coded false, so order data is never written on this path even
		// if isSequenceMatters is true.
		Hashtable<String, CompletionData> table = packInitialAdvancedDuplicateCompletionTable(inputList, false, completionObject);
		completionObject.setCompletionTable(table);
		completionObject.setOrigin(_origin);
		try
		{
			resultJSON = svc.callPreprocessing(_context, command, isSequenceMatters, completionObject);
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			if (msg == null)
				msg = e.toString();
			
			throw new CompletionException(MessageFormat.format(_nlsSvc.get("lifecycle.command.duplicate.completionException"),msg));
		}

		return resultJSON;
	}

	/**
	 * For each part whose operation is not "exclude", finds that part's position in the array by
	 * reference and updates its existing completion entry. The entry is marked as "Input" and
	 * given the part's type when one is set. Entries are only updated: if getCompletionData
	 * returns null or the table is null, nothing is added.
	 */
	@SuppressWarnings("deprecation")
	Hashtable<String, CompletionData> packInitialAdvancedDuplicateCompletionTable(DuplicationObject[] baseParts,
			boolean isSequenceMatters, CompletionObject completionObject) {
		Hashtable<String, CompletionData> table = completionObject.getCompletionTable();
		LifecycleExtensionServices svcmgr = LifecycleExtensionServices.getInstance();

		for (DuplicationObject part : baseParts) {
			if (part.operation.equals(EXCLUDE))
				continue;

			// A group number is taken for every non-excluded part, even when ordering is off, so
			// the counter on the CompletionObject still advances.
			int nextParentIndex = completionObject.getNextOrderedListGroupNumber();

			int index = -1;
			// Scans the whole array again so that index ends up as the part's position, with
			// excluded parts still counted. For [A, B(exclude), C], C is found at index 2 and gets
			// order 3.
			for (DuplicationObject temp : baseParts) {
				index = index + 1;
				if (temp != part)
					continue;

				String objectType = null;
				if (temp.type != null)
					objectType = temp.type;

				String objectid = temp.physicalid.toString();

				if (null != objectid) {
					CompletionData data = svcmgr.getCompletionData(objectid, table);

					if (null != data && null != table) {
						data.setObjectOrigin("Input");

						if (null != objectType)
							data.setObjectType(objectType);

						if (isSequenceMatters) {
							completionObject.setIsDataOrdered(true);
							data.setObjectOrderGroup(nextParentIndex);
							data.setObjectOrder(index + 1);

						}

						// Puts the updated data back under the same physical ID key.
						table.put(objectid, data);
					}
				}
			}
		}

		return table;
	}

	/**
	 * Returns null when either argument is null. Otherwise it gathers every target ID and has the
	 * service add post-duplication entries for them to the completion table. Each target's entry
	 * then records its own source as its only parent, and the object type is replaced only when
	 * the pair gives a non-empty one. Finally the post-processing command is called.
	 */
	private JSONObject doPostprocessing(List<ICloneResult>  duplicated_pairs, String command, CompletionObject completionobject, boolean isSequenceMatters) throws Exception
	{
		JSONObject resultJSON = null;
		if (null == completionobject || null == duplicated_pairs)
			return resultJSON;

		completionobject.setOrigin(_origin); // defaults to "Web" when not set by API

		List<String> newreftables = new ArrayList<String>();

		final Hashtable<String, CompletionData> completiontable = completionobject.getCompletionTable();
		List<String> childs = duplicated_pairs.stream().map(i -> i.getTargetID()).collect(Collectors.toList());
		newreftables.addAll(childs);

		LifecycleExtensionServices svcmgr = LifecycleExtensionServices.getInstance();
		svcmgr.packPostWebcoreCompletionTable(newreftables, completionobject);

		for (ICloneResult pair : duplicated_pairs)
		{
			// Relies on packPostWebcoreCompletionTable having left an entry for every target ID in
			// this table; a missing one would leave cdata null.
			CompletionData cdata = completiontable.get(pair.getTargetID());
			List<String> parentsPhysicalids = new ArrayList<String>();
			parentsPhysicalids.add(pair.getSourceID());//set single parent physical id
			cdata.setObjectSource(parentsPhysicalids);//use direct parent of generation
			String object_type = pair.getObjectType();
			if (null != object_type && !object_type.isEmpty()) {
				cdata.setObjectType(object_type);  // Override only if explicitly returned.
			}
		}

		System.out.println("Duplicate, calling postprocessing");
		resultJSON = svcmgr.callPostprocessing(_context, command, isSequenceMatters, completionobject);

		return resultJSON;
	}

	/**
	 * Starts from the localized short failure text. If the service response has a "message", that
	 * is appended; otherwise the first non-blank validation message among the objects, taken in
	 * list order, is appended. Then one report entry is written per ID. Example: IDs [A, B], only
	 * A has the validation message "locked", and there is no "message" key. A's entry reads
	 * "locked" and B's reads the short text followed by " : locked".
	 */
	public static JSONObject notSuccess(JSONObject results, List<String> objectIDs, CompletionObject completionObject, INLSService nlsService) throws MatrixException {

		JSONObject jo_out = new JSONObject();

		String currentError = nlsService.get("duplicate.short.failed");
		Hashtable<String, CompletionData> tablePerParent = null;
		if (null != completionObject) {
			tablePerParent = completionObject.getCompletionTable();
		}

		if (results.contains("message"))
		{
			String msg = results.getString("message");
			currentError += " : " + msg;
		}
		else if (null != tablePerParent)
		{
			CompletionData cdata = null;
			for (int ctr = 0; ctr < objectIDs.size(); ctr++) {
				String parentobjectID = objectIDs.get(ctr);
				// Null or blank IDs are not looked up here, but the second loop still writes a
				// report entry for them with the shared error.
				if (null != parentobjectID && !parentobjectID.trim().isEmpty()) {
					cdata = (CompletionData) tablePerParent.get(parentobjectID);
					if (null != cdata)
					{
						String temp = cdata.getValidForCommandMessage();
						if (null != temp && !temp.trim().isEmpty())
						{
							currentError += " : " + cdata.getValidForCommandMessage();
							break;
						}
					}
				}
			}
		}

		JSONArray directives = new JSONArray();
		// one report entry per object; an object's own validation message replaces the shared error
		for (int count = 0; count < objectIDs.size(); count++)
		{
			String errorMessage = currentError;
			String parentobjectID = objectIDs.get(count);
			if (null != parentobjectID && !parentobjectID.trim().isEmpty()) {
				
				CompletionData cdata = null;
				if (null != tablePerParent) {
					cdata = (CompletionData) tablePerParent.get(parentobjectID);
				}
				
				if (null != cdata) {
					String temp = cdata.getValidForCommandMessage();
					if (null != temp && !temp.trim().isEmpty()) {
						errorMessage = cdata.getValidForCommandMessage();
					}
				}
			}
			
			createErrorReport(directives, errorMessage, parentobjectID);
		}

		// The results array is always empty in a failure report; the details go in "report".
		JSONArray errorList = new JSONArray();
		jo_out.put("status", "failure");
		jo_out.put(RESULTS, errorList);
		jo_out.put("report", directives);
		return jo_out;
	}

	/**
	 * Converts the inputs into trimmed physical IDs and drops blank ones, so a blank ID gets no
	 * report entry on this path.
	 */
	public static JSONObject notSuccess(JSONObject results, DuplicationObject[] inputList, CompletionObject completionObject, INLSService nlsService) throws MatrixException {

		List<String> objectIDs = new ArrayList<String>();
		String parentobjectID = null;
		
		for (int count = 0; count < inputList.length; count++)
		{
			parentobjectID = inputList[count].physicalid.toString();
			if (null != parentobjectID && !parentobjectID.trim().isEmpty()) {
				objectIDs.add(parentobjectID.trim());
			}
		}

		return notSuccess(results, objectIDs, completionObject, nlsService);
	}

	/**
	 * With an empty array the report still gets one entry, with a blank ID.
	 */
	public static JSONObject fatalError(DuplicationObject[] partsToProcess, INLSService nlsService) throws MatrixException {

		// report against the first input object only
		String partID = "";

		if (partsToProcess.length > 0)
		{
			partID = partsToProcess[0].physicalid.toString();
		}

		return fatalError(partID, nlsService);
	}

	/**
	 * Produces a single-entry report with the localized no-information message.
	 */
	public static JSONObject fatalError(String partID, INLSService nlsService) throws MatrixException {
		JSONObject jo_out = new JSONObject();
		JSONArray results = new JSONArray();
		JSONArray directives = new JSONArray();

		String noinfo = nlsService.get("duplicate.failed.noinfo");

		createErrorReport(directives, noinfo, partID);

		jo_out.put("status", "failure");
		jo_out.put(RESULTS, results);
		jo_out.put("report", directives);

		return jo_out;
	}

	/**
	 * Each entry pairs an "error" text with a "physicalids" array holding exactly one ID, and is
	 * added to the end of directives.
	 */
	public static void createErrorReport(JSONArray directives, String errorMessage, String partID) throws MatrixException
	{
		JSONArray idList = new JSONArray();
		idList.put(partID);

		JSONObject oneLine = new JSONObject();
		oneLine.put("error", errorMessage);
		oneLine.put("physicalids", idList);

		directives.put(oneLine);
	}
}
