package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.ServerAPI_DEC;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Implementation of the delete operation for MCADAssembly type.
 * And this class is an implementation of the corresponding interface
 * 
 */
public class LifecycleServices_Delete_MCADAssembly_default extends ENOLifecycleDeleteAdapter {
	/**
	 * Default constructor
	 */
	public LifecycleServices_Delete_MCADAssembly_default() {
		super();
	}
	/**
	 * return the possible option for the delete operation.
	 * 
	 * @param iContext 
	 * @return the JSONObject formatted as ENOLifecycleDelete requires.
	 */
	@Override
	public JSONObject GetOptions(Context iContext) {
		JSONObject result = new JSONObject();
		try {
			JSONArray options = new JSONArray();
			JSONObject option = new JSONObject();
			option.put("key","wholeStructure");
			option.put("nlsKey",NLSHelper.getNLSStringS("duplicate.options.wholeStructure",iContext));
			option.put("type","checkbox");
			
			// The whole-structure checkbox is checked by default.
			boolean defaultValue = true;
			option.put("value",defaultValue);
			
			options.put(option);
			result.put("options", options);
		} catch (Exception exp) {
		}
		// An exception leaves the result empty or without options.
		return result;
	}

	/**
	 * Delete selected elements (JSON list)
	 * Provides strategy for elements' deletion
	 * 
	 * @param iContext the user context (optional)
	 * @param iInput the object list 
	 * @return JSONObject the formatted result information
	 */
	@Override
	public JSONObject Delete(Context iContext,JSONObject iInput) {
		// RESULT
		JSONObject result = new JSONObject();
		
		try {
			JSONObject iInputCopy = new JSONObject();
			JSONArray data = new JSONArray();

			String strWholeStructure="";
			// strWholeStructure stays "" without options, and only the exact string "true"
			// triggers expansion.
			if(iInput.contains("options")){
				JSONArray options = iInput.getJSONArray("options");

				if(options!=null) {
					for (int ii=0; ii<options.length(); ii++) {
						JSONObject jsonObject = options.getJSONObject(ii);
						if (jsonObject!=null) {
							String strKey = jsonObject.getString("key");
							if (strKey.equals("wholeStructure")) {
								strWholeStructure = options.getJSONObject(ii).getString("value");
							}

						}

					}    

				}
			}

			// LOOP ON THE INPUT PIDs
			JSONArray inputData = iInput.getJSONArray("data");
			for (int ii = 0; ii < inputData.length(); ii++) {
				JSONObject currentObj = inputData.getJSONObject(ii);
				// GET PID FOR EACH INPUT OBJECT
				if (currentObj!=null) {
					JSONObject currentLine = new JSONObject();
					String currentPID  = currentObj.getString("physicalid");
					
					// Input objects get level "0", while children take the level from the expand
					// output.
					String strLevel="0";

					currentLine.put("physicalid", currentPID);
					currentLine.put("level", strLevel);
					data.put(currentLine);

					// CHECK OPTIONS
					if (strWholeStructure.equals("true") && currentPID!=null) {
						// CREATE DOMAIN OBJECT
						DomainObject domainObject  = new DomainObject(currentPID);
						
						if (domainObject!=null) {
							final MQLCommand mqlCommand = new MQLCommand();
							mqlCommand.open(iContext);
							try {
							// Follows "CAD SubComponent" relationships from the object through
							// every level.
							final String mqlCommandString = "expand businessobject $1 relationship $2 from recurse to all preventduplicates";
							String[] cmdArgs =new String[]{domainObject.getObjectId(),"CAD SubComponent"};
							mqlCommand.executeCommand(iContext,mqlCommandString,cmdArgs);

							
							String strResult = mqlCommand.getResult().trim();
							String[] strOutputList = strResult.split("\n");

							// Reset for each input object, so a child under two selected objects
							// is added twice to data.
							ArrayList<String> strAlreadyList = new ArrayList<String>();	
							for(int i =0; i< strOutputList.length;i++){

								if (!strOutputList[i].equals("")) {
									String currentChildNode = strOutputList[i].trim();
							
									boolean isChildNodeAlreadyTreated = false;
									// CHECK IF THE NODE_CHILD IS ALREADY TREATED
									for (int indexStr=0;indexStr<strAlreadyList.size();indexStr++) {
										// Duplicates are detected by the exact trimmed output
										// line, not by the object.
										if (strAlreadyList.get(indexStr).equals(currentChildNode))  {
											isChildNodeAlreadyTreated = true;
										}
									}
																		
									if (isChildNodeAlreadyTreated==false) {
										// ELEMENT TOKEN = OUTPUT
										String[] token  = currentChildNode.split("  ");
										
										// ONLY TREAT THE CORRECT RESULT
										if (token.length>=6) {
											// CREATE CHILD LINE
											String strChildLevel = token[0];
											String strType = token[3];
											String strName = token[4];
											String strRevision = token[5];
											
											// PRINT BUSINESS OBJECT
											final String mqlCommandStringEKL = "print businessobject $1 $2 $3 select physicalid dump";
											String[] cmdArgsTmp =new String[]{strType,strName,strRevision};
											// The same command object is reused, and each
											// execution replaces the previous result.
											mqlCommand.executeCommand(iContext,mqlCommandStringEKL,cmdArgsTmp);
											String strChildPhysicalId = mqlCommand.getResult().trim();
											
											// CREATE THE CHILD JSON LINE
											JSONObject currentLineChild = new JSONObject();
											currentLineChild.put("physicalid", strChildPhysicalId);
											currentLineChild.put("level", strChildLevel);
											data.put(currentLineChild);
											
											// ADD THIS OUTPUT TO THE ALREADY PROCESSED 
											strAlreadyList.add(currentChildNode);
										}
									}
								}
							}
							} finally {
								// Closed even when an expand or print command throws.
								mqlCommand.close(iContext);
							}
						}
					}
				}
			}

			// FILL LIST
			iInputCopy.put("data", data);
			
			// CALL THE DEFAULT DELETE
			result = ServerAPI_DEC.callDECLifecycleOperationItf("delete",iInputCopy,iContext);

			// ADD THE IMPLEMENTATION KEY ( specific to every implementation ex. DOC , PLM, etc... )
			if (result!=null) {

				// Each result and report entry is tagged with the implementation key.
				if (result.contains("results")) {
					for (int ii=0; ii<result.getJSONArray("results").length(); ii++) {
						result.getJSONArray("results").getJSONObject(ii).
																put("impl","com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
				if (result.contains("report")) {
					for (int ii=0; ii<result.getJSONArray("report").length(); ii++) {
						result.getJSONArray("report").getJSONObject(ii).
																put("impl","com.lanvebex.lifecycle.implementations.ENODECLifecycleImpl");
					}
				}
			}		
		} catch (Exception exp) {
			// RAISE EXCEPTION
			exp.printStackTrace();
			result = LifecycleServices_Common.createResultFromException(exp);
		}
		
		return result;
	}
}
