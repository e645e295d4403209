/*
 * Keeps the completion table of a command (a Hashtable of physical id to CompletionData held by a
 * CompletionObject) and runs the installed lifecycle plugins over it. Callers first pack the input
 * ids into that table, through doPreprocessing or packInitialCompletionTable, and then dispatch
 * Beforeprocess, Preprocess or Postprocess; plugins may add objects, link sources to them or mark
 * them invalid. packPostWebcoreCompletionTable records the objects the command itself returned.
 * The unpack methods read the table back as id lists, filtered by validity or origin and sorted by
 * order group and position when the CompletionObject says its data is ordered. Plugins come from
 * one ServiceLoader inside a lazily built singleton, and each dispatch stops at the first plugin
 * that fails.
 */
package com.lanvebex.lifecycle.itf;

import com.lanvebex.lifecycle.performance.LifecyclePerfAndInfo;
import com.lanvebex.lifecycle.performance.LifecyclePerfAndInfoSection;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Service class that dispatches the completion commands (Beforeprocess, Preprocess and Postprocess)
 * to the installed ENOLifecycleExtensionItf plugins and maintains the completion table of a CompletionObject.
 */
public final class LifecycleExtensionServices {

    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("LifecycleExtensionServices");
    /**
     * One logger per service instance. It is handed to every TransactionValidator so that
     * transaction-state changes made by plugins are logged here.
     */
    private XLogger logger = XLoggerFactory.getXLogger(this.getClass().getName());
    /**
     * Lazily built singleton, created and returned only through the synchronized getInstance.
     */
    private static LifecycleExtensionServices service = null;
    /**
     * Discovers the ENOLifecycleExtensionItf implementations on the classpath. This one loader is
     * shared by all dispatch methods, so access to it is serialized in loadedPlugins.
     */
    private ServiceLoader<ENOLifecycleExtensionItf> loader = ServiceLoader.load(ENOLifecycleExtensionItf.class);

    private static final String RESULT = "result";
    private static final String PARTIAL = "partial";
    private static final String FAILURE = "failure";
    private static final String SUCCESS = "success";
    /**
     * Substring matched against plugin class names to choose the plugin that callPreprocessing
     * runs after all the others.
     */
    private static final String LifecyclePlugin = "ENOLifecycleCompletionExpandAll";

    
    private LifecycleExtensionServices()
    {
        // Clears the loader's provider cache so that the first iteration looks the providers up
        // again.
        loader.reload();
    }

    /**
     * Copies the current providers into a new list while holding the loader's lock, because
     * ServiceLoader is not safe for concurrent iteration. The returned iterator then walks the
     * private copy, so a plugin call can take as long as it needs without blocking other threads
     * that load plugins. The order is the loader's discovery order.
     */
    private Iterator<ENOLifecycleExtensionItf> loadedPlugins() {
        ArrayList<ENOLifecycleExtensionItf> plugins = new ArrayList<ENOLifecycleExtensionItf>();
        synchronized (loader) {
            loader.forEach(plugins::add);
        }
        return plugins.iterator();
    }

    /**
     * Synchronized so that concurrent first calls create exactly one instance.
     */
    public static synchronized LifecycleExtensionServices getInstance() {
        if (null == service)
            service = new LifecycleExtensionServices();
        return service;
    }


//  Returns false if completionObject == null or the item is not in the completion table
//
//  Requires:
//              itemID  - physical ID of object
//              completionObject - the completion object holding the completion table
//
//  Returns:
//              boolean of valid for command

    public static boolean isItemValid(String itemID, CompletionObject completionObject) {

        // Without a completion object nothing is valid. An id that is absent from the table is
        // also reported as not valid.
        if (null == completionObject)
            return false;

        // The table itself is used without a null check, so any non-null completion object passed
        // here must already carry a table.
        Hashtable objectData = completionObject.getCompletionTable();

        if (objectData.containsKey(itemID)) {
        	CompletionData oData = (CompletionData)objectData.get(itemID);
        	return oData.getValidForCommand();
        }

        return false;
    }


// This will return the way an object is not valid for a command
// Requires:
//              itemID  - physical ID of object
//              completionObject - the completion object holding the completion table
//
//  Returns:
//              string of error message, empty if the object is valid or not found
    
    public static String getErrorString(String itemID, CompletionObject completionObject) {

        if (null == completionObject)
            return "";

        Hashtable objectData = completionObject.getCompletionTable();

        // An entry that is still valid yields an empty string, the same as a missing entry, so an
        // empty result does not tell whether the id is known.
        if (objectData.containsKey(itemID)) {
        	CompletionData oData = (CompletionData)objectData.get(itemID);
        	if (!oData.getValidForCommand())
           		return oData.getValidForCommandMessage();
        }

        return "";
    }


// Marks the passed physical IDs as input objects in the completion table of the CompletionObject.
//
// requires:
//          pidList - a list of physical IDs which are the inputs to the command
//          objTypesIn - optional map of physical ID to a JSON object holding the "type" of the object
//          isOrdered - if true, the objects keep the order of pidList
//          completionObject - the completion object holding the completion table

    public Hashtable<String, CompletionData> packInitialCompletionTable(ArrayList<String> pidList, 
                                                                        Map<String, JSONObject> objTypesIn, 
                                                                        boolean isOrdered, 
                                                                        CompletionObject completionObject) {

        // If the table is null, getCompletionData returns null for every id, each one is skipped
        // and null is returned.
        Hashtable completionTable = completionObject.getCompletionTable();
    	// Fetched once, before the loop, so every object packed by this call shares a single order
    	// group.
    	int orderGroup = completionObject.getNextOrderedListGroupNumber();
    	  
        int listSize = pidList.size();
        for (int count = 0; count < listSize; ++count) {
        	JSONObject types = null;
            String id = (String) pidList.get(count);
            if (null != id) {
            	// Returns the existing entry for a repeated id, so fields set earlier, such as
            	// sources or validity, are kept and only origin, type and order are overwritten.
            	CompletionData cData = getCompletionData(id,completionTable);
            	if ((null == cData) || (null == completionTable))
            		continue;

        		cData.setObjectOrigin("Input");
        		if (null != objTypesIn) {
        			types = (JSONObject)objTypesIn.get(id);
        			// The type is copied only when the id's JSON entry has a "type" key. A
        			// MatrixException thrown while reading it is swallowed, and the entry is left
        			// without a type.
        			if ((null != types) && (types.contains("type")))
        				try {
        					cData.setObjectType(types.getString("type"));
        				} catch (matrix.util.MatrixException toabandom) {
        			}
        		}
               	if (isOrdered) {
            		completionObject.setIsDataOrdered(true);
               		cData.setObjectOrderGroup(orderGroup); // ordered lists are numbered and added to the completiontable in order
               		// The order is the 1-based position in pidList, and null ids still use up a
               		// position. For [a, null, b], a gets order 1 and b gets order 3; the gap is
               		// harmless because orderArrayList sorts by key. A duplicate id keeps its last
               		// position, so in [a, b, a] the id a ends with order 3.
               		cData.setObjectOrder(count+1);
               	}
               	// Needed for new entries, which getCompletionData does not insert itself.
               	completionTable.put(id,cData);
            }
        }
        return completionTable;
    }


// Marks the passed physical IDs as input objects in the completion table of the CompletionObject.
//
// requires:
//          pidList - a list of physical IDs which are the inputs to the command
//          isOrdered - if true, the objects keep the order of pidList
//          objTypeMap - optional map of physical ID to object type
//          completionObject - the completion object holding the completion table

	public Hashtable<String, CompletionData> packInitialCompletionTable(ArrayList<String> pidList, 
																		boolean isOrdered,
																		Map<String, String> objTypeMap, 
		                                                                CompletionObject completionObject) {

	    // Same packing as the JSON overload, except that the type comes straight from a map of id
	    // to type name and needs no exception handling.
	    Hashtable completionTable = completionObject.getCompletionTable();
    	int orderGroup = completionObject.getNextOrderedListGroupNumber();

		int listSize = pidList.size();
        for (int count = 0; count < listSize; ++count) {
        	String id = null;
            id = (String) pidList.get(count);
            if (null == id)
            	continue;
            CompletionData data = getCompletionData(id,completionTable);
            if ((null == data) || (null == completionTable))
            	continue;
            data.setObjectOrigin("Input");
            // The type is written only when the map has an entry for the id. An id missing from
            // the map keeps whatever type an earlier pack gave it.
            if ((null != objTypeMap) && (objTypeMap.containsKey(id)))
            	data.setObjectType(objTypeMap.get(id));
           	if (isOrdered) {
        		completionObject.setIsDataOrdered(true);
           		data.setObjectOrderGroup(orderGroup); // ordered lists are numbered and added to the completiontable in order
           		data.setObjectOrder(count+1);
           	}
           	
           	completionTable.put(id,data);
        }

        return  completionTable;
	}


// This will add objects not yet present to the existing structure, with the origin "Completion"
//
// requires:
//          pidList - a list of physical IDs to add
//          sourceMap - optional map of physical ID to an array of {type, source physical ID}
//          completionObject - the completion object holding the completion table
// returns:
//          the completion table
//

    public Hashtable<String, CompletionData> addObjectsToCompletionTable(ArrayList<String> pidList, Map<String, String[]> sourceMap, CompletionObject completionObject) {

        // Unlike the pack methods, this one only adds ids that are not in the table yet; existing
        // entries, including inputs, are left as they are.
        Hashtable completionTable = completionObject.getCompletionTable();
    	int orderGroup = completionObject.getNextOrderedListGroupNumber();

        int listSize = pidList.size();
        for (int count = 0; count < listSize; ++count) {
        	String id = null;
            id = (String) pidList.get(count);

            // Because of the containsKey test, getCompletionData always builds a fresh
            // CompletionData here.
            if ((null != id) && !(completionTable.containsKey(id))) {
               	CompletionData data = getCompletionData(id,completionTable);
            	if ((null == data) || (null == completionTable))
            		continue;

               	data.setObjectOrigin("Completion");
            	String[] refData = null;
            	if (null != sourceMap) {
                	// When sourceMap is given, it must hold an array of at least two elements for
                	// every new id. Element 0 is the type and element 1 is the id of the source
                	// object. An empty or null element is skipped.
                	refData = (String[])sourceMap.get(id);
                	String type = refData[0];
                	String source = refData[1];
                	if ((null != type) && !type.isEmpty())
                		data.setObjectType(type);
                	if ((null != source) && !source.isEmpty()) {
                		ArrayList<String> objectSout =  data.getObjectSource();
                		if (null == objectSout) {
                			objectSout = new ArrayList<String>();
                			data.setObjectSource(objectSout);}
                		// Each source is recorded only once per object, so completing from the
                		// same source twice does not duplicate it.
                		if (!objectSout.contains(source))
                			objectSout.add(source);
            		}
            	}

            	// Whether to order is decided by the flag stored on the completion object, not by
            	// an argument. Added objects go into a new order group, positioned by their index
            	// in pidList.
            	if (completionObject.getIsDataOrdered()) {
            		data.setObjectOrderGroup(orderGroup); // ordered lists are numbered and added to the completiontable in order
            		data.setObjectOrder(count+1);
            	}
            	completionTable.put(id,data);
           }
        }
        
        return  completionTable;
	}



//
// gets the completion data object for the id provided
// if not present, creates a new instance and returns it
// returns null if the completion table is null
//

    public CompletionData getCompletionData(String id, Hashtable<String, CompletionData> completionTable) {

    	// The new CompletionData is not put into the table here; callers must put it themselves,
    	// or it is lost.
    	if (null == completionTable)
    		return null;
    	CompletionData data = null;
    	if (completionTable.containsKey(id))
    			data = completionTable.get(id);
    	else
    			data = new CompletionData();
    	
    	return data;
    }


// Fills the completion table with the input objects (always as an ordered list) and runs the preprocessing plugins
//
// requires
//			context  - the context of the connection
//          idlist   - physical IDs of the input objects
//          objTypeMap - optional map of physical ID to object type
//          cmdName  - the name of the command
//          isOrdered - passed on to the plugins
//          origin - the origin set on the completion object
// returns
//          the result of the preprocessing, empty if completionObject or cmdName is missing

    public JSONObject doPreprocessing(Context context,
                                                ArrayList<String> idlist, 
											    CompletionObject completionObject,
                                                Map<String, String> objTypeMap,
                                                String cmdName, 
                                                boolean isOrdered,
                                                String origin) throws Exception {

    	JSONObject resultObject = new JSONObject();

        // A missing or blank command name returns an empty JSON object with no "result" key, and
        // no packing or plugin call happens.
        if ((null == completionObject) || (null == cmdName) || cmdName.trim().isEmpty())
            return resultObject;

        // Always packed as ordered, so the input order is kept in every case; isOrdered is only
        // passed on to the plugins.
        Hashtable completionTable = packInitialCompletionTable(idlist, true, objTypeMap, completionObject);
    	completionObject.setCompletionTable(completionTable);
        completionObject.setOrigin(origin);
    	
        // The table packed above is the one the plugins will read and change.
        resultObject = callPreprocessing(context, cmdName, isOrdered, completionObject);
        return resultObject;
    }



    /**
     * Same flow as the other overload, but types come as JSON entries and each phase can be timed.
     * The "Completion: Init" section opened here is closed inside callPreprocessing, so it covers
     * packing, plugin discovery and the blacklist checks.
     */
    public JSONObject doPreprocessing(Context context,
                                      ArrayList<String> idlist, 
    								  Map<String, JSONObject> refs, 
    								  CompletionObject completionObject,
                                      String cmdName, 
                                      boolean isOrdered,
                                      String origin,
                                      LifecyclePerfAndInfo performanceTiming) throws Exception {

        if (null != performanceTiming) {
            performanceTiming.getSection("Completion: Init").sectionStart();
        }//if

    	JSONObject resultObject = new JSONObject();

        if ((null == completionObject) || (null == cmdName) || cmdName.trim().isEmpty())
            return resultObject;
        
        Hashtable completionTable = packInitialCompletionTable(idlist, refs, true, completionObject);
        completionObject.setCompletionTable(completionTable);
    	
        completionObject.setOrigin(origin);

        resultObject = callPreprocessing(context, cmdName, isOrdered, completionObject , performanceTiming);

        
        return resultObject;
    }



    public JSONObject doPreprocessing(Context context,
                                      ArrayList<String> idlist, 
    								  Map<String, JSONObject> refs, 
    								  CompletionObject completionObject,
                                      String cmdName, 
                                      boolean isOrdered,
                                      String origin) throws Exception {

    	// Runs the timed overload without any performance timing.
    	return doPreprocessing(context, idlist, refs, completionObject,  cmdName, isOrdered, origin, null);

    }




    /**
     * Spreads invalidity from sources to the input objects that depend on them, and reports
     * whether at least one object is still valid. For example, input A with source B, where B is
     * invalid with message M, becomes invalid with message M. If A is the only object, the result
     * is false.
     */
    public boolean checkAndUpdateForPartial(CompletionObject completionObject) {

        if (null == completionObject)
            return false;

        boolean isOKAtAll = false;  // true if at least one object remains valid

        Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();

        if (null == completionTable)
            return false;

    	Enumeration<String> keys = completionTable.keys();
    	CompletionData data = null;

        String objectID = null;

    	while(keys.hasMoreElements()) {

    		objectID = keys.nextElement();
    		data = completionTable.get(objectID);

    		// Objects that are already invalid are neither changed nor counted.
    		boolean isGoodNow = data.getValidForCommand();

	    	String origin = data.getObjectOrigin();
	    	List<String> source = data.getObjectSource(); //objects that lead to this object
	    	if (isGoodNow) {
	     		if ("Input".equals(origin)) { 
	    			// A valid input without sources counts as good as it is.
	    			if ((null == source) || (source.size() <=0))
	    				isOKAtAll = true;
	    			else {
		    			// an input object becomes invalid if one of its sources is invalid
		    			boolean isSourceGood = true;
		    			int cntSz = source.size();
			    		for (int cnt = 0; cnt < cntSz; ++cnt) {
			    			String sourceObj = (String)source.get(cnt);
			    			// Blank sources, and sources that are not in the table, are ignored,
			    			// so they can never make an input invalid.
			    			if ((null == sourceObj) || (sourceObj.trim().isEmpty()) || !(completionTable.containsKey(sourceObj)))
			    				continue;
			    			CompletionData sourceData = completionTable.get(sourceObj);
			    			if (sourceData.getValidForCommand() == false) {
			    				isSourceGood = false;
			    				// The loop goes on after the first invalid source, so when several
			    				// sources are invalid the message of the last one checked is kept.
			    				data.setValidForCommand(false);
			    				data.setValidForCommandMessage(sourceData.getValidForCommandMessage());
			    			}
		               	}
		    			// Only inputs are changed, and only by one level per call. Whether an
		    			// input whose source is itself an input invalidated in the same pass is
		    			// also marked depends on the Hashtable's enumeration order.
		    			if (isSourceGood)
		    				isOKAtAll = true;
	    			}
	    		} else {
	    			// Valid objects that are not inputs, such as completion or command outputs,
	    			// always count as good.
	    			isOKAtAll = true;
	    		}
	    	}
    	}

        return isOKAtAll;

    }


// after the command has completed, this method adds the objects it returned
//    to the completion table with the origin "Command"

     
    public Hashtable<String, CompletionData> packPostWebcoreCompletionTable(ArrayList<String> outList, CompletionObject completionObject) {

        // Records the objects the command returned. Each one gets a fresh CompletionData with
        // origin "Command", which replaces any entry that already exists for the same id.
        Hashtable completionTable = completionObject.getCompletionTable();

    	// Positions continue after the current table size. With 3 entries and outList [x, y], x
    	// gets order 4 and y gets order 5. Null ids are skipped and use up no position.
    	int nextOrder = completionTable.size() + 1;
    	// Read as the current group count rather than by taking a new group number, so command
    	// outputs share the group that is already in use.
    	int orderGroup = completionObject.getOrderedListGroupCount();
       	
        int listSize = outList.size();
        for (int count = 0; count < listSize; ++count) {

        	CompletionData data = new CompletionData();
        	data.setObjectOrigin("Command");

        	String id = null;
            id = (String)outList.get(count);
            if (null == id)
            	continue;
            if (completionObject.getIsDataOrdered()) { // ordered lists are numbered and added to the completiontable in order
            	data.setObjectOrderGroup(orderGroup);
            	data.setObjectOrder(nextOrder++);
            }
           	completionTable.put(id,data);
        }

        return  completionTable;
	}




    /**
     * Returns the ids whose entries are still valid. With a null table the result is null when the
     * data is unordered, and an empty list when it is ordered. Unordered results follow the
     * Hashtable's key order.
     */
    public ArrayList<String> unpackValidCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {

    	ArrayList<String> objectList = null;

    	if (null != completionTable) {
	    	Hashtable completionOutObjects = completionTable;
	    	Object[] keys = completionOutObjects.keySet().toArray();
	    	
	    	CompletionData data = null;
	    	
	    	objectList = new ArrayList<String>();
	    	String objectID = null;
	    	int count = keys.length;
	    	for (int cnt = 0; cnt < count; ++cnt) {
	    		objectID = (String)keys[cnt];
	    		data = (CompletionData)completionOutObjects.get(objectID);
	    		if (data.getValidForCommand())
	    			objectList.add(objectID);
	    	}
    	}

		// The completion object must not be null here, even when the table is null.
		if (completionObject.getIsDataOrdered()) {
			objectList = orderArrayList(objectList, completionTable);
		}

    	return objectList;
    }


    /**
     * Sorts ids first by order group ascending and then by order ascending within each group. Ids
     * with the same group and order keep their order from inList. For example, a(group 1, order
     * 2), b(group 1, order 1) and c(group 0, order 5) come out as c, b, a. Every id must be
     * present in inTable, with its group and order set.
     */
    private ArrayList<String> orderArrayList(ArrayList<String> inList, Hashtable<String,CompletionData> inTable) {


		ArrayList<String> out = new ArrayList<String>();

    	if ((null != inList) && (null != inTable)) {
			// Each group maps to a skip-list map sorted by order, whose values hold every id at
			// that order.
			Hashtable<Integer, ConcurrentSkipListMap> groups = new Hashtable<Integer, ConcurrentSkipListMap>();
			String objID = null;
			CompletionData data = null;
			Integer order = null;
			Integer orderGroup = null;
			ConcurrentSkipListMap<Integer, ArrayList<String>>ordered = null;
			int sz = inList.size();
			for (int cnt = 0; cnt < sz; ++cnt) {
				objID = inList.get(cnt);
				data = inTable.get(objID);
				order = data.getObjectOrder();
				orderGroup = data.getObjectOrderGroup();
				ordered = groups.get(orderGroup);
				if (null == ordered) {
					ordered = new ConcurrentSkipListMap<Integer, ArrayList<String>>(); 
					groups.put(orderGroup, ordered);
				}
	    		ArrayList<String> aList = ordered.get(order);
	    		if (null == aList) {
	    			aList = new ArrayList<String>();
	    			ordered.put(order, aList);
	    		}
				aList.add(objID);
			}
			// now go through each group and add its objects in order
	    	Set<Integer> groupKeys = new TreeSet<Integer>(groups.keySet());
	    		Integer groupStr = null;
	    		Integer iOrder = null;
	    		Integer nOrder = null;
	    		ConcurrentSkipListMap.Entry<Integer, ArrayList<String>> cEntry = null;
			// groups now done, start each group at the beginning
	    	for (Iterator<Integer> cGroups = groupKeys.iterator(); cGroups.hasNext();) {
	    		groupStr = cGroups.next();
	    		
	    		ordered = (ConcurrentSkipListMap<Integer, ArrayList<String>>)groups.get(groupStr);
	    		cEntry = ordered.firstEntry();
	    		nOrder = (Integer)ordered.firstKey();
	
	    		while (null != cEntry) {
	    			ArrayList<String> aList = (ArrayList<String>)cEntry.getValue();
	    			out.addAll(aList);
	    			iOrder = nOrder;
	    			// Goes to the next larger order key. floorEntry of a key that exists returns
	    			// that key's entry, so the walk visits every order once and stops when no
	    			// higher key is left.
	    			nOrder = (Integer)ordered.higherKey(iOrder);
	       			cEntry = null;
	    			if (null != nOrder)
	    				cEntry = ordered.floorEntry(nOrder);
	    		}
	    	}
    	}
    	return out;
    }



/**
 * determines if the object passed in has a business interface of "XCADitemExtension"
 * 
 * @param context
 * @param objectId
 */

    public boolean isObjectXCADItem(Context context, String objectId) throws MatrixException {

    	// Returns true only when the object carries the business interface named below. A blank or
    	// null id returns false without touching the database.
    	boolean isITEM = false;

        if ((null == objectId) || (objectId.trim().isEmpty()))
        	return isITEM;
        // The lookup runs under a pushed context, and the finally block pops it, so the context
        // stack stays balanced even when the object cannot be opened.
        ContextUtil.pushContext(context);
        BusinessInterface bi = null;
        try {
            BusinessObject bo = new BusinessObject(objectId);
            matrix.db.BusinessInterfaceList biList = bo.getBusinessInterfaces(context);
            bi = biList.find("XCADitemExtension");
        } finally {
            ContextUtil.popContext(context);
        }
        if (bi != null)
        	isITEM = true;
    	return isITEM;
    }




    /**
     * Returns the ids that completion added (origin "Completion"), with the same null and ordering
     * behaviour as unpackValidCompletionTable.
     */
    public ArrayList<String> unpackAddedObjectsCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {

    	ArrayList<String> objectList = null;

    	if (null != completionTable) {
	    	Hashtable completionOutObjects = completionTable;
	    	Object[] keys = completionOutObjects.keySet().toArray();
	    	
	    	CompletionData data = null;
	    	
	    	objectList = new ArrayList<String>();
	    	String objectID = null;
	    	int count = keys.length;
	    	for (int cnt = 0; cnt < count; ++cnt) {
	    		objectID = (String)keys[cnt];
	    		data = (CompletionData)completionOutObjects.get(objectID);
	    		if ("Completion".equals(data.getObjectOrigin()))
	    			objectList.add(objectID);
	    	}
    	}    
    	

		if (completionObject.getIsDataOrdered()) {
			objectList = orderArrayList(objectList, completionTable);
		}

    	return objectList;
    }




    /**
     * Returns the ids marked as inputs (origin "Input"), with the same null and ordering behaviour
     * as unpackValidCompletionTable.
     */
    public ArrayList<String> unpackInputObjectsCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {

        ArrayList<String> objectList = null;

        if (null != completionTable) {
            Hashtable completionOutObjects = completionTable;
            Object[] keys = completionOutObjects.keySet().toArray();

            CompletionData data = null;

            objectList = new ArrayList<String>();
            String objectID = null;
            int count = keys.length;
            for (int cnt = 0; cnt < count; ++cnt) {
                objectID = (String)keys[cnt];
                data = (CompletionData)completionOutObjects.get(objectID);
                if ("Input".equals(data.getObjectOrigin()))
                    objectList.add(objectID);
	    	}
        }


		if (completionObject.getIsDataOrdered()) {
			objectList = orderArrayList(objectList, completionTable);
		}

        return objectList;
    }




    /**
     * Returns the ids whose entries are not valid, with the same null and ordering behaviour as
     * unpackValidCompletionTable.
     */
    public ArrayList<String> unpackNotValidCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {

    	ArrayList<String> objectList = null;

    	if (null != completionTable) {
	    	Hashtable completionOutObjects = completionTable;
	    	Object[] keys = completionOutObjects.keySet().toArray();
	    	
	    	CompletionData data = null;
	    	
	    	objectList = new ArrayList<String>();
	    	String objectID = null;
	    	int count = keys.length;
	    	for (int cnt = 0; cnt < count; ++cnt) {
	    		objectID = (String)keys[cnt];
	    		data = (CompletionData)completionOutObjects.get(objectID);
	    		if (!data.getValidForCommand())
	    			objectList.add(objectID);
	    	}
    	}    
	    
	    	
		if (completionObject.getIsDataOrdered()) {
			objectList = orderArrayList(objectList, completionTable);
		}


    	return objectList;
    }




    /**
     * Links sourceObject as a source of object. If object has no entry yet, one is created and put
     * into the table, unlike getCompletionData. A null completion object does nothing, but a
     * non-null one must carry a table.
     */
    public void addSourceToObject(String object, String sourceObject, CompletionObject completionObject) {

    	if (null != completionObject) {
	    	Hashtable completionTable = completionObject.getCompletionTable();
	    	CompletionData data = null;
	    	if (completionTable.containsKey(object))
	    		data = (CompletionData)completionTable.get(object);
	    	if (null == data) {
	    		data = new CompletionData();
	    		completionTable.put(object, data);
	    	}
            ArrayList<String> source = data.getObjectSource();
            if (null == source) {
                   source = new ArrayList<String>();
                   data.setObjectSource(source);
            }
	    	// Sources are kept without duplicates, so repeated calls with the same pair change
	    	// nothing.
	    	if (!source.contains(sourceObject)) {
	    		source.add(sourceObject);
	    	}
    	}

    	return;
    }


// dispatches Preprocess to the installed plugins, without performance timing

    public JSONObject callPreprocessing(Context context,
                                                        String cmdName,
                                                        boolean isOrdered,
                                                        CompletionObject completionObject) throws Exception {

    	// Runs the timed overload without any performance timing.
    	return callPreprocessing(context,  cmdName,  isOrdered,  completionObject, null);
    }



// dispatches Preprocess to the installed plugins that are not blacklisted;
// the ENOLifecycleCompletionExpandAll plugin is always called last

    public JSONObject callPreprocessing(Context context,
                                                        String cmdName,
                                                        boolean isOrdered,
                                                        CompletionObject completionObject,
                                                        LifecyclePerfAndInfo performanceTiming) throws Exception {

    	JSONObject resultObject = new JSONObject();

    	// Reloads the provider list on every call, so each dispatch works on its own snapshot of
    	// the plugins.
    	Iterator<ENOLifecycleExtensionItf> loaderPlugins = loadedPlugins();

        resultObject.put(RESULT, SUCCESS); // default is success

        int partialCount = 0;

        // Holds the plugins in the order they will run: discovery order, with the expand-all
        // plugin moved to the end.
        ArrayList als = new ArrayList();

        ENOLifecycleExtensionItf plugin = null;
        ENOLifecycleExtensionItf LifecyclePluginInstance = null;

        while (loaderPlugins.hasNext()) {

            plugin = (ENOLifecycleExtensionItf)loaderPlugins.next();

            // The blacklist property is read again for each plugin on every call.
            if (isPluginBlacklisted(context, plugin))
            	continue;

            if (null != getPluginName(plugin) &&
            getPluginName(plugin).contains(LifecyclePlugin)) {
                
                // Only the last matching plugin is kept. If more than one class name contains the
                // marker, the earlier matches are not run.
                LifecyclePluginInstance = plugin;
            } else {
                als.add(plugin);
            }
        }

        if (null != LifecyclePluginInstance)
            als.add(LifecyclePluginInstance);

    	
        LifecyclePerfAndInfoSection perfInfoSection = null;

        if (null != performanceTiming) {

            // Closes the init section opened by doPreprocessing, now that plugin selection is
            // done.
            performanceTiming.getSection("Completion: Init").sectionEnd();
        }


        for (int i=0; i < als.size(); i++) {

            plugin = (ENOLifecycleExtensionItf)als.get(i);

            perfInfoSection = null;

            String keyValue = "";

            if (null != performanceTiming) {
                String pn = getPluginName(plugin);
                // The section is named after the plugin's short class name. For a.b.Foo the
                // section is "Completion: Foo".
                keyValue = "Completion: " + pn.substring(pn.lastIndexOf(".") + 1);
                perfInfoSection = performanceTiming.getSection(keyValue);
                perfInfoSection.sectionStart();
                perfInfoSection.setAddtionalInfo("Input object count", Integer.toString(completionObject.getCompletionTable().size()));
            }


            String beforeText = "Completion, in callPreprocessing, before calling plugin";
            generateSystemOut(context, plugin, completionObject, beforeText, 
                            performanceTiming, perfInfoSection, "beforePlugin");

            String response = "";


        	// Records the transaction state before the call. The finally block compares it
        	// afterwards, on every exit path, including the early returns below.
        	TransactionValidator validator = new TransactionValidator("Preprocess", context, plugin, logger);
            try {
                response = plugin.Preprocess(context, cmdName, isOrdered, completionObject);
            } catch(Throwable t) {

                String exceptText = "Completion, in callPreprocessing, plugin throws exception";
                generateSystemOut(context, plugin, completionObject, exceptText, 
                                    performanceTiming, perfInfoSection, "afterPluginException");
                t.printStackTrace();
                if (null != performanceTiming) {
                    perfInfoSection.setAddtionalInfo("Output object count", Integer.toString(completionObject.getCompletionTable().size()));
                    perfInfoSection.sectionEnd();
                }
                return generateErrorReturn(context, plugin);
            } finally {
            	validator.validate();
            }

            String afterText;

            JSONObject tempResult = new JSONObject(response);


            // A response without a "result" key is treated as a failure and stops the dispatch.
            if (null == tempResult || !tempResult.contains(RESULT)) {

                afterText = "Completion, in callPreprocessing, plugin returns results of 'partial'";
                generateSystemOut(context, plugin, completionObject, afterText, 
                                    performanceTiming, perfInfoSection, "afterPluginNoResult");
                if (null != performanceTiming) {
                    perfInfoSection.setAddtionalInfo("Output object count", Integer.toString(completionObject.getCompletionTable().size()));
                    perfInfoSection.sectionEnd();
                }
                return generateErrorReturn(context, plugin);

            } else {

                if (PARTIAL.equals(tempResult.get(RESULT))) {

                    ++partialCount;

                    afterText = "Completion, in callPreprocessing, plugin returns results of 'partial'";
                    generateSystemOut(context, plugin, completionObject, afterText, 
                                        performanceTiming, perfInfoSection, "afterPluginPartial");
                    // The plugin's own object replaces the running result, so after several
                    // partials the payload of the last one is returned.
                    resultObject = tempResult;

                } else if (FAILURE.equals(tempResult.get(RESULT))) {

                    afterText = "Completion, in callPreprocessing, plugin returns results of 'failure'";
                    generateSystemOut(context, plugin, completionObject, afterText, 
                                        performanceTiming, perfInfoSection, "afterPluginFailure");
                    // The plugin's own failure object is returned unchanged, and no later plugin
                    // runs.
                    return tempResult;

                } else if (!SUCCESS.equals(tempResult.get(RESULT))) {

                    if (null != performanceTiming) {
                        perfInfoSection.setAddtionalInfo("Output object count", Integer.toString(completionObject.getCompletionTable().size()));
                        perfInfoSection.sectionEnd();
                    }
                    afterText = "Completion, in callPreprocessing, plugin returns invalid results";
                    generateSystemOut(context, plugin, completionObject, afterText, 
                                        performanceTiming, perfInfoSection, "afterPluginInvalidResult");
                    return generateErrorReturn(context, plugin); // result invalid
                } else {

                    afterText = "Completion, in callPreprocessing, finished calling plugin";
                    generateSystemOut(context, plugin, completionObject, afterText, 
                                        performanceTiming, perfInfoSection, "afterPlugin");
                }

            }

            if (null != performanceTiming) {
                perfInfoSection.setAddtionalInfo("Output object count", Integer.toString(completionObject.getCompletionTable().size()));
                perfInfoSection.sectionEnd();
            }

        }

        // A single partial is returned as the plugin gave it. With two or more, partialOrFailure
        // checks the table again and may turn the result into a failure.
        if (partialCount > 1) {// we had two or more partials but no failures
            partialOrFailure(resultObject, completionObject);
        }

        return resultObject;
    }


// dispatches the optional Beforeprocess method (looked up by reflection) to the installed plugins;
// plugins without that method count as success


    public JSONObject callBeforeprocessing(Context context,
                                                        String cmdName,
                                                        boolean isOrdered,
                                                        CompletionObject completionObject) throws Exception{

    	// Same success, partial and failure rules as callPreprocessing, except that plugins run in
    	// plain discovery order with no expand-all plugin moved last, and no timing is taken.
    	JSONObject resultObject = new JSONObject();
    	String response = "";
    	JSONObject tempResult;

    	Iterator<ENOLifecycleExtensionItf> loaderPlugins = loadedPlugins();

        resultObject.put(RESULT, SUCCESS); // default is success

        ENOLifecycleExtensionItf plugin = null;
        int partialCount = 0;

        while (loaderPlugins.hasNext()) {

        	plugin = (ENOLifecycleExtensionItf)loaderPlugins.next();

            if (isPluginBlacklisted(context, plugin))
            	continue;

            String beforeText = "Completion, in callBeforeprocessing, before calling plugin";
            generateSystemOut(plugin, completionObject, beforeText);

            response = "";


        	TransactionValidator validator = new TransactionValidator("Beforepreprocess", context, plugin,logger);
            try {
            	@SuppressWarnings("unchecked")
				Class aClass = plugin.getClass();
            	Class parameterType[] = new Class[] {Context.class, String.class, boolean.class, CompletionObject.class};
                Object objectType[] = new Object[]{context, cmdName, isOrdered, completionObject};
                // The hook is optional and looked up by reflection. It must be public, with
                // exactly the parameters (Context, String, primitive boolean, CompletionObject).
                Method getMethod = aClass.getMethod("Beforeprocess", parameterType);
                // A non-String return value fails the cast inside the try block and is handled as
                // a plugin failure, just like an exception thrown by the hook itself.
                response = (String)getMethod.invoke(plugin, objectType);
            } catch (NoSuchMethodException nsme) {
        		// A plugin that lacks the hook is treated as if it had returned success, so it
        		// never blocks the dispatch.
        		JSONObject newObject = new JSONObject();
        		try {
					newObject.put(RESULT, SUCCESS);
				} catch (MatrixException e1) {
					e1.printStackTrace();
					return null;
				}
        		response = newObject.toString();
            }
            catch(Throwable t) {

                t.printStackTrace();
                return generateErrorReturn(context, plugin);
            } finally {
            	validator.validate();
            }

            String afterText = "Completion, in callBeforeprocessing, finished calling plugin";
            generateSystemOut(plugin,completionObject, afterText);

            tempResult = new JSONObject(response);

            if (null != tempResult && tempResult.contains(RESULT)) {
            	if (PARTIAL.equals(tempResult.get(RESULT))) {
                    ++partialCount;
                    resultObject = tempResult;
            	} else if (FAILURE.equals(tempResult.get(RESULT))) {
            		return tempResult;
            	} else if (!SUCCESS.equals(tempResult.get(RESULT))) {
                    return generateErrorReturn(context, plugin); // result invalid
            	}

            } else {
                return generateErrorReturn(context, plugin);
            }

        }
        
        // A single partial is returned as the plugin gave it. With two or more, partialOrFailure
        // checks the table again.
        if (partialCount > 1) { // we had two or more partials but no failures
        	partialOrFailure(resultObject, completionObject);
        }


    	
    	return resultObject;
    }


    
    private boolean isPluginBlacklisted(Context context, ENOLifecycleExtensionItf plugin) throws Exception {


		String nextClassName = getPluginName(plugin);

		systemOutIfOK("nextClassName:" + nextClassName);

		// Takes the text after the last dot, so a.b.Foo becomes Foo.
		String shortName = nextClassName.substring(nextClassName.lastIndexOf(".")+1);
		String blackListString = EnoviaResourceBundle.getProperty(context,
				"emxENOServicesPluginBlacklist", context.getLocale(),
				"model.plugin.blacklist");

		systemOutIfOK("blacklist:" + blackListString);

		if ((null != blackListString) && (!blackListString.trim().isEmpty())) {                	
			// This is a substring test on the whole property, so Foo is also blacklisted by a
			// value such as "MyFooBar". An empty or missing property blacklists nothing.
			if (blackListString.contains(shortName)) {
				return true;
			} else
				return false;
		}

		return false;
    }




    /**
     * Returns the fully qualified runtime class name of the plugin.
     */
    private String getPluginName(ENOLifecycleExtensionItf plugin) throws Exception {

        Class aClass = plugin.getClass();
        String nextClassName = aClass.getName();

        return nextClassName;
    }


    /**
     * Prints only when the JVM was started for debugging, so this output is silent in normal runs.
     */
    private void systemOutIfOK(String strToOut) {

        if (LifecycleExtensionServices.isDebugging()) {
            System.out.println(strToOut);
        }
    }


// builds the failure result for a plugin that threw, returned no result or returned an invalid result

//  RETURNS - A JSON object with:
//                   "result" = "failure"
//                   "message" = the localized failure message naming the plugin

   private JSONObject generateErrorReturn(Context context, ENOLifecycleExtensionItf plugin) throws Exception {

    	JSONObject errorObject = new JSONObject();
        String nextClassName = plugin.getClass().getName();


    	errorObject.put(RESULT,FAILURE);
    	// The message is looked up for the context's locale, with the plugin's fully qualified
    	// class name as its first argument.
    	errorObject.put("message",
	            MessageUtil.substituteMessageArgs(context,
	                    EnoviaResourceBundle.getProperty(context,
	                    "emxENOLifecycleServicesStringResource", context.getLocale(),
	                    "model.plugin.completion.failure"),
	                    new Object[] {nextClassName},MessageUtil.getLocale(context)));

    	return errorObject;
    }


	/**
	 * Matches JVM arguments such as -Xdebug, or any argument containing jdwp, like
	 * -agentlib:jdwp=transport=dt_socket.
	 */
	private static final Pattern debugPattern = Pattern.compile("-Xdebug|jdwp");

	private static boolean isDebuggingBoolean = false;
	private static boolean hasCheckedForDebugging = false;

    private static final Object isDebuggingLock = new Object();

	// true if the JVM was started with debugging arguments; checked only once
	public static boolean isDebugging() {

		// Double-checked under a lock, so the JVM arguments are scanned at most once and the
		// answer is kept for the life of the JVM.
		if (false == hasCheckedForDebugging) {
			synchronized( isDebuggingLock) {
				if (false == hasCheckedForDebugging) {

					final RuntimeMXBean runTime = ManagementFactory.getRuntimeMXBean();
					for (String arg : runTime.getInputArguments()) {
						if (debugPattern.matcher(arg).find()) {
							isDebuggingBoolean = true;
							break;
						}
					}
					hasCheckedForDebugging = true;
				}
			}
		}

		return isDebuggingBoolean;
	}


// this can be used for integration debugging


    private void generateSystemOut(ENOLifecycleExtensionItf plugin,
    								CompletionObject completionObject,
    								String message) {

        // Without a context or timing, only the debug printing in the full overload can happen;
        // nothing is recorded for analysis.
        generateSystemOut(null, plugin, completionObject, message, null, null, "");
    }



// prints the completion table when debugging, and records it in the performance section when analysis is on

    private void generateSystemOut(Context context,
                                    ENOLifecycleExtensionItf plugin,
                                    CompletionObject completionObject,
                                    String message,
                                    LifecyclePerfAndInfo performanceTiming,
                                    LifecyclePerfAndInfoSection perfInfoSection,
                                    String mapKey) {

        boolean doAnalysis = false;

        // Analysis data is gathered only when all timing arguments are present, mapKey is not
        // empty, and the timing object enables analysis for this context.
        if ((null != context) && (null != performanceTiming) &&
                (null != perfInfoSection) && (!mapKey.isEmpty())) {

            doAnalysis = performanceTiming.doAnalysis(context);
        }


        String nextClass = plugin.getClass().getName();

        systemOutIfOK(message + " : " + nextClass + "\n");

        // The table is walked only when something will use the result: debug printing or analysis.
        if ((null != completionObject) && (isDebugging() || doAnalysis)) {
            JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
            boolean isOrdered = completionObject.getIsDataOrdered();
            if (isOrdered)
                systemOutIfOK("Completion: data is ordered");
            Hashtable comtable = completionObject.getCompletionTable();
            if (null != comtable) {
                Object[] keys = comtable.keySet().toArray();
            	CompletionData data = null;
                int count = keys.length;
                for (int cnt = 0; cnt < count; ++cnt) {

                	// Builds one JSON object per id, holding validity, ordering, origin, sources,
                	// type and any invalid message, and files it under the physical id.
                	JsonObjectBuilder jsonObject = Json.createObjectBuilder();

                	String theID = (String)keys[cnt];
                    data = (CompletionData)comtable.get(theID);
                    String outString = "Completion: " + "pid = " + theID + "//";
                    String isValid;
                    jsonObject.add("physicalid", theID);

                    if (data.getValidForCommand()) {
                        isValid = "true";
                        outString += "isValid//";
                    } else {
                        isValid = "false";
                        outString += "notValid//";
                    }

                    jsonObject.add("isValid", isValid);
                    String isOrderedStr = "false";
                    if (isOrdered) {
                    	isOrderedStr = "true";
                        outString += "ordered, " +
                        			String.valueOf(data.getObjectOrderGroup()) +
                                    ", " +
                                    String.valueOf(data.getObjectOrder()) + "//";
                    } else {
                        outString += "not ordered//";
                    }
                    jsonObject.add("isOrdered", isOrderedStr);

                    String origin = data.getObjectOrigin();
                    if (null == origin)
                    	origin = "";
                    outString += ("ObjOrigin = " + origin + "//");
                    jsonObject.add("origin", origin);
                    ArrayList<String> source = data.getObjectSource();
                    String sourceStr = "";
                    if (null != source)
                        sourceStr = source.toString();
                    // Sources are written as the list's string form, for example "[id1, id2]", or
                    // as an empty string when there are none.
                    outString += ("ObjSource = " + sourceStr + "//");
                    jsonObject.add("source", sourceStr);
                    String typeStr = data.getObjectType();
                    if (null == typeStr)
                    	typeStr = "";
                    jsonObject.add("type", typeStr);
                    outString += ("type = " + typeStr + "//");
                    String isValidForCommand = "true";
                    if (!data.getValidForCommand())
                    	isValidForCommand = "false";
                    outString +=  ("isValid = " + isValidForCommand + "//");
                    typeStr = data.getValidForCommandMessage();

                    if ((null != typeStr) && !typeStr.isEmpty()) {
                        outString += ("errorMessage = " + typeStr + "//");
                        jsonObject.add("notValidMessage", typeStr);
                    }

                    systemOutIfOK(outString);
                    jsonObjBuilder.add(theID, jsonObject);
                }
                systemOutIfOK("");
            }

            if (doAnalysis)
                perfInfoSection.setAdditionalInfo(mapKey, jsonObjBuilder);

        }
    }


// dispatches Postprocess to the installed plugins that are not blacklisted
//
// RETURNS
//          a JSON object whose "result" is "success", "partial" or "failure"

    public JSONObject callPostprocessing(Context context,
                                        String cmdName,
                                        boolean isOrdered,
                                        CompletionObject completionObject) throws Exception {

    	// Same result rules as callBeforeprocessing, in discovery order with no expand-all plugin
    	// moved last, and no timing.
    	Iterator<ENOLifecycleExtensionItf>loaderPlugins = loadedPlugins();
    	JSONObject resultObject = new JSONObject();

        resultObject.put(RESULT, SUCCESS); // default is success

        int partials = 0;

        String response = "";
        JSONObject tempResult;
        while (loaderPlugins.hasNext()) {

        	ENOLifecycleExtensionItf plugin = (ENOLifecycleExtensionItf)loaderPlugins.next();

            if (isPluginBlacklisted(context, plugin))
            	continue;

            String beforeText = "Completion, in callPostprocessing, before calling plugin";
            generateSystemOut(plugin, completionObject, beforeText);

            response = "";


        	TransactionValidator validator = new TransactionValidator("Postprocess", context, plugin, logger);
            try {
                response = plugin.Postprocess(context, cmdName, isOrdered, completionObject);
            } catch(Exception e) {

                e.printStackTrace();
                return generateErrorReturn(context, plugin);
            } finally {
            	validator.validate();
            }

            String afterText = "Completion, in callPostprocessing, finished calling plugin";
            generateSystemOut(plugin, completionObject, afterText);

            tempResult = new JSONObject(response);

            if (null != tempResult && tempResult.contains(RESULT)) {
            	if (PARTIAL.equals(tempResult.get(RESULT))) {
                    ++partials;
                    resultObject = tempResult;
            	} else if (FAILURE.equals(tempResult.get(RESULT))) {
            		return tempResult;
            	} else if (!SUCCESS.equals(tempResult.get(RESULT))) {
                    return generateErrorReturn(context, plugin); // result invalid
            	}

            } else {
                return generateErrorReturn(context, plugin);
            }


        }

        // A single partial is returned as the plugin gave it. With two or more, partialOrFailure
        // checks the table again.
        if (partials > 1) { // we had two or more partials but no failures
        	partialOrFailure(resultObject, completionObject);
        }

    	return resultObject;
    }



    /**
     * Changes the given result object in place. A "partial" result stays partial only if at least
     * one entry in the table is still valid; otherwise it becomes "failure". Any other result is
     * left as it is. The completion object must carry a non-null table.
     */
    private void partialOrFailure (JSONObject resultObject, CompletionObject completionObject) throws MatrixException {

    	if (resultObject.contains(RESULT) && PARTIAL.equals(resultObject.get(RESULT))) { // partial stays only if at least one object is still valid

            resultObject.put(RESULT, FAILURE); 
            Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();
            
            Iterator<String> keys = completionTable.keySet().iterator();
            while (keys.hasNext()){
	    		// Stops at the first valid entry. An empty table leaves the result as "failure".
	    		if (completionTable.get(keys.next()).getValidForCommand()) {
	    			resultObject.put(RESULT, PARTIAL); 
	    			break;
	    		}
					
            }
           	
    	}

    }


   /**
    * Brackets a single plugin call. It captures the context's transaction type when built, and
    * validate logs a message when the type differs after the call. It only reports the change;
    * nothing in it restores the transaction.
    */
   class TransactionValidator
    {
    	private String cmd;
    	private Context context;
    	private ENOLifecycleExtensionItf plugin;
    	private XLogger logger;
    	private Context.TransactionType transactionInfo;
    	public TransactionValidator(String cmd,Context c ,ENOLifecycleExtensionItf plugin, XLogger logger) {
    		this.cmd = cmd;
    		this.context = c;
    		this.plugin = plugin;
    		this.logger = logger;
    		try {
				// If reading the state fails, the captured value stays null, so any non-null state
				// read later is reported as a change.
				this.transactionInfo = this.context.getTransactionInfo();
			} catch (MatrixException e) {
				// we'll ignore errors here, this is just a check not critical
			}
    	}
       	public void validate()
    	{
    		try {
				Context.TransactionType ti = context.getTransactionInfo();
				// Compared by reference, so the state must come back as the very same value for
				// the check to stay silent.
				if(ti == this.transactionInfo)
					return;
				
				String error = String.format("Transaction state modifed by:%s\r\nPrevoius state:%s\r\nNew state:%s",plugin.getClass().getName(),this.transactionInfo,ti);
				logger.info(error);
				// The same message also goes to standard output, so it shows up even where this
				// logger's info level is not enabled.
				System.out.print(error);
			} catch (MatrixException e) {
				 //we'll ignore errors here, this is just a check not critical
			}
    	}
    }

}
