/*
 * Deletes each object under data in its own transaction and chooses, per object, between the
 * versioning service and DomainObject.deleteObject. Deleted ids are collected into results, and
 * failed ids go into a single report entry. The protected helpers wrap commit, abort and start, so
 * a performTransactions value of "false" in the input turns off all transaction handling and
 * leaves it to the caller.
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
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

/**
 * LifecycleServices_Delete_Base provides the default delete: each target is removed through the versioning services or DomainObject.deleteObject, and the result is wrapped in a JSON object as per the definition of the API.
 * 
 */
public class LifecycleServices_Delete_Base
{

	public static JSONObject DomainObjectDelete(Context context, JSONObject jsonInput) throws Exception
	{
		JSONObject jsonResult = new JSONObject();
		String status = "success";
		JSONArray jsonResultData = new JSONArray();
		JSONArray jsonErrorReport = new JSONArray();
		JSONArray failedPids = new JSONArray();
		String error = "Delete failed";
		boolean performTransactions = true;

		// Only the exact string "false" turns transactions off; a missing key or any other value
		// keeps them on.
		if (jsonInput.contains("performTransactions") && "false".equals(jsonInput.getString("performTransactions")))
			performTransactions = false;

		if (jsonInput.contains("data"))
		{
			JSONArray jsonArray = jsonInput.getJSONArray("data");
			if (jsonArray != null)
			{
				IVersioningServices vsvs = null;
				for (int index = 0; index < jsonArray.length(); ++index)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(index);
					String physicalId = null;
					String Type = "";
					if (jsonObject.contains("type"))
						Type = jsonObject.getString("type");

					if (jsonObject.contains("physicalid"))
					{
						physicalId = jsonObject.getString("physicalid");
						if (physicalId != null)
						{
							BusinessObject bo = new BusinessObject(physicalId);
							// Entries with no physicalid, or whose object does not exist, are
							// skipped and appear in neither results nor report.
							if (bo != null && bo.exists(context))
							{
								// start transaction with isolated scope if needed
								if (context.isTransactionActive())
								{
									// An open transaction is committed first so this object's
									// delete does not share it; with performTransactions off, this
									// and the start below do nothing.
									commitContext(context, false, performTransactions);
								}
								if (!context.isTransactionActive())
								{
									startContext(context, true, performTransactions);
								}

								// Its messages are added to the error text in the catch below.
								com.lanvebex.lifecycle.services.ClientTaskListMsgs clientTaskListMsgs = new ClientTaskListMsgs(context);

								try
								{
									boolean isCID = LifecycleServices.isCID(physicalId);
									
									// A CID always uses versioning; otherwise the type decides
									// when one is given, and the physical id is looked up when
									// none is.
									boolean useNLVAPI = isCID ? true
                                            : (null != Type && !Type.isEmpty() ? LifecycleServices.useNLVAPIForDeleteByType(context, Type) : LifecycleServices.useNLVAPIForDelete(context, physicalId));
                              // The versioning service is fetched once and reused for later
                              // objects.
                              if (useNLVAPI && null == vsvs)
                              	vsvs = VersioningFactory.getVersioningServices();
									
									if (true == useNLVAPI)
										vsvs.deleteVersion(context, physicalId, isCID);
									else
										new DomainObject(bo).deleteObject(context);

									JSONObject jsonServerObject = new JSONObject();
									jsonServerObject.put("physicalid", physicalId);
									jsonResultData.put(jsonServerObject);

									commitContext(context, false, performTransactions);
								}
								catch (Throwable exception)
								{
									// Catching Throwable lets the loop go on to the remaining
									// objects after any failure.
									status = "failure";
									failedPids.put(physicalId);

									// Only the last failure's text is kept, and the single report
									// entry below pairs it with every failed id.
									error = exception.getMessage();

									if (clientTaskListMsgs.hasMessages())
									{

										String strMessage = clientTaskListMsgs.getMessages().trim();
										
										if(strMessage.length()>0)
										{
											// When a trigger blocked the event, the client
											// messages replace the exception text; otherwise they
											// are appended after ": ".
											if(error.contains("Check trigger blocked event")) {
												error=strMessage;
											}else {
												error += ": " + strMessage;
											}
										}
										
									}

									// Rolls back this object's transaction so the next object
									// starts fresh.
									abortContext(context, performTransactions);

								}
							}
						}
					}
				}

				if (failedPids.length() > 0)
				{
					// Report shape: {"error": text, "physicalids": [ids]}; with no failures the
					// report array stays empty.
					JSONObject jsonServerErrorReport = new JSONObject();
					jsonServerErrorReport.put("error", error);
					jsonServerErrorReport.put("physicalids", failedPids);
					jsonErrorReport.put(jsonServerErrorReport);
				}
			}
		}

		jsonResult.put("status", status);
		jsonResult.put("results", jsonResultData);
		jsonResult.put("report", jsonErrorReport);

		return jsonResult;
	}

	/**
	 * bFlag1 true aborts instead of committing; nothing happens when performTransactions is false.
	 */
	protected static void commitContext(Context context, boolean bFlag1, boolean performTransactions) throws MatrixException
	{
		if (performTransactions)
		{
			if (bFlag1)
				context.abort();
			else
				context.commit();
		}
	}

	protected static void abortContext(Context context, boolean performTransactions) throws MatrixException
	{
		if (performTransactions)
		{
			context.abort();
		}
	}

	/**
	 * bFlag1 is passed to start; true, as used above, opens an update transaction.
	 */
	protected static void startContext(Context context, boolean bFlag1, boolean performTransactions) throws MatrixException
	{
		if (performTransactions)
		{
			context.start(bFlag1);
		}
	}

	/**
	 * The update flag and the optional "DeleteForPartSupplyException" data are set on the
	 * context's transaction parameters even when performTransactions is false; only the start
	 * itself is skipped.
	 */
	protected static void startContext(Context context, boolean bFlag1, boolean performTransactions, boolean isforSpException) throws MatrixException
	{
		TransactionParameters txp = context.getTransactionParams();
		txp.setUpdate(bFlag1);
		if (isforSpException)
			txp.setData(context, "DeleteForPartSupplyException", "TRUE");
		if (performTransactions)
		{
			context.start(txp);
		}
	}
}
