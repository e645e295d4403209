package com.lanvebex.lifecycle.implementations;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.productAuthoring.interfaces.IVPLMProductAuthoring;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;

import matrix.db.Context;

/**
 * ENOLifecycleDeleteIf default delegation impl
 */
public class LifecycleServices_Delete_VPMReference_default extends ENOLifecycleDeleteAdapter {

	/**
	 * If Whole structure must be considered.
	 */
	private boolean wholeStructure;

	/**
	 * The modeler session.
	 */
	private PLMCoreModelerSession modelerSession;

	/**
	 * The PLM access.
	 */
	private PLMCoreAccess coreAccess;

	/**
	 * The PLM entities to delete.
	 */
	private ArrayList<PLMxEntityDef> entities;

	/**
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter#GetOptions(matrix.db.Context)
	 */
	@Override
	public JSONObject GetOptions(Context context) {
		// The option defaults to false. If building it throws, an empty object without "options"
		// is returned.
		JSONObject result = new JSONObject();

		try {
			JSONArray options = new JSONArray();

			JSONObject option = new JSONObject();
			option.put("key", "wholeStructure");
			option.put("nlsKey", NLSHelper.getNLSStringS("duplicate.options.wholeStructure", context));
			option.put("type", "checkbox");
			option.put("value", false);
			options.put(option);

			result.put("options", options);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter#Delete(matrix.db.Context, com.matrixone.json.JSONObject)
	 */
	@Override
	public JSONObject Delete(Context context, JSONObject jsonInputData) {
		JSONObject result = new JSONObject();

		try {
			// The session, access and entity fields are reassigned on each call and shared by
			// every caller of this instance.
			modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);

			// The default delete implementation is delegated to the Product Authoring API
			// --> we need to open a 'modeler session'
			modelerSession.openSession();

			// we can have access to the PLMCoreAccess API (for requests)
			coreAccess = (PLMCoreAccess) (Object) modelerSession.getVPLMAccess();

			// Finally, we will be able to call the delete method of the Product Authoring
			IVPLMProductAuthoring pa = (IVPLMProductAuthoring) modelerSession.getModeler("com.lanvebex.vplm.productAuthoring.implementation.VPLMProductAuthoring");
			entities = new ArrayList<PLMxEntityDef>();

			String status = "success";
			JSONArray objectsDeleted = new JSONArray();
			JSONArray errors = new JSONArray();
			JSONArray objectsNotDeleted = new JSONArray();

			// Manage input options
			if (jsonInputData.contains("options")) {
				// wholeStructure is never reset here. Without the option in the input, the value
				// from an earlier call on this instance applies; it is false only before any call
				// has set it.
				JSONArray options = jsonInputData.getJSONArray("options");

				if (options != null) {
					for (int i = 0; i < options.length(); i++) {
						JSONObject option = options.getJSONObject(i);

						// Retrieve the wholeStructure option id
						if (option.contains("key")) {
							String optionKey = option.getString("key");

							if ((optionKey != null) && optionKey.equals("wholeStructure")) {
								if (option.contains("value")) {
									// The value must be a Boolean. Any other type, or null,
									// throws, and the outer catch turns the whole call into a
									// failure before anything is deleted.
									wholeStructure = (Boolean) option.get("value");
								}
							}
						}
					}
				}
			}


			// Delete the object
			if (jsonInputData.contains("data")) {
				JSONArray elements = jsonInputData.getJSONArray("data");

				if (elements != null) {
					for (int i = 0; i < elements.length(); i++) {
						JSONObject element = elements.getJSONObject(i);

						if (element.contains("physicalid")) {
							String objToDeletePhysicalId = element.getString("physicalid");
							if (objToDeletePhysicalId != null && new DomainObject(objToDeletePhysicalId) != null) {
								try {
									// Pending work is committed and a fresh update transaction is
									// opened per input object, so a failure aborts only that
									// object.
									if (context.isTransactionActive()) {
										context.commit();
									}
									context.start(true);
									// Entities are collected per input object, aligned with the returned physical ids
									entities.clear();
									// Entities and returned ids share indexes, with index 0 being
									// the input object. If the lookup finds no entity, the object
									// appears in neither "results" nor the report.
									ArrayList<String> physicalIdsToDelete = setEntitiesForIRPCObjects(context, objToDeletePhysicalId);
									for (int j = 0; j < entities.size(); j++) {
										String physicalIdToDelete = physicalIdsToDelete.get(j);
										if (physicalIdToDelete != null) {
											pa.deletePart(entities.get(j));

											// Committing after each deletePart gives every
											// collected entity its own outcome entry.
											CommitReport codeResult = modelerSession.commitSession(false);

											if (codeResult.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
												// Add an entry in the result json for the current oid
												JSONObject resultObjToDelete = new JSONObject();
												resultObjToDelete.put("physicalid", physicalIdToDelete);
												objectsDeleted.put(resultObjToDelete);
											} else {
												objectsNotDeleted.put(physicalIdToDelete);
												if (context.isTransactionActive()) {
													context.abort();
												}
												// On the first failed commit, the remaining entities
												// of this input object are skipped. The next input
												// object is still processed.
												break;
											}
										}
									}
									if (context.isTransactionActive()) {
										context.commit();
									}
								} catch (Exception e) {
									if (context.isTransactionActive()) {
										context.abort();
									}
									// The input id is recorded, whichever child was being deleted
									// when the exception was thrown.
									objectsNotDeleted.put(objToDeletePhysicalId);
								}
							}
						}
					}

					// Only the first failed id is substituted into the message. The full list goes
					// under "physicalids".
					if (objectsNotDeleted.length() > 0) {
						// Report
						status = "failure";

						// Add the entry to report
						JSONObject reportEntry = new JSONObject();

						// Report the error with the first object not deleted
						reportEntry.put("error", MessageUtil.substituteValues(context, NLSHelper.getNLSStringS("delete.delete.failed", context), (String) objectsNotDeleted.get(0),
								MessageUtil.getLocale(context).getLanguage()));

						// Report the objects not deleted
						reportEntry.put("physicalids", objectsNotDeleted);
						errors.put(reportEntry);
					}
				}
			}

			result.put("status", status);
			result.put("results", objectsDeleted);
			result.put("report", errors);
		} catch (Exception e) {
			try {
				// Unlike the success path, no "results" key is set on this failure result.
				result.put("status", "failure");
				JSONArray errors = new JSONArray();
				JSONObject reportEntry = new JSONObject();
				reportEntry.put("error", e.toString());
				errors.put(reportEntry);
				result.put("report", errors);
			} catch (Exception e2) {
			}
		} finally {
			// Need to close the session
			try {
				if (modelerSession != null) {
					// The session is closed on every path. A close failure is swallowed so the
					// result already built is still returned.
					modelerSession.closeSession(true);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Collect the PLM entities to delete for the given object, either its whole structure or its representation children.
	 * 
	 * @param context
	 * @param objToDeletePhysicalId
	 * @return the physical ids of the collected entities, in the same order as the entities
	 * @throws Exception
	 */
	private ArrayList<String> setEntitiesForIRPCObjects(Context context, String objToDeletePhysicalId) throws Exception {

		// The input id comes first so that it pairs with the root entity at index 0 of entities.
		ArrayList<String> physicalIdsToDelete = new ArrayList<String>();
		physicalIdsToDelete.add(objToDeletePhysicalId);
		DomainObject _anInputObject = new DomainObject(objToDeletePhysicalId);

		if (_anInputObject != null) {
			// Call the PLMCoreAccess API to return the logical side objects from the physical id's input
			ArrayList<DomainObject> objToExpandColl = new ArrayList<DomainObject>();
			objToExpandColl.add(_anInputObject);

			String[] objToExpandPLMIDs = this.coreAccess.convertObjectinPLMID(objToExpandColl.toArray());
			if (objToExpandPLMIDs.length > 0) {
				PLMxJResultSet searchResults = null;
				String _searchQuery = null;

				String typeName = PLMIDAnalyser.getTypeName(objToExpandPLMIDs[0]);
				// Only the first PLMID and the first search row are used to find the root entity.
				_searchQuery = "SELECT T0.* FROM " + typeName + " T0 WHERE T0.PLMID IN [" + objToExpandPLMIDs[0] + "];";

				searchResults = this.coreAccess.searchRefOrRep(_searchQuery, false, 0, -1);

				if (searchResults.next()) {
					PLMxEntityDef anEntity = searchResults.extractEntityFromRow();
					if (anEntity != null) {
						this.entities.add(anEntity);

						// Expand the entity
						PLMJExpandNodeIF expandResult = LifecycleCommandManager.expand(context, anEntity);
						if (expandResult != null) {
							PLMJExpandNodeIF expandedStruc = null;

							// We take input whole structure option into account
							if (wholeStructure) {
								// In whole-structure mode, the elements returned from the expand
								// result are collected instead of the representation children.
								// Each must be a PLMxEntityDef, or the cast throws and the input
								// is reported as not deleted.
								ArrayList<?> wholeStructure = LifecycleCommandManager.getWholeStructure(context, expandResult);
								if (wholeStructure != null) {
									for (int i = 0; i < wholeStructure.size(); i++) {
										PLMxEntityDef wholeStrucElement = (PLMxEntityDef) wholeStructure.get(i);

										if (wholeStrucElement != null) {
											// Store the PLM entity in a list for later process (delete if necessary, most of the time)
											String currentEntityPhysicalID = PLMIDAnalyser.getPhysicalID(wholeStrucElement.getPLMIdentifier());
											// Elements already collected, including one matching
											// the input id, are skipped so entities and ids stay
											// aligned.
											int indexIfExist = physicalIdsToDelete.indexOf(currentEntityPhysicalID);
											if (indexIfExist == -1) {
												this.entities.add(wholeStrucElement);
												physicalIdsToDelete.add(currentEntityPhysicalID);
											}
										}
									}
								}
							} else {
								// Otherwise only the representation children from getRepChildren
								// are collected. Each is resolved through its first PLMID and
								// first search row.
								for (DomainObject domainObject : LifecycleCommandManager.getRepChildren(context, _anInputObject, 1)) {
									ArrayList<DomainObject> objToExpandColl2 = new ArrayList<DomainObject>();
									objToExpandColl2.add(domainObject);

									String[] objToExpandPLMIDs2 = this.coreAccess.convertObjectinPLMID(objToExpandColl2.toArray());

									if (objToExpandPLMIDs2.length > 0) {
										PLMxJResultSet searchResults2 = null;
										String _searchQuery2 = null;

										String typeName2 = PLMIDAnalyser.getTypeName(objToExpandPLMIDs2[0]);
										_searchQuery2 = "SELECT T0.* FROM " + typeName2 + " T0 WHERE T0.PLMID IN [" + objToExpandPLMIDs2[0] + "];";

										searchResults2 = this.coreAccess.searchRefOrRep(_searchQuery2, false, 0, -1);

										if (searchResults2.next()) {
											PLMxEntityDef anEntity2 = searchResults2.extractEntityFromRow();

											if (anEntity2 != null) {
												// Store the PLM entity in a list for later process (delete if necessary, most of the time)
												String currentEntityPhysicalID = PLMIDAnalyser.getPhysicalID(anEntity2.getPLMIdentifier());
												// This dedup by physical id keeps both lists the
												// same length.
												int indexIfExist = physicalIdsToDelete.indexOf(currentEntityPhysicalID);
												if (indexIfExist == -1) {
													this.entities.add(anEntity2);
													physicalIdsToDelete.add(currentEntityPhysicalID);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return physicalIdsToDelete;
	}
}
