/*
 * Before a Revise, Duplicate, Delete, Transfer, Change Owner or NewBranch action, adds to the
 * completion table every object that each listed object reaches through a BundleFastenerInstance
 * relationship. Preprocess reads those linked physical ids, tags each one with its source key, and
 * merges them in. Postprocess and isValidType accept everything, and results are returned as JSON
 * strings.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionItf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

public class CATFsxModelServerPlugin implements ENOLifecycleExtensionItf {

	public String Preprocess(Context context, String action, boolean x,
			CompletionObject completionObject) {
		// Action names match case-insensitively; any other action returns success at once with the
		// table unchanged.
		if (action.equalsIgnoreCase("Revise")
				|| action.equalsIgnoreCase("Duplicate")
				|| action.equalsIgnoreCase("Delete")
				|| action.equalsIgnoreCase("Transfer")
				|| action.equalsIgnoreCase("Change Owner")
				|| action.equalsIgnoreCase("NewBranch")) {

			Hashtable<String, CompletionData> completion_table = (Hashtable<String, CompletionData>) ((completionObject
					.getCompletionTable() != null) ? completionObject
					.getCompletionTable() : new Hashtable<>());
			// New entries are collected here first because adding to completion_table while
			// iterating its fail-fast Hashtable iterator would throw
			// ConcurrentModificationException.
			Hashtable<String, CompletionData> attach_table = new Hashtable<>();
			try {
				// Add the bundle fasteners linked to each completed object to the completion
				for (Map.Entry<String, CompletionData> entry : completion_table
						.entrySet()) {
					String key_pid = (String) entry.getKey();
					String strSelectValue = "from[BundleFastenerInstance].to.physicalid";
					BusinessObjectWithSelectList businessObjectWithSelectList = BusinessObject
							.getSelectBusinessObjectData(context,
									new String[] { key_pid },
									StringList.create(strSelectValue));
					if (false == businessObjectWithSelectList.isEmpty()) {

						for (int i = 0; i < businessObjectWithSelectList
								.size(); i++) {
							BusinessObjectWithSelect bws = (BusinessObjectWithSelect) businessObjectWithSelectList
									.getElement(i);
							StringList objectInfo = bws
									.getSelectDataList("from[BundleFastenerInstance].to.physicalid");
							if (objectInfo != null) {
								for (int j = 0; j < objectInfo.size(); j++) {
									String value_pid = (String) objectInfo
											.getElement(j);
									// Blank ids are skipped so they never become table keys.
									if (value_pid.isEmpty() == false) {
										CompletionData cd = new CompletionData();
										cd.setObjectOrigin("Completion");
										cd.setObjectSource(new ArrayList<String>(
												Arrays.asList(new String[] { key_pid })));
										cd.setObjectType("BundleFastenerAbstract");
										// If keys A and B both link fastener F, whichever key is
										// iterated last wins, so F's source lists only that one
										// key.
										attach_table.put(value_pid, cd);
									}
								}
							}
						}
					}
				}
				// putAll overwrites any existing entry that has the same fastener id.
				completion_table.putAll(attach_table);
			} catch (Exception e) {
				// Any exception here returns failure, and nothing is merged because putAll has not
				// yet run.
				return "{\"result\": \"failure\", \"message\": \"Error retrieving completion key types.\"}";
			}
		}
		return "{\"result\": \"success\"}";
	}

	@Override
	public String Postprocess(Context context, String action, boolean x,
			CompletionObject completionObject) {
		// Performs no post-action work.
		return "{\"result\": \"success\"}";
	}

	@Override
	public boolean isValidType(Context context, String jsTKType) {
		// Accepts every type.
		return true;
	}

}
