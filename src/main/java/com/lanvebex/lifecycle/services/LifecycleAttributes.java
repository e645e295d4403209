package com.lanvebex.lifecycle.services;

import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.rest.service.lifecycle.VersionGraphUtil;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.modeler_services.TypeServices;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;
import org.slf4j.profiler.Profiler;

/**
 * Reads selectables for many objects in one database call and writes them back into the caller's
 * JSON. It also derives pseudo-attributes such as nextRevision and ownerFullName.
 */
public class LifecycleAttributes {
    private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());
	private static final Marker LOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

	public LifecycleAttributes() {
        super();
	}

	/**
	 * Gets multiple business object attributes in one shot!
	 * @param context
	 * @param ids
	 * @param attributes
	 * @return The results bound as a map
	 * @throws MatrixException
	 */
	public static Map<String, List<Pair<String, String>>> getAttributes(Context context, List<String> ids, List<String> attributes) throws MatrixException {
		final LifecycleAttributes devAttrsSvc = new LifecycleAttributes();
		JSONObject input = CreateJSONInput(ids, attributes);
		// Every exception inside getAttributes is caught there and yields an empty or shorter
		// array. An empty array is reported here as not found.
		JSONArray result = devAttrsSvc.getAttributes(context, input);
		if (result.length() == 0) {
			String message = NLSHelper.getNLSStringS("family.error.notFound", context);
			throw new MatrixException(message);
		} else {
			// Pairs results with ids by position, so it relies on one result entry per input id,
			// in input order.
			final Map<String, List<Pair<String, String>>> map = ConvertResultToJava(ids, result);
			return map;
		}
	}

	/**
	 * Retrieves a single attribute from a single object. If the attribute is
	 * not found then the string "<NULL>" is returned
	 * @param context
	 * @param id
	 * @param attribute
	 * @return
	 * @throws MatrixException
	 */
	public static String getAttribute(Context context, String id, String attribute) throws MatrixException {
		List<String> deviationAttributes = new ArrayList<>();
		deviationAttributes.add(attribute);
		List<Pair<String, String>> attributes = getAttributes(context, id, deviationAttributes);

		for (Pair<String, String> a : attributes) {
			if (a.first.equals(attribute)) {
				return a.second;
			}
		}
		// "<NULL>" is a sentinel for an attribute absent from the results, distinct from an empty
		// value.
		return "<NULL>";
	}

	/**
	 * Retrieves a list of attributes from a single object
	 * @param context
	 * @param id
	 * @param attributes
	 * @return
	 * @throws MatrixException
	 */
	public static List<Pair<String, String>> getAttributes(final Context context, String id, List<String> attributes) throws MatrixException {
		List<String> ids = new ArrayList<>();
		ids.add(id);

		final Map<String, List<Pair<String, String>>> map = getAttributes(context, ids, attributes);
		if (map.containsKey(id)) {
			return map.get(id);
		} else {
			return null;
		}
	}

	/**
	 * Retrieves the attributes of a single object as a name/value map
	 * @param context
	 * @param id
	 * @param attributes
	 * @return
	 * @throws MatrixException
	 */
	public static Map<String, String> getAttributesMap(final Context context, String id, List<String> attributes) throws MatrixException {
		List<Pair<String, String>> attrs = getAttributes(context, id, attributes);
		Map<String, String> map = new HashMap<>();
		for (Pair<String, String> a : attrs) {
		  map.put(a.first, a.second);
		}

		return map;
	}
	
	/**
	 * objectId wins over physicalid for each entry. Duplicates are dropped while first-seen order
	 * is kept.
	 */
	private ArrayList<String> getObjIds(JSONObject input) throws MatrixException {
		ArrayList<String> objIds = new ArrayList<String>();
		JSONArray data = input.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject object = data.getJSONObject(i);
			String id = "";
			if (object.contains("objectId"))
				id = object.getString("objectId");
			else
				id = object.getString("physicalid");
			if (!objIds.contains(id))
				objIds.add(id);
		}
		return objIds;
	}

	/**
	 * Retrieve business object attributes then reconstruct the passed in JSON
	 * with the new attributes added
	 *
	 * @param context
	 * @param input
	 *        A JSONObject that must satisfy the following schema:
	 *        				{
	 *        					"attributes": ["attr1", "attr2", ..., "attrN"],
	 *        					"data": [
	 *        								{
	 *        									"physicalid": "id of an object",
	 *        									"id": userSuppliedID
	 *        								},
	 *        								. . .
	 *        						    ]
	 *        				}
	 *        The "attributes" array is optional!
	 *        The function returns the "data" array
	 */
	public JSONArray getAttributes(Context context, JSONObject input) {
		return getAttributes(context, input, false);
	}

	/**
	 * Retrieve business object attributes then reconstruct the passed in JSON
	 * with the new attributes added
	 *
	 * @param context
	 * @param input
	 *        A JSONObject that must satisfy the following schema:
	 *        				{
	 *        					"attributes": ["attr1", "attr2", ..., "attrN"],
	 *        					"data": [
	 *        								{
	 *        									"physicalid": "id of an object",
	 *        									"id": userSuppliedID
	 *        								},
	 *        								. . .
	 *        						    ]
	 *        				}
	 *        The "attributes" array is optional!
	 *        The function returns the "data" array
	 */
	public JSONArray getAttributes(Context context, JSONObject input, boolean convertIdFormat) {
		_logger.entry(input);
		Profiler timerAttrs = new Profiler("getAttributes");
		timerAttrs.setLogger(_logger);

		// Derived selectables, added below only when a pseudo-attribute needs them.
		final String TNR ="last.minorrevision";
		final String TPI = "majorid.lastmajorid.bestsofar.physicalid";
		final String TRA = "majorid.lastmajorid.bestsofar.current.access[revise]";
		final String TMA = "majorid.lastmajorid.bestsofar.current.access[majorrevise]";
		final JSONArray resultArray = new JSONArray();

		try {
			if (null != input) {
				// Get attributes
				StringList busSelect = new StringList();
				Boolean lastflag = false;
				Boolean nextflag = false;
				Boolean nextVGflag = false;
				Boolean coreTypeFlag = false;
				Boolean baseTypeFlag = false;
				Boolean displayTypeFlag = false;
				Boolean reviseAccessFlag = false;
				Boolean isRefConfiguredFlag = false;
				IPLMDictionaryPublicItf dicSvc = null;

				// Look for the "attributes" array
				if (input.contains("attributes")) { // Got some attributes
					JSONArray attributes = (JSONArray)input.get("attributes");
					if (null != attributes) { // general check to make sure we have the specific object
						for (int i=0 ; i < attributes.length(); ++i) {
							String a = attributes.getString(i);
							if (null != a) {
								if (a.equals("coreType")) {
									coreTypeFlag = true;
								} else if (a.equals("baseType")) {
									baseTypeFlag = true;
								} else if (a.equals("displayType")) {
									displayTypeFlag = true;
								}  else if (a.equals("firstRevision")) {
									lastflag = true;
								} else if (a.equals("nextRevision")) {
									nextflag = true;
								} else if (a.equals("nextRevisionVG")) {
									nextVGflag = true;
								} else if (a.equals("hasReviseAccess")) {
									reviseAccessFlag = true;
								} else if (a.equals("isConfigured")) {
									isRefConfiguredFlag = true;
								} else {
									busSelect.addElement(a);
								}
							}
						}
					} // End if
				} // End if

				// Need type if coreType, baseType or displayType requested
				if ((coreTypeFlag || baseTypeFlag || displayTypeFlag) && (busSelect.indexOf("type") == -1)) {
					busSelect.addElement("type");
				}
				// Make sure we get the minor version if next revision in major sequence is requested
				if (nextflag && (busSelect.indexOf(TNR) == -1)) {
					busSelect.addElement(TNR);
				}
				// Need the last major version id if first/next revision or revise access requested
				String lastMinor = "";
				if ((lastflag || nextflag || reviseAccessFlag) && (busSelect.indexOf(TPI) == -1)) {
					busSelect.addElement(TPI);
				}
				// Need policy if first/next revision or revise access requested
				if ((lastflag || nextflag || reviseAccessFlag) && (busSelect.indexOf("policy") == -1)) {
					busSelect.addElement("policy");
				}
				if (reviseAccessFlag && (busSelect.indexOf(TRA) == -1)) {
					busSelect.addElement(TRA);
				}
				if (reviseAccessFlag && (busSelect.indexOf(TMA) == -1)) {
					busSelect.addElement(TMA);
				}
				// Make sure we get a branch selector along with the revision,
				// a non-empty branch replaces the revision value
				if (busSelect.contains("revision") && !busSelect.contains("branch")) {
					busSelect.add("branch");
				}

				if (isRefConfiguredFlag) {
					TypeServices.addSelectablesForIsRefConfigured(context, busSelect);
				}


				// Flag "id" attribute present
				int idFlag = 0;
				// Only when "id" is selected can an entry be matched by its user-supplied id as
				// well as by physical id.
				if (busSelect.contains("id")) {
					idFlag = 1;
				}
				String lastVersionObjId = "";

				ArrayList<String> objIds = this.getObjIds(input);

				// ------------------------------------------------------------------------------------
				_logger.info(LOGGERMARKER, "LifecycleServices.getSelectBusObjectData pidCount: {}, attributes: {}", objIds.size(), busSelect);
				timerAttrs.start("getSelectBusObjectData call");
				// Results are keyed by the "physicalid" selectable.
				Map<String, BusinessObjectWithSelect>  mObjects = LifecycleServices.getSelectBusObjectData(context, objIds, busSelect, "physicalid", convertIdFormat);
				HashMap<String, String> mObjectsById = new HashMap<String, String>();

				// If the "id" attribute is present
				// then construct another map where the key is that attribute
				// This map will help us associate a user supplied identifier with a business object that was fetched above
				if (1 == idFlag) { // Got ids
					for (String key : mObjects.keySet()) {
						String id = ((BusinessObjectWithSelect)mObjects.get(key)).getSelectData("id");
						mObjectsById.put(id, key);
					}
				}

				Map<EnoviaID, String> mNextRevisionVG = null;
				if (nextVGflag) {
					 List<EnoviaID> cids = objIds.stream().map(id -> EnoviaID.parse(id)).collect(Collectors.toList());
					 timerAttrs.start("VersionGraphUtil.getNextRevisions call");
					 mNextRevisionVG = VersionGraphUtil.getNextRevisions(context, cids, false);
				}
				
				// ------------------------------------------------------------------------------------
				timerAttrs.start("Result creation");
				/* Increase performance of looping to set other attributes */
				Map<String, Policy> policyMap = new HashMap<String, Policy>();
				Map<String, String> firstRevisionMap = new HashMap<String, String>();

				// Look for the "data" array
				if (input.contains("data")) { // Got some table data
					// Every result gets this value as "popup", whatever the object.
					boolean isTestEnvironment = LifecycleServices.getExpressionValue(context, "popup", true);
					JSONArray data = (JSONArray)input.get("data");
					if (null != data) { // general check to make sure we have the specific object
						String objId;

						// Loop through each object in the results
						for (int i=0; i<data.length(); i++) {
							JSONObject result = data.getJSONObject(i);
							if (null != result) { // general check to make sure we have the specific object
								JSONObject finalOptions = new JSONObject();
								objId = "";
								if (result.contains("objectId")) { // Got an object ID
									objId = result.getString("objectId");
								} else {
									if (result.contains("physicalid")) { // Got an object ID
										objId = result.getString("physicalid");
									}
								}
								// Entries with no objectId or physicalid are still output,
								// carrying only "options" and "popup".
								if (!objId.isEmpty()) {
									// ----------------------------------------------------------------------
									BusinessObjectWithSelect bws = mObjects.get(objId);

									// The ID maybe the user supplied identifier
									// so get the BusinessObject that is associated with that identity
									if (null == bws) {
										String getId = mObjectsById.get(objId);
										if (null != getId) {
											bws = mObjects.get(getId);
										}
									}

									int cidIdFlag = 0;
									// Ids containing "cid:" take the owner's full name from
									// "branch.owner" instead of "owner".
									if (objId.contains("cid:")) {
										cidIdFlag = 1;
									}
									// The outer catch covers the whole loop. If one entry throws,
									// none of the entries after it are added.
									if (isRefConfiguredFlag) {
										boolean isCloneAvailable = TypeServices.isReferenceConfigured(context, bws);
										result.put("isConfigured", isCloneAvailable);
									}
									// ----------------------------------------------------------------------
									// Now loop through the attributes and add them to the result
									for (int x=0; x<busSelect.size(); x++) {
										// For each attribute add an entry into the result object
										String b = (String)busSelect.get(x);
										if (null != b) { // general check to make sure we have the specific object
											String selData = bws.getSelectData(b);
											
											// If type attribute wanted then add the type icon to the options
											if (b.equals("type")) {
												JSONArray icons = new JSONArray();
												final String iconLight = getIcon(context, selData);												
												icons.put(iconLight);

												finalOptions.put("icons", icons);
												
											}
					
                                            // Get the owner's full name from the person utility class:
                                            // from "owner" for regular ids, from "branch.owner" for cid ids
                                            // The ownerFullName will be used as the value in the owner column
                                            if (0 == cidIdFlag) {
                                                if (b.equals(DomainConstants.SELECT_OWNER)) {
                                                    result.put("ownerFullName", PersonUtil.getFullName(context, selData));
                                                }
                                            } else {
                                                if (b.equals("branch.owner")) {
                                                    result.put("ownerFullName", PersonUtil.getFullName(context, selData));
                                                }
                                            }

											// Workspace and workspace vault types get an empty
											// revision. A non-empty branch then overrides both
											// cases.
											if (b.equals("revision")) {
												String type = bws.getSelectData("type");
												if (type.equals(DomainConstants.TYPE_WORKSPACE) || type.equals(DomainConstants.TYPE_WORKSPACE_VAULT) ) {
													selData = "";
												}
												String branch = bws.getSelectData("branch");																																				
												if (!branch.isEmpty()) {													
													selData = branch;
												}												
											} else if (b.equals("type")) {
												if (coreTypeFlag || baseTypeFlag || displayTypeFlag) {
													String type = selData;
													if ((coreTypeFlag || baseTypeFlag) && dicSvc == null) { // don't keep the service if not needed
														dicSvc = new IPLMDictionaryPublicFactory().getDictionary();
													}

													IPLMDictionaryPublicClassItf clsType = null;

													if ((coreTypeFlag || baseTypeFlag) && dicSvc != null) {
														clsType = dicSvc.getClass(context, type);
													}

													if (coreTypeFlag && (clsType != null)) {
														result.put("coreType", clsType.getCoreType(context));
													}

													if (baseTypeFlag && (clsType != null)) {
														String baseType = "";
														IPLMDictionaryPublicEntityItf parent = clsType.getParent(context);
														// Walks to the top-most ancestor. A type with no
														// parent gives an empty baseType.
														while (parent != null) {
															baseType = parent.getName();
															parent = parent.getParent(context);
														}
														result.put("baseType", baseType);
													}
													
													if (displayTypeFlag) {
														result.put("displayType", getDisplayTypeforType(context, type));
													}
												}
											} else if (b.equals(TNR) && nextflag) {
												// lastMinor and lastVersionObjId are reassigned for
												// each object, because their selectables are always
												// present when the flags that read them are set.
												lastMinor = bws.getSelectData(TNR);
											} else if (b.equals(TPI) && (lastflag || nextflag || reviseAccessFlag)) {
												lastVersionObjId = bws.getSelectData(TPI);
											}
											result.put(b, selData);
										}
									}

									if (lastflag || nextflag || reviseAccessFlag) {
										DomainObject dobj = new DomainObject(objId);
										if (null != dobj) { // general check to make sure we have the specific object
											/* Optimize fetching of policies and expensive calls to getfirstvalueinsequence */
											String policyName = bws.getSelectData("policy");
											// Policies are cached by name for this call only, so
											// each policy is fetched once however many objects
											// share it.
											Policy domPolicy = policyMap.get(policyName);
											if (domPolicy == null) {
												domPolicy = dobj.getPolicy(context);
												policyMap.put(policyName, domPolicy);
											}

											boolean hasMajor = domPolicy.hasMajorSequence(context);
											/* ---------------------------------------------------------- */
											BusinessObject lastRev = null;
											// With a major sequence the last revision is the
											// best-so-far object of the last major. Otherwise it
											// is the plain last revision.
											if (hasMajor) {
												lastRev = new BusinessObject(lastVersionObjId);
											} else {
												lastRev = dobj.getLastRevision(context);
											}

											if (null != lastRev) { // general check to make sure we have the specific object
												if (lastflag) {
													/* Optimize fetching of policies and expensive calls to getfirstvalueinsequence */
													String firstValue = firstRevisionMap.get(policyName);

													if (firstValue == null) {
														if (!hasMajor) {
															firstValue = domPolicy.getFirstInSequence(context);
														} else {
															// First revision joins the major and minor firsts,
															// e.g. "A" and "1" give "A.1". An empty minor gives
															// just "A". Cached per policy name.
															String majorFirst = domPolicy.getFirstInMajorSequence(context);
															String minorFirst = domPolicy.getFirstInMinorSequence(context);
															firstValue = majorFirst;
															if (null != minorFirst && !minorFirst.isEmpty()) 
															    firstValue = firstValue + "." + minorFirst;
														}
														firstRevisionMap.put(policyName, firstValue);
													}
													
													result.put("firstRevision", firstValue);
												}
												if (nextflag) {

													String nextRev = "";

													if (!hasMajor) {
														nextRev = lastRev.getNextSequence(context);

													} else {
														// The next major is joined to the minor revision of
														// the last object, e.g. "B" and "2" give "B.2". An
														// empty lastMinor gives just "B".
														nextRev = lastRev.getNextMajorSequence(context);
														if (!lastMinor.isEmpty())
															nextRev = nextRev + "." + lastMinor;
													}
													result.put("nextRevision", nextRev);

												}
												if (reviseAccessFlag) {
													// Reads majorrevise access with a major sequence,
													// revise access otherwise. parseBoolean maps
													// anything but "true" (any case) to false.
													String access = hasMajor ? bws.getSelectData(TMA) : bws.getSelectData(TRA);
													result.put("hasReviseAccess", Boolean.parseBoolean(access));
												}
											} // End check for lastRev
										} // End check for dobj
									}

									if (nextVGflag) {
										EnoviaID cid = EnoviaID.parse(objId);
										// Looked up by the parsed EnoviaID. An id missing from the
										// version graph map puts a null value.
										result.put("nextRevisionVG", mNextRevisionVG.get(cid));
									}
								}
								
								result.put("options", finalOptions);
								result.put("popup", isTestEnvironment);

								resultArray.put(result);
							}
						} // End loop
					} // End if
				} // End if
			} // End if
		} catch (Exception e) {
			_logger.catching(e);
			e.printStackTrace();
		}
		timerAttrs.stop().log();
		_logger.exit(resultArray);
		return resultArray;
	}

	public Map<String, JSONObject> getObjectInfoForResults(Context context, ArrayList<String> ids) {
		return getObjectInfoForResults(context, ids, false);
	}

	public Map<String, JSONObject> getObjectInfoForResults(Context context, ArrayList<String> ids, boolean includeConvertedIds) {
		String id = "";
		JSONArray data = new JSONArray();
		Map<String, JSONObject> info = null;

		try {
			for (int ii = 0; ii < ids.size(); ii++) {
				id = ids.get(ii);
				data.put(new JSONObject().put("physicalid", id));
			}
		} catch (Exception e) {
			// TODO:  Need to add exception handling
		}

		info = this.getObjectInfoForResults(context, data, includeConvertedIds);

		return info;
	}

	/**
	 * Spaces become underscores before the key is built. A returned string that still starts with
	 * the key's prefix means no translation. If all three lookups fail, the underscored type is
	 * returned, e.g. "My Type" gives "My_Type".
	 */
	public String getDisplayTypeforType(Context context, String type) {
		type = type.replace(" ", "_");
		String displayTypeKey = "emxFramework.Type." + type;
		String displayType = NLSHelper.getNLSStringFrameworkS(displayTypeKey, context);
		if (displayType.startsWith("emxFramework.Type.")) {
			final String DTKEY_BASE = "x3DSpaceNlsResources.Type.";
			displayTypeKey = DTKEY_BASE + type;
			displayType = NLSHelper.getNLSStringS(displayTypeKey, "x3DSpaceNlsResources", context);
			if (displayType.startsWith("x3DSpaceNlsResources")) {
				displayType = null;
				displayTypeKey = "emxFramework.Type." + type;
				displayType = NLSHelper.getNLSStringS(displayTypeKey, context);
				if (displayType.startsWith("emxFramework"))
					displayType = type;
			}
		}
		return displayType;
	}

	public Map<String, JSONObject> getObjectInfoForResults(Context context, JSONArray input) {
		return getObjectInfoForResults(context, input, false);
	}

	/**
	 * Results are keyed by the "id" selectable when includeConvertedId is set. Otherwise "cid"
	 * content urls get "/" plus the branch uuid or branch name appended, and all other entries use
	 * physicalid. Entries whose key is null or empty are dropped. Exceptions leave the map partly
	 * filled.
	 */
	public Map<String, JSONObject> getObjectInfoForResults(Context context, JSONArray input, boolean includeConvertedId) {
		JSONArray attrArray = new JSONArray();
		Map<String, JSONObject> info = new HashMap<String, JSONObject>();
		HashSet<String> pids = null;

		try {
			JSONObject deviationInput = new JSONObject();
			deviationInput.put("data", input);

			// Extract the PIDs from the input
			int num = input.length();
			pids = new HashSet<String>(num);
			for (int i=0; i<num; ++i) {
				JSONObject json = input.getJSONObject(i);
				if (json.contains("physicalid")) {
					String pid = json.getString("physicalid");
					pids.add(pid);
				}
			}

			attrArray
					.put("physicalid")
					.put("id")
					.put("logicalid")
					.put("majorid")
					.put("type")
					.put("attribute[PLMEntity.V_Name]")
					.put("attribute[PLMInstance.PLM_ExternalID]")
					.put("attribute[PLMCoreRepReference.V_isOnceInstantiable]")
					.put("name").put("originated").put("revision")
					.put("attribute[Title]").put("branch").put("contenturl").put("branch.uuid")
					.put("current").put("reserved").put("reservedby");
			deviationInput.put("attributes", attrArray);

			JSONArray results = new LifecycleAttributes().getAttributes(context, deviationInput, includeConvertedId);
			for (int i=0; i<results.length(); i++) {
				JSONObject result = results.getJSONObject(i);

				String displayType = getDisplayTypeforType(context, result.getString("type"));
				result.put("displaytype", displayType);

				// Now to get name:
				// If there is a name on the BusinessObject,
				// then great.  What about if there's isn't one?
				// For this case, we will use the Title or the "PLM_ExternalID"

				String name = result.getString("attribute[PLMEntity.V_Name]");
				// An empty name falls back to the first non-empty title, then to the external id.
				if ((null == name) || (name.isEmpty())) {
					String title = this.getTitleAttribute(result);
					String externalId = result.getString("attribute[PLMInstance.PLM_ExternalID]");

					if (null != title) {
						result.put("attribute[PLMEntity.V_Name]", title);
					} else {
						if (null != externalId) {
							result.put("attribute[PLMEntity.V_Name]", externalId);
						}
					}
				} // end if
				String revision = result.getString("revision");
				String branch = result.getString("branch");
				// A blank revision is replaced by a non-blank branch.
				if (((null == revision) || (revision.trim().isEmpty())) && ((null != branch) && (!branch.trim().isEmpty()))) {
					result.put("revision", branch);
				}

				String cid = "";
				String branchId = "";
				String id = result.getString("contenturl");
				if (true == includeConvertedId) {
					id = result.getString("id");
				} else {
					if ((null != id) && (id.startsWith("cid"))) {
						branchId = result.getString("branch.uuid");
						if (LifecycleServices.isDecoratedCID(context)) {
							id = id + "/" + branchId;
						} else {
							id = id + "/" + branch;
						}
					} else {
						id = result.getString("physicalid");
					}
				}

				// Finally add the object to the return
				if ((null != id) && (!id.isEmpty()))
					info.put(id, result);
			} // end for
		} catch (Exception e) {
			// TODO:  Need to add exception handling
		}

		return info;
	}



	/**
	 * Try our best to find a name for this object.  We'll look for any property key that ends with ".Title",
	 * "Title]" or is just "Title".
	 *
	 * @param obj
	 * @return The first non-empty title value found, or null
	 *
	 * @throws Exception
	 */
	private String getTitleAttribute(JSONObject obj) throws Exception {
		// Key order follows the JSONObject's iteration, so with several title keys the first one
		// iterated wins.
		String retval = null;

		Iterator<?> keys = obj.keys();
		while(keys.hasNext()) {
		    String curKey = (String)keys.next();
		    String curVal = obj.getString(curKey);

		    if (((curKey.endsWith(".Title")) || (curKey.endsWith("Title]")) || (curKey.equals("Title"))) && (curVal != null) && (!curVal.trim().isEmpty())) {
		    	retval = curVal;
		    	break;
		    }
		}

		return retval;
	}

	public Map<String, JSONObject> getObjectIds(Context context, ArrayList<String> ids) {
		JSONArray data = new JSONArray();

		try {
			for (int ii = 0; ii < ids.size(); ii++) {
				data.put(new JSONObject().put("physicalid", ids.get(ii)));
			}
		} catch (Exception e) {
		}

		return this.getObjectIds(context, data);
	}

	/**
	 * Gets the physical, logical and major ids and the type of the given objects
	 * @param context
	 * @param input
	 * @return The results keyed by physical id
	 */
	public Map<String, JSONObject> getObjectIds(Context context, JSONArray input) {
		// Results are keyed by physical id; failures leave the map partly filled or empty.
		Map<String, JSONObject> objects = new HashMap<String, JSONObject>();

		try {
			JSONObject idsInput = new JSONObject();
			idsInput.put("data", input);
			idsInput.put("attributes", new JSONArray().put("physicalid").put("logicalid").put("majorid").put("type"));

			JSONArray results = new LifecycleAttributes().getAttributes(context, idsInput);
			for (int i=0; i<results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				objects.put(result.getString("physicalid"), result);
			}
		} catch (Exception e) {
		}

		return objects;
	}

	/**
	 * Get the small icon of a type
	 * @param context
	 * @param name
	 * @return The icon property of the type
	 */
	public static String getIcon(Context context, String name) {
	        String icon = ENOAttributesResourcesServices.getTypeIconProperty(context, name, ENOAttributesResourcesServices.IconSize.SMALL);
	        return icon;
	}

	public static String getIconLarge(Context context, String name) {
        String icon = ENOAttributesResourcesServices.getTypeIconProperty(context, name, ENOAttributesResourcesServices.IconSize.LARGE);
        return icon;
    }

	/**
	 * Get the small icons of business objects
	 * @param context
	 * @param objects
	 * @return The icons keyed like the given objects
	 */
	
	public static Map<String, Icon> getIcons(Context context, Map<String, ObjectWrapperAbstract> objects) {

			Map<String, Icon> icons = ENOResourcesServices.getIcons(context, objects, ENONavUtils.ElementType.BUSINESSOBJECT, ENOResourcesServices.IconSizeBase.SMALL);

			return icons;
	}


	/*
	 * Data transformation functions
	 */
	/**
	 * 
	 * @param  ids: A list of IDs the associate attributes to
	 * @param  attributes: A list of attributes the get for each ID
	 * @return A JSONObject that conforms to the following schema:
	 * 			{
	 *				"data": [
	 *							{
	 *								"physicalid": "id sent in ids"
	 *							},
	 *							. . .
	 *						 ],
	 *				"attributes": ["attr1", "attr2", "attr3", "attrn"]			
	 *			}
	 */
	public static JSONObject CreateJSONInput(List<String> ids, List<String> attributes) throws MatrixException {
		final JSONObject result = new JSONObject();
		final JSONArray dataArray = new JSONArray();
		// Have to use a final list
		ids.forEach(id -> {	
			JSONObject deviationObj = new JSONObject();
			try {
				// A failed put drops that id from the data array. The result count then no longer
				// matches the ids.
				deviationObj.put("physicalid", id);
				dataArray.put(deviationObj);
			} catch (MatrixException e) { }			
		});
		result.put("data", dataArray);
		final JSONArray attrsArray = new JSONArray();
		attributes.forEach(attr -> {
			attrsArray.put(attr);			
		});
		
		result.put("attributes", attrsArray);

		return result;
	}

	public static JSONArray CreateJSONArr(List<Pair<String, String>> list) {
		JSONArray array = new JSONArray();
		list.forEach(e -> {
			JSONObject obj = new JSONObject();
			try {
				obj.put(e.first, e.second);
			} catch (Exception e1) {
				System.out.println(e1.getMessage());
			}
			array.put(obj);
		});
		return array;
	}

	/**
	 * Entry i of results belongs to ids.get(i). "options" is skipped and every other value,
	 * including "popup", is kept as its string form.
	 */
	public static Map<String, List<Pair<String, String>>> ConvertResultToJava(List<String> ids, JSONArray results) {
		final Map<String, List<Pair<String, String>>> map = new HashMap<>();
		final int len = results.length();
		// Fails when getAttributes stopped early or an input entry was dropped, because the
		// position pairing would be off.
		if (len != ids.size()) {
			throw new IllegalArgumentException("The number of IDs and attributes do not match up!");
		}
		for (int i = 0; i < len; i++) {
			final List<Pair<String, String>> attributes = new ArrayList<>();
			try {
				JSONObject obj = results.getJSONObject(i);
				obj.keys().forEachRemaining(key -> {
					try {
						if (!key.equals("options")) {
							Object raw = obj.get(key);
							String val = (raw == null) ? null : raw.toString();
							Pair<String, String> pair = new Pair<>(key, val);
							attributes.add(pair);
						}
					} catch(Exception e) {
						System.out.println(e.getMessage());
					}
				});
			} catch (MatrixException e) {
				System.out.println(e.getMessage());
			}
			map.put(ids.get(i), attributes);
		}

		return map;
	}

}
