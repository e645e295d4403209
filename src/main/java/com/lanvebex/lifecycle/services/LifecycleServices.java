package com.lanvebex.lifecycle.services;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.lifecycle.implementations.duplicate.Completion;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.enovia.bps.notifications.NotificationService;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.ClientTaskItr;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.db.State;
import matrix.db.StateBranch;
import matrix.db.StateList;
import matrix.db.User;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class LifecycleServices {

	/**
	 * Lifecycle operation
	 * For each input object, return the id of the latest revision of its family
	 * that is in a published state
	 * @param iContext
	 * @param iJsondata input with a "data" array of objects holding a "physicalid"
	 * @return status, results and report
	 */
	public static JSONObject getLatestPublishedRevision(Context iContext, JSONObject iJsondata) {
		String xStatus = "success";
		JSONObject oRetrunData = new JSONObject();
		JSONArray xResultList = new JSONArray();
		JSONArray xReportList = new JSONArray();
		try {
			if (iJsondata.contains("data")) {
				JSONArray xJsondata = iJsondata.getJSONArray("data");
				if (xJsondata != null && xJsondata.length() > 0) {
					for (int j = 0; j < xJsondata.length(); j++) {
						JSONObject xItem = xJsondata.getJSONObject(j);
						if (xItem != null && xItem.contains("physicalid")) {
							// -----Récupére le physical id------
							String xId = xItem.getString("physicalid");
							if (xId != null) {
								DomainObject xCurrent = new DomainObject(xId);
								String xVersionId = xCurrent.getInfo(iContext, "versionid");

								boolean isPLMEntity = xCurrent.isKindOf(iContext, "PLMEntity");

								ArrayList<String> xPublishedStates = new ArrayList<String>();
								StateList allStates = xCurrent.getStates(iContext);
								// These are the published states of the input object's policy.
								// Revisions are matched against them by state name.
								for (Iterator iterator = allStates.iterator(); iterator.hasNext();) {
									State state = (State) iterator.next();
									String sStateName = state.getName();

									if (state.isPublished()) {
										xPublishedStates.add(sStateName);
									}
								}

								// Items without a version id, or whose family is empty, are
								// skipped with no report.
								if (xVersionId != null) {
									JSONArray revisions = getJsonData(iContext, xVersionId, xCurrent, isPLMEntity);

									if (revisions != null && revisions.length() > 0) {

										JSONObject xLatest = null;
										JSONArray xMinorArray = new JSONArray();
										JSONArray xPublishedMinorArray = new JSONArray();
										for (int i = 0; i < revisions.length(); i++) {
											JSONObject revision = revisions.getJSONObject(i);
											if (revision != null && revision.contains("minors")) {
												JSONArray minors = revision.getJSONArray("minors");
												if (minors != null) {
													if (minors.length() > 0) {
														for (int k = 0; k < minors.length(); k++) {
															JSONObject minor = minors.getJSONObject(k);
															if (minor != null) {
																boolean bMatch = false;
																if (minor.contains("current")) {
																	String sMinorCurrent = minor.getString("current");
																	if (sMinorCurrent != null) {
																		for (int l = 0; l < xPublishedStates
																				.size(); l++) {
																			if (sMinorCurrent
																					.equals(xPublishedStates.get(l))) {
																				bMatch = true;
																				break;
																			}
																		}
																	}

																}
																xMinorArray.put(minor);
																if (bMatch == true) {
																	xPublishedMinorArray.put(minor);
																}

															}
														}
													}
												}
											}
										}
										// The last published minor is taken as the latest. This
										// relies on majors being sorted by major order and on
										// minors being appended in that order. For example,
										// revisions A (minors A.1 published, A.2 not) and B (minor
										// B.1 published) give [A.1, B.1], so B.1 is returned.
										if (xPublishedMinorArray.length() != 0) {
											xLatest = (JSONObject) xPublishedMinorArray
													.get(xPublishedMinorArray.length() - 1);
										} else {
											// The item is reported and the status becomes failure,
											// but the other items are still processed and their
											// results kept.
											JSONObject xFailureReport = new JSONObject();
											xFailureReport.put("physicalid", xId);
											xFailureReport.put("error", NLSHelper.getNLSStringS("lifecycle.error.noPublished",
													iContext));
											xReportList.put(xFailureReport);
											xStatus = "failure";
										}
									

										if (xLatest != null) {
											JSONObject xResult = new JSONObject();
											xResult.put("input", xItem);
											xResult.put("physicalid", xLatest.getString("id"));
											xResultList.put(xResult);
										}
									}
								}
							}
						}
					}
				}
			}
			oRetrunData.put("status", xStatus);
			oRetrunData.put("results", xResultList);
			oRetrunData.put("report", xReportList);

		} catch (Exception e) {
			// Results gathered before the exception are still returned, with the exception's
			// message as an extra report.
			try {
				String xMessage = e.getLocalizedMessage();
				if (xMessage == null || xMessage.isEmpty())
					xMessage = e.toString();
				JSONObject xFailureReport = new JSONObject();
				xFailureReport.put("error", xMessage);
				xReportList.put(xFailureReport);
				oRetrunData.put("status", "failure");
				oRetrunData.put("results", xResultList);
				oRetrunData.put("report", xReportList);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return oRetrunData;
	}

	private static JSONArray getJsonData(Context iContext, String iVersionId, DomainObject iDomainObject,
			boolean iIsPLMEntity) throws Exception {
		JSONArray oJsonData = new JSONArray();

		MapList xFamilyMapList = null;
		if (iIsPLMEntity) {
			xFamilyMapList = getIRPCMajorRevisionsFamily(iContext, iVersionId);
		} else {
			// For a non PLM entity that is itself an iteration, the family is read from the object
			// it is a version of.
			if (Boolean.valueOf(iDomainObject.getInfo(iContext, "attribute[Is Version Object]"))) {
				// we got the iteration, so get the real revisions list
				String xVersionId = getRevisionVersionIdFromIteration(iContext, iDomainObject);
				xFamilyMapList = getERMinorRevisionsFamily(iContext, xVersionId);
			} else {
				xFamilyMapList = getERMinorRevisionsFamily(iContext, iVersionId);
			}
		}

		JSONObject xAttributeListJSON = null;
		JSONArray xMinorRevisionJsonData = null;
		// Each entry of the family becomes one revision, with its iterations under "minors".
		// Entries without iterations get no "minors" key and are skipped by the caller.
		for (Iterator iterator = xFamilyMapList.iterator(); iterator.hasNext();) {
			HashMap element = (HashMap) iterator.next();
			String strObjectPhysicalId = (String) element.get("physicalid");
			DomainObject domRev = new DomainObject(strObjectPhysicalId);

			xAttributeListJSON = getAttributeListJSON(iContext, element, strObjectPhysicalId, domRev, iIsPLMEntity);

			if (iIsPLMEntity) {
				xMinorRevisionJsonData = getMinorRevisionsJsonData(iContext, domRev);
			} else {
				// For non PLM entities, the revision itself is its only iteration
				xMinorRevisionJsonData = new JSONArray();
				// The revision is copied through its string form before it is put in its own
				// "minors" array. Putting the same object in would make it contain itself once
				// "minors" is set below.
				xMinorRevisionJsonData.put(new JSONObject(xAttributeListJSON.toString()));
			}

			if (xMinorRevisionJsonData.length() > 0) {
				xAttributeListJSON.put("minors", xMinorRevisionJsonData);
			}

			oJsonData.put(xAttributeListJSON);
		}

		return oJsonData;
	}

	private static String getRevisionVersionIdFromIteration(Context iContext, DomainObject iDomainObject)
			throws Exception {
		String oVersionId = null;
		// This follows VersionOf from this object's side and takes the first object's versionid.
		// It returns null when there is none.
		MapList xVersionList = iDomainObject.getRelatedObjects(iContext, "VersionOf", "*",
				new StringList("versionid"), DomainConstants.EMPTY_STRINGLIST, false, true,
				(short) 1, "", "", 0);
		if (xVersionList.size() > 0) {
			Hashtable xVersion = (Hashtable) xVersionList.iterator().next();
			oVersionId = (String) xVersion.get("versionid");
		}
		return oVersionId;
	}

	@SuppressWarnings("deprecation")
	private static MapList getIRPCMajorRevisionsFamily(Context iContext, String iVersionId) throws FrameworkException {
		MapList xFamilyMapList = null;

		StringList xObjSelects = getRevisionsSelectClause(true);
		String strBussType = "*";
		String strBussName = "*";
		// Only the first minor of each major revision (minororder 0) is returned. Each one is
		// expanded to its own minors later.
		String strBussWhere = "versionid==" + iVersionId + " && minororder==0";
		xFamilyMapList = DomainObject.findObjects(iContext, strBussType, strBussName, strBussWhere, xObjSelects);
		//sort the list by major order
		xFamilyMapList.addSortKey("majororder", "ascending", "integer");
		xFamilyMapList.sort();
		return xFamilyMapList;
	}

	@SuppressWarnings("deprecation")
	private static MapList getERMinorRevisionsFamily(Context iContext, String iVersionId) throws FrameworkException {
		MapList xFamilyMapList = null;

		StringList xObjSelects = getRevisionsSelectClause(false);
		String strBussType = "*";
		String strBussName = "*";
		String strBussWhere = "versionid==" + iVersionId;
		xFamilyMapList = DomainObject.findObjects(iContext, strBussType, strBussName, strBussWhere, xObjSelects);
		//sort the list by minor order
		xFamilyMapList.addSortKey("minororder", "ascending", "integer");
		xFamilyMapList.sort();

		return xFamilyMapList;
	}

	private static StringList getRevisionsSelectClause(boolean iIsPLMEntity) {
		StringList xObjSelects = new StringList();
		xObjSelects.addElement("id");
		xObjSelects.addElement("physicalid");
		xObjSelects.addElement("type");
		xObjSelects.addElement("revision");
		xObjSelects.addElement("vault");
		xObjSelects.addElement("majorrevision");
		xObjSelects.addElement("current");
		xObjSelects.addElement("majororder");
		xObjSelects.addElement("minororder");

		if (iIsPLMEntity) {
			// PLM entities carry their name in V_Name, so getAttributeListJSON reads that select
			// instead of "name".
			xObjSelects.addElement(DomainObject.getAttributeSelect("PLMEntity.V_Name"));
			xObjSelects.addElement(DomainObject.getAttributeSelect("PLMReference.V_DerivedFrom"));
		} else {
			xObjSelects.addElement("name");
		}

		return xObjSelects;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject getAttributeListJSON(Context iContext, Map<String, String> iMap, String iPhysicalId,
			DomainObject iDomainObject, boolean iIsPLMEntity) throws Exception {
		JSONObject oJSONObject = new JSONObject();
		oJSONObject.put("id", iPhysicalId);
		oJSONObject.put("revision", iMap.get("revision"));
		oJSONObject.put("majorrevision", iMap.get("majorrevision"));
		oJSONObject.put("current", iMap.get("current"));
		oJSONObject.put("majororder", iMap.get("majororder"));
		oJSONObject.put("minororder", iMap.get("minororder"));

		if (iIsPLMEntity) {
			oJSONObject.put("name", iMap.get(DomainObject.getAttributeSelect("PLMEntity.V_Name")));
		} else {
			oJSONObject.put("name", iMap.get("name"));
		}

		return oJSONObject;
	}

	private static JSONArray getMinorRevisionsJsonData(Context iContext, DomainObject iDomainObject) throws Exception {
		JSONArray xMinorRevisionJsonData = new JSONArray();

		JSONObject xAttributeListJSON = null;
		MapList xList = null;
		String strObjectPhysicalId = null;

		xList = iDomainObject.getRevisionsInfo(iContext, getRevisionsSelectClause(true), new StringList());
		if (xList.size() > 0) {
			for (Iterator iterator = xList.iterator(); iterator.hasNext();) {
				HashMap element = (HashMap) iterator.next();

				strObjectPhysicalId = (String) element.get("physicalid");

				xAttributeListJSON = getAttributeListJSON(iContext, element, strObjectPhysicalId, iDomainObject, true);

				xMinorRevisionJsonData.put(xAttributeListJSON);
			}
		}

		return xMinorRevisionJsonData;
	}

	public static String getErrorMessage(Context context, Exception e) throws MatrixException {

		String clientTaskData = "";
		String errMessage = "";
		context.updateClientTasks();
		ClientTaskList clientTasksList = context.getClientTasks();
		ClientTaskItr clientTaskItr = new ClientTaskItr(clientTasksList);

		// Get last error
		while (clientTaskItr.next()) {
			clientTaskData = clientTaskItr.obj().getTaskData();
		}
		context.clearClientTasks();

		if (clientTaskData.equals("")) {
			String errMsg = e.getLocalizedMessage();
			try {
				String[] splitMsg = errMsg.split(" [A-Za-z]+:"); // find " [lettres]:", ce qui correspond a une traduction
				// Only the text after the first " word:" is kept. For example, "Failed Error:
				// Object locked" gives " Object locked", with its leading space. When there is no
				// such marker, index 1 throws and the whole message is used. A null message leaves
				// the result null.
				errMessage = splitMsg[1];
			} catch (Exception ex) {

				errMessage = errMsg;

			}

		} else {
			errMessage = clientTaskData;
		}
		return errMessage;
	}

	/**
	 * Check if an object is supposed to be a product that can be added to a folder 
	 * @param iContext
	 * @param iObjectId
	 * @return
	 */
	public static boolean isAddableToFolder(Context iContext, String iObjectId) {
		boolean oResult = false;
		
		try {
			String xCmd = "print bus $1 select $2 $3 dump $4";
			String xResult = MqlUtil.mqlCommand(iContext, true, xCmd, true, iObjectId, "type",
					"attribute[Is Version Object]", "|");
			
			if(xResult != null) {
				String xResultSplit[] = xResult.split("\\|");
				
				if(xResultSplit.length == 2) {
					// The dump must give exactly "type|flag". When the attribute is empty, split
					// drops the trailing field, so "Part|" gives one element and the object is not
					// addable. Any error also answers false.
					if(xResultSplit[0] != null && !xResultSplit[0].contains("Derived")) {
						if(xResultSplit[1] != null && xResultSplit[1].equalsIgnoreCase("false")) {
							oResult = true;
						}
					}
				}
			}
		} catch (Exception e) {			
		}
		
		return oResult;
	}
	
	/**
	 * Get valid folder/cabinet vault objects for a revision object.
	 * @param iContext
	 * @param iObjectId Revision Id
	 * @return Folder/Cabinet physical Id
	 */
	public static String[] getValidFoldersForRevision(Context iContext, String iObjectId) {
		String oValidFolderIds[] = null;
				
		try {
			BusinessObject xRevision = new BusinessObject(iObjectId);
			xRevision.open(iContext);
			
			User xUserOrg = xRevision.getOrganizationOwner(iContext);
			User xUserProj = xRevision.getProjectOwner(iContext);
		
			// Folders qualify when Publish On Connect is False and they share the revision's
			// project and organization. A Personal Workspace qualifies regardless.
			String xSelect = "to[Vaulted Objects].from[*|attribute[Publish On Connect] ~~ \"False\" && ((project ~~ \""
						+ xUserProj.getName() + "\" && organization ~~ \"" + xUserOrg.getName() + "\") || (type ~~ \"Personal Workspace\"))].physicalid";
			String xMql = "print bus $1 select $2 dump $3";
			String xResult = MqlUtil.mqlCommand(iContext, xMql, iObjectId, xSelect, "|");
			
			// The result is null, not an empty array, when no folder matches or an error occurs.
			if(xResult != null) {
				if(xResult.length() > 0) {
					oValidFolderIds = xResult.split("\\|");
				}
			}
			
			xRevision.close(iContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oValidFolderIds;
	}

	public static void setContextLocaleFromRequest(Context iContext, HttpServletRequest iHTTPRequest) throws Exception {
		// en-US is kept when the header is absent or empty.
		Locale xLocale = Locale.forLanguageTag("en-US");
		
		// Récupération du locale			
		String xLocaleString = iHTTPRequest.getHeader("Accept-Language");
		if(xLocaleString != null)
			if(!"".equals(xLocaleString)) {
				// Only the first language is used, with its quality weight removed. For example,
				// "fr-FR,fr;q=0.9,en;q=0.8" gives "fr-FR". Locale.forLanguageTag does not throw on
				// an ill-formed tag.
				xLocaleString = xLocaleString.split(",")[0].split(";")[0].trim(); //On ne prend que la première valeur
				xLocale = Locale.forLanguageTag(xLocaleString);
			}
		
		iContext.setLocale(xLocale);
	}
	
	public static String getRoleFromCurrentRevision(Context iContext, JSONObject iJSONData) {
		String oRole = null;
		
		try {
			String xObjectId = null;
			
			if (iJSONData.contains("data")) {
				JSONArray xJSONArray = iJSONData.getJSONArray("data");
				
				if(xJSONArray != null) {
					for (int i = 0; i < xJSONArray.length(); i++) {
						JSONObject xJSONObject = xJSONArray.getJSONObject(i);
						if (xJSONObject != null && xJSONObject.contains("physicalid")) {
							xObjectId = xJSONObject.getString("physicalid");
							
							if (xObjectId != null) {
								//find Project and Org to match user assignments
								BusinessObject curObj = new BusinessObject(xObjectId);
								String projectName = curObj.getProjectOwner(iContext).getName();
								String orgName = curObj.getOrganizationOwner(iContext).getName();
								System.out.println("Current Rev Project: " + projectName + "  Org:" + orgName);

								//Get role from assignments
								Iterator<String> iterator = PersonUtil.getAssignments(iContext).iterator();
								
								while (iterator.hasNext()) {
									String role = (String) iterator.next();
									System.out.println("assignment: " + role);
									
									//pick the first assignment that matches the Org & Project and is Role=Leader or Creator
									if (role.contains(orgName + "." + projectName)) {
										if((role.contains("Leader") || role.contains("Creator"))) {
											oRole = role;
											break;
										}
									}
								}
								
							}
						}
					}
				}
			}
			
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		System.out.println("getRoleFromCurrentRevision: " + oRole);
		
		return oRole;
	}
	
	  public static boolean getEnforceFolderSetting(Context iCtx) {
		    String mql;	
		    boolean enforceFolderSetting=false;
		    try {
		    mql="list expr EnforceFolderObjectLink";
		    String result=MqlUtil.mqlCommand(iCtx,  mql);
		    // A missing expression means false. Only a value Boolean.parseBoolean reads as true,
		    // ignoring case, enables the setting, and any error leaves it false.
		    if(result==null || result.length()==0) return false; //If the expression does not exist assume false
			mql="print expr EnforceFolderObjectLink select value dump";
			result=MqlUtil.mqlCommand(iCtx,  mql);
			if(result!=null && result.length()>0) enforceFolderSetting= Boolean.parseBoolean(result);
		    } catch (Exception e) {
			
		    }
		    return enforceFolderSetting;
		  }

	public static boolean isODT() {
		String odtInd = System.getenv("ADL_ODT_IN");
		// Only the presence of the variable counts, so even an empty value means ODT.
		return (odtInd != null);
	}

	/**
	 * Configurable expansion of an object, read from a strategies properties bundle.
	 * Each option is read from the keys "&lt;operation&gt;.&lt;type&gt;.&lt;n&gt;.&lt;field&gt;" (n = 1, 2, ...)
	 */
	public static class StrategyOptions {
		public String relType = "*";
		public String busType = "*";
		public int depth = 1;
		public String busWhere = "";
		public String relWhere = "";
		/** "from" (children), "to" (parents) or "both" */
		public String direction = "from";
		/** 1: the objects, 2: the connections, 3: both */
		public int busReturnObjectType = 1;
		/** the option refuses the operation instead of expanding */
		public boolean block = false;
		/** "attribute=value" the object must match for the option to apply */
		public String currentFilter = "";
		/** name of the expression that must be set for the option to apply */
		public String activationVariable = "";
	}

	private static final String NLV_AVAILABILITY_PROPERTY = "property[IPML.NonLinearVersioningAvailability].value";
	private static final String XCAD_BASE_DEPENDENCY = "XCADBaseDependency";
	private static final String REL_ID_SELECT = "id[connection]";
	private static final String REL_TYPE_SELECT = "type[connection]";

	/**
	 * @param iId an object id
	 * @return true if the id is a 3DXContent id ("cid:...")
	 */
	public static boolean isCID(String iId) {
		return iId != null && iId.startsWith("cid:");
	}

	/**
	 * 3DXContent ids are always decorated with the branch uuid ("cid:.../branch uuid")
	 */
	public static boolean isDecoratedCID(Context iContext) {
		// The answer is true whatever the context.
		return true;
	}

	public static Response getResponseFromString(String iErrorMessage) {
		String xError = Json.createObjectBuilder()
				.add("status", "failure")
				.add("error", iErrorMessage == null ? "" : iErrorMessage)
				.build().toString();
		// The response is always a server error, with the message as JSON and null sent as "".
		return Response.serverError().entity(xError).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	public static Response getResponseFromException(Exception iException) {
		String xMessage = iException.getLocalizedMessage();
		// Falls back to toString when the exception has no message, so the error is never empty
		// for that reason.
		if (xMessage == null || xMessage.isEmpty())
			xMessage = iException.toString();
		return getResponseFromString(xMessage);
	}

	/**
	 * Select data of a set of objects
	 * @param iContext
	 * @param iIds the object ids
	 * @param iSelects the selects
	 * @param iKeySelect select whose value keys an object when the answer does not match the ids one to one
	 * @param iConvertIdFormat passed to the kernel's getSelectBusinessObjectData
	 * @return the objects with their select data, keyed by the ids as given
	 */
	public static Map<String, BusinessObjectWithSelect> getSelectBusObjectData(Context iContext, Collection<String> iIds,
			StringList iSelects, String iKeySelect, boolean iConvertIdFormat) throws MatrixException {
		Map<String, BusinessObjectWithSelect> oMap = new LinkedHashMap<String, BusinessObjectWithSelect>();
		if (iIds == null || iIds.isEmpty())
			return oMap;

		String[] xIds = iIds.toArray(new String[0]);
		StringList xSelects = new StringList();
		if (iSelects != null)
			xSelects.addAll(iSelects);
		if (!xSelects.contains(iKeySelect))
			xSelects.add(iKeySelect);

		BusinessObjectWithSelectList xList = BusinessObject.getSelectBusinessObjectData(iContext, xIds, xSelects,
				iConvertIdFormat);
		for (int i = 0; i < xList.size(); i++) {
			BusinessObjectWithSelect xBus = (BusinessObjectWithSelect) xList.get(i);
			// When the kernel answers with exactly one object per input id, the i-th answer is
			// keyed by the i-th id as the caller gave it, so lookups work in the caller's id
			// format. Otherwise the key is the value of iKeySelect, which is why that select is
			// always added above. With the same key twice, the later object replaces the earlier
			// one.
			String xKey = xList.size() == xIds.length ? xIds[i] : xBus.getSelectData(iKeySelect);
			oMap.put(xKey, xBus);
		}
		return oMap;
	}

	public static Map<String, BusinessObjectWithSelect> getSelectBusObjectData(Context iContext, Collection<String> iIds,
			StringList iSelects, String iKeySelect) throws MatrixException {
		return getSelectBusObjectData(iContext, iIds, iSelects, iKeySelect, false);
	}

	/**
	 * Value of an expression ("list expr" / "print expr")
	 * @return the value, or iDefault when the expression does not exist or has no value
	 */
	public static String getExpressionValue(Context iContext, String iExpressionName, String iDefault) {
		String oValue = iDefault;
		if (iExpressionName == null || iExpressionName.isEmpty())
			return oValue;
		try {
			String xExists = MqlUtil.mqlCommand(iContext, "list expr $1", new String[] { iExpressionName });
			if (xExists != null && xExists.length() > 0) {
				String xValue = MqlUtil.mqlCommand(iContext, "print expr $1 select value dump",
						new String[] { iExpressionName });
				// A value of only spaces passes the length check and is returned as "".
				if (xValue != null && xValue.length() > 0)
					oValue = xValue.trim();
			}
		} catch (Exception e) {
		}
		return oValue;
	}

	public static boolean getExpressionValue(Context iContext, String iExpressionName, boolean iDefault) {
		String xValue = getExpressionValue(iContext, iExpressionName, "");
		// Anything other than true or false, ignoring case, gives the default, including a missing
		// expression.
		if ("true".equalsIgnoreCase(xValue))
			return true;
		if ("false".equalsIgnoreCase(xValue))
			return false;
		return iDefault;
	}

	public static boolean getExpressionValue(Context iContext, String iExpressionName) {
		return getExpressionValue(iContext, iExpressionName, false);
	}

	/**
	 * Sets the value of an expression, adding the expression when it does not exist
	 * @return true when the value is set
	 */
	public static boolean setExpressionValue(Context iContext, String iExpressionName, String iValue) {
		try {
			String xExists = MqlUtil.mqlCommand(iContext, "list expr $1", new String[] { iExpressionName });
			// The value is modified when the expression exists and added otherwise. Any MQL error
			// returns false.
			if (xExists != null && xExists.length() > 0)
				MqlUtil.mqlCommand(iContext, "modify expr $1 value $2", new String[] { iExpressionName, iValue });
			else
				MqlUtil.mqlCommand(iContext, "add expr $1 value $2", new String[] { iExpressionName, iValue });
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true if iType is iParentType or derives from it
	 */
	public static boolean isKindOf(Context iContext, String iType, String iParentType) {
		if (iType == null || iType.isEmpty() || iParentType == null)
			return false;
		// Equal names answer true without querying. A null or empty type answers false.
		if (iType.equals(iParentType))
			return true;
		try {
			String xResult = MqlUtil.mqlCommand(iContext, "print type $1 select $2 dump", iType,
					"kindof[" + iParentType + "]");
			return xResult != null && "TRUE".equalsIgnoreCase(xResult.trim());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The delete of an object must remove its last version when no other object shares its logical id
	 */
	public static boolean shouldforceLastVersion(Context iContext, String iId, String iLogicalId) throws Exception {
		if (isCID(iId))
			return true;
		String xLogicalId = iLogicalId;
		if (xLogicalId == null || xLogicalId.isEmpty())
			xLogicalId = new DomainObject(iId).getInfo(iContext, "logicalid");
		if (xLogicalId == null || xLogicalId.isEmpty())
			return false;
		MapList xVersions = DomainObject.findObjects(iContext, "*", "*", "logicalid==" + xLogicalId,
				new StringList("physicalid"));
		// Zero matches counts as the last version as well. 3DXContent ids always force it.
		return xVersions.size() <= 1;
	}

	public static boolean canRead(Context iContext, String iId) {
		try {
			String xResult = MqlUtil.mqlCommand(iContext, "print bus $1 select $2 dump", iId, "current.access[read]");
			// Read access is checked in the object's current state, and any error counts as no
			// access.
			return xResult != null && "TRUE".equalsIgnoreCase(xResult.trim());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the physical ids of the objects connected to the object through iRelType, on the from side
	 */
	public static List<String> doesPLMEntitytHaveParents(Context iContext, String iId, String iRelType) throws Exception {
		// The call reads the to direction, so the result holds the objects on the from side of
		// iRelType links that point at this object.
		MapList xParents = new DomainObject(iId).getRelatedObjects(iContext, iRelType, "*", new StringList("physicalid"),
				new StringList(), true, false, (short) 1, "", "", 0);
		return getPhysicalIds(xParents);
	}

	public static String[] doesPLMEntitytHaveParentsPIDs(Context iContext, String iId, String iRelType) throws Exception {
		return doesPLMEntitytHaveParents(iContext, iId, iRelType).toArray(new String[0]);
	}

	/**
	 * Result of an operation that failed as a whole: no result, one report for the first input object
	 */
	public static JSONObject fatalError(Context iContext, JSONArray iInputArray) throws MatrixException {
		String xId = "";
		if (iInputArray != null && iInputArray.length() > 0) {
			JSONObject xFirst = iInputArray.getJSONObject(0);
			if (xFirst != null && xFirst.contains("physicalid"))
				xId = xFirst.getString("physicalid");
		}
		JSONArray xReport = new JSONArray();
		// Only the first input object is reported. The id is "" when it has none.
		createErrorReport(xReport, NLSHelper.getNLSStringS("delete.delete.genericFailure", iContext), xId);

		JSONObject oResult = new JSONObject();
		oResult.put("status", "failure");
		oResult.put("results", new JSONArray());
		oResult.put("report", xReport);
		return oResult;
	}

	/**
	 * Result of an operation refused by the completion: no result, a report for each input object with the
	 * message of the completion
	 */
	public static JSONObject failureReturn(Context iContext, JSONObject iCompletionResult, JSONArray iInputArray,
			CompletionObject iCompletionObject) throws MatrixException {
		String xError = NLSHelper.getNLSStringS("delete.delete.genericFailure", iContext);
		// The completion message, when present, is appended after " : ".
		if (iCompletionResult != null && iCompletionResult.contains("message"))
			xError = xError + " : " + iCompletionResult.getString("message");

		Hashtable<String, CompletionData> xCompletionTable = null;
		if (iCompletionObject != null)
			xCompletionTable = iCompletionObject.getCompletionTable();

		JSONArray xReport = new JSONArray();
		if (iInputArray != null) {
			for (int i = 0; i < iInputArray.length(); i++) {
				JSONObject xInput = iInputArray.getJSONObject(i);
				if (xInput == null || !xInput.contains("physicalid"))
					continue;
				String xId = xInput.getString("physicalid");
				String xIdError = xError;
				// A non-blank message from the object's completion data replaces the generic one.
				// Inputs without a physicalid get no report.
				if (xCompletionTable != null && xId != null && xCompletionTable.containsKey(xId)) {
					String xMessage = xCompletionTable.get(xId).getValidForCommandMessage();
					if (xMessage != null && !xMessage.trim().isEmpty())
						xIdError = xMessage;
				}
				createErrorReport(xReport, xIdError, xId);
			}
		}

		JSONObject oResult = new JSONObject();
		oResult.put("status", "failure");
		oResult.put("results", new JSONArray());
		oResult.put("report", xReport);
		return oResult;
	}

	public static void createErrorReport(JSONArray iReport, String iErrorMessage, String iPhysicalId) throws MatrixException {
		Completion.createErrorReport(iReport, iErrorMessage, iPhysicalId);
	}

	/**
	 * Expands an object through iRelType to the iBusType objects that are once instantiable
	 * @param iGetParents false: the objects below, true: the objects above
	 * @return the physical id of the object, then theirs (the delete callers put the result in place of the object)
	 */
	public static ArrayList<String> expandBOForOnceInstantiable(Context iContext, String iRelType, String iBusType,
			BusinessObject iObject, boolean iGetParents) throws Exception {
		String xOnceSelect = "attribute[" + iBusType + ".V_isOnceInstantiable]";
		StringList xSelects = new StringList("physicalid");
		xSelects.add(xOnceSelect);
		MapList xList = toDomainObject(iObject).getRelatedObjects(iContext, iRelType, iBusType, xSelects,
				new StringList(), iGetParents, !iGetParents, (short) 1, "", "", 0);
		ArrayList<String> oIds = new ArrayList<String>();
		// The object's own physical id is always first, so the delete callers can put the list in
		// place of the object.
		oIds.add(toDomainObject(iObject).getInfo(iContext, "physicalid"));
		for (Object xItem : xList) {
			Map xMap = (Map) xItem;
			String xId = (String) xMap.get("physicalid");
			// Only related objects whose V_isOnceInstantiable attribute is TRUE are kept, one
			// level deep. For example, iBusType "VPMReference" reads
			// "attribute[VPMReference.V_isOnceInstantiable]".
			if ("TRUE".equalsIgnoreCase((String) xMap.get(xOnceSelect)) && xId != null && !oIds.contains(xId))
				oIds.add(xId);
		}
		return oIds;
	}

	/**
	 * Expands a VPMReference through its instances and its non product structure links (XCADBaseDependency)
	 * @param iRecurseLevel levels to expand, 0 for all
	 * @param iBusSelects unused selects of the caller (may be null)
	 * @param iNonPSRelWhere where clause on the XCADBaseDependency links
	 * @param iGetChildren collect the objects below
	 * @param iNonPSDirection "FROM", "TO" or "BOTH": side of the XCADBaseDependency links the object is on
	 * @param iGetParents collect the objects above
	 * @return the physical ids of the object and of the objects found
	 */
	public static ArrayList<String> expandVPMReferenceWithNonPS(Context iContext, BusinessObject iObject, short iRecurseLevel,
			StringList iBusSelects, String iNonPSRelWhere, boolean iGetChildren, String iNonPSDirection, boolean iGetParents)
			throws Exception {
		return expandWithNonPS(iContext, iObject, "VPMInstance,VPMRepInstance", iRecurseLevel, iNonPSRelWhere, iGetChildren,
				iNonPSDirection, iGetParents);
	}

	/**
	 * As expandVPMReferenceWithNonPS, for any PLMReference
	 */
	public static ArrayList<String> expandPLMReferenceWithNonPS(Context iContext, BusinessObject iObject, short iRecurseLevel,
			StringList iBusSelects, String iNonPSRelWhere, boolean iGetChildren, String iNonPSDirection, boolean iGetParents)
			throws Exception {
		return expandWithNonPS(iContext, iObject, "PLMInstance,PLMCoreRepInstance,VPMInstance,VPMRepInstance", iRecurseLevel,
				iNonPSRelWhere, iGetChildren, iNonPSDirection, iGetParents);
	}

	private static ArrayList<String> expandWithNonPS(Context iContext, BusinessObject iObject, String iPSRelPattern,
			short iRecurseLevel, String iNonPSRelWhere, boolean iGetChildren, String iNonPSDirection, boolean iGetParents)
			throws Exception {
		DomainObject xRoot = toDomainObject(iObject);
		String xRootId = xRoot.getInfo(iContext, "physicalid");
		ArrayList<String> oIds = new ArrayList<String>();
		oIds.add(xRootId);
		Set<String> xSeen = new HashSet<String>(oIds);

		boolean xNonPSFrom = "FROM".equalsIgnoreCase(iNonPSDirection) || "BOTH".equalsIgnoreCase(iNonPSDirection);
		boolean xNonPSTo = "TO".equalsIgnoreCase(iNonPSDirection) || "BOTH".equalsIgnoreCase(iNonPSDirection);
		String xNonPSWhere = iNonPSRelWhere == null ? "" : iNonPSRelWhere;

		List<String> xLevel = new ArrayList<String>(oIds);
		// This is a breadth-first walk. Each pass expands only the ids first found in the previous
		// pass. It stops when a pass finds nothing new, or after iRecurseLevel passes when
		// iRecurseLevel is positive. With 2, the root and its neighbours are expanded, and objects
		// found at level 2 are returned but not expanded.
		for (int level = 1; !xLevel.isEmpty() && (iRecurseLevel <= 0 || level <= iRecurseLevel); level++) {
			List<String> xNext = new ArrayList<String>();
			for (String xId : xLevel) {
				DomainObject xObject = new DomainObject(xId);
				List<String> xFound = new ArrayList<String>();
				if (iGetChildren || iGetParents) {
					// getTo is set for parents and getFrom for children, so both directions are
					// read when both flags are set.
					xFound.addAll(getPhysicalIds(xObject.getRelatedObjects(iContext, iPSRelPattern, "*",
							new StringList("physicalid"), new StringList(), iGetParents, iGetChildren, (short) 1, "", "", 0)));
				}
				if (xNonPSFrom || xNonPSTo) {
					xFound.addAll(getPhysicalIds(xObject.getRelatedObjects(iContext, XCAD_BASE_DEPENDENCY, "*",
							new StringList("physicalid"), new StringList(), xNonPSTo, xNonPSFrom, (short) 1, "", xNonPSWhere, 0)));
				}
				for (String xFoundId : xFound) {
					// The seen set keeps each id once in the result and stops cycles between
					// instances and dependency links from looping forever.
					if (xSeen.add(xFoundId)) {
						oIds.add(xFoundId);
						xNext.add(xFoundId);
					}
				}
			}
			xLevel = xNext;
		}
		return oIds;
	}

	/**
	 * The items of an XCAD model: the items (XCADItem) of the references that aggregate the model
	 * @return their physical ids
	 */
	public static ArrayList<String> expandXCADModelRepReference(Context iContext, DomainObject iModel) throws Exception {
		ArrayList<String> oIds = new ArrayList<String>();
		// The references that aggregate the model are on the from side of VPMRepInstance. Their
		// XCADItem objects are then collected once each.
		List<String> xFamilies = getPhysicalIds(iModel.getRelatedObjects(iContext, "VPMRepInstance", "*",
				new StringList("physicalid"), new StringList(), true, false, (short) 1, "", "", 0));
		for (String xFamily : xFamilies) {
			for (String xItem : getPhysicalIds(new DomainObject(xFamily).getRelatedObjects(iContext, "XCADItem", "*",
					new StringList("physicalid"), new StringList(), false, true, (short) 1, "", "", 0))) {
				if (!oIds.contains(xItem))
					oIds.add(xItem);
			}
		}
		return oIds;
	}

	/**
	 * Reads the strategy options of an operation on a type from a properties bundle
	 */
	public static ArrayList<StrategyOptions> getStrategyOptions(Context iContext, String iOperation, String iType,
			String iBundle) {
		ArrayList<StrategyOptions> oOptions = new ArrayList<StrategyOptions>();
		for (int n = 1;; n++) {
			String xPrefix = iOperation + "." + iType + "." + n + ".";
			String xRelType = getStrategyProperty(iContext, iBundle, xPrefix + "relType");
			String xBlock = getStrategyProperty(iContext, iBundle, xPrefix + "block");
			// Options are read for n = 1, 2, ... and reading stops at the first n that has neither
			// relType nor block. A gap in the numbering therefore hides every later option. For
			// example, keys "delete.VPMReference.1.relType" and "delete.VPMReference.3.relType"
			// yield one option.
			if (xRelType == null && xBlock == null)
				break;
			StrategyOptions xOption = new StrategyOptions();
			if (xRelType != null)
				xOption.relType = xRelType;
			xOption.block = "true".equalsIgnoreCase(xBlock);
			String xValue = getStrategyProperty(iContext, iBundle, xPrefix + "busType");
			if (xValue != null)
				xOption.busType = xValue;
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "depth");
			if (xValue != null)
				xOption.depth = Integer.parseInt(xValue);
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "busWhere");
			if (xValue != null)
				xOption.busWhere = xValue;
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "relWhere");
			if (xValue != null)
				xOption.relWhere = xValue;
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "direction");
			if (xValue != null)
				xOption.direction = xValue;
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "busReturnObjectType");
			if (xValue != null)
				xOption.busReturnObjectType = Integer.parseInt(xValue);
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "currentFilter");
			if (xValue != null)
				xOption.currentFilter = xValue;
			xValue = getStrategyProperty(iContext, iBundle, xPrefix + "activationVariable");
			if (xValue != null)
				xOption.activationVariable = xValue;
			oOptions.add(xOption);
		}
		return oOptions;
	}

	private static String getStrategyProperty(Context iContext, String iBundle, String iKey) {
		try {
			String xValue = EnoviaResourceBundle.getProperty(iContext, iBundle, Locale.ENGLISH, iKey);
			// A blank value, or a value equal to its own key, counts as absent. English is fixed,
			// so the options do not depend on the user's locale.
			if (xValue == null || xValue.trim().isEmpty() || xValue.equals(iKey))
				return null;
			return xValue.trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expands an object
	 * @param iDirection "from" (children), "to" (parents) or "both"
	 * @return the physical ids of the objects found (and of the object when iIncludeRoot)
	 */
	public static ArrayList<String> expand(Context iContext, String iRelType, String iBusType, DomainObject iObject,
			short iDepth, String iBusWhere, String iRelWhere, boolean iIncludeRoot, String iDirection) throws Exception {
		MapList xList = expandObject(iContext, iRelType, iBusType, iObject, iDepth, iBusWhere, iRelWhere, iDirection);
		ArrayList<String> oIds = new ArrayList<String>();
		if (iIncludeRoot)
			oIds.add(iObject.getInfo(iContext, "physicalid"));
		for (String xId : getPhysicalIds(xList)) {
			if (!oIds.contains(xId))
				oIds.add(xId);
		}
		return oIds;
	}

	/**
	 * Expands an object
	 * @param iBusReturnObjectType 1: the objects, 2: the connections, 3: both
	 * @return "bus": [physical id, type] of the objects found, "rel": [id, type] of the connections found
	 */
	public static Map<String, ArrayList<ArrayList<String>>> expand(Context iContext, String iRelType, String iBusType,
			DomainObject iObject, short iDepth, String iBusWhere, String iRelWhere, boolean iIncludeRoot, String iDirection,
			int iBusReturnObjectType) throws Exception {
		MapList xList = expandObject(iContext, iRelType, iBusType, iObject, iDepth, iBusWhere, iRelWhere, iDirection);
		ArrayList<ArrayList<String>> xBus = new ArrayList<ArrayList<String>>();
		ArrayList<ArrayList<String>> xRels = new ArrayList<ArrayList<String>>();
		Set<String> xBusIds = new HashSet<String>();
		if (iIncludeRoot) {
			String xRootId = iObject.getInfo(iContext, "physicalid");
			xBusIds.add(xRootId);
			xBus.add(newPair(xRootId, iObject.getInfo(iContext, "type")));
		}
		for (Object xItem : xList) {
			Map xMap = (Map) xItem;
			String xId = (String) xMap.get("physicalid");
			if (xId != null && xBusIds.add(xId))
				xBus.add(newPair(xId, (String) xMap.get("type")));
			String xRelId = (String) xMap.get(REL_ID_SELECT);
			// Connections are not deduplicated, because each row of the expansion carries its own
			// connection. Objects are deduplicated by physical id.
			if (xRelId != null)
				xRels.add(newPair(xRelId, (String) xMap.get(REL_TYPE_SELECT)));
		}
		Map<String, ArrayList<ArrayList<String>>> oResult = new HashMap<String, ArrayList<ArrayList<String>>>();
		// 1 returns only "bus" and 2 returns only "rel". Any other value, including 3 or 0,
		// returns both.
		if (iBusReturnObjectType != 2)
			oResult.put("bus", xBus);
		if (iBusReturnObjectType != 1)
			oResult.put("rel", xRels);
		return oResult;
	}

	private static MapList expandObject(Context iContext, String iRelType, String iBusType, DomainObject iObject,
			short iDepth, String iBusWhere, String iRelWhere, String iDirection) throws Exception {
		// Null or any value other than "to" reads children; "to" and "both" read parents. So
		// "both" reads both sides, and an unknown value reads children only.
		boolean xGetFrom = iDirection == null || !"to".equalsIgnoreCase(iDirection);
		boolean xGetTo = "to".equalsIgnoreCase(iDirection) || "both".equalsIgnoreCase(iDirection);
		StringList xBusSelects = new StringList("physicalid");
		xBusSelects.add("type");
		StringList xRelSelects = new StringList(REL_ID_SELECT);
		xRelSelects.add(REL_TYPE_SELECT);
		return iObject.getRelatedObjects(iContext, iRelType, iBusType, xBusSelects, xRelSelects, xGetTo, xGetFrom, iDepth,
				iBusWhere == null ? "" : iBusWhere, iRelWhere == null ? "" : iRelWhere, 0);
	}

	private static ArrayList<String> newPair(String iFirst, String iSecond) {
		ArrayList<String> oPair = new ArrayList<String>();
		oPair.add(iFirst);
		// A null second value becomes "", so every pair has two entries.
		oPair.add(iSecond == null ? "" : iSecond);
		return oPair;
	}

	/**
	 * @return the distinct physical ids of the objects of an expansion
	 */
	private static List<String> getPhysicalIds(MapList iList) {
		// Keeps the first-seen order and drops null ids and repeats.
		Set<String> oIds = new LinkedHashSet<String>();
		if (iList != null) {
			for (Object xItem : iList) {
				String xId = (String) ((Map) xItem).get("physicalid");
				if (xId != null)
					oIds.add(xId);
			}
		}
		return new ArrayList<String>(oIds);
	}

	private static DomainObject toDomainObject(BusinessObject iObject) throws FrameworkException {
		// An object that is already a DomainObject is reused, not wrapped.
		if (iObject instanceof DomainObject)
			return (DomainObject) iObject;
		return new DomainObject(iObject);
	}

	/**
	 * Marks invalid for the command the input objects managed by the design exchange connector (MCAD types)
	 * @param iIdTypes input ids and their types
	 * @param iCompletionTable completion data of the input objects
	 * @return the number of objects marked
	 */
	public static int markDECInvalid(Context iContext, HashMap<String, String> iIdTypes, Hashtable iCompletionTable) {
		int oCount = 0;
		if (iIdTypes == null || iCompletionTable == null)
			return oCount;
		for (Map.Entry<String, String> xEntry : iIdTypes.entrySet()) {
			String xType = xEntry.getValue();
			if (!isKindOf(iContext, xType, "MCAD Model") && !isKindOf(iContext, xType, "MCAD Drawing"))
				continue;
			Object xData = iCompletionTable.get(xEntry.getKey());
			// Only entries whose completion data is a CompletionData are marked and counted.
			if (xData instanceof CompletionData) {
				CompletionData xCompletionData = (CompletionData) xData;
				xCompletionData.setValidForCommand(false);
				xCompletionData.setValidForCommandMessage(NLSHelper.getNLSStringS("command.not.supported", iContext));
				oCount++;
			}
		}
		return oCount;
	}

	/**
	 * Approves the signature that leads from iFromState to iToState, when the policy has one
	 * @param iSignature the signature to approve, or empty for the one whose branch is iToState
	 * @return true when a signature was approved
	 */
	public static boolean approveBranchSignature(Context iContext, String iPhysicalId, String iBranchUUID, String iPolicy,
			String iFromState, String iSignature, String iToState) throws Exception {
		if (iPolicy == null || iPolicy.isEmpty() || iFromState == null || iFromState.isEmpty() || iToState == null)
			return false;
		List<String> xSignatures = new ArrayList<String>();
		if (iSignature != null && !iSignature.isEmpty()) {
			xSignatures.add(iSignature);
		} else {
			String xResult = MqlUtil.mqlCommand(iContext, "print policy $1 select $2 dump $3", iPolicy,
					"state[" + iFromState + "].signature", "|");
			if (xResult != null && !xResult.trim().isEmpty()) {
				for (String xName : xResult.trim().split("\\|"))
					xSignatures.add(xName);
			}
		}
		for (String xSignature : xSignatures) {
			String xBranch = MqlUtil.mqlCommand(iContext, "print policy $1 select $2 dump $3", iPolicy,
					"state[" + iFromState + "].signature[" + xSignature + "].branch", "|");
			// Only the first signature whose branch leads to iToState is approved, and the branch
			// name is compared ignoring case. 3DXContent ids are approved on the branch uuid
			// instead of the object.
			if (xBranch != null && iToState.equalsIgnoreCase(xBranch.trim())) {
				if (isCID(iPhysicalId))
					MqlUtil.mqlCommand(iContext, "approve branch $1 signature $2", iBranchUUID, xSignature);
				else
					MqlUtil.mqlCommand(iContext, "approve bus $1 signature $2", iPhysicalId, xSignature);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if iTargetState follows iCurrentState in the policy of the object, or is a branch of it
	 */
	public static boolean isValidNextState(Context iContext, String iPhysicalId, BusinessObject iObject,
			String iCurrentState, String iTargetState) throws MatrixException {
		boolean xCurrentFound = false;
		for (Iterator xIterator = iObject.getStates(iContext).iterator(); xIterator.hasNext();) {
			State xState = (State) xIterator.next();
			String xName = xState.getName();
			// The target is valid anywhere after the current state in policy order, not only as
			// the immediate next state. A state before the current one is never valid.
			if (xCurrentFound && xName.equals(iTargetState))
				return true;
			if (xName.equals(iCurrentState)) {
				xCurrentFound = true;
				if (xState.getBranches() != null) {
					for (Iterator xBranches = xState.getBranches().iterator(); xBranches.hasNext();) {
						if (iTargetState.equals(((StateBranch) xBranches.next()).getName()))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return true if the objects of the type are deleted through the versioning API
	 */
	public static boolean useNLVAPIForDeleteByType(Context iContext, String iType) throws MatrixException {
		return isNlvEnabled(getNonLinearVersioningAvailabilityStatus(iContext, iType));
	}

	/**
	 * @return true if the object is deleted through the versioning API
	 */
	public static boolean useNLVAPIForDelete(Context iContext, String iId) throws MatrixException {
		String xType = new DomainObject(iId).getInfo(iContext, "type");
		return useNLVAPIForDeleteByType(iContext, xType);
	}

	/**
	 * @return the non linear versioning availability of the type, inherited from its parents
	 */
	public static String getNonLinearVersioningAvailabilityStatus(Context iContext, String iType) throws MatrixException {
		IPLMDictionaryCoreEntityItf xType = new IPLMDictionaryCoreFactory().getDictionary().getClass(iContext, iType);
		// The lookup walks up the type hierarchy, and the first non-empty value on the type or a
		// parent wins. It returns "" when none has the property.
		while (xType != null) {
			String xAvailability = MqlUtil.mqlCommand(iContext, "print type $1 select $2 dump", xType.getName(),
					NLV_AVAILABILITY_PROPERTY);
			if (xAvailability != null && !xAvailability.isEmpty())
				return xAvailability;
			xType = xType.getParent(iContext);
		}
		return "";
	}

	public static boolean isNlvEnabled(String iAvailability) {
		// Empty, "NONE" and "EVOLUTION" mean disabled. Any other value enables the versioning API.
		return iAvailability != null && !iAvailability.isEmpty() && !iAvailability.equals("NONE")
				&& !iAvailability.equals("EVOLUTION");
	}

	public static String get3DNotificationsURL(Context iContext) {
		return new NotificationService(iContext).get3DNotificationsURL();
	}

	/**
	 * On ODT the folder of a revision is not enforced
	 */
	public static boolean isEnforceFolderODT() {
		return isODT();
	}

	/**
	 * Sets whether a revision must be attached to the folders of its previous revision (EnforceFolderObjectLink)
	 */
	public static boolean enforceVaultedObjectReviseActionforODT(Context iContext, boolean iEnforce) {
		return setExpressionValue(iContext, "EnforceFolderObjectLink", String.valueOf(iEnforce));
	}

	/**
	 * Unique file naming option for a command (2: revision, 3: duplicate, 5: new branch): the command when the
	 * expression XCADUniqueFileNameCommands lists it, else 0
	 */
	public static short isUniqueFileNameActivated(Context iContext, int iCommand) {
		String xCommands = getExpressionValue(iContext, "XCADUniqueFileNameCommands", "");
		for (String xCommand : xCommands.split(",")) {
			// The expression is a comma list of command numbers, with spaces allowed. For example,
			// "2, 5" returns 5 for command 5 and 0 for command 3. An empty expression matches
			// nothing.
			if (xCommand.trim().equals(String.valueOf(iCommand)))
				return (short) iCommand;
		}
		return 0;
	}

	/**
	 * @return the base name made unique
	 */
	public static String renameFileBasename(Context iContext, String iBasename) {
		// The suffix is the first 12 hex digits of a random UUID, upper-cased. For example,
		// "bracket" becomes something like "bracket_3F2A9C0B7D1E".
		return iBasename + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
	}

	private static final Set<String> CATIA_V5_SUFFIXES = new HashSet<String>(Arrays.asList("catpart",
			"catproduct", "catdrawing", "catshape", "catanalysis", "catmaterial", "catprocess", "cgr"));

	/**
	 * @return true for the file suffixes of CATIA V5 documents
	 */
	public static boolean isAValidSuffix(String iSuffix) {
		// The suffix is compared ignoring case and without a dot, so "CATPart" matches and
		// ".CATPart" does not.
		return iSuffix != null && CATIA_V5_SUFFIXES.contains(iSuffix.toLowerCase());
	}
}
