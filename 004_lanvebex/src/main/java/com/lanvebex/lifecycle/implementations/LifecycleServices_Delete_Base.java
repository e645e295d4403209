/*
 * Deletes a batch of business objects given by physical id and reports the results in JSON. Each
 * object gets its own transaction: any open transaction is committed and a write transaction is
 * started. The object is then removed through either the versioning service or as a DomainObject,
 * and the transaction is committed, or aborted on failure. The three helpers act only when
 * transactions are enabled, so performTransactions "false" turns every transaction step into a
 * no-op.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.lifecycle.services.ClientTaskListMsgs;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Delete_Base {

	
	
	/**
	 * Returns status, results (one object per deleted physicalid) and report (at most one error
	 * entry). Status stays "success" when data is absent or empty. Entries without a physicalid,
	 * or whose object does not exist, are skipped and appear in neither results nor report.
	 */
	public static JSONObject DomainObjectDelete(Context context, JSONObject json) throws Exception {
		JSONObject jOutput = new JSONObject();
		String status = "success";
		JSONArray results = new JSONArray();

		JSONArray report = new JSONArray();
		JSONArray failures = new JSONArray();
		String message="Delete failed";

		boolean performTransaction=true;


		// Only the exact string "false" disables transactions; any other value, or none, keeps
		// them on.
		if(json.contains("performTransactions")){
			String performTransaction1Value=json.getString("performTransactions");
			if("false".equals(performTransaction1Value)){
				performTransaction=false;
			}
		}


		if(json.contains("data")){
			JSONArray dataValues = json.getJSONArray("data");
			if(dataValues!=null){
				// Created on the first entry that uses the versioning API and reused for the rest
				// of the batch.
				IVersioningServices versioningService = null;

				for (int cnt=0;cnt<dataValues.length();cnt++){
					JSONObject dataValue=dataValues.getJSONObject(cnt);
					String type = "";
					if(dataValue.contains("type")){
						
						type = dataValue.getString("type");
					}
					if(dataValue.contains("physicalid")){
						String pid=dataValue.getString("physicalid");
						if(pid!=null){
							BusinessObject driverObj = new BusinessObject(pid);

							if(driverObj!=null && driverObj.exists(context)){
								
									// Closes any transaction left open, including one begun by the
									// caller, so that each object's delete commits or aborts on
									// its own.
									if(context.isTransactionActive()){
										commitContext(context,false, performTransaction);
									}
									
									if(!context.isTransactionActive()){
										startContext(context,true, performTransaction);
									}
									
									// Created before the try so that the catch block can add the
									// client messages gathered during the delete to the error
									// text.
									ClientTaskListMsgs clientMessages = new ClientTaskListMsgs(context);
									
								try{
									boolean isCheckin=false;
										boolean nlvAPIAllowed=false;
										
										// Ids recognised by isCID always go through the versioning
										// API with the check-in flag set. Otherwise the choice is
										// made by type when a type was given, else by the physical
										// id.
										if(LifecycleServices.isCID(pid)){
											nlvAPIAllowed=true;
											isCheckin=true;
										}else{
											if(null != type && !type.isEmpty()){
												nlvAPIAllowed = LifecycleServices.useNLVAPIForDeleteByType(context, type);
											}else{
												nlvAPIAllowed = LifecycleServices.useNLVAPIForDelete(context, pid);
											}
										}
										
										if(nlvAPIAllowed && null == versioningService){
											versioningService = VersioningFactory.getVersioningServices();
										}
										
										if (true == nlvAPIAllowed) {
											versioningService.deleteVersion(context, pid, isCheckin);
										}else{
											DomainObject domObj = new DomainObject(driverObj);
											domObj.deleteObject(context);
										}


									
									JSONObject result = new JSONObject();
									result.put("physicalid",pid);
									results.put(result);
									
									commitContext(context,false, performTransaction);
								}catch(Throwable e){
									// The message is overwritten on each failure, so the report
									// carries the last failure's text for all failed ids.
									status="failure";
									failures.put(pid);
									message=e.getMessage();
									
									if (clientMessages.hasMessages()) {
										String cacheMessage = clientMessages.getMessages();
										if (cacheMessage .trim().length() > 0) {
											// A null message or a trigger-block message is
											// replaced by the client text; otherwise the client
											// text is appended, so "Err" with cached "Not allowed"
											// becomes "Err: Not allowed".
											if (message == null || message.contains("Check trigger blocked event")) {
												message =cacheMessage.trim();
											} else {
												message = message.concat(": ").concat(cacheMessage.trim());
											}
										}
									}
									
									// Rolls back this object's transaction so the loop can go on
									// with the next entry.
									abortContext(context,performTransaction);
								}

							}


						}
					}

				}

				// All failed ids share one error entry.
				if(failures.length()>0){
					JSONObject error =new JSONObject();
					error.put("error",message);
					error.put("physicalids",failures);
					report.put(error);
				}
			}
		}

		jOutput.put("status",status);
		jOutput.put("results",results);
		jOutput.put("report",report);

		return jOutput;
	}


	/**
	 * isAbort selects abort over commit; nothing happens when transactions are disabled.
	 */
	protected static void commitContext(Context context,boolean isAbort, boolean isTransactionEnabled) throws MatrixException{
		if(isTransactionEnabled){
			if(isAbort){
				context.abort();
			}else{
				context.commit();
			}
		}
	}

	protected static void abortContext(Context context, boolean isTransactionEnabled) throws MatrixException{
		if(isTransactionEnabled){
			context.abort();
		}
	}
	
	/**
	 * isTransactionWrite is passed to Context.start; the delete loop passes true to open a write
	 * transaction.
	 */
	protected static void startContext(Context context,boolean isTransactionWrite, boolean isTransactionEnabled) throws MatrixException{
		if(isTransactionEnabled){
			context.start(isTransactionWrite);	
		}
		
	}
}
