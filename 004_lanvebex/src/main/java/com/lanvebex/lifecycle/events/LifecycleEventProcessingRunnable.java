/*
 * Runs as a background task that takes a database context and string arguments, parses a
 * transaction history log and sends lifecycle events for each business object it names. run
 * resolves the 3DSpace base URL and then calls parseHistoryLog, which builds the event and
 * excluded-policy lists from the arguments and refines them per object type from the
 * emxENOLifecycleEventSettings bundle. For each object, parseHistoryLog calls sendEventsPerObject,
 * which delegates to a parser from ObjectEventParserFactory. The arguments are the history log,
 * optional pipe-separated events and optional pipe-separated excluded policies. run shuts down the
 * context when it ends, whatever the outcome.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleEventProcessingRunnable  implements Runnable
{
	private static final XLogger _log 	       = XLoggerFactory.getXLogger("LifecycleEventProcessing");

    /**
     * Resolved lazily in run and reused; while it stays null no events are processed.
     */
    private String _baseURL3DSpace              = null;

    Context        _context		               = null;
    String[]       _args			           = null;

	/**
	 * Character class because a bare pipe is regex alternation; "A|B|C" splits into [A, B, C].
	 */
	private static final String SPLIT_PIPE         = "[|]";
    /**
     * History keys have the form "<id>_<kind>", and only index 1 is checked for the kind.
     */
    private static final String UNDERSCORE         = "_";
    private static final String ALL                = "ALL";
    /**
     * Suffixes appended to the object's type name to build property keys, e.g. type Part gives
     * "Part.Events" and "Part.ExcludePolicies".
     */
    private static final String DOT_EVENTS         = ".Events";
    private static final String DOT_EXCLUDE        = ".ExcludePolicies";

    /**
     * Selects fetched for each affected business object
     */
    private static final StringList OBJECT_SELECTS = new StringList(new String[]{
            "logicalid",
            "physicalid",
            "type",
            "policy",
            "attribute[PLMReference.V_DerivedFrom]"
             });

    //--------------------------------------------------------------------
    // Constructor taking the context and the string arguments
    //--------------------------------------------------------------------
	public LifecycleEventProcessingRunnable(Object iContext, Object iArgs)
	{
		_log.entry(getClass().getName(), "LifecycleEventProcessing");
		try
        {
            // If a cast fails, the exception is logged rather than thrown, and the failing field
            // and any later one stay null.
            _context = (Context) iContext;
            _args    = (String[]) iArgs;
        }
        catch (Exception e)
        {
            _log.info("ERROR => Exception in LifecycleEventProcessingRunnable");
            _log.throwing(e);
            e.printStackTrace();
        }
	}

	@Override
	public void run()
	{
		_log.entry(getClass().getName(), "LifecycleEventProcessingRunnable::run");
		final long iStartTime = System.currentTimeMillis();

        try
        {
            // Looked up only once per instance, on the first run.
            if (_baseURL3DSpace == null) {
                _baseURL3DSpace        = CAAWebServicesUtil.get3DSpaceURL(_context);
            }

            // When no URL can be resolved, parsing is skipped but the context is still shut down
            // below.
            if (_baseURL3DSpace != null) {
                parseHistoryLog(_context);
            }
        }
        catch (Exception e)
        {
            _log.info("ERROR => Exception in LifecycleEventProcessingRunnable::run");
            _log.throwing(e);
            e.printStackTrace();
        }
        finally
        {
            _log.info("<=========== LifecycleEventProcessingRunnableTotal Run Thread Time : " + (System.currentTimeMillis()-iStartTime) + " ms");

            // Shutdown has its own try so a failure here is logged and never escapes run.
            try {
                _context.shutdown();
            } catch (Exception e) {
                _log.info("ERROR => Context shutdown failed in LifecycleEventProcessingRunnable::run");
                _log.throwing(e);
                e.printStackTrace();
            }
        }

    }

    /*
     * Parses the transaction history passed as first argument and sends
     * the events of each affected business object
     */
    private HashMap parseHistoryLog(Context ctx)
            throws Exception {
        _log.entry(getClass().getName(), "parseHistoryLog");

        HashMap    parsedEvents    = new HashMap();

        try {
            StringList eventsToProcess = new StringList();
            // Default list, used when no event argument is given or the given one is empty.
            eventsToProcess.add(ALL);   // Add by default

            // With a single argument, the whole body is skipped and nothing is sent.
            if (_args.length>1) {
                // if argument for events is passed, override the default with the passes list
                if (_args[1].length()>0) {
                    // "Created|Promoted" replaces [ALL] with [Created, Promoted]; an empty second
                    // argument keeps [ALL].
                    eventsToProcess.removeAllElements();
                    eventsToProcess.addAll(_args[1].split(SPLIT_PIPE));
                }
                _log.debug("eventsToCheck=" + eventsToProcess);

                StringList excludePolicies = new StringList();
                // The third argument is optional; without it the global exclude list stays empty.
                if (_args.length>2) {
                    //We have exclude policies as the third passed in argument
                    excludePolicies.addAll(_args[2].split(SPLIT_PIPE));
                }

                // An empty or null history log sends nothing.
                if (UIUtil.isNotNullAndNotEmpty(_args[0])) {
                    _log.debug("vvvvvvvvvvvvvvvvvvvvvvvvvvvASYNCvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                    _log.debug("" + _args[0]);
                    _log.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^ASYNC^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

                    long start = System.currentTimeMillis();
                    HashMap historyEvents = TransactionTriggerUtil.parseHistory(ctx, _args[0]);
                    // Frees the argument strings once parsed; _args must not be read after this
                    // point.
                    _args = null; // Clean up
                    _log.info("########EVENT PCS: Transaction Log Parser time (ms): " + (System.currentTimeMillis()-start));

                    // A null key anywhere in the parsed map skips every entry.
                    if (!historyEvents.containsKey(null)) {

                        for (String keyStr : (Set<String>) historyEvents.keySet()) {
                            _log.debug("keyStr = {}", keyStr);
                            StringList value = (StringList) historyEvents.get(keyStr);
                            if (value == null)
                                continue;

                            // A key with no underscore yields one element, so index 1 throws, and
                            // the catch below logs and rethrows it.
                            String[] keyStrings = keyStr.split(UNDERSCORE);
                            if ("businessobject".equals(keyStrings[1])) {
                                // we have a BO so get its selectables
                                String objectId = keyStrings[0];
                                long selectStart=System.currentTimeMillis();
                                // One query per object key; a single id is passed, so the first
                                // element is that object's select data.
                                BusinessObjectWithSelect objSelect = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(ctx,
                                        new String[]{objectId}, OBJECT_SELECTS, false).firstElement();
                                _log.info("########EVENT PCS: getSelectBusinessObjectData time (ms): " + (System.currentTimeMillis() - selectStart));


                                // --------------------------------------------------------------------
                                // <type>.Events properties
                                // <type>.ExcludePolicies properties
                                // --------------------------------------------------------------------
                                _log.debug("key value = {}", keyStr);
                                StringList eventList = (StringList)historyEvents.get(keyStr);
                                String _type         = null;
                                String propertyName  = null;
                                String propertyValue = null;

                                _type             = objSelect.getSelectData("type");
                                propertyName      = _type + DOT_EVENTS;
                                // A lookup that returns the key itself, or a blank value, counts
                                // as unset and keeps the global list.
                                propertyValue     = EnoviaResourceBundle.getProperty(ctx, "emxENOLifecycleEventSettings", ctx.getLocale(), propertyName).trim();
                                // Shares the global list by reference; it is only replaced, never
                                // changed, so other objects are unaffected.
                                StringList objEventsToProcess = eventsToProcess;
                                if (propertyValue!=null && !propertyValue.isEmpty() && !propertyName.equals(propertyValue)) {
                                    objEventsToProcess = new StringList();
                                    objEventsToProcess.addAll(propertyValue.split(SPLIT_PIPE));
                                }

                                propertyName      = _type + DOT_EXCLUDE;
                                propertyValue     = EnoviaResourceBundle.getProperty(ctx, "emxENOLifecycleEventSettings", ctx.getLocale(), propertyName).trim();
                                // Per-type exclusions add to the global ones: global [P1] with
                                // "P2|P3" gives [P1, P2, P3], built in a new list so later objects
                                // still start from [P1].
                                StringList objExcludePolicies = excludePolicies;
                                if (propertyValue!=null && !propertyValue.isEmpty() && !propertyName.equals(propertyValue)) {
                                    objExcludePolicies = new StringList();
                                    objExcludePolicies.addAll(excludePolicies);
                                    objExcludePolicies.addAll(propertyValue.split(SPLIT_PIPE));
                                }

                                sendEventsPerObject(ctx, objSelect, eventList, objEventsToProcess, objExcludePolicies);
                            } // End if BO

                        } // End for -  END EVENT LOOP
                    }
                }
            }

        } catch (Exception e) {

            _log.info("<=== ParseEvents End: ERROR => Exception in ParseHistory");
            _log.throwing(e);
            e.printStackTrace();
            // Rethrown after logging, so the catch in run logs the same failure again.
            throw e;

        }

        return parsedEvents;
    }

    // -------------------------------------------------------------------------------
    // entry method that send events to affected object
    // -------------------------------------------------------------------------------
    private void sendEventsPerObject(Context       ctx
            , BusinessObjectWithSelect             objSelect
            , StringList                           eventList
            , StringList                           eventsToProcess
            , StringList                           excludePolicies
    )
            throws Exception {
        _log.entry(getClass().getName(), "sendEventsPerObject");

        // Builds a new parser for each object and passes the cached base URL with the per-object
        // lists.
        new ObjectEventParserFactory(ctx).create().sendEventsPerObject(ctx,objSelect,eventList,eventsToProcess,excludePolicies,_baseURL3DSpace);
    }

}
