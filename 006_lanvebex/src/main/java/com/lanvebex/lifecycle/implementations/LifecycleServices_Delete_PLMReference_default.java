package com.lanvebex.lifecycle.implementations;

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
import java.util.List;

import matrix.db.Context;

/**
 * ENOLifecycleDeleteIf default delegation impl
 */
public class LifecycleServices_Delete_PLMReference_default extends ENOLifecycleDeleteAdapter {

	/**
	 * Each Delete call sets these three fields anew, and setEntitiesForIRPCObjects reads them.
	 * Concurrent calls on one instance therefore share them.
	 */
	private PLMCoreAccess coreAccess;
	private PLMCoreModelerSession modelerSession;

	/**
	 * Filled by setEntitiesForIRPCObjects. Index j here matches index j of the physical id list it
	 * returns.
	 */
	private List<PLMxEntityDef> entities;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter#Delete(matrix.db.Context, com.matrixone.json.JSONObject)
	 */
	@Override
	public JSONObject Delete(Context ctx, JSONObject jsonInputData) {
		JSONObject result = new JSONObject();
		try {
			modelerSession = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(ctx);

			// The default delete implementation is delegated to the PLM services API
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
									// Any open transaction is committed first so that each input
									// object runs in its own update transaction. A failure then
									// aborts only that object's work, and the loop moves on.
									if (ctx.isTransactionActive()) {
										ctx.commit();
									}
									ctx.start(true);
									// Entities are collected per input object, aligned with the returned physical ids
									entities.clear();
									// Index 0 of both lists is the input object itself, followed
									// by its representation children. If no entity is found for
									// the input, entities stays empty and the object lands in
									// neither "results" nor the report.
									ArrayList<String> physicalIdsToDelete = setEntitiesForIRPCObjects(ctx, objToDeletePhysicalId);
									for (int j = 0; j < entities.size(); j++) {
										String physicalIdToDelete = physicalIdsToDelete.get(j);
										if (physicalIdToDelete != null) {
											pa.deletePart(entities.get(j));

											// The session is committed after every single
											// deletePart, so each entity gets its own success or
											// failure entry.
											CommitReport codeResult = modelerSession.commitSession(false);

											if (codeResult.getGlobalStatus().equals(CommitReport.SUCCEEDED)) {
												// Add an entry in the result json for the current oid
												JSONObject resultObjToDelete = new JSONObject();
												resultObjToDelete.put("physicalid", physicalIdToDelete);
												objectsDeleted.put(resultObjToDelete);
											} else {
												objectsNotDeleted.put(physicalIdToDelete);
												if (ctx.isTransactionActive()) {
													ctx.abort();
												}
												// The first failed commit skips the remaining
												// entities of this input object. Later input objects
												// are still processed.
												break;
											}
										}
									}
									if (ctx.isTransactionActive()) {
										ctx.commit();
									}	
								} catch (Exception e) {
									if (ctx.isTransactionActive()) {
										ctx.abort();
									}
									// The input physical id is recorded here, not the id of the
									// child being deleted when the exception was thrown.
									objectsNotDeleted.put(objToDeletePhysicalId);
								} finally {
									// The session is closed once all elements are processed
								}	
							}
						}
					}

					// Only the first failed id goes into the message text. All failed ids are
					// listed under "physicalids".
					if (objectsNotDeleted.length() > 0) {
						// Report
						status = "failure";

						// Add the entry to report
						JSONObject reportEntry = new JSONObject();

						// Report the error with the first object not deleted
						reportEntry.put("error", MessageUtil.substituteValues(ctx, NLSHelper.getNLSStringS("delete.delete.failed", ctx), (String) objectsNotDeleted.get(0), MessageUtil.getLocale(ctx).getLanguage()));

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
			// A failure outside the per-object try reports an empty "results" list, even for
			// objects already deleted before it.
			try {
				result.put("status", "failure");
				result.put("results", new JSONArray());
				JSONArray reportErrors = new JSONArray();
				JSONObject reportEntry = new JSONObject();
				reportEntry.put("error", e.toString());
				reportErrors.put(reportEntry);
				result.put("report", reportErrors);
			} catch (Exception ignored) {
			}
		} finally {
			// Need to close the session
			try {
				if (modelerSession != null) {
					// The session is closed on every path, including after exceptions. A failure
					// while closing is swallowed so it cannot replace the result.
					modelerSession.closeSession(true);
				}
			} catch (Exception closeException) {
			}
		}
		return result;
	}

	/**
	 * Collect the PLM entities to delete for the given object and its representation children.
	 * 
	 * @param context
	 * @param objToDeletePhysicalId
	 * @return the physical ids of the collected entities, in the same order as the entities
	 * @throws Exception
	 */
	private ArrayList<String> setEntitiesForIRPCObjects(Context context, String objToDeletePhysicalId) throws Exception {

		// The input id is added first so it pairs with the root entity at index 0 of entities. The
		// list is returned even when no entity was found.
		ArrayList<String> physicalIdsToDelete = new ArrayList<String>();
		physicalIdsToDelete.add(objToDeletePhysicalId);
		DomainObject _anInputObject = new DomainObject(objToDeletePhysicalId);

		if (_anInputObject != null) {
			// Call the PLMCoreModeler API to return the logical side objects from the physical id's input
			ArrayList<DomainObject> objToExpandColl = new ArrayList<DomainObject>();
			objToExpandColl.add(_anInputObject);

			// Only the first PLMID and the first row of each search are used.
			String[] objToExpandPLMIDs = this.coreAccess.convertObjectinPLMID(objToExpandColl.toArray());
			if (objToExpandPLMIDs.length > 0) {
				PLMxJResultSet searchResults = null;
				String _searchQuery = null;

				String typeName = PLMIDAnalyser.getTypeName(objToExpandPLMIDs[0]);
				_searchQuery = "SELECT T0.* FROM " + typeName + " T0 WHERE T0.PLMID IN [" + objToExpandPLMIDs[0] + "];";

				searchResults = this.coreAccess.searchRefOrRep(_searchQuery, false, 0, -1);

				if (searchResults.next()) {
					PLMxEntityDef anEntity = searchResults.extractEntityFromRow();
					if (anEntity != null) {
						this.entities.add(anEntity);
						// The expand result is only checked for null. The children themselves come
						// from getRepChildren.
						if (LifecycleCommandManager.expand(context, anEntity) != null) {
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
											// Children are deduplicated by physical id against
											// everything collected so far, including the input id.
											// This keeps both lists the same length.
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

		return physicalIdsToDelete;
	}
}
