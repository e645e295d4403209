package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.API.DuplicateOptions;
import com.lanvebex.lifecycle.API.IDuplicateResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.populateOperationResultStrategy;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.lifecycle.utils.Transaction;

import java.util.Collection;

import matrix.db.Context;

public class DuplicateAPI
{
	/**
	 * Initiates a duplicate operation on a set of PLM objects using the given prefix.
	 * Connects the context if needed and returns a result object containing the outcome of the operation.
	 *
	 * @param context The MQL/EMS context for executing the duplicate operation.
	 * @param physicalids A collection of physical IDs representing the objects to be duplicated.
	 * @param prefix The prefix option for the duplicated objects.
	 * @return A {@link IDuplicateResult} object containing either the resulting object IDs or an error.
	 */
	@Deprecated
	public static IDuplicateResult duplicate(Context context, Collection<String> physicalids, String prefix)
	{
		try
		{
			if(!context.isConnected())
				context.connect();

				try (Transaction txnMgr = new Transaction(context, true))
				{
					try
					{
						DuplicateService dupsvc = new DuplicateService("API");

						return new APIResult(dupsvc.executeDuplicate(
								new DefaultContext(context),
								CreateDupPayload.createPayload(physicalids, prefix, new BOServices(context), null),
								createStrategyContainer()));
					} catch (Exception e) {
						txnMgr.Abort();
						return new APIResult(e);
					}
				}
		}
		catch(Exception e)
		{
			return new APIResult(e);
		}
	}

	/**
	 * Initiates a duplicate operation on a set of PLM objects using the specified options.
	 * This API supports optional propagation logic and reusability checks, and returns
	 * a result object containing the outcome of the operation.
	 *
	 * @param context The MQL/EMS context for executing the duplicate operation.
	 * @param physicalids A collection of physical IDs representing the objects to be duplicated.
	 * @param dopt Duplicate options including prefix and the baseline propagation flag.
	 * @return A {@link IDuplicateResult} object containing either the resulting object IDs or an error.
	 */
	public static IDuplicateResult duplicateWithOptions(Context context, Collection<String> physicalids, DuplicateOptions dopt)
	{
		try (Transaction txnMgr = new Transaction(context, true))
		{
			try
			{
				DuplicateService dupsvc = new DuplicateService("API");

				return new APIResult(dupsvc.executeDuplicate(
						new DefaultContext(context),
						CreateDupPayload.createPayload(physicalids, new BOServices(context), dopt),
						createStrategyContainer()));
			} catch (Exception e) {
				txnMgr.Abort();
				return new APIResult(e);
			}
		}
		catch(Exception e)
		{
			return new APIResult(e);
		}
	}

	public static SvcContainer createStrategyContainer() {
		SvcContainer svcContainer = new SvcContainer();
		svcContainer.registerInstance(populateOperationResultStrategy.class, new APIPopulateOperationResultStrategy() );
		return svcContainer;
	}
}
