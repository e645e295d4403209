/*
 * Gathers the client task messages produced on a context. The constructor empties the context's
 * task list, hasMessages runs an MQL command and keeps a snapshot of any task data, and
 * getMessages returns the joined text and clears the list.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Iterator;

import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.Context;

public class ClientTaskListMsgs
{
	private Context context;
	private String currentMessages = "";
	private ClientTaskList clientTasks;

	public ClientTaskListMsgs(Context iContext)
	{
		context = iContext;
		clientTasks = context.getClientTasks();
		clientTasks.clear();
	}

	public boolean hasMessages()
	{
		try
		{
			// A FrameworkException here is ignored, and the answer then rests only on whatever
			// tasks are already listed.
			MqlUtil.mqlCommand(context, "print transaction");
		}
		catch (FrameworkException fe)
		{
			// fall through to return clientTasks.isEmpty()
		}
		// Task data strings that are neither null nor empty are joined with CRLF into
		// currentMessages, so getMessages can still return them after the list is cleared.
		if (!clientTasks.isEmpty())
		{
			// make "block" of all the messages for flushing later
			StringBuilder sb = new StringBuilder();
			for (Iterator<ClientTask> it = clientTasks.iterator(); it.hasNext();)
			{
				ClientTask ct = it.next();
				if (null != ct)
				{
					String clientTaskStr = ct.getTaskData();
					if (clientTaskStr != null && !clientTaskStr.isEmpty())
					{
						if (sb.length() > 0)
							sb.append("\r\n");
						sb.append(clientTaskStr);
					}
				}
			}
			currentMessages = sb.toString();
		}
		return !clientTasks.isEmpty();
	}

	public String getMessages()
	{
		// A snapshot taken by hasMessages is returned first and used only once; otherwise the
		// current list is joined the same way.
		if (currentMessages.trim().length() > 0)
		{
			clientTasks.clear();
			String tmpMsg = currentMessages;
			currentMessages = "";
			return tmpMsg;
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<ClientTask> it = clientTasks.iterator(); it.hasNext();)
		{
			ClientTask ct = it.next();
			if (null != ct)
			{
				String clientTaskStr = ct.getTaskData();
				if (clientTaskStr != null && !clientTaskStr.isEmpty())
				{
					if (sb.length() > 0)
						sb.append("\r\n");
					sb.append(clientTaskStr);
				}
			}
		}
		clientTasks.clear();
		currentMessages = sb.toString();
		return currentMessages;
	}
}
