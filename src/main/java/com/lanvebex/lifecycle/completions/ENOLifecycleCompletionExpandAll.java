package com.lanvebex.lifecycle.completions;

import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.ENOLifecycleExtensionAdapter;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Completion extension that expands each object through the strategy options configured for its
 * type and operation, and adds the related objects to the completion table.
 */
public class ENOLifecycleCompletionExpandAll extends ENOLifecycleExtensionAdapter {

  private static final String ENV_INSTANCE_HANDLING_FOR_MOVE = "21xFD03DisableInstanceHandlingForMove";
  public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
  public static final String COMPLETION_PROPERTIES = "emxENOServicesCompletionStrategies";

  /**
   * Returns JSON with result success, partial or failure. Returns null if anything throws.
   */
  @Override
  public String Preprocess(Context context, String operation,
      boolean isSearchable, CompletionObject completionObject) {
    JSONObject jsonRetour = new JSONObject();

    try {

      // Special Case with no "completionObject"
      if (null == completionObject) {
        jsonRetour.put("result", "success");
        return jsonRetour.toString();
      }

      Hashtable<String, CompletionData> completionTable = completionObject.getCompletionTable();

      // Unpack the completionTable to needed Data
      ArrayList<String> objectlist = LifecycleExtensionServices.getInstance().unpackValidCompletionTable(completionTable, completionObject);

      int objectlistSize = objectlist.size();

      // When the data is not ordered, both stay -1. fillCompletionTable increments before
      // assigning, so the first added object gets order 0. For ordered data the count continues
      // from the last entry: a last order of 5 gives 6, 7 and so on.
      int objectOrderGroup = -1;
      int objectOrder = -1;

      if (objectlistSize > 0) {
        // if completion table was ordered, we need to compute the max order and max order group at the end
        if (completionObject.getIsDataOrdered()) {
          // Get the last completion object on the list to get the last order value to reuse
          CompletionData lastCompletionData = completionTable.get(objectlist.get(objectlistSize - 1));
          objectOrderGroup = lastCompletionData.getObjectOrderGroup();
          // objectOrder is increment on each object added through the add() method of child, if we are in "grouped" mode
          // this order is not reset and reused for next group.
          objectOrder = lastCompletionData.getObjectOrder();
        }
      }

      // Transfer needs no completion when instance handling is disabled
      if (false == InstanceHandlingIsEnabled(context, ENV_INSTANCE_HANDLING_FOR_MOVE) &&
          operation.equalsIgnoreCase("Transfer")) {
        jsonRetour.put("result", "success");
        return jsonRetour.toString();
      }

      String errorMessage = UINavigatorUtil.getI18nString("command.not.supported",
          NLS_CATALOG, MessageUtil.getLocale(context).getLanguage());
      int optionsBlockStatus = 0;
      int optionsSearchableStatus = 0;

      HashMap<String, CompletionData> data = new HashMap<String, CompletionData>();
      int dataCount = 0;

      // Get the the Object Type for the list of objects provided before process them
      ArrayList<String> objectTypeList = new ArrayList<String>();
      // Objects without a type are resolved in one batch query keyed by physicalid. Only the ids
      // that query returns get a type set.
      for (int i = 0; i < objectlistSize; i++) {
        String objectName = objectlist.get(i);
        CompletionData completionData = completionTable.get(objectName);
        String objectType = completionData.getObjectType();
        if ((null == objectType) || objectType.trim().isEmpty()) {
          objectTypeList.add(objectName);
        }
      }
      if (objectTypeList.size() > 0) {
        StringList selectables = new StringList();
        selectables.add("type");
        Map<String, BusinessObjectWithSelect > busifo = LifecycleServices.getSelectBusObjectData(context, objectTypeList, selectables, "physicalid");
        for (String busId : busifo.keySet()) {
          completionTable.get(busId).setObjectType(busifo.get(busId).getSelectData("type"));
        }
      }

      // Process list of objects.
      for (int i = 0; i < objectlistSize; i++) {
        String objectName = objectlist.get(i);
        CompletionData completionData = completionTable.get(objectName);
        String objectType = completionData.getObjectType();

        // Get the configurable behaviour for this type and the command
        ArrayList<LifecycleServices.StrategyOptions> options = LifecycleServices.getStrategyOptions(context, operation, objectType, COMPLETION_PROPERTIES);

        if (null != options && options.size() > 0) {
          int optionsSize = options.size();

          // cache the value read to prevent costly extra attribute read
          HashMap<String, String> attribute_cache = new HashMap<String, String>();

          for (int j = 0; j < optionsSize; j++) {
            LifecycleServices.StrategyOptions curOptions = options.get(j);
            // Get the Attribute value on the object to check validity Filter
            DomainObject domainObject = new DomainObject(objectName);
            if (null != curOptions.currentFilter && !curOptions.currentFilter.trim().isEmpty()) {
              // The filter has the form attribute=value. items[0] names the attribute and items[1]
              // is the value it must equal for the option to apply.
              String[] items = curOptions.currentFilter.split("\\=");
              String attributeValue = "";
              if (attribute_cache.containsKey(items[0])) {
                attributeValue = attribute_cache.get(items[0]);
              } else {
                try {

                  attributeValue = completionData.getObjectValue(items[0]);
                  if (null == attributeValue) {
                    attributeValue = getAttributeValue(context, objectName, items[0]);
                  }

                } catch (Exception e) {
                }
                attribute_cache.put(items[0], attributeValue);
              }

              // Depending of the condition of the filter the expand can be started or not
              if (!attributeValue.equals(items[1]))
                continue;
            }

            // A block applies only to objects the caller supplied (origin "input"). Objects added
            // by completion fall to the expand branch instead. A block does not stop the remaining
            // options.
            if (curOptions.block && completionData.getObjectOrigin().equalsIgnoreCase("input")) {
              // Error, the child said BLOCK
              optionsBlockStatus++;
              completionData.setValidForCommand(false);
              completionData.setValidForCommandMessage(errorMessage);
              completionTable.put(objectName, completionData);

            } else {
              // an option whose activation variable is not set stops the remaining options
              if (!curOptions.activationVariable.isEmpty() && (null == getEnvVariableValue(context, curOptions.activationVariable))) {
                break;
              }

              String parentObject = null;
              String childObject = null;
              if (false == domainObject.isOpen())
                domainObject.open(context);

              Map<String, ?> params = LifecycleServices.expand(context, curOptions.relType, curOptions.busType, domainObject,
                  (short) curOptions.depth, curOptions.busWhere, curOptions.relWhere, false, curOptions.direction, curOptions.busReturnObjectType);

              if (null != params && params.size() > 0) {
                ArrayList<ArrayList<String>> relIdList = null;
                if (params.containsKey("rel")) {
                  relIdList = (ArrayList<ArrayList<String>>) params.get("rel");
                  // fillCompletionTable gets objectOrder by value, so the running order is
                  // advanced here by the entries actually added. For example, 3 rows of which 1
                  // was already present add 2.
                  int sizeBeforeRel = completionTable.size();
                  if (fillCompletionTable(context, completionObject, objectName, relIdList, completionTable, objectOrderGroup, objectOrder)) {
                    dataCount++;
                  }
                  objectOrder += completionTable.size() - sizeBeforeRel;
                }

                if (params.containsKey("bus")) {
                  relIdList = (ArrayList<ArrayList<String>>) params.get("bus");
                  int sizeBeforeBus = completionTable.size();
                  if (fillCompletionTable(context, completionObject, objectName, relIdList, completionTable, objectOrderGroup, objectOrder)) {
                    dataCount++;
                  }
                  objectOrder += completionTable.size() - sizeBeforeBus;

                }
              }
            }
          }
          // there is no option
        } else {
          // An object with no options counts as data, so it can turn a blocked run into partial
          // instead of failure.
          dataCount++;
        }
      }

      // State management based on DataCount and beahvior option count fill and set the message accordingly to selected Beaviour Option
      if (optionsBlockStatus == 0) {
        // Management of Good case
        jsonRetour.put("result", "success");
      } else {
        // Management of other cases
        if (dataCount > 0 && optionsBlockStatus > 0) {
          // No need to change anything on the message
          jsonRetour.put("result", "partial");
        } else {
          // Reached only when something was blocked and nothing was expanded or left without
          // options.
          jsonRetour.put("result", "failure");
          jsonRetour.put("message", errorMessage);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return jsonRetour.toString();
  }

  /**
   * Prints the selectable with '|' as the dump separator and reads only the first line. A value
   * containing '|' (several values, e.g. A|B) gives "".
   */
  private String getAttributeValue(Context context, String busId, String attributeName) throws MatrixException {
    String value = "";
    String delimiter = "|";
    String regex_delimiter = "\\|";
    MQLCommand mqlCommand = new MQLCommand();
    mqlCommand.open(context);
    String str_mql = "print bus $1 select $2 dump $3";
    String[] tab_mql = { busId, attributeName, delimiter };
    mqlCommand.executeCommand(context, str_mql, tab_mql);
    String result = mqlCommand.getResult().trim();
    mqlCommand.close(context);

    String[] tab1 = result.split("\n");
    if (tab1.length > 0) {
      String item = tab1[0];
      if (!item.trim().isEmpty()) {
        String[] tab2 = item.trim().split(regex_delimiter);
        if (tab2.length == 1) {
          value = tab2[0];
        }
      }
    }

    return value;
  }

  /**
   * Nothing to undo or check after the operation; always reports success.
   */
  @Override
  public String Postprocess(Context context,
                            String operation,
                            boolean isSearchable,
                            CompletionObject completionObject) {
    JSONObject jsonRetour = new JSONObject();

    try {
      jsonRetour.put("result", "success");
    } catch (MatrixException e) {

      e.printStackTrace();
      return null;
    }
    return jsonRetour.toString();
  }


  /**
   * Accepts every type; filtering is done by the strategy options instead.
   */
  @Override
  public boolean isValidType(Context context, String type) {
    return true;
  }

  /**
   * Fill the CompletionTable with data.
   *
   * @param context the context
   * @param completionObject the completionObject use by completion to store its data
   * @param sourceName the source object name
   * @param objectlist the list of object to add to completionTable
   * @param completionTable the completionTable to fill
   * @param objectOrderGroup the starting orderGroup for completionData
   * @param objectOrder the starting order for completionData
   * @return true if successful
   * @throws Exception any exception thrown
   */
  private boolean fillCompletionTable(Context context, CompletionObject completionObject, String sourceName, ArrayList<ArrayList<String>> objectlist, Hashtable<String, CompletionData> completionTable,
      int objectOrderGroup, int objectOrder)
      throws Exception {

    // A null or empty list returns false, so the caller does not count it in dataCount.
    if (null == objectlist) {
      return false;
    }

    if (0 == objectlist.size()) {
      return false;
    }

    if (null == completionTable) {
      return false;
    }

    for (ArrayList<String> param : objectlist) {

      // Add the Object (relid) to the completionTable as Bus id could not be added directly
      String localName = param.get(0);

      // Check if Name is existing (merge of path) or Create an CompletionData for it
      if (completionTable.containsKey(localName)) {
        // An id reached along another path keeps its order and origin and only gains a source, so
        // it uses up no order number.
        CompletionData completionData = completionTable.get(localName);
        ArrayList<String> sources = completionData.getObjectSource();
        if (null == sources) {
          sources = new ArrayList<String>();
          completionData.setObjectSource(sources);
        }
        sources.add(sourceName);
      } else {
        CompletionData completionData = new CompletionData();

        completionData.setObjectOrigin("Completion");
        completionData.setObjectSource(new ArrayList<String>(Arrays.asList(sourceName)));
        String objectType = param.get(1);
        completionData.setObjectType(objectType);

        objectOrder++;
        completionData.setObjectOrder(objectOrder);
        completionData.setObjectOrderGroup(objectOrderGroup);

        completionTable.put(localName, completionData);
      }
    }

    return true;
  }


  /**
   * Get a system variable using "mql print expr ..."
   */
  public static String getEnvVariable(Context context, String variableName) {
    String stringValue = null;
    try {
      // "list expr" is checked first so "print expr" runs only for an existing expression. Errors
      // are printed and give null.
      String exprCheck = MqlUtil.mqlCommand(context, "list expr $1", new String[] { variableName });
      if (exprCheck != null && exprCheck.length() > 0) {
        stringValue = MqlUtil.mqlCommand(context, "print expr $1 select value dump", new String[] { variableName });
      }

    } catch (FrameworkException e) {
      e.printStackTrace();
    }

    return stringValue;
  }


  /**
   * check if store expression is available.
   * if not available return the expression available system environment
   * This check is made to allow the execution of the command line tools
   * by the command lines interface in ODT
   *
   * @param context The user context
   * @param envVariableName The name of the system environment variable
   * @return the value a the store expression (context) if exist, if not exist return the expression available system environment, null if not exist
   */
  private static String getEnvVariableValue(Context context, String envVariableName) {
    // The store expression takes precedence. A null or empty value falls back to the OS
    // environment. Under ODT batch mode with that log name, the result is forced to "1" whatever
    // variable was asked for.
    String stringValue = null;
    if (context != null)
      stringValue = getEnvVariable(context, envVariableName);
    if ((stringValue == null) || (stringValue.isEmpty())) {
      stringValue = System.getenv(envVariableName);
      // ADL_ODT_IN tells whether the code runs under ODT batch mode
      String adlOdtIn = System.getenv("ADL_ODT_IN");
      if (adlOdtIn != null && adlOdtIn.length() > 0) {
        String logName = System.getenv("ODT_LOG_NAME");
        if (null != logName && logName.equalsIgnoreCase("ENOChangeOwnershipTST_DISABLE_INSTANCE_HANDLING")) {
          stringValue = "1";
        }
      }
    }

    return stringValue;
  }

  /**
   * Tell whether instance handling is enabled.
   *
   * @param context The user context
   * @param envVariableName The name of the store / system environment variable
   * @return false if the variable is set to "1", else true
   */
  private boolean InstanceHandlingIsEnabled(Context context, String envVariableName) {
    // A value other than "0" or "1" leaves instance handling enabled.
    boolean enaled = true;

    String envVariableValue = getEnvVariableValue(context, envVariableName);
    if (null == envVariableValue) {
      enaled = true; // no environment variable specified ==> enable
    } else {
      if ("1".equals(envVariableValue) == true) {
        enaled = false;
      } else if ("0".equals(envVariableValue) == true) {
        enaled = true;
      }
    }

    return enaled;
  }

}
