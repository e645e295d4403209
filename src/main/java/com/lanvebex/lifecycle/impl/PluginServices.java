/*
 * Builds a map from physical id to navigation node. It turns lists of PID paths into navigation
 * trees through the product browse services, then walks every node of every returned tree. Each
 * node is keyed by the physical id of its Oxid. When two nodes share a physical id, a single rule
 * decides which one stays.
 */
package com.lanvebex.lifecycle.impl;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PluginServices {
	
	//Logger
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(ItemEcVcModelPlugin.class);	
	
	/**
	 * get INavBusObject from PIDs
	 * @param context : ENOVIA Context
	 * @param listOfPIDs : list of PID paths
	 * @return Map : INavBusObject by PID
	 * @throws Exception
	 */
	private static Map<String, INavBusObject> getLoadedNavBusFromPaths(Context context, List<List<String>> listOfPIDs) throws Exception {
		Map<String, INavBusObject> result = new HashMap<>();
		// A null path list skips the lookup and yields an empty map rather than an exception; a
		// null or empty tree list does the same.
		if (listOfPIDs != null) {
			List<INavBusTree> listOfNavBusTrees = ProductBrowseProvider.getPrdXCADOpenServices().createNavBusTreeListFromPidLists(context, listOfPIDs);
			if (listOfNavBusTrees != null && !listOfNavBusTrees.isEmpty()) {
				Set<INavBusObject> setOfNodes;
				String physicalId;
				for (INavBusTree navBuTree : listOfNavBusTrees) {
					setOfNodes = navBuTree.getNodeSet();
					if (setOfNodes != null && !setOfNodes.isEmpty()) {
						for (INavBusObject navBusObject : setOfNodes) {
							if (navBusObject != null) {
								// Each node is cast to IOxIdentifiable to read its Oxid, and nodes
								// whose Oxid is null are left out of the map.
								Oxid oxid = ((IOxIdentifiable) navBusObject).getOxid();
								if (oxid != null) {
									physicalId = oxid.getPhysicalid();
									if (!result.containsKey(physicalId)) result.put(physicalId, navBusObject);
									else {
										// keep the node with the most children
										INavBusObject alreadyRegisteredNavBusObject = result.get(physicalId);
										List<?> listOfChildren = navBusObject.listChildren();
										List<?> listOfChildrenOfAlreadyRegistered = alreadyRegisteredNavBusObject.listChildren();
										// Replacement needs both child lists to be non-null and
										// the new list to be strictly longer. For example, 3
										// children against 2 replaces the stored node, while a tie
										// of 2 and 2 keeps the node registered first.
										if (listOfChildren != null && listOfChildrenOfAlreadyRegistered != null) {
											if (listOfChildren.size() > listOfChildrenOfAlreadyRegistered.size()) result.put(physicalId, navBusObject);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

}
