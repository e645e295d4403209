/*
 * Runs a federated expand from a REST payload. It parses the command into an operation type,
 * builds an Expander on the service container, expands the first id with the payload's options and
 * selects, and wraps the items in a result. Expand failures become an error result rather than an
 * exception. The timing logger is stopped in every case.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.OperationTypeFromString;
import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedErrorResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.Expander;
import com.lanvebex.lifecycle.extensibility.expand.ExpanderOptions;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.federatedExpand;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ExpandService
{
	private SvcContainer container;
	
	/**
	 * Registers this session's context on a clone of the shared container rather than on the
	 * shared container itself.
	 */
	public ExpandService(Context context) {
		container = Container.getInstance().clone();
		container.registerInstance(IContext.class, new DefaultContext(context));
	}
	public ExpandService(SvcContainer container) {
		this.container = container;
	}
	
	public ExpandFederatedResult expandFederated(federatedExpand expand) throws MatrixException, ExpandException
	{
		ExpandFederatedResult result = null;
		
		PCSLogger pcsLogger = new PCSLogger("ExpandFederated");
		
		try
		{
			OperationType operation     = OperationTypeFromString.parse(expand.command);
			Expander expander  = new Expander(container, operation);
			expander.setPCSLogger(pcsLogger);
			List items = new ArrayList();
			
			// Only ids[0] is expanded and further ids are ignored. An empty array throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			items = expander.expand(EnoviaID.parse(expand.ids[0]), expandOptionsFromPayload(expand), expand.select_bo, expand.select_rel);
			result = new ExpandFederatedResult(items);
		}
		catch (ExpandException pcsExpandException)
		{
			// The error result carries the most specific detail available: the inner exception if
			// set, else the message, else only the code. Other exceptions, such as
			// MatrixException, pass on to the caller.
			if (pcsExpandException.innerException != null) { result = new ExpandFederatedErrorResult(pcsExpandException.errorCode, pcsExpandException.innerException); }
			else if (pcsExpandException.errorMessage != null) { result = new ExpandFederatedErrorResult(pcsExpandException.errorCode, pcsExpandException.errorMessage); }
			else { result = new ExpandFederatedErrorResult(pcsExpandException.errorCode); }
		}
		finally
		{
			pcsLogger.Stop();
		}
		
		return result;
	}
	
	/**
	 * Null or empty filter strings become empty strings, so the options never receive a null
	 * filter. The authoring value passes through unchanged.
	 */
	private static ExpanderOptions expandOptionsFromPayload(federatedExpand expand)
	{
		return new ExpanderOptions(
				expand.authoring,
				StringUtil.isNullOrEmpty(expand.filter) ? "" : expand.filter,
				StringUtil.isNullOrEmpty(expand.filterV2) ? "" : expand.filterV2);
	}
}
