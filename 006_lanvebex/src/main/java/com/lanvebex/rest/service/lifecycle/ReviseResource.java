/*
 * Exposes two POST endpoints that revise business objects: /revise/major makes new major revisions
 * and /revise/from makes revisions through a named implementation class. Each request
 * authenticates, starts an update transaction and groups the requested objects by implementation
 * through LifecycleCommandManager. Each group then runs either the built-in path
 * (defaultNewMajorRevision calling reviseEr) or a class loaded by name. Afterwards the new
 * revisions are placed in folders: the previous revision's folders when folder enforcement is on,
 * or the request's folderid otherwise. Group results and reports merge into one JSON reply with
 * status, results and report, and the final status decides commit or abort.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionItf;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewRevisionFromItf;
import com.lanvebex.lifecycle.services.FolderServices;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

/**
 * Both endpoints below accept and produce plain JSON or the ds-json media type.
 */
@Path("/revise")
public class ReviseResource extends RestService 
{	
	/**
	 * Makes new major revisions for the request's objects and answers 200 with status, results and
	 * report. Any exception that escapes answers 500 with a JSON body holding status "error" and
	 * the exception message.
	 */
	@POST
	@Path("/major")
	@Consumes({ "application/json", "application/ds-json" })	
	@Produces({ "application/json", "application/ds-json" })
	public Response revise(@Context HttpServletRequest request, @Context HttpServletResponse response,String input) throws Exception 
	{	    	
		// Stays null when the body has no folderid or holds the literal text "null"; either way
		// the request's folder is not used later.
		String folderid=null;
		JSONObject result = new JSONObject(); 
		try
		{
			//Authenticate and get the Matrix context
			matrix.db.Context ctx = authenticate(request);
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			if (!ctx.isConnected()) 
			{ctx.connect();} 

			// Starts an update transaction. Every later commit or abort is guarded by
			// isTransactionActive, because a group may already have committed or aborted it.
			ctx.start(true);			
			// Shared across all groups: once a group sets failure, the next groups skip revising,
			// and the closing step aborts instead of committing.
			String creationstatus = "success";			
			JSONArray activityresults=new JSONArray();
			JSONArray activityreport=new JSONArray();		
			
			//JSONObject for the input argument passed, in the JSON format
			JSONObject jinput  = new JSONObject(input); 

			if(jinput!=null)
			{
				if(jinput.contains("folderid"))
				{
					folderid=jinput.getString("folderid");
					if(folderid!=null && folderid.length()>0 && folderid.equals("null"))
						folderid=null;
				}

				// The result is read as a "results" array of groups, each with an implementation
				// and its objects, plus an optional status and report for the filtering step
				// itself.
				JSONObject filteredinput = LifecycleCommandManager.FilterObjectsByImplementation(ctx, jinput,"NewMajorRevision");
	
				if(filteredinput!=null)
				{
					if(filteredinput.contains("results"))
					{
						JSONArray jfilteredinput = (JSONArray) filteredinput.get("results");
						if(jfilteredinput!=null)
						{
							for(int k=0;k<jfilteredinput.length();k++)
							{
								JSONObject jsondata = jfilteredinput.getJSONObject(k);
								if(jsondata!=null)
								{
									if(jsondata.contains("implementation"))
									{
										String implementation=jsondata.getString("implementation");
										JSONObject objectinput = new JSONObject();

										String errorkey=null;
										if(jsondata.contains("objects"))
										{
											JSONArray objectlist=jsondata.getJSONArray("objects");
											if(objectlist!=null)
											{
												// Implementations receive the group's objects under
												// the key "data", which is the key
												// defaultNewMajorRevision reads.
												objectinput.put("data",objectlist);									

											}
										}
										
										// Runs before revising, so an implementation that works on
										// documents revises under the role that
										// getRoleFromCurrentRevision returns.
										setCurrentRoleFromRevision(ctx, implementation, objectinput);

										if(creationstatus.equals("success"))
										{
											JSONObject resultjson=new JSONObject();
											// The value "default" selects the built-in path. Any
											// other value is taken as a class name, created
											// through its no-argument constructor and cast to the
											// interface; a load or cast error goes to the outer
											// handler and yields a 500.
											if(implementation.equals("default"))
											{
												resultjson = this.defaultNewMajorRevision(ctx,objectinput);
											}
											else
											{
												ENOLifecycleNewMajorRevisionItf obj;
												
												obj = (ENOLifecycleNewMajorRevisionItf) Class.forName(implementation).newInstance();
												if(obj!=null)	
												{
													resultjson=obj.NewMajorRevision(ctx,objectinput);												
												}
											}
											
											// Without folder enforcement, the revision is
											// committed (or aborted on a failure status) before
											// the folder work. A later folder error therefore
											// cannot undo it. With enforcement, both are decided
											// together at the end.
											if(!LifecycleServices.getEnforceFolderSetting(ctx))
											{
												if(ctx.isTransactionActive())
												{
													if (creationstatus.equalsIgnoreCase("failure") || (resultjson!=null && resultjson.contains("status") && "failure".equals(resultjson.get("status"))))
													{
														ctx.abort();										
													}
													else
														ctx.commit();											
												}
											}
										
											try
											{
												//first clear the newrevised from attribute
												processResultsToClearAttr(ctx, resultjson);										
												processResultsToAddInFolder(ctx,implementation,resultjson,folderid,"results");
											}
											catch(Exception e)
											{
												e.printStackTrace();
												// A message holding "revise.error", such as the one
												// thrown when a previous revision has no folder, is
												// used as the NLS key. Other errors fall back to the
												// generic folder key.
												if(e.getMessage()!=null && e.getMessage().contains("revise.error"))
												{	
													errorkey=e.getMessage();
												}
												if(errorkey==null)																							
												 errorkey="lifecycle.error.addinFolderFailed";										
												creationstatus = "failure";
												// Without enforcement, a folder error is only
												// reported: the status returns to success, so this
												// group's results are still merged and the
												// translated error appears in the report.
												if(!LifecycleServices.getEnforceFolderSetting(ctx))											
												{
													//do not consider this as an error
													creationstatus = "success";
												}	
												activityreport.put(new JSONObject().put("error", NLSHelper.getNLSStringS(errorkey, ctx)));										
											}									
											
											// A failure status from the implementation fails the
											// whole request and copies its report entries. Its
											// results are copied even then.
											if(creationstatus.equals("success"))
											{
												if(resultjson!=null)						
												{
													
													if(resultjson.contains("status"))										
													{	
														if(((String)resultjson.get("status")).equals("failure"))
														{
															creationstatus = "failure";
															if(resultjson.contains("report"))
															{
																JSONArray rlist=resultjson.getJSONArray("report");
								
																if (rlist != null)
																	for (int i = 0; i < rlist.length(); i++) 
																	{
																		JSONObject oit = rlist.getJSONObject(i);
																		if (oit != null)
																		{																			
																			activityreport.put(oit);
																		}
																	}
								
															}
														}
													}
													
													if(resultjson.contains("results"))										
													{									
														JSONArray olist=resultjson.getJSONArray("results");															
														if (olist != null)
															for (int i = 0; i < olist.length(); i++) 
															{
																JSONObject oit = olist.getJSONObject(i);
																if (oit != null)
																{
																	activityresults.put(oit);
																}
															}													
													}												
														
												}//rresultsjson
											}//creationstatus
										}
									}
									
								}							
							}
						}			
					}
					// Failures from the filtering step, such as objects with no implementation,
					// are merged after all groups have run.
					if(filteredinput.contains("status"))
					{
						if(((String)filteredinput.get("status")).equals("failure"))
						{
							creationstatus = "failure";
							if(filteredinput.contains("report"))
							{
								JSONArray rlist=filteredinput.getJSONArray("report");
		
								if (rlist != null)
									for (int i = 0; i < rlist.length(); i++) 
									{
										JSONObject oit = rlist.getJSONObject(i);
										if (oit != null)
										{
											activityreport.put(oit);
										}
									}
		
							}
						}
					}					
				}			
			}
						
			// Example: with enforcement on, if the second of two groups returns failure, this
			// abort also undoes the first group's revision, because both shared the one
			// transaction.
			if (creationstatus.equalsIgnoreCase("failure") && ctx.isTransactionActive())
			{
				ctx.abort();				
			}
			else if(ctx.isTransactionActive())
				ctx.commit();			
			
			result.put("status",creationstatus);
			result.put("results",activityresults);
			result.put("report",activityreport);
			
			
		} catch (Exception e)
		{
			return Response.serverError()
					.entity(new String("{\"status\":\"error\", \"message\":\"" +
							e.getMessage() + "\"}")).build();
		} 
		return Response.ok(
				result.toString(),
				MediaType.APPLICATION_JSON_TYPE).build(); 
	}
	
	
	/**
	 * Works like the major endpoint with these differences: there is no default path; every
	 * group's implementation is called whatever the earlier results were; each implementation gets
	 * a fresh parse of the whole request body; the attribute is not cleared; and folder placement
	 * reads the "folderlist" key.
	 */
	@POST
	@Path("/from")
	@Consumes({ "application/json", "application/ds-json" })	
	@Produces({ "application/json", "application/ds-json" })
	public Response reviseFrom(@Context HttpServletRequest request, @Context HttpServletResponse response,String input) throws Exception 
	{	    	
		String folderid=null;
		JSONObject result = new JSONObject(); 
		JSONObject resultjson = null;
		
		try
		{
			//Authenticate and get the Matrix context
			matrix.db.Context ctx = authenticate(request);
			ctx.setApplication("VPLM");
			LifecycleServices.setContextLocaleFromRequest(ctx, request);
			if (!ctx.isConnected()) 
			{ctx.connect();} 

			ctx.start(true);			
			String creationstatus = "success";			
			JSONArray activityresults=new JSONArray();
			JSONArray activityreport=new JSONArray();		
			
			//JSONObject for the input argument passed, in the JSON format
			JSONObject jinput  = new JSONObject(input); 

			if(jinput!=null)
			{
				if(jinput.contains("folderid"))
				{
					folderid=jinput.getString("folderid");
					if(folderid!=null && folderid.length()>0 && folderid.equals("null"))
						folderid=null;
				}

				JSONObject filteredinput = LifecycleCommandManager.FilterObjectsByImplementation(ctx, jinput,"NewRevisionFrom");
	
				if(filteredinput!=null)
				{
					if(filteredinput.contains("results"))
					{
						JSONArray jfilteredinput = (JSONArray) filteredinput.get("results");
						if(jfilteredinput!=null)
						{
							for(int k=0;k<jfilteredinput.length();k++)
							{
								JSONObject jsondata = jfilteredinput.getJSONObject(k);
								if(jsondata!=null)
								{
									if(jsondata.contains("implementation"))
									{
										String implementation=jsondata.getString("implementation");
										JSONObject objectinput = new JSONObject();

										String errorkey=null;
										if(jsondata.contains("objects"))
										{
											JSONArray objectlist=jsondata.getJSONArray("objects");
											if(objectlist!=null)
											{
												objectinput.put("data",objectlist);									

											}
										}
										
										setCurrentRoleFromRevision(ctx, implementation, objectinput);

										resultjson=new JSONObject();
										ENOLifecycleNewRevisionFromItf obj;
										
										obj = (ENOLifecycleNewRevisionFromItf) Class.forName(implementation).newInstance();
										if(obj!=null)	
										{
											resultjson=obj.NewRevisionFrom(ctx,new JSONObject(input));												
										}										

										// The implementation's status is copied as given, so a
										// later group's status replaces the value set by an
										// earlier group.
										if(resultjson.contains("status"))
										 creationstatus=resultjson.getString("status");
										
										if(!LifecycleServices.getEnforceFolderSetting(ctx))
										{
											if(ctx.isTransactionActive())
											{
												if (creationstatus.equalsIgnoreCase("failure"))
												{
													ctx.abort();										
												}
												else
													ctx.commit();											
											}
										}
										
										try
										{
											// Reads the "folderlist" array of the result, not
											// "results".
											processResultsToAddInFolder(ctx,implementation,resultjson,folderid,"folderlist");
										}
										catch(Exception e)
										{
											e.printStackTrace();
											if(e.getMessage()!=null && e.getMessage().contains("revise.error"))
											{	
												errorkey=e.getMessage();
											}
											if(errorkey==null)																							
											 errorkey="lifecycle.error.addinFolderFailed";										
											creationstatus = "failure";
											if(!LifecycleServices.getEnforceFolderSetting(ctx))											
											{
												//do not consider this as an error
												creationstatus = "success";
											}	
											activityreport.put(new JSONObject().put("error", NLSHelper.getNLSStringS(errorkey, ctx)));										
										}									
										
										{
											// Runs for every group, unlike the major endpoint,
											// where merging waits for a success status.
											if(resultjson!=null)						
											{
												
												if(resultjson.contains("status"))										
												{	
													if(((String)resultjson.get("status")).equals("failure"))
													{
														creationstatus = "failure";
														if(resultjson.contains("report"))
														{
															JSONArray rlist=resultjson.getJSONArray("report");
							
															if (rlist != null)
																for (int i = 0; i < rlist.length(); i++) 
																{
																	JSONObject oit = rlist.getJSONObject(i);
																	if (oit != null)
																	{																			
																		activityreport.put(oit);
																	}
																}
							
														}
													}
												}
												
												if(resultjson.contains("results"))										
												{									
													JSONArray olist=resultjson.getJSONArray("results");															
													if (olist != null)
														for (int i = 0; i < olist.length(); i++) 
														{
															JSONObject oit = olist.getJSONObject(i);
															if (oit != null)
															{
																activityresults.put(oit);
															}
														}													
												}												
													
											}//rresultsjson
										}
									}
									
								}							
							}
						}			
					}
					if(filteredinput.contains("status"))
					{
						if(((String)filteredinput.get("status")).equals("failure"))
						{
							creationstatus = "failure";
							if(filteredinput.contains("report"))
							{
								JSONArray rlist=filteredinput.getJSONArray("report");
		
								if (rlist != null)
									for (int i = 0; i < rlist.length(); i++) 
									{
										JSONObject oit = rlist.getJSONObject(i);
										if (oit != null)
										{
											activityreport.put(oit);
										}
									}
		
							}
						}
					}					
				}			
			}
						
			if (creationstatus.equalsIgnoreCase("failure") && ctx.isTransactionActive())
			{
				ctx.abort();				
			}
			else if(ctx.isTransactionActive())
				ctx.commit();			
			
			result.put("status",creationstatus);
			result.put("results",activityresults);
			result.put("report",activityreport);
			
			
		} catch (Exception e)
		{
			return Response.serverError()
					.entity(new String("{\"status\":\"error\", \"message\":\"" +
							e.getMessage() + "\"}")).build();
		} 
		return Response.ok(
				result.toString(),
				MediaType.APPLICATION_JSON_TYPE).build(); 
	}	
	
	/**
	 * Acts only for implementation names containing "Document" or "MCADModel". A null role leaves
	 * the context as it is. A role that is set stays on the context for the groups that follow in
	 * the same request.
	 */
	private void setCurrentRoleFromRevision(matrix.db.Context ctx, String implementation, JSONObject inputss) throws MatrixException 
	{
		if(implementation.contains("Document") || implementation.contains("MCADModel")) //do only for document
		{
			String revrole=LifecycleServices.getRoleFromCurrentRevision(ctx, inputss);
			if(revrole!=null)
			{
				ctx.resetRole(revrole);
			}
		}
	}	

	/**
	 * Revises each physicalid in "data" through reviseEr with file copying on, and returns status,
	 * results and report. Example: for three ids where the second fails, status is failure,
	 * results holds two entries, and report holds one entry listing the second id. With no "data"
	 * key the returned object is empty, and the caller then treats the group as a success.
	 */
	private JSONObject defaultNewMajorRevision(matrix.db.Context ctx, JSONObject jysondata) 
	{
		
		JSONObject returnjson=new JSONObject();
		try
		{
			
			String creationstatus = "success";
			
			JSONArray activityresults=new JSONArray();
			JSONArray activityreport=new JSONArray();
			
			if(jysondata.contains("data"))
			{
			JSONArray jdata=jysondata.getJSONArray("data");
			
				if(jdata!=null)
				{
					JSONArray failurePhyIds=new JSONArray();
					// Each failure overwrites this value, so the single report entry carries the
					// message of the last failure only.
					String failuremsg="Revise failed";
					for(int m=0;m<jdata.length();m++)
					{			
						JSONObject objectinfo=jdata.getJSONObject(m);
						if(objectinfo!=null)
						{
							if(objectinfo.contains("physicalid"))
							{
								String phyid=objectinfo.getString("physicalid");
								if(phyid!=null)
								{
									try
									{
										activityresults.put(getDefaultNewRevObject(ctx,reviseEr(ctx,phyid,true), phyid));
									}
									catch(Exception e)
									{
										//revise failed																		
										failuremsg=LifecycleServices.getErrorMessage(ctx, e);							
										// All failed ids share one report entry instead of one
										// entry each.
										failurePhyIds.put(phyid);
									}
								}
					
							}
							
						}							
						
					}
				
					if (failurePhyIds.length()>0)
				    {
						creationstatus = "failure";
						
						JSONObject feach=new JSONObject();
						feach.put("error", failuremsg);
						feach.put("physicalids", failurePhyIds);
						activityreport.put(feach);
					}
				} 
	
				returnjson.put("status",creationstatus);
				returnjson.put("results",activityresults);
				returnjson.put("report",activityreport);
			}
		}
		catch(Exception e)
		{
			
		}
		return returnjson;
		
	}
	
	/**
	 * Describes a new revision by its physicalid and the id it was made from; the revision label
	 * is added only when isODT is true.
	 */
	private JSONObject getDefaultNewRevObject(matrix.db.Context context,
			  BusinessObject bo, String poriginalid) throws Exception {
			 DomainObject domObj = new DomainObject(bo);
			 String id = domObj.getInfo(context, "physicalid");
			 String rev = domObj.getInfo(context, "revision");
			 JSONObject jResult = new JSONObject();
			 jResult.put("physicalid", id);
			 jResult.put("derivedfromphysicalid", poriginalid);
			 if(LifecycleServices.isODT())
				 jResult.put("revision", rev);
			return jResult;
	}
	
	/**
	 * Policies with no minor sequence are revised from the last major revision of the object,
	 * which may differ from phyId, to the next major sequence in the same vault under a new UUID.
	 * Other policies use reviseObject. Objects of the kind named by the schema property, other
	 * than version objects, then get their document files copied into the new object.
	 */
	public static BusinessObject reviseEr(matrix.db.Context ctx,String phyId,boolean copyfiles) throws Exception
	{
		BusinessObject newobj = null;
		DomainObject dobject = new DomainObject(phyId);
		boolean isMajorPolicy = isMajorPolicy(ctx, dobject);		

		// Resolves a symbolic type name. It is only used in the isKindOf checks that decide
		// whether document files are copied.
		String partPolicy = PropertyUtil.getSchemaProperty(ctx,"type_SoftwareRequirementSpecification");
		
		if(isMajorPolicy){
			DomainObject latestObject = getLastMajorRevision(ctx,dobject);
			String nextMajorSeq=latestObject.getNextMajorSequence(ctx);
			
			String vaultName=latestObject.getInfo(ctx,"vault");
			
		    String uuid = UUID.getNewUUIDHEXString();	
			//Revise the object
			newobj = latestObject.revise(ctx, null, nextMajorSeq, vaultName,uuid,copyfiles, !isMajorPolicy);
			
			// copy document files from previous version
			if(dobject.isKindOf(ctx, partPolicy)) {
				
				// A version object answers "true" here and is skipped. A null answer counts as not
				// a version object.
				String strIsVersionObject = dobject.getInfo(ctx,"interface.kindof[VC Document]");

                if( (strIsVersionObject == null || !strIsVersionObject.equalsIgnoreCase("true"))) {
				
					CommonDocument commonDoc;
					commonDoc = new CommonDocument(dobject);	
					commonDoc.copyDocumentFiles(ctx, latestObject.getObjectId(ctx), newobj, copyfiles);
                }
			}

		}else{	
			
			//To store the objectid of the previous object before revision
			String prev_id = dobject.getInfo(ctx, "last.id");
			 //Revise the object
			newobj = dobject.reviseObject(ctx, copyfiles);
	
			 // copy document files from previous version
			if(dobject.isKindOf(ctx, partPolicy)) {
				
				String strIsVersionObject = dobject.getInfo(ctx,"interface.kindof[VC Document]");
				
                if( (strIsVersionObject == null || !strIsVersionObject.equalsIgnoreCase("true"))) {
				
					CommonDocument commonDoc;
					commonDoc = new CommonDocument(dobject);
					commonDoc.copyDocumentFiles(ctx, prev_id, newobj, copyfiles);
                }
			}			
				
		}
		
		return newobj;
	}
	
	/**
	 * Follows the select from the object to the best-so-far object of its last major revision and
	 * wraps that id.
	 */
	public static DomainObject getLastMajorRevision(matrix.db.Context context, DomainObject dObj) throws FrameworkException
	{
		String relId = dObj.getInfo(context, "majorid.lastmajorid.bestsofar.id");
		// get DomainObject of id
		return DomainObject.newInstance(context, relId);		
	}
	
	/**
	 * A policy counts as major-only when it defines no minor sequence.
	 */
	public static boolean isMajorPolicy(matrix.db.Context context, DomainObject dObj) throws MatrixException{		
		
		return !dObj.getPolicy(context).hasMinorSequence(context);		
	}	
	
	/**
	 * Empties IEF-NewRevisedFrom on each result object that exists and has a value. Entries
	 * without physicalid and objects that no longer exist are skipped.
	 */
	private void processResultsToClearAttr(matrix.db.Context ctx,JSONObject resultjson) throws Exception
	{
		if(!resultjson.contains("results"))
			return;
		
		JSONArray results= resultjson.getJSONArray("results");
		if(results==null)
			return;
		
		for(int i=0;i<results.length();i++)
		{
			JSONObject ints= results.getJSONObject(i);
			if(ints!=null && ints.contains("physicalid")) 
			{
				String phyid=ints.getString("physicalid");
				DomainObject bo=new DomainObject(phyid);
				if(bo.exists(ctx))
				{
					bo.open(ctx);
					String cattr=bo.getAttributeValue(ctx, "IEF-NewRevisedFrom");
					if(cattr!=null && cattr.length()>0)
					{
						bo.setAttributeValue(ctx, "IEF-NewRevisedFrom", "");
					}
				}
			
			}
		}
	}

	/**
	 * Under the precedence of && over ||, this runs when folderid is non-empty or when enforcement
	 * is on. With enforcement, each new revision goes into its previous revision's folders.
	 * Without it, the whole result list goes to the request's folder.
	 */
	private void processResultsToAddInFolder(matrix.db.Context context,String otype,JSONObject reportjson,String folderid, String resultstype) throws Exception
	{
		if(folderid!= null && !(folderid.length()==0) || LifecycleServices.getEnforceFolderSetting(context)){
		if(reportjson.contains(resultstype)){
		  boolean isItemCheckedOut = false;
		  JSONArray reslist = reportjson.getJSONArray(resultstype);
		  if (reslist != null) {
			  
			if(LifecycleServices.getEnforceFolderSetting(context))			
			{				
				for (int ii = 0; ii < reslist.length(); ii++) {
	
					  JSONObject listob = reslist.getJSONObject(ii);
					  if (listob != null) {
						if(listob.contains("physicalid"))
						{						
							String phyid = listob.getString("physicalid");
							DomainObject pobj=new DomainObject(phyid);
							pobj.open(context);
							//get previous revision's folder.
							String[] folderarr = LifecycleServices.getValidFoldersForRevision(context, pobj.getPreviousRevision(context).getObjectId(context));
							JSONArray folderlist =new JSONArray();
							if(folderarr==null || folderarr.length<=0)
							{
								// Only document-like implementations fail when the predecessor has
								// no folder; other types pass through without any folders.
								if(otype.contains("MCADModel") || otype.contains("Document"))
								{										
									throw new Exception("revise.error.noFolderForPrevRevision");
								}
							}
							else
							{
								for(int l=0;l<folderarr.length;l++)
								{

									final WorkspaceVault folderobj = new WorkspaceVault(folderarr[l]);
									// The folder contents are read under a pushed context, which
									// is popped right after the query.
									ContextUtil.pushContext(context);									
									MapList Q = folderobj.getItems(context, new StringList("physicalid"), new StringList(), "","");
									ContextUtil.popContext(context);									
									StringList slst=new StringList();
									 if(Q!=null && Q.size()>0)
									 {
										 for(int k=0;k<Q.size();k++)
										 {
										
											 Map m=(Map) Q.get(k);
											 slst.add( (String)m.get("physicalid"));
										 }										
									}									
									// Skips folders that already hold the object. Example: of two
									// folders where the first already lists it, only the second
									// gets the item and appears under "folders".
									if(!slst.contains(phyid))
									{
										folderobj.addItems(context,new String[]{phyid}, isItemCheckedOut);
										folderlist.put(folderarr[l]);
									}
								}

								listob.put("folders", folderlist);
								// Writes the entry back, so the "folders" list reaches the reply
								// through the merged results.
								reslist.put(ii, listob);
								
							}							
							
						}
					  }
				}
			}
			else 
			{
				//if not enforced and folder is available
				if(folderid!= null && folderid.length()>0)
				{
					JSONArray folderlist =new JSONArray();
					// The whole results array becomes the single element of the list handed to
					// FolderServices.
					folderlist.put(reslist);
					FolderServices.addResultsToFolder(context, folderid, folderlist);						
				}
			}
		  }
		}
	}
}


}
