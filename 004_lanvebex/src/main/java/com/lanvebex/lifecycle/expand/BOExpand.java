/*
 * Expands a business object along its outgoing relationships and returns the root, the
 * relationships and the objects reached as linked nodes in one flat list, with the root first.
 * Options supply the type and where filters, the selects, the depth, a filter predicate, optional
 * attribute converters and an optional transaction. During the walk, objects are keyed by object
 * id and relationships by physical id, so each is built and listed once. A set of kept object ids
 * decides which relationships may continue the walk. Attribute maps are built from the same select
 * lists that are passed to the expansion query.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class BOExpand {
    private Context context;
    private ILogger logger;
    /**
     * Each instance creates its own PCS logger; expand starts and stops it once per call.
     */
    private IPCSLogger pcsLogger = new PCSLogger();
    
    public BOExpand(Context context, ILogger logger) {
    	this.context = context;
    	this.logger = logger;
    }

    public BOExpand(Context context) {
    	this.logger = new Logger();
    	this.context = context;
    }
    /**
     * Returns the root node first, then relationships and objects in the order the iterator yields
     * them; a child node is linked to its parent through addChild, so the list and the tree
     * describe the same nodes.
     */
    public List<IExpandNode> expand(
            EnoviaID objectId,
            ExpandOptions options,
            boolean isAdding) throws Exception {
        pcsLogger.Start("BOExpand");
        List<IExpandNode> result = new ArrayList<>();

        // These selects are always requested so every node can get its type and physical id, and
        // so parents can be matched by object id.
        List<String> BUSREQUIREDATTS = Arrays.asList(
                "type",
                "id",
                "revision",
                "physicalid");
        List<String> RELREQUIREDATTS = Arrays.asList(
                "type",
                "id",
                "physicalid");

        String relTypes = options.createRelTypesString();
        String busTypes = options.createBusTypesString();

        // The value list is passed as the first argument, so required selects that also appear
        // there are taken from it once instead of twice.
        StringList objectSelects = createSelectList(
                options.busValues,
                options.busAttributes,
                BUSREQUIREDATTS);
        StringList relationshipSelects = createSelectList(
                options.relValues,
                options.relAttributes,
                RELREQUIREDATTS);
        // Only from-side relationships are followed, and zero limits are passed for objects and
        // relationships.
        Boolean getTo = false;
        Boolean getFrom = true;
        Boolean expandToRel = false;
        Boolean expandFromRel = false;
        String busWhere = options.createBusWhereClause();
        String relWhere = options.createRelWhereClause();
        // A level of -1 is passed to the database as 0; any other value is cast to short
        // unchanged.
        short recurseLevel = (short) (options.level == -1 ? 0 : options.level);
        int objectLimit = 0;
        int relationshipLimit = 0;
        
        // Converters apply only when convertAttNamesToTags is set; a custom converter wins over
        // the default, and otherwise the Null converters are used.
        IAttNameConverter attNamer = options.convertAttNamesToTags
        		? options.customAttNameConverter == null
        				? new AttNameConverter()
        						: options.customAttNameConverter
        		: new NullAttNameConverter();
        IAttValueConverter attVAlueer = options.convertAttNamesToTags
        		? options.customAttValueConverter == null
        				? new AttValueConverter()
        						: options.customAttValueConverter
        		: new NullAttValueConverter();
                
        Map<String, IStructureObject> objects = new HashMap<>();
        Map<String, IStructureObject> relationships = new HashMap<>();

        // Try-with-resources closes whichever transaction is used, including one passed in through
        // options, when the expansion ends or fails.
        try(AutoCloseable transaction = options.transaction == null
        		? new ReadOnlyTransaction(context)
        				: options.transaction) {
        	
            // The root node is first built with only its type, so it still exists if the select
            // query below does not return exactly one row.
            DomainObject rootObject = new DomainObject(new BusinessObject(objectId.toString()));
            IStructureObject root = new DbExpandObject(
            		objectId,
            		ObjectType.BO,
            		rootObject.getTypeName(),
            		isAdding,
            		options.operationType);
            
            String[] rootOid = {objectId.toString()};
            BusinessObjectWithSelectList rootInfoList = BusinessObject.getSelectBusinessObjectData(context, rootOid, objectSelects);
            BusinessObjectWithSelect rootInfo = null;
            // With exactly one row the root is rebuilt with its selected type and converted
            // attributes; otherwise the attribute-less node from above is kept.
            if(rootInfoList.size() == 1) {
            	rootInfo = (BusinessObjectWithSelect) rootInfoList.get(0);
            	String physicalId = rootInfo.getSelectData("physicalid");
                String rootType = rootInfo.getSelectData("type");
                Map<String, String> rootAtts = createBOAtts(objectSelects, rootInfo, rootType, attNamer, attVAlueer);
                root = new DbExpandObject(
                		objectId,
                		ObjectType.BO,
                		rootType,
                		isAdding,
                		rootAtts,
                		options.operationType);
            }
            result.add(root);
            
            // The root is keyed by its object id, the same kind of id getFrom().getObjectId()
            // returns, so first-level relationships find it as their parent.
            String rootPid = rootObject.getInfo(context, "id");
            objects.put(rootPid, root);

            ExpansionIterator iterator = rootObject.getExpansionIterator(
                    this.context,
                    relTypes,
                    busTypes,
                    objectSelects,
                    relationshipSelects,
                    getTo,
                    getFrom,
                    recurseLevel,
                    busWhere,
                    relWhere,
                    (short) objectLimit,
                    expandToRel,
                    expandFromRel,
                    (short) relationshipLimit);

            // Only ids in this set may act as parents; an object is added when a relationship to
            // it passes the filter, and removed again if the object itself fails it.
            Set<String> expanded = new HashSet<String>();
            expanded.add(rootPid);
            
            try {
            	while (iterator.hasNext()) {
            		RelationshipWithSelect relationship = (RelationshipWithSelect) iterator.next();
            		BusinessObjectWithSelect bo = relationship.getTarget();
            		if(null != bo) {
            			Map<String, String> relAtts = createRelAtts(relationshipSelects, relationship, attNamer);
            			String relPid = (String) relationship.getSelectData("physicalid");
            			// A relationship already seen by physical id is skipped, so repeated rows
            			// add nothing and link nothing twice.
            			if(relationships.containsKey(relPid)) {
                    		continue;
                    	}
            			String relType = (String) relationship.getSelectData("type");
            			IStructureObject rel = new DbExpandObject(
            					EnoviaID.parse(relPid),
                                ObjectType.Rel,
                                relType,
                                false,
                                relAtts,
                                options.operationType);

            			String fromPid = relationship.getFrom().getObjectId();
            			String toPid = relationship.getTo().getObjectId();
            			
            			// Only follow relationships whose parent was kept
            			if(!expanded.contains(fromPid)) {
            				continue;
            			}
            			// The relationship is tested before its target, so a rejected relationship
            			// neither adds its target to the kept set nor appears in the result.
            			if(!options.filterPredicate.test(rel)) {
                    		continue;
                    	}
            			expanded.add(toPid);
            			
            			// With filterRel set, relationships are still linked into the tree but
            			// left out of the flat list.
            			if(!options.filterRel) {
                    		result.add(rel);
                    	}
            			relationships.put(relPid, rel);           			
            			// The parent passed the kept-set check, so it should already be a node; if
            			// not, the walk stops and the exception leaves through the finally block
            			// below.
            			if(!objects.containsKey(fromPid)) {
            				throw new Exception("Parent object missing!");
            			}

            			objects.get(fromPid).addChild(rel);
            			IStructureObject object = null;
            			String objectPid = bo.getSelectData("id");
            			// An object reached through several relationships is built once and then
            			// shared, so it appears once in the list but under each relationship.
            			if(objects.containsKey(objectPid)) {
            				object = objects.get(objectPid);
            			} else {
            				String boPid = bo.getSelectData("physicalid");
            				String objectType = bo.getSelectData("type");
            				Map<String, String> objectAtts = createBOAtts(objectSelects, bo, objectType, attNamer, attVAlueer);
                			object = new DbExpandObject(
                					EnoviaID.parse(boPid),
                					ObjectType.BO,
                					objectType,
                					false,
                					objectAtts,
                					options.operationType);
                			// A rejected object is not stored, so its children are not followed
                			// and a later relationship to it builds and tests it again.
                			if(!options.filterPredicate.test(object)) {
                        		expanded.remove(toPid);
                        		continue;
                        	}
                			objects.put(objectPid, object);
                			result.add(object);
            			}
            			rel.addChild(object);
            		}
            	}
            } finally {
            	// The iterator is closed even when the loop throws, before the transaction is
            	// closed.
            	iterator.close();
            }
        }

        // Reached only on normal return; an exception skips this stop call.
        pcsLogger.StopLogLargerThan(10);

        return result;
    }

    /**
     * Builds an object's attribute map from the given selects, skipping id, which is kept only as
     * the map key in expand.
     */
    private Map<String, String> createBOAtts(
    		StringList attNames,
    		BusinessObjectWithSelect inputAtts,
    		String type,
    		IAttNameConverter attNamer,
    		IAttValueConverter attValueer) {
        // Policy is read once and handed to the value converter; with the default converter, a
        // converted name of ds6w:status and value Frozen under policy P becomes P.Frozen.
        Map<String, String> policyAttsMap = new HashMap<>();
        policyAttsMap.put("policy", inputAtts.getSelectData("policy"));

        Map<String, String> atts = new HashMap<>();
        for(String attName : attNames) {
        	if(attName.equals("id")) {
        		continue;
        	}
        	String attValue = inputAtts.getSelectData(attName);
        	// The value converter receives the converted name, so the default status rule only
        	// applies when the name converter yields ds6w:status.
        	attName = attNamer.convert(attName, type);
        	String newValue = attValueer.convert(attName, attValue, policyAttsMap);
        	atts.put(attName, newValue);
        }
        return atts;
    }

    /**
     * Builds a relationship's attribute map with names converted using an empty type, and no value
     * conversion.
     */
    private Map<String, String> createRelAtts(StringList attNames, RelationshipWithSelect map, IAttNameConverter namer) {
        Map<String, String> result = new HashMap<>();
        for(String attName : attNames) {
        	if(attName.equals("id")) {
        		continue;
        	}
        	String value = map.getSelectData(attName);
        	result.put(namer.convert(attName, ""), value);
        	// Attribute selects and type are also stored under their raw select key, so they can
        	// be looked up by either name.
        	if(attName.startsWith("attribute[")) {
        		result.put(attName, value);
        	}
        	if(attName.equals("type")) {
        		result.put(attName, value);
        	}
        }
        return result;
    }

    /**
     * Output order is required selects not in the first list, then each selectable wrapped as
     * attribute[name], then the whole first list; for required type,id with values [type,policy]
     * and selectables [Weight] it gives id, attribute[Weight], type, policy.
     */
    private StringList createSelectList(
    		List<String> excluded,
    		List<String> selectables,
    		List<String> required) {
    	StringList result = new StringList();
    	for(String att : required) {
    		if(!excluded.contains(att)) {
    			result.add(att);
    		}
    	}
    	for(String att : selectables) {
    		result.add(String.format("attribute[%s]", att));
    	}
    	for(String att : excluded) {
    		result.add(att);
    	}
    	return result;
    }
}
