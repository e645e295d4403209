package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.BusinessObject;
import matrix.db.ClientTaskItr;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.db.State;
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
								for (Iterator iterator = allStates.iterator(); iterator.hasNext();) {
									State state = (State) iterator.next();
									String sStateName = state.getName();

									if (state.isPublished()) {
										xPublishedStates.add(sStateName);
									}
								}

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
										if (xPublishedMinorArray.length() != 0) {
											xLatest = (JSONObject) xPublishedMinorArray
													.get(xPublishedMinorArray.length() - 1);
										} else {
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
		
			String xSelect = "to[Vaulted Objects].from[*|attribute[Publish On Connect] ~~ \"False\" && ((project ~~ \""
						+ xUserProj.getName() + "\" && organization ~~ \"" + xUserOrg.getName() + "\") || (type ~~ \"Personal Workspace\"))].physicalid";
			String xMql = "print bus $1 select $2 dump $3";
			String xResult = MqlUtil.mqlCommand(iContext, xMql, iObjectId, xSelect, "|");
			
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
		Locale xLocale = new Locale("en-US");
		
		// Récupération du locale			
		String xLocaleString = iHTTPRequest.getHeader("Accept-Language");
		if(xLocaleString != null)
			if(!"".equals(xLocaleString)) {
				xLocaleString = xLocaleString.split(",")[0]; //On ne prend que la première valeur
				xLocale = new Locale(xLocaleString);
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
		return (odtInd != null);
	}
}
