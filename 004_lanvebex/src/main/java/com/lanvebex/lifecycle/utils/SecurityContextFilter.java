/*
 * Narrows a list of security contexts to those whose role may run a given command. filter maps the
 * incoming command name to a VPLM command name and asks LifecycleCommandManager for that command's
 * allowed roles. It then keeps each context whose extracted role appears in that list, in input
 * order.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.LifecycleCommandManager;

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

	public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	private static final XLogger _logger = XLoggerFactory.getXLogger("SecurityContextFilter");

	public static String[] filter(final Context ctx, final String[] sclist, final String cmd) throws MatrixException {
		_logger.info(String.format("LC SC Filter: entry - cmd:%s", cmd));
		_logger.info(String.format("LC SC Filter: entry - sc list:%s", Arrays.toString(sclist)));

		// The map is rebuilt on each call. The last two entries are added only while the
		// ADL_ODT_IN environment variable is unset, so with it set, accessRight and
		// restoreIteration pass through unfiltered.
		Map<String, String> cmdList = new HashMap<>();
		cmdList.put("duplicate", "vplm::Duplicate");
		cmdList.put("branch", "vplm::NewEvolution");
		if (System.getenv("ADL_ODT_IN") == null) {
			cmdList.put("accessRight", "vplm::ENOVIA_Ownership_ManageAccess");
		}
		if (System.getenv("ADL_ODT_IN") == null) {
			cmdList.put("restoreIteration", "vplm::ENOVIA_Lifecycle_RestoreIteration");
		}

		// Any command outside the map gets the very same array back, not a copy.
		if (!cmdList.containsKey(cmd)) {
			return sclist;
		}

		List<String> l = new ArrayList<>();
		String vplmCommandName = cmdList.get(cmd);
		_logger.info(String.format("LC SC Filter: get configuration for: %s", vplmCommandName));
		StringList allowedRoles = LifecycleCommandManager.getVplmCommandRoles(ctx, vplmCommandName);
		_logger.info(String.format("LC SC Filter: get configuration complete num entries: %d", allowedRoles.size()));

		// For example, with cmd branch the roles configured for vplm::NewEvolution decide.
		// Duplicate contexts both survive, and an empty array results when no role matches.
		for (String psc : sclist) {
			String pscRole = LifecycleCommandManager.extractRoleFromSecCtx(psc);
			_logger.info(String.format("LC SC Filter: checking role: %s", pscRole));

			if (allowedRoles.contains(pscRole)) {
				_logger.info(String.format("LC SC Filter: role %s is valid", pscRole));
				l.add(psc);
			}else{
				_logger.info(String.format("LC SC Filter: role %s is NOT valid", pscRole));
			}
		}

		return l.stream().toArray(String[]::new);
	}
}
