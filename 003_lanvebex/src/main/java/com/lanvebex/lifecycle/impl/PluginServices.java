package com.lanvebex.lifecycle.impl;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.INavBusTree;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADOperation;
import com.lanvebex.platform.model.product.services.ProductBrowseProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PluginServices {
    
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(ItemEcVcModelPlugin.class);
    
    /**
     * Utility API to search interesting instances that must be synchronized.
     * It will exploit PID Paths sent via JPO by PLE Processes' transformations
     * and will consult the PLE DB searching of the instances of the products
     * in the paths that should be synchronized
     *
     *  @param context       The user context.
     *  @param pidLists      List of Paths from products to synchronize
     *  @param physicalIDs   Input Physical Ids retrieved by the Association
     *                       PLE<->IR
     *  @param aliases       The map of Alias that must be used to translate the
     *                       input physicalIds to the real pids that can be
     *                       searched in the loaded NavBus elements
     * @return  Map                 Map of the representations involved in the 
     *                              transformations, the positions to reach Top
     *                              products (instances of branches to reach the
     *                              Top) and the Branches at N-Level that allows
     *                              to see each component
     */
    public static Map<INavBusObject,Map<INavBusObject,List<INavBus>>>
        retrieveInstancesToSynchronize(Context context,
                                        List<List<String>> pidLists,
                                        List<String> physicalIDs,
                                        Map<String, List<String>> aliases)
        throws Exception
    {
        Map<INavBusObject,Map<INavBusObject,List<INavBus>>>
            representationAndRelatedStructures = new HashMap<>();
        
        Map<INavBusObject, List<INavBusObject>> reverseMapping = new HashMap<>();
        Map<INavBusObject,INavBusObject> directMapping = new HashMap<>();
        Map<INavBusObject,INavBusObject> repCache = new HashMap<>();
        
        Map<String,INavBusObject> loadedNavBusFromPaths = getLoadedNavBusFromPaths(context, pidLists); 
        
        if(aliases != null && loadedNavBusFromPaths != null) {
            // Create a temporary map to reduce the search effort
            Map<String,List<String>> tempMap = new HashMap<>();
            for(Map.Entry<String,List<String>> anAlias : aliases.entrySet()) {
                String key = anAlias.getKey();
                List<String> pids = anAlias.getValue();
                if(key == null || pids == null) {
                    continue;
                }
                for(String aPid : pids) {
                    if(aPid == null) {
                        continue;
                    }
                    List<String> aliasList = tempMap.get(aPid);
                    if(aliasList == null) {
                        aliasList = new ArrayList<String>();
                        tempMap.put(aPid,  aliasList);
                    }
                    // Finally register the generic Alias to the real pid
                    aliasList.add(key);
                }
            }
            
            for(String inputPid : physicalIDs) {
                String selPid = inputPid;
                // Alias retrieval
                if(tempMap.containsKey(inputPid)) {
                    List<String> aliasList = tempMap.get(inputPid);
                    // Take only always the first. Do not expect multiple available aliases
                    if(aliasList != null && aliasList.size() > 0) {
                        selPid = aliasList.get(0);
                    }
                }
                // PID can be mapped on various NavBus. But the NavBus that
                // interests us is the one that embeds all the children of an
                // Assembly
                INavBusObject searchPid = loadedNavBusFromPaths.get(inputPid);
                INavBusObject selectedNavBus = loadedNavBusFromPaths.get(selPid);
                if(searchPid != null && selectedNavBus != null) {
                    List<INavBusObject> interestingReps = null;
                    INavBusObject mainRep = null;
                    if(repCache.containsKey(selectedNavBus)) {
                        mainRep = repCache.get(selectedNavBus);
                    } else {
                        Map<INavBusObject, INavBusObject> calcRep =
                            ProductBrowseProvider.getPrdXCADNavigationServices()
                            .getRepresentationsWithXCADFileAllInputs(context, 
                                 new ArrayList<INavBusObject>(Arrays.asList(selectedNavBus)),
                                 "");
                        mainRep = calcRep.get(selectedNavBus);
                        repCache.putAll(calcRep);
                    }
                    if(mainRep != null) {
                        interestingReps = reverseMapping.get(mainRep);
                        if(interestingReps == null) {
                            interestingReps = new ArrayList<INavBusObject>();
                            reverseMapping.put(mainRep, interestingReps);
                        }
                        interestingReps.add(searchPid);
                        directMapping.put(searchPid, mainRep);
                    }
                }
            }
        }
        
        // Now exploit the mapping of floating representations with the
        // interesting Triplets
        Map<INavBusObject, List<IPrdXCADOperation>>
            operations =
                ProductBrowseProvider.getPrdXCADOpenServices()
                .getOperationsToUpdateXCADObjects(context,
                                                  reverseMapping,
                                                  true,
                                                  true); 
        if(operations != null) {
            for(INavBusObject repInstance : operations.keySet()) {
                INavBusObject rep = directMapping.get(repInstance);
                Map<INavBusObject, List<INavBus>> thisRepData = null;
                List<IPrdXCADOperation> repOperations =  operations.get(repInstance);
                if(rep != null && repOperations != null) {
                    thisRepData = representationAndRelatedStructures.get(rep);
                    if(thisRepData == null) {
                        thisRepData = new HashMap<>();
                        representationAndRelatedStructures.put(rep,thisRepData);
                    }
                    List<INavBus> existingTo = thisRepData.get(repInstance);
                    if(existingTo == null) {
                        existingTo = new ArrayList<INavBus>();
                        thisRepData.put(repInstance,existingTo);
                    }
                    for(IPrdXCADOperation ope : repOperations) {
                        IPrdXCADOperation.Kind opeKind = ope.getOperationKind();
                        INavBus To = (INavBus)ope.get3DExpObject();
                        if(opeKind.equals(IPrdXCADOperation.Kind.NOOPERATION) && To != null) {
                           Oxid repFromOxid = ((IOxIdentifiable)repInstance).getOxid();
                           Oxid ToOxid = ((IOxIdentifiable)To).getOxid();
                           if(repFromOxid != null && ToOxid != null && repFromOxid.getPhysicalid() != null
                                   && repFromOxid.getPhysicalid().equals(ToOxid.getPhysicalid()))
                               continue;
                            existingTo.add(To);
                        }
                    }
                }
            }
        }
        return representationAndRelatedStructures;
    }
    
    /**
     * Method that maps PID paths to NavBus elements
     * so to check what's still loaded in memory and to
     * decide to avoid loading it again
     */
    private static Map<String,INavBusObject> getLoadedNavBusFromPaths(Context context, List<List<String>> pids) throws Exception {
        Map<String, INavBusObject> mappedNavBus = new HashMap<>();
        if(pids != null) {
            List<INavBusTree> allTrees = ProductBrowseProvider.getPrdXCADOpenServices().createNavBusTreeListFromPidLists(context, pids);
            if(allTrees != null) {
                for(INavBusTree oneTree : allTrees) {
                    Set<INavBusObject> allElements = oneTree.getNodeSet();
                    if(allElements != null) {
                        for(INavBusObject anElement : allElements) {
                            if(anElement == null) {
                                continue;
                            }
                            Oxid foundOxid = ((IOxIdentifiable)anElement).getOxid(); 
                            if(foundOxid != null) {
                                String elPid = foundOxid.getPhysicalid();
                                if(!mappedNavBus.containsKey(elPid)) {
                                    mappedNavBus.put(elPid,  anElement);
                                } else {
                                    // May be that the actual element has more
                                    // connected descendants, so let's search for
                                    // it
                                    INavBusObject existingElement = mappedNavBus.get(elPid);
                                    List<?> descendantBranches = anElement.listChildren();
                                    List<?> descendantBranchesExisting = existingElement.listChildren();
                                    if(descendantBranches != null && descendantBranchesExisting != null &&
                                            descendantBranches.size() > descendantBranchesExisting.size()) {
                                        mappedNavBus.put(elPid,  anElement);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return mappedNavBus;
    }
}
