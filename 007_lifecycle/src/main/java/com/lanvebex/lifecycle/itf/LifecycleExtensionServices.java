package com.lanvebex.lifecycle.itf;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONObject;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The LifecycleExtensionServices Java class provides common utility methods that you can use in your .java code. 
 * These methods may be used to call methods implemented in the ENOLifecycleExtensionItf Interface. 
 * Methods are provided to pack and unpack data from the lifecycle plugins.
 */


public final class LifecycleExtensionServices
{
    /**
     * Created lazily on the first getInstance call and kept for the life of the class loader.
     * Every caller shares this one instance and its plugin loader.
     */
    private static LifecycleExtensionServices service = null;
    /**
     * ServiceLoader caches providers and its iterators are not safe for concurrent use. Every pass
     * over it therefore goes through loadedPlugins, which holds the lock on this field.
     */
    private ServiceLoader<ENOLifecycleExtensionItf> loader = ServiceLoader.load(ENOLifecycleExtensionItf.class);
    
    private static final String RESULT = "result";
    private static final String PARTIAL = "partial";
    private static final String FAILURE = "failure";
    private static final String SUCCESS = "success";
    
    private LifecycleExtensionServices() {
      // Clears the provider cache so the first iteration looks up the ENOLifecycleExtensionItf
      // implementations again.
      loader.reload();
    }
    
    /**
     * Copies the providers into a list while holding the lock. Callers then run plugin code
     * without holding it, so one slow plugin call never blocks other threads from listing plugins.
     * Plugins run in ServiceLoader discovery order.
     */
    private Iterator<ENOLifecycleExtensionItf> loadedPlugins() {
      ArrayList<ENOLifecycleExtensionItf> plugins = new ArrayList<ENOLifecycleExtensionItf>();
      synchronized (loader) {
        loader.forEach(plugins::add);
      }
      return plugins.iterator();
    }

    public synchronized static LifecycleExtensionServices getInstance() {
      if (service == null) {
        service = new LifecycleExtensionServices();
      }
      return service;
    }
    
    // Convenience methods
    /**
     * Static method to quickly determine if an object is valid for a command.
     * 
     * @param pid {String} ID of the object
     * @param completionObject {CompletionObject} The CompletionObject object containing the completion table
     * @return {boolean} True if valid, false if invalid or not found.
     */
    static public boolean isItemValid(String pid, CompletionObject completionObject) {
      // A null completion object or an unknown pid both count as not valid. pid must not be null,
      // because Hashtable rejects null keys.
      if (null == completionObject)
        return false;
        
      Hashtable cTable = completionObject.getCompletionTable();
      if (cTable.containsKey(pid)) {
        return ((CompletionData)cTable.get(pid)).getValidForCommand();
      }
    
      return false;
    
    }
    
    /**
     * Returns the error message from the completion table for a given item
     * 
     * @param pid {String} ID of the object
     * @param completionObject {CompletionObject} The CompletionObject object containing the completion table
     * @return {String} The error string or "" if item not found or if it is valid
     */  
    static public String getErrorString(String pid, CompletionObject completionObject) {
      if (null == completionObject)
        return "";
      
      Hashtable cTable = completionObject.getCompletionTable();
      if (cTable.containsKey(pid)) {
        CompletionData cData = (CompletionData)cTable.get(pid);
        // A message is returned only for an item that is not valid. Valid and unknown items both
        // give "".
        if (!cData.getValidForCommand())
          return cData.getValidForCommandMessage();
      }
    
      return "";
    
    }
    
    /**
     * Converts the list of valid OIDs into a java hashtable of augmented objects.
     * 
     * @param oidList {List<String>}  List of OIDs strings
     * @param oidTypeMap {Map<String,JSONObject>} Optional type information for every OID
     * @param isOrdered {boolean}  Set to true to indicate ordered data
     * @param completionObject {CompletionObject}  The cumulative completion object
     * @returns {Hashtable<String, CompletionData>}  An java hashtable of autocompleted objects
     */
    public Hashtable<String, CompletionData> packInitialCompletionTable(ArrayList<String> oidList, Map<String, JSONObject> oidTypeMap, boolean isOrdered, CompletionObject completionObject) {
      Hashtable<String, CompletionData> cTable = completionObject.getCompletionTable();;
      // The group number is taken once per call, so every item in this batch shares one order
      // group.
      int groupNumber = completionObject.getNextOrderedListGroupNumber();
      
      int  size = oidList.size();
      for (int i = 0; i < size; i++) {
      
        CompletionData cData = null;
        String oid = oidList.get(i);
        if (null != oid) {
          cData = getCompletionData(oid, cTable);
          if (null != cData && null != cTable) {
          
            // An existing entry is reused, so an oid already in the table has its origin rewritten
            // to "Input".
            cData.setObjectOrigin("Input");
        
            if (null != oidTypeMap) {
              JSONObject jsonType = oidTypeMap.get(oid);
              
              if (null != jsonType && jsonType.contains("type")) {
                // If the type cannot be read, the exception is dropped and the item keeps whatever
                // type it already had.
                try {
                  cData.setObjectType(jsonType.getString("type"));
                } catch (MatrixException e) {
                }
              }
            }

            if (isOrdered) {
              // This flag is what later makes addObjectsToCompletionTable,
              // packPostWebcoreCompletionTable and the unpack methods apply ordering.
              completionObject.setIsDataOrdered(true);
              cData.setObjectOrderGroup(groupNumber);
              // The order is the 1-based position in oidList, and null entries still use up a
              // position. For ["a", null, "b"], "a" gets 1 and "b" gets 3. For a repeated oid, the
              // last position wins.
              cData.setObjectOrder(i + 1);
            }

            cTable.put(oid, cData);
          }
        }
      }
      return cTable;
    }
    
    /**
     * Adds items to a cumulative completion table
     * 
     * @param oidList {List<String>} OIDs of items to add
     * @param oidSourceMap Optional mapping of source of items.  type[0] source[1] 
     * @param completionObject {CompletionObject} Object whose completion table receives the items
     */
    public Hashtable<String, CompletionData> addObjectsToCompletionTable(ArrayList<String> oidList, Map<String, String[]> oidSourceMap,  CompletionObject completionObject) {
      Hashtable<String, CompletionData> cTable = completionObject.getCompletionTable();;
      int groupNumber = completionObject.getNextOrderedListGroupNumber();

      int size = oidList.size();
      for (int i = 0; i < size; i++) {
    
        CompletionData cData = null;
        String oid = oidList.get(i);
      
        // Oids already in the table are skipped, so input items keep their "Input" origin, order
        // and sources. getCompletionData therefore always returns a new entry here.
        if (null != oid && !cTable.containsKey(oid)) {
          cData = getCompletionData(oid, cTable);
          if (null != cData && null != cTable) {
    
            cData.setObjectOrigin("Completion");
        
            if (null != oidSourceMap) {
          
              // When a map is given, it must hold an array of at least two elements for every new
              // oid in oidList. Element 0 is the type and element 1 is the source.
              String[] typeAndSource = oidSourceMap.get(oid);
          
              String type = typeAndSource[0];
              String source = typeAndSource[1];
          
              if (null != type && !type.isEmpty())
                cData.setObjectType(type);
        
              if (null != source && !source.isEmpty()) {
            
                ArrayList<String> currentSrc = cData.getObjectSource();
                if (null == currentSrc) {
                  currentSrc = new ArrayList<String>();
                  cData.setObjectSource(currentSrc);
                }

                // Repeated sources are stored only once.
                if (!currentSrc.contains(source)) {
                  currentSrc.add(source);
                }
              }
            }

            // Ordering applies only if an earlier ordered packInitialCompletionTable call set the
            // flag. The order is the position within this oidList, under a new group number.
            if (completionObject.getIsDataOrdered()) {
              cData.setObjectOrderGroup(groupNumber);
              cData.setObjectOrder(i + 1);
            }

            cTable.put(oid, cData);
          }
        }
      }
      return cTable;
    }
    
    /**
     * Gets the data for a given item for either the scan or validate actions
     * @param oid - String of an item
     * @param cTable  {Hashtable<String, CompletionData>} The completion table to be queried
     * @return {CompletionData} The data object for the given oid.
     */
    public CompletionData getCompletionData(String oid, Hashtable<String, CompletionData> cTable) {
      if (null == cTable)
        return null;
    
      if (cTable.containsKey(oid))
        return (CompletionData)cTable.get(oid);
    
      return new CompletionData();
    }
    
    /**
     * Packs the items returned by the command into the completion table.
     * @param cmdUpdateList  {ArrayList<String>} List of items to add
     * @param completionObject {CompletionObject} The cumulative completion object
     * @return {Hashtable<String, CompletionData>} Updated completion table
     */
    public Hashtable<String, CompletionData> packPostWebcoreCompletionTable(ArrayList<String> cmdUpdateList, CompletionObject completionObject) {
      Hashtable<String, CompletionData> cTable = completionObject.getCompletionTable();
    
      int cId = 1;
      // The order continues after the current table size, computed before any insert. With 3
      // entries and two command oids, these get orders 4 and 5. Only non-null oids use up a
      // number.
      cId = cTable.size() + 1;
    
      // This reads the current group count instead of taking the next group number, so command
      // items do not start a new group.
      int orderGroup = completionObject.getOrderedListGroupCount();
      int  size = cmdUpdateList.size();
      for (int i = 0; i < size; i++) {
        // A new CompletionData always replaces any existing entry for the same oid. Its earlier
        // validity, type and sources are dropped.
        CompletionData cData = new CompletionData();
        cData.setObjectOrigin("Command");
        String oid = cmdUpdateList.get(i);
        if (null != oid) {
          if (completionObject.getIsDataOrdered()) {
            cData.setObjectOrderGroup(orderGroup);
            cData.setObjectOrder(cId++);
          }
          cTable.put(oid, cData);
        }
      }
      return cTable;
    }
    
    /**
     * Creates OID String ArrayList of valid objects
     * @param completionListToSend
     * @param completionObject
     * @return {ArrayList<String>} ArrayList of valid oids, ordered if the data is ordered
     */
    public ArrayList<String> unpackValidCompletionTable(Hashtable<String, CompletionData> completionListToSend, CompletionObject completionObject) {
      // With a null table the result is null when unordered, but an empty list when ordered.
      // Unordered results follow Hashtable key order, which is unspecified.
      ArrayList<String> cmdValidUpdateList = null;
    
      if (null != completionListToSend) {
        Object[] keys = completionListToSend.keySet().toArray();
      
        cmdValidUpdateList  = new ArrayList<String>();
        int numObjects = keys.length;

        for (int i = 0; i < numObjects; i++) {
          String tmpOid = (String)keys[i];
          if (((CompletionData)completionListToSend.get(tmpOid)).getValidForCommand()) {
            cmdValidUpdateList.add(tmpOid);
          }
        }
      }
      
      if (completionObject.getIsDataOrdered()) {
        cmdValidUpdateList = orderArrayList(cmdValidUpdateList, completionListToSend);
      }

      return cmdValidUpdateList;
    }
    
    /**
     * Returns the oids sorted by order group and then by order within each group
     * @param cmdOrderUpdateList  
     * @param completionListToSend
     * @return
     */
    private ArrayList<String> orderArrayList(ArrayList<String> cmdOrderUpdateList, Hashtable<String, CompletionData> completionListToSend) {
      ArrayList<String> cmdFinalUpdateList = new ArrayList<String> ();
      if (null == cmdOrderUpdateList || null == completionListToSend)
        return cmdFinalUpdateList;
      
      // map resembles key = [groupNumber] value = map resembles key = [orderNumber(s)] and value = ['0...000', '0...001', '1...000']
      Hashtable<Integer, ConcurrentSkipListMap<Integer, ArrayList<String>> > groupMap = new Hashtable<Integer, ConcurrentSkipListMap<Integer, ArrayList<String>>>();
      int numObjects = cmdOrderUpdateList.size();
      for (int i = 0; i < numObjects; i++) {
        String oid = cmdOrderUpdateList.get(i);
        CompletionData cData = completionListToSend.get(oid);
        Integer objectOrder = cData.getObjectOrder();
        Integer objectGroup = cData.getObjectOrderGroup();
        ConcurrentSkipListMap<Integer, ArrayList<String>>  orderMap  = groupMap.get(objectGroup);
        if (null == orderMap) {
          orderMap = new ConcurrentSkipListMap<Integer, ArrayList<String>>();
          groupMap.put(objectGroup,  orderMap);
        }

        ArrayList<String> thisGroupArray = orderMap.get(objectOrder) ;
        if (null == thisGroupArray) {
          thisGroupArray = new ArrayList<String>();
          orderMap.put(objectOrder, thisGroupArray);
        }
        thisGroupArray.add(oid);
      }

      // Hashtable key order is unspecified, so the group numbers are sorted through a TreeSet.
      Set<Integer> gKeys = new TreeSet<Integer>(groupMap.keySet());
      for(Integer groupNum : gKeys) {
        ConcurrentSkipListMap<Integer, ArrayList<String>> orderMap = groupMap.get(groupNum);

        Map.Entry<Integer, ArrayList<String>> firstKey = orderMap.firstEntry();
        Integer thisKey = orderMap.firstKey();
        while (null != firstKey) {
          ArrayList<String> sortedMapArray  = firstKey.getValue();
          cmdFinalUpdateList.addAll(sortedMapArray);
          // Moves to the next larger order key. floorEntry on a key that exists returns that key's
          // own entry.
          thisKey = orderMap.higherKey(thisKey);
          firstKey = null;
          if (null != thisKey)
            firstKey = orderMap.floorEntry(thisKey);
        }
      }
    
      return cmdFinalUpdateList;
    }
    
    /**
     * Convenience method to determine if an OID is an XCADItem
     * 
     * @param context  {Context} User's ENOVIAContext
     * @param oid      {String}  Object to examine
     * @return         {boolean} True if XCADItem, false if not.
     * @throws MatrixException
     */
    public boolean isObjectXCADItem(Context context, String oid) throws MatrixException {
    
      // A null or blank oid returns false without a database lookup.
      if (null == oid || oid.trim().isEmpty())
        return false;
    
      // The lookup runs under the pushed context. popContext sits in finally, so the caller's
      // context is restored even when the lookup throws.
      ContextUtil.pushContext(context);
      BusinessInterface bIntf = null;
      try {
        BusinessObject bObj = new BusinessObject (oid);
        BusinessInterfaceList iList = bObj.getBusinessInterfaces (context);
        bIntf = (BusinessInterface)iList.find("XCADitemExtension");
      } finally {
        ContextUtil.popContext(context);
      }
      if (null == bIntf) {
        return false;
      }
    
      return true;
    }
    
    /**
     * Creates oid String ArrayList of the objects added by completion.
     * The oids are ordered if the data is ordered.
     * 
     * @param completionTable
     * @return
     */
    public ArrayList<String> unpackAddedObjectsCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {
      ArrayList<String> unpackedList = null;
      String tmpOid = null;
     
      if (null != completionTable) {
        Object[] keys = completionTable.keySet().toArray();
      
        unpackedList = new ArrayList<String>();
        int numObjects = keys.length;
      
        for (int i = 0; i < numObjects; i++) {
          tmpOid = (String)keys[i];
          // Matches the origin string set by addObjectsToCompletionTable. "Command" and "Input"
          // items, and entries made by addSourceToObject, are left out.
          if ("Completion".equals(((CompletionData)completionTable.get(tmpOid)).getObjectOrigin())) {
            unpackedList.add(tmpOid);
          }
        }
      }

      if (completionObject.getIsDataOrdered()) {
        unpackedList = orderArrayList(unpackedList, completionTable);
      }
      
      return unpackedList;
    }
    
    /**
     * Creates oid String ArrayList of the input objects.
     * The oids are ordered if the data is ordered.
     * 
     * @param completionTable
     * @return
     */
    public ArrayList<String> unpackInputObjectsCompletionTable(Hashtable<String, CompletionData> completionTable, CompletionObject completionObject) {
      ArrayList<String> unpackedList = null;
      String tmpOid = null;
     
      if (null != completionTable) {
        Object[] keys = completionTable.keySet().toArray();
      
        unpackedList = new ArrayList<String>();
        int numObjects = keys.length;
      
        for (int i = 0; i < numObjects; i++) {
          tmpOid = (String)keys[i];
          // Matches the origin string set by packInitialCompletionTable.
          if ("Input".equals(((CompletionData)completionTable.get(tmpOid)).getObjectOrigin())) {
            unpackedList.add(tmpOid);
          }
        }
      }

      if (completionObject.getIsDataOrdered()) {
        unpackedList = orderArrayList(unpackedList, completionTable);
      }
      
      return unpackedList;
    }
    
    /**
     * Returns the oids whose entries are not valid for the command. The null and ordering rules
     * are the same as in unpackValidCompletionTable.
     */
    public ArrayList<String> unpackNotValidCompletionTable(Hashtable<String, CompletionData> completionListToSend, CompletionObject completionObject) {
      ArrayList<String> cmdNotValidUpdateList = null;
    
      if (null != completionListToSend) {
        Object[] keys = completionListToSend.keySet().toArray();
      
        cmdNotValidUpdateList  = new ArrayList<String>();
        int numObjects = keys.length;

        for (int i = 0; i < numObjects; i++) {
          String tmpOid = (String)keys[i];
          if (! (completionListToSend.get(tmpOid)).getValidForCommand()) {
            cmdNotValidUpdateList.add(tmpOid);
          }
        }
      }
      
      if (completionObject.getIsDataOrdered()) {
        cmdNotValidUpdateList = orderArrayList(cmdNotValidUpdateList, completionListToSend);
      }

      return cmdNotValidUpdateList;
    }
    
    /**
     * Creates a bare entry when the oid is missing. It has no origin and no order, so it appears
     * in neither the input list nor the added list.
     */
    public void addSourceToObject(String oid, String source, CompletionObject completionObject) {
      if (null == completionObject)
        return;
      
      Hashtable<String, CompletionData> cTable = completionObject.getCompletionTable();
    
      CompletionData cData = null;
      if (cTable.containsKey(oid)) {
        cData = cTable.get(oid);
      }
    
      if (null == cData) {
        cData = new CompletionData();
        cTable.put(oid, cData);
      }
    
      ArrayList<String> currentSourceList = cData.getObjectSource();
      if (null == currentSourceList) {
        currentSourceList = new ArrayList<String> ();
        cData.setObjectSource(currentSourceList);
      }
    
      if (!(currentSourceList.contains(source))) {
        currentSourceList.add(source);
      }
    }
    
    /**
     * Calls the preprocessing methods of each plugin
     * @param context
     * @param objectIDList
     * @param isOrderedList
     * @param completionObject
     * @return
     * @throws Exception
     */
    public JSONObject callPreprocessing(Context context, String objectIDList, boolean isOrderedList, CompletionObject completionObject) throws Exception {
      JSONObject returnJSON = new JSONObject();
      Iterator<ENOLifecycleExtensionItf> itr = loadedPlugins();
      int partialCount = 0;
      returnJSON.put(RESULT, SUCCESS);
    
      while (itr.hasNext()) {
        ENOLifecycleExtensionItf next = itr.next();
        if (isPluginBlacklisted(context, next))
          continue;

        generateSystemOut(next, completionObject, "Completion, in callPreprocessing, before calling plugin");

        String workJSON = "";
        try {
          workJSON = next.Preprocess(context, objectIDList, isOrderedList, completionObject);
        } catch (Throwable e) {
          e.printStackTrace();
          return generateErrorReturn(context, next);
        }
      
        generateSystemOut(next, completionObject, "Completion, in callPreprocessing, finished calling plugin");
    
        JSONObject tmpJSON = new JSONObject(workJSON);
        if (null == tmpJSON || !tmpJSON.contains(RESULT)) {
          return generateErrorReturn(context, next);
        }
        else if (PARTIAL.equals(tmpJSON.get(RESULT))) {
          partialCount++;
          returnJSON = tmpJSON;
        } 
        else if (FAILURE.equals(tmpJSON.get(RESULT))) {
          return tmpJSON;
        }
        else if (!SUCCESS.equals(tmpJSON.get(RESULT))) {
          return generateErrorReturn(context, next);
        }
      
      }
    
      // With two or more partial plugins, the result may be downgraded to failure. See
      // partialOrFailure.
      if (partialCount > 1) {
        partialOrFailure(returnJSON, completionObject);
      }
    
      return returnJSON;
    }

    /**
     * Calls the Beforeprocessing methods of each plugin, supporting old and new plugins for backward compatibility
     * @param context
     * @param objectIDList
     * @param isOrderedList
     * @param completionObject
     * @return
     * @throws Exception
     */
    public JSONObject callBeforeprocessing(Context context, String objectIDList, boolean isOrderedList, CompletionObject completionObject) throws Exception {
      JSONObject returnJSON = new JSONObject();
      Iterator<ENOLifecycleExtensionItf> itr = loadedPlugins();
      int partialCount = 0;
      returnJSON.put(RESULT, SUCCESS);
    
      while (itr.hasNext()) {
        ENOLifecycleExtensionItf next = itr.next();
        if (isPluginBlacklisted(context, next))
          continue;

        generateSystemOut(next, completionObject, "Completion, in callBeforeprocessing, before calling plugin");

        String workJSON = "";
        try {
          Class c = next.getClass();
          Class[] parameterTypes = new Class[]{Context.class, String.class,  boolean.class, CompletionObject.class};
          // Beforeprocess is looked up by reflection, and only a public method with exactly these
          // parameter types, including the primitive boolean, is found. A plugin without that
          // method counts as a success.
          Method method = c.getMethod("Beforeprocess", parameterTypes);

          Object[] args = new Object[]{context, objectIDList, isOrderedList, completionObject};
          workJSON = (String)method.invoke(next,args);
        } catch (NoSuchMethodException nsme) {
          // this is ok, it simply means the plugin does not provide a Beforeprocess method,
          // so it counts as a success
          JSONObject jsonObj = new JSONObject();
          try {
            jsonObj.put(RESULT, SUCCESS);
          } catch (MatrixException e) {
            e.printStackTrace();
            // This path returns null instead of a JSON result.
            return null;
          }
          workJSON = jsonObj.toString();
        } catch (Throwable e) {
          e.printStackTrace();
          return generateErrorReturn(context, next);
        }

        generateSystemOut(next, completionObject, "Completion, in callBeforeprocessing, finished calling plugin");

        JSONObject tmpJSON = new JSONObject(workJSON);
        if (null == tmpJSON || !tmpJSON.contains(RESULT)) {
          return generateErrorReturn(context, next);
        }
        else if (PARTIAL.equals(tmpJSON.get(RESULT))) {
          partialCount++;
          returnJSON = tmpJSON;
        } 
        else if (FAILURE.equals(tmpJSON.get(RESULT))) {
          return tmpJSON;
        }
        else if (!SUCCESS.equals(tmpJSON.get(RESULT))) {
          return generateErrorReturn(context, next);
        }

      }

      if (partialCount > 1) {
        partialOrFailure(returnJSON, completionObject);
      }

      return returnJSON;
    }

    private boolean isPluginBlacklisted(Context context, ENOLifecycleExtensionItf nextPlugin) throws Exception {
      String nextClassName = getPluginName(context, nextPlugin);
      System.out.println("nextClassName:"+nextClassName);
      // The blacklist is read again for every plugin on every call. contains() is a substring
      // test, so a listed "com.x.PluginA2" also blacklists "com.x.PluginA".
      String backList = EnoviaResourceBundle.getProperty(context, "emxENOServicesPluginBlacklist", context.getLocale(), "model.plugin.blacklist");
      System.out.println("blacklist:"+backList);

      if (null != backList && !backList.trim().isEmpty() && backList.contains(nextClassName))
        return true;
    
      return false;
    }
    
    private String getPluginName(Context context, ENOLifecycleExtensionItf nextPlugin) throws Exception {
      return  nextPlugin.getClass().getName();
    }
    
    /**
     * Builds a failure result naming the plugin that failed
     * @param context
     * @param nextPlugin
     * @return
     * @throws Exception
     */
    private JSONObject generateErrorReturn(Context context, ENOLifecycleExtensionItf nextPlugin) throws Exception {
      JSONObject retJSON = new JSONObject();
      String className = nextPlugin.getClass().getName();
      retJSON.put(RESULT, FAILURE);
      // The plugin's class name fills the first argument of the localized failure message.
      retJSON.put("message", MessageUtil.substituteMessageArgs(context, EnoviaResourceBundle.getProperty(context, "emxENOServicesWebInterfaces", 
                                                                   context.getLocale(), "model.plugin.completion.failure"), 
                                                                   new Object[]{className},MessageUtil.getLocale(context) ));
      return retJSON;

    }
    
    private static final Pattern debugPattern = Pattern.compile("-Xdebug|jdwp"); 
    /**
     * Gets if the code is being debugged.  Can be used to also create debug messages in lifecycle plug-ins during debugging.
     * @return true or false
     */
    public static boolean isDebugging() {                                      
      // True when a JVM argument names -Xdebug or jdwp, for example
      // "-agentlib:jdwp=transport=dt_socket". The arguments are read again on every call.
      for (String nextArg: ManagementFactory.getRuntimeMXBean().getInputArguments())
        if (debugPattern.matcher(nextArg).find())
          return true;
      return false;
    }
    
    /**
     * Generates a System.out debug statement going into and coming out of a plugin
     * @param nextPlugin
     * @param completionObject
     * @param message
     */
    private void generateSystemOut(ENOLifecycleExtensionItf nextPlugin, CompletionObject completionObject, String message) {
      String className = nextPlugin.getClass().getName();
    
      // This header line is printed whether or not debugging is on. Only the table dump below
      // depends on it.
      System.out.println(message + " : " + className + "\n");
    
      // if we're not debugging, don't continue with the overhead
      if (null == completionObject || !isDebugging()) {
        return;
      }
      
      boolean isOrdered = completionObject.getIsDataOrdered();
      if (isOrdered) {
        System.out.println("Completion: data is ordered");
      }
      
      Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();
      if (null != completionTable) {
        Object[] keys = completionTable.keySet().toArray();
        int numObjects = keys.length;
        for (int i = 0; i < numObjects; i++) {
          String tmpOid = (String)keys[i];
          CompletionData cData = completionTable.get(tmpOid);
          String completionStr = "Completion: " +
                         "pid = " + tmpOid + "//";
                       
          if (cData.getValidForCommand()) {
            completionStr += "isValid" + "//";
          }
          else {
            completionStr += "notValid" + "//";
          }

          if (isOrdered) {
            completionStr += "ordered, " + cData.getObjectOrderGroup() + ", " + cData.getObjectOrder() + "//";
          }
          else {
            completionStr += "not ordered" + "//";
          }
        
          String objOrigin = cData.getObjectOrigin();
          if (null == objOrigin)
            objOrigin = "";
          
          completionStr += "ObjOrigin = " + objOrigin + "//";
        
          String objSrc = "";
          ArrayList<String> source = cData.getObjectSource(); 
          if (null != source) {
            objSrc = source.toString();
          }
          completionStr += "ObjSource = " + objSrc + "//";
          
          String type = cData.getObjectType();
          if (null == type)
            type = "";
          completionStr += "type = " + type + "//";
        
          String valid = "true";
          if (!cData.getValidForCommand()) {
            valid = "false";
          }
          completionStr += "isValid = " + valid + "//";
        
          String errorMessage = cData.getValidForCommandMessage();
          if (null != errorMessage && !errorMessage.isEmpty()) {
            completionStr  += "errorMessage = " + errorMessage + "//";
          }

          System.out.println(completionStr);
        }
        System.out.println("");

      }
    }
    
    /**
     * Calls the Postprocessing methods of all plugins
     * @param context
     * @param objectIDList
     * @param selectedCommand
     * @param completionObject The cumulative completion object
     * @return
     * @throws Exception
     */

    public JSONObject callPostprocessing(Context context, String objectIDList, boolean selectedCommand, CompletionObject completionObject)  throws Exception {
      Iterator<ENOLifecycleExtensionItf> itr = loadedPlugins();
      JSONObject returnJSON = new JSONObject();
      returnJSON.put(RESULT, SUCCESS);
      int partialCount = 0;
    
      while (itr.hasNext()) {
        ENOLifecycleExtensionItf next = itr.next();
        if (isPluginBlacklisted(context, next))
          continue;
    
        generateSystemOut(next, completionObject, "Completion, in callPostprocessing, before calling plugin");
    
        String workJSON = "";
        // Only Exception is caught here. An Error thrown by a plugin reaches the caller, unlike in
        // the two calls above.
        try {
          workJSON = next.Postprocess(context, objectIDList, selectedCommand, completionObject);
        } catch (Exception e) {
          e.printStackTrace();
          return generateErrorReturn(context, next);
        }
    
        generateSystemOut(next, completionObject, "Completion, in callPostprocessing, finished calling plugin");
    
        JSONObject tmpJSON = new JSONObject(workJSON);
        if (null == tmpJSON || !tmpJSON.contains(RESULT)) {
          return generateErrorReturn(context, next);
        } 
        else if (PARTIAL.equals(tmpJSON.get(RESULT))) {
          partialCount++;
          returnJSON = tmpJSON;
        } 
        else if (FAILURE.equals(tmpJSON.get(RESULT))) {
          return tmpJSON;
        }
        else if (!SUCCESS.equals(tmpJSON.get(RESULT))) {
          return generateErrorReturn(context, next);
        }
      }
      
      if (partialCount > 1) {
        partialOrFailure(returnJSON, completionObject);
      }

      return returnJSON;
    }
    
    /**
     * Changes a partial result to failure in place, unless at least one table entry is still valid
     * for the command. If any entry is valid, the result stays partial. Any other result is left
     * untouched.
     */
    private void partialOrFailure(JSONObject returnJSON, CompletionObject cObj) throws MatrixException {
      
      if (returnJSON.contains(RESULT) && PARTIAL.equals(returnJSON.get(RESULT))) {

        returnJSON.put(RESULT, FAILURE);
        Hashtable<String, CompletionData> cTable = cObj.getCompletionTable();
        Iterator<String> keys = cTable.keySet().iterator();
        while (keys.hasNext()) {
          String nextKey = keys.next();
          CompletionData cData = cTable.get(nextKey);
          if (cData.getValidForCommand()) {
            returnJSON.put(RESULT, PARTIAL);
            return;
          }
        }
      }
    }

}
