/*
 * Checks a list of security contexts against the roles allowed for a lifecycle command. filter2
 * maps the command to a VPLM command name and fetches that command's roles. It returns one entry
 * per input context, in input order, with the context's role and cs, whether the role is not
 * allowed, and whether the cs is private. filter keeps only the context strings whose role is
 * allowed.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SecurityContextFilter {
	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices"); //$NON-NLS-1$
	private static final XLogger _logger = XLoggerFactory.getXLogger("SecurityContextFilter");

	public static String[] filter(Context ctx, String[] secCtxs, String command) throws MatrixException {
		List<SecurityContextInfo> temp = filter2(ctx, secCtxs, command);

		return temp.stream().filter(o -> !o.isFiltered).map(o -> o.secCtx).toArray(String[]::new);
	}

	public static List<SecurityContextInfo> filter2(Context ctx, String[] secCtxs, String command) throws MatrixException {
		List<SecurityContextInfo> secCtxList = new ArrayList<SecurityContextInfo>();
		_logger.info(String.format("LC SC Filter: entry - cmd:%s", command));
		_logger.info(String.format("LC SC Filter: entry - sc list:%s", Arrays.toString(secCtxs)));

		// Only these commands are known. "accessRight" and "restoreIteration" are added only when
		// the ADL_ODT_IN environment variable is unset.
		Map<String, String> commandMap = new HashMap<String, String>();
		commandMap.put("duplicate", "vplm::Duplicate");
		commandMap.put("branch", "vplm::NewEvolution");

		if (System.getenv("ADL_ODT_IN") == null)
			commandMap.put("accessRight", "vplm::ENOVIA_Ownership_ManageAccess");

		if (System.getenv("ADL_ODT_IN") == null)
			commandMap.put("restoreIteration", "vplm::ENOVIA_Lifecycle_RestoreIteration");

		// An unknown command yields an empty list, so filter then returns an empty array.
		if (!commandMap.containsKey(command)) {
			return secCtxList;
		}

		String vplmCommand = commandMap.get(command);

		_logger.info(String.format("LC SC Filter: get configuration for: %s", vplmCommand));

		StringList commandRoles = LifecycleCommandManager.getVplmCommandRoles(ctx, vplmCommand);

		_logger.info(String.format("LC SC Filter: get configuration complete num entries: %d", commandRoles.size()));

		for (String secCtx : secCtxs) {
			boolean isFiltered = false;

			String role = LifecycleCommandManager.extractRoleFromSecCtx(secCtx);

			_logger.info(String.format("LC SC Filter: checking role: %s", role));

			if (commandRoles.contains(role)) {
				_logger.info(String.format("LC SC Filter: role %s is valid", role));
			} else {
				isFiltered = true;
				_logger.info(String.format("LC SC Filter: role %s is NOT valid", role));
			}

			String cs = LifecycleCommandManager.extractCSFromSecCtx(secCtx);

			// Rejected contexts stay in the list with isFiltered set; only filter drops them.
			secCtxList.add(new SecurityContextInfo(secCtx, cs, role, isPrivate(ctx, cs), isFiltered));
		}

		return secCtxList;
	}

	/**
	 * Runs an MQL print on the named role selecting its maturity, and is true only when the output
	 * is exactly "private". filter2 passes the cs here, not the role.
	 */
	public static boolean isPrivate(Context ctx, String role) throws FrameworkException {
		return MqlUtil.mqlCommand(ctx, "print role \"$1\" select $2 dump $3", new String[] { role, "maturity", "" }).equals("private");
	}
}
