package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.i3dx.command.I3DXDeleteEngine;
import com.lanvebex.i3dx.command.I3DXDeleteInputBuilder;
import com.lanvebex.i3dx.core.model.I3DXDeleteOptions;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;

/**
 * Implémentation des services de suppression pour les objets PLMReference.
 * Ce service permet la suppression d'objets PLMReference individuels.
 */
public class LifecycleServices_Delete_PLMReference_default extends LifecycleServices_Delete_Base_IRPC {

	private Logger _logger = new Logger();

	@Override
	public JSONObject GetOptions(matrix.db.Context context) {

		JSONObject options = new JSONObject();
		try 
		{
			JSONArray foptions = new JSONArray();
			JSONObject option = new JSONObject();
			// The option list holds a single empty option object.
			foptions.put(option);
			options.put("options", foptions);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return options;
	}
	
	/**
	 * Exécute la suppression d'objets PLMReference.
	 * 
	 * Cette méthode gère la suppression d'un ou plusieurs objets PLMReference en utilisant
	 * soit le versioning Enovia, soit les services I3DX selon le type d'objet.
	 * Elle traite chaque objet à supprimer individuellement et consolide les résultats.
	 */
	public JSONObject Delete(matrix.db.Context context, JSONObject jsoninput) {

		// If anything fails outside the inner handling, the caller gets this object, possibly
		// empty.
		JSONObject jsonres = new JSONObject();
		ClientTaskListMsgs CTM = new ClientTaskListMsgs(context);
		try {
			// Variables pour tracer les résultats de l'opération
			String status = "success";
			JSONArray jsonResultList = new JSONArray();
			JSONArray jsonError = new JSONArray();
			
			// Note: wholeStructure est toujours false pour les objets PLMReference
			wholeStructure = false;

			// Liste des identifiants physiques à supprimer
			ArrayList<String> listPID = new ArrayList<String>();
			// Table de correspondance entre identifiants physiques et types d'objets
			HashMap<String, String> pid2type = new HashMap<>();

			boolean simulate = false;
			
			// Détection du mode simulation
			if (jsoninput.contains("simulate") && "true".equals(jsoninput.getString("simulate"))) {
				simulate = true;
			}

			// Contrôle des transactions
			boolean performTransactions = true;
			// Transactions are turned off only by the exact string "false".
			if (jsoninput.contains("performTransactions") && "false".equals(jsoninput.getString("performTransactions"))) {
				performTransactions = false;
			}

			// Extraction des identifiants physiques depuis les données d'entrée
			if (jsoninput.contains("data")) {
				JSONArray jsonDataArray = jsoninput.getJSONArray("data");
			
				if (jsonDataArray != null) {
					for (int i = 0; i < jsonDataArray.length(); i++) {
						JSONObject elementData = jsonDataArray.getJSONObject(i);
						String data = "";
						
						// Entries without a physicalid are skipped silently. Duplicates stay in
						// the list, and a later type for the same id replaces the earlier one.
						if (elementData.contains("physicalid")) {
							data = elementData.getString("physicalid");
							if (LifecycleServices.isODT()) {
								_logger.LogObject(context, "DUMPING DELETE OBJECT", data);
							}
							listPID.add(data);
							
							// Mémorisation du type d'objet si fourni
							if (elementData.contains("type")) {
								String type = elementData.getString("type");
								// The type is kept only when it is non-empty; it saves a lookup
								// when choosing the delete API.
								if (null != type && !type.isEmpty()) {
									pid2type.put(data, type);
								}
							}
						}
					}
				}
			}
			 
			// Variables de suivi des résultats individuels
			int recordCorrectlyHandled = 0;
			int recordInError = 0;
				
			// Traitement de la liste des objets à supprimer si non vide
			if (listPID.size() > 0) {
				try {
					// Gestion du contexte transactionnel avant le traitement
					if (context.isTransactionActive()) {                             
						// Pending work is committed first, and a fresh transaction is opened, so
						// earlier changes are not rolled back together with a failed delete.
						LifecycleServices_Delete_Base.commitContext(context, simulate, performTransactions);
					}                     
					if (!context.isTransactionActive()) {
						LifecycleServices_Delete_Base.startContext(context, true, performTransactions);
					}                    

					// Préparation des messages et des objets à traiter
					ArrayList<String> listOid = listPID;
					Map<String, String> listErrorMsg = new HashMap<String, String>();

					int size = listOid.size();
					if (!simulate) _logger.Log("###Completed List Size to Delete:%d", Integer.valueOf(size));

					String strError = "";
					Hashtable<String, String> htbError = new Hashtable<String, String>();

					// Obtention du service de versioning
					IVersioningServices theVersioningMMB = VersioningFactory.getVersioningServices();    

					// Initialisation de la table des erreurs
					for (int dx=0; dx < size; dx++) {
						// Every id starts with an empty error entry, and successes remove theirs.
						// Whatever is left after the loop becomes the error report, and duplicate
						// ids collapse into one key.
						htbError.put(listOid.get(dx), "");
					}

					JSONObject mapIDs = new JSONObject();

					// Récupération des mappages d'IDs si disponibles
					if (jsoninput.contains("pidToIds")) {
						mapIDs = jsoninput.getJSONObject("pidToIds");
					}

					listErrorMsg.clear();

					// Traitement de chaque objet à supprimer
					for (int i=0; i< size; i++) {

						// These per-object flags are reset for each id so one object's outcome
						// never leaks into the next.
						boolean bTrt = false;
						boolean forceLastVersion = false;
						// Indique qu'un message d'erreur a déjà été enregistré pour cet objet
						boolean errorAlreadyReported = false;
						I3DXDeleteOutputs i3dxDeleteOutputs = null;
						String id = (String) listOid.get(i);

						if (id != null) {

							// Vérification de l'existence de l'objet
							DomainObject domObj = new DomainObject(id);
							// An object that no longer exists is counted as deleted.
							if (null != domObj && domObj.exists(context)) {
								try {
									if (!simulate) _logger.Log("Deleting Object:%s", new String[] { id });
									I3DXDeleteInputBuilder theBean = new I3DXDeleteInputBuilder(id, false);
									
									boolean useNLVAPI = false;
									boolean isPLMExternalID = LifecycleServices.isCID(id);
									
									// Détermination de la méthode de suppression à utiliser
									if (isPLMExternalID) {
										useNLVAPI = true;
									} else {
										if (pid2type.containsKey(id)) {
											useNLVAPI = LifecycleServices.useNLVAPIForDeleteByType(context, pid2type.get(id));
										} else {
											useNLVAPI = LifecycleServices.useNLVAPIForDelete(context, id);
										}
									}
									
									// Suppression via versioning Enovia pour les objets concernés
									if (null!=id && true == useNLVAPI) {
										try {
											theVersioningMMB.deleteVersion(context, id, isPLMExternalID);
											bTrt = true;
										} catch (Exception ex) {
											String errorMsg = (null != ex.getLocalizedMessage()) ? ex.getLocalizedMessage() : ex.toString();
											// Client task messages enrich the error. A
											// blocked-trigger error is replaced by them, and any
											// other error gets them appended, e.g. "Delete failed"
											// and "Locked" give "Delete failed: Locked".
											if (CTM.hasMessages()) {
												String ctmMsg = CTM.getMessages().trim();
												if (ctmMsg.length() > 0) {
													if (errorMsg.contains("Check trigger blocked event")) {
														errorMsg = ctmMsg;
													} else {
														errorMsg = errorMsg.concat(": ").concat(ctmMsg);
													}		
												}
											}
		
											htbError.put(id, errorMsg);
											// This marks the message as final so the generic
											// message built later does not overwrite it.
											errorAlreadyReported = true;
											bTrt = false;
										}
									} else {
										// Suppression via I3DX pour les autres objets
										try {                            	
											ArrayList listInput = new ArrayList<>();
											listInput.add(theBean.build());
											// Gestion de l'option forceLastVersion
											if (mapIDs.contains(id)) {
												JSONObject element = mapIDs.getJSONObject(id);
												if (element.contains("forceLastVersion") && "true".equalsIgnoreCase(element.getString("forceLastVersion"))) {
													forceLastVersion = true;
												}
											}                     
											
											I3DXDeleteOptions options = new I3DXDeleteOptions();
											options.setForceLastVersionDeletion(forceLastVersion);
											i3dxDeleteOutputs = I3DXDeleteEngine.executeDelete(context, listInput, options);                                 
											
											// Null outputs leave bTrt false, so the object is
											// treated as failed.
											if (null != i3dxDeleteOutputs) 
												bTrt = i3dxDeleteOutputs.isSuccessfull();

										} catch (Exception ex) {  
											String errorMsg = (null != ex.getLocalizedMessage()) ? ex.getLocalizedMessage() : ex.toString();
											if (CTM.hasMessages()) {
												String ctmMsg = CTM.getMessages().trim();
												if (ctmMsg.length() > 0) {
													if (errorMsg.contains("Check trigger blocked event")) {
														errorMsg = ctmMsg;
													} else {
														errorMsg = errorMsg.concat(": ").concat(ctmMsg);
													}		
												}
											}

											// This message is only a candidate. It is merged into
											// the final error text below rather than stored
											// directly.
											listErrorMsg.put(id, errorMsg);                                 	                       
											bTrt = false;
										}
									}                    
								} catch (Exception ex) {                 	
									String errorMsg = (null != ex.getLocalizedMessage()) ? ex.getLocalizedMessage() : ex.toString();
									if (CTM.hasMessages()) {
										String ctmMsg = CTM.getMessages().trim();
										if (ctmMsg.length() > 0) {
											if (errorMsg.contains("Check trigger blocked event")) {
												errorMsg = ctmMsg;
											} else {
												errorMsg = errorMsg.concat(": ").concat(ctmMsg);
											}		
										}
									}

									htbError.put(id, errorMsg);
									errorAlreadyReported = true;
									bTrt = false;
								}
							} else {
								// L'objet n'existe plus, considéré comme succès
								bTrt = true;
							}

							// Traitement du succès de suppression
							if (bTrt) {                      
								// Each success is committed and a new transaction is started, so a
								// later abort cannot undo deletions already done.
								if(context.isTransactionActive()){
									LifecycleServices_Delete_Base.commitContext(context, simulate, performTransactions);
									LifecycleServices_Delete_Base.startContext(context, true, performTransactions);
								}
								
								recordCorrectlyHandled++;                
								JSONObject element = new JSONObject();
								element.put("physicalid", id);
								listOid.add( id);
								jsonResultList.put(element);
								if(htbError.containsKey(id)) {
									htbError.remove(id);
								}
							} else {
								if (!simulate) _logger.Log("DELETE KO, getting message...");
								recordInError++;
								
								// Construction du message d'erreur détaillé
								if(!errorAlreadyReported)
								{                            	
									boolean bIRPC = true;
									if(bIRPC) {
										// The generic failure text is used when no specific
										// message was collected.
										strError = NLSHelper.getNLSStringS("delete.delete.genericFailure", context);   
										Map<String, String> errorMap = new HashMap<>();
															
										// Ajout des messages d'erreur provenant de listErrorMsg
										if(listErrorMsg.containsKey(id)) {
											// Both entries use the same key, so an I3DX message
											// replaces the caught exception message when both
											// exist.
											errorMap.put(id, listErrorMsg.get(id));
										}
															
										// Ajout du message d'erreur provenant d'I3DX
										if(null != i3dxDeleteOutputs) {
											String str = getI3DXErrors(context, i3dxDeleteOutputs);
											
											if (CTM.hasMessages()) {
												String ctmMsg = CTM.getMessages().trim();
												if (ctmMsg.length() > 0) {
													if (str.contains("Check trigger blocked event")) {
														str = ctmMsg;
													} else {
														str = str.concat(": ").concat(ctmMsg);
													}		
												}
											}
											
											errorMap.put(id, str);
										}
															
										int errorArraySize = errorMap.size();
											
										// Formatage du message d'erreur final
										if(errorArraySize > 0) {
											HashSet<String> uniqueValues = new HashSet<String>();
											boolean isUnique;
											
											Iterator<Map.Entry<String, String>> it = errorMap.entrySet().iterator();
											
											if (it.hasNext()) {
												Map.Entry<String, String> me = it.next();
												
												String correctError = me.getValue();
												//Systeme de construction de chaine d'erreur contient des paramètres non résolus à nettoyer
												correctError = correctError.replace(" {0}", "").replace("{0}", "");
												
												isUnique = uniqueValues.add(correctError);
												if(true == isUnique) {
													strError = correctError;                                    	
												}
											}
										}
									}
								
									htbError.put(id, strError);                            
								}
							}
						}
					} // End for loop

					// Dernière passe pour traiter les objets en erreur
					if (htbError.size() > 0) {	                
						
						Enumeration<String> objIdEnum = htbError.keys();
						while (objIdEnum.hasMoreElements()) {
							String id = (String)objIdEnum.nextElement();
							// Hashtable enumeration order is unspecified, so report order need not
							// follow the input order.
							createErrorReport(jsonError, (String)htbError.get(id), id);
						}
						recordInError = recordInError + htbError.size();
					}
				}
				catch (Exception e)
				{         
					e.printStackTrace();
					recordInError++;
					// A failure outside the per-object handling yields one generic report under id
					// "00000000". The transaction is rolled back and reopened.
					String str = NLSHelper.getNLSStringS("delete.delete.genericFailure", context);             	
					createErrorReport(jsonError, str, "00000000");
					if(context.isTransactionActive()) {
						LifecycleServices_Delete_Base.abortContext(context, performTransactions);       		
						LifecycleServices_Delete_Base.startContext(context, true, performTransactions);
					}
				}

				// Mise à jour du statut global
				if (recordCorrectlyHandled == 0 && recordInError > 0) {
					status = "failure";
				}	
			}

			// Finalisation du contexte
			if (context.isTransactionActive()) {
				// Only the transaction still open at the end is rolled back; committed deletions
				// stay.
				LifecycleServices_Delete_Base.abortContext(context, performTransactions);             
			}                
		
			// Construction du résultat final
			jsonres.put("status", status);
			// Results list only the ids counted as deleted. Errors go to the report.
			jsonres.put("results", jsonResultList); 
			jsonres.put("report", jsonError);        
		
		} catch (Exception e) {
			e.printStackTrace();             
		}
		return jsonres;
	}
}
