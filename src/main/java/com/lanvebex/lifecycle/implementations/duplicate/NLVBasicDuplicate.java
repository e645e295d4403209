/*
 * Duplicates a list of objects through the versioning services in one batch call. clone drops
 * repeated IDs and builds one add-version request per distinct object, marking the new copy as a
 * duplicate and a spin-off of its source. When a non-empty autosuffix is given, patchClonePrefix
 * puts it in front of the name of certain layout-style types. After addVersions runs, getResult
 * reads the outcome back from the same request objects and turns each one into a BO or relation
 * clone result.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAttribute;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAutonameGenerator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import matrix.db.Context;

public class NLVBasicDuplicate implements IBasicDuplicate {

	private Context _context;
	private ILogger _logger;

	/**
	 * Passed unchanged to addVersions on every call and set only in the constructor.
	 */
	protected int cloneOpts; // versioning option flags

	public NLVBasicDuplicate(Context ctx, ILogger logger, IBOServices boServices, IAutonameGenerator autonameGenerator) {

		cloneOpts = 193;

		_context = ctx;
		_logger = logger;
	}

	@Override
	public List<ICloneResult> clone(List<IObject> objects, String autosuffix) throws Exception {

		_logger.Log("NLVBasicDuplicate - entry. %d objects to clone", objects.size());

		// remove duplicates 
		Map<String, IObject> doDistinct = new HashMap<String, IObject>();
		for (IObject object : objects) {
			// Keyed by the ID string, so when two inputs share an ID the later one replaces the
			// earlier and only one request is built for it.
			doDistinct.put(object.getID().toString(), object);
		}

		// cloning
		IVersioningServices versionServices = VersioningFactory.getVersioningServices();
		IVersioningServices requestServices = VersioningFactory.getVersioningServices();
		Map<String, IRequestAddVersion> versionRequests = new HashMap<String, IRequestAddVersion>();

		for (IObject object : doDistinct.values()) {

			String pid = object.getID().toString();

			Map<String, ENOVersioningSemanticRelationType> intents = new HashMap<>();
			// The null key and the source pid carry separate intents: DUPLICATE for the unnamed
			// entry, and SPINOFF linked to the source object.
			intents.put((String) null, ENOVersioningSemanticRelationType.DUPLICATE);
			intents.put(pid, ENOVersioningSemanticRelationType.SPINOFF);
			IRequestAddVersion request = requestServices.newRequestAddVersion(null, intents);

			if (!StringUtil.isNullOrEmpty(autosuffix)) {
				patchClonePrefix(autosuffix, object, request);
			}

			// Requests are keyed by source pid, and this same map is handed to addVersions and
			// then to getResult, which reads its results from the values.
			versionRequests.put(pid, request);

			_logger.Log("NLVBasicDuplicate - cloning");
			_logger.Log("PID:%s", new String[] { pid });

			_logger.Log("AddVersionRequest:%s", request);

		}

		_logger.Log("NLVBasicDuplicate - addVersions. pfx:%s opts:%d", autosuffix, cloneOpts);

		// Prints each request's intents to the console, but only when there are fewer than 20
		// requests, so large batches stay quiet.
		if (versionRequests.size() < 20) {
			for (Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {
				System.out.println("before pid: " + entry.getKey());
				for (Entry<String, ENOVersioningSemanticRelationType> entry2 : entry.getValue().getVersionIntents().entrySet()) {
					System.out.println("            " + entry2.getKey() + " - " + entry2.getValue());
				}
			}
		}

		// getResult reads results from the request objects in versionRequests after this call, so
		// it must run afterwards.
		versionServices.addVersions(_context, autosuffix, cloneOpts, versionRequests);

		if (versionRequests.size() < 20) {
			for (Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {
				IRequestAddVersion item = entry.getValue();
				String id1 = item.getCopyFromId();
				String id2 = item.getNewVersionId();
				char reason = item.getReason();
				char type = item.getType();
				System.out.println("duplicated pid: " + id1 + " => " + id2 + ", type: " + type + ", reason: " + reason);
				for (Entry<String, ENOVersioningSemanticRelationType> entry2 : item.getVersionIntents().entrySet()) {
					System.out.println("                " + entry2.getKey() + " - " + entry2.getValue());
				}
			}
		}

		List<ICloneResult> versions = getResult(versionRequests);

		_logger.Log("NLVBasicDuplicate - exit");

		return versions;
	}

	/**
	 * Acts only on DIFLayout, DIFSheet and DIFView. The name is read from the database, not from
	 * the input object, and the suffix goes in front of it, so autosuffix "Copy_" with name
	 * "Sheet1" sets V_Name to "Copy_Sheet1". Any other or missing type leaves the request
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void patchClonePrefix(String autosuffix, IObject object, IRequestAddVersion request) throws Exception {

		// "ds6w:type" is tried first, and "type" is used only when that is null or empty.
		String typeId = object.getAttributeValue("ds6w:type");
		if (StringUtil.isNullOrEmpty(typeId)) {
			typeId = object.getAttributeValue("type");
		}

		if (StringUtil.isNullOrEmpty(typeId)) {
			return;
		}

		if (!(typeId.equals("DIFLayout") || typeId.equals("DIFSheet") || typeId.equals("DIFView"))) {
			return;
		}

		String originalName = new BOServices(_context).getAttributeValue(object.getID(), "PLMEntity.V_Name");
		Map<String, ENOVersioningAttribute> attributes = new HashMap<>();

		ENOVersioningAttribute item = new ENOVersioningAttribute((short) 1, autosuffix + originalName);
		attributes.put("PLMEntity.V_Name", item);

		request.putAttributeValues(attributes);
	}

	/**
	 * Builds results by request type: 'B' gives a BO result and 'R' gives a relation result. 'M'
	 * gives a BO result for its single content ID and is skipped when there is not exactly one.
	 * Any other type adds nothing, so the list can be shorter than the request map. The boolean
	 * passed to each result is true when the reason is 'R' or 'C'.
	 */
	private List<ICloneResult> getResult(Map<String, IRequestAddVersion> versionRequests) {

		_logger.Log("NLVBasicDuplicate - get results");

		List<ICloneResult> obj = new ArrayList<ICloneResult>();

		for (Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {

			IRequestAddVersion item = entry.getValue();

			if (item.getType() == 'B') {

				ICloneResult result = new NLVCloneResultBO(item.getCopyFromId(), item.getNewVersionId(), item.getReason() == 'R' || item.getReason() == 'C');
				obj.add(result);

			} else if (item.getType() == 'R') {

				ICloneResult result = new NLVCloneResultRel(item.getCopyFromId(), item.getNewVersionId(), item.getReason() == 'R' || item.getReason() == 'C');
				obj.add(result);

			} else if (item.getType() == 'M') {

				List<String> contentIds = item.getNewVersionContentsId();
				// With two contents, for example IDs a and b, no result is recorded for this
				// request.
				if (contentIds.size() == 1) {
					ICloneResult result = new NLVCloneResultBO(item.getCopyFromId(), contentIds.get(0), item.getReason() == 'R' || item.getReason() == 'C');
					obj.add(result);
				}

			}

		}

		return obj;
	}

}
