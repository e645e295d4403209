/*
 * Runs in the background to turn a transaction history text into lifecycle events for each
 * business object it names. run resolves two service base URLs, then parseHistoryLog splits the
 * history by object through TransactionTriggerUtil.parseHistory and reads each object's id, type
 * and policy. It merges the event and excluded-policy filters from the arguments with per-type
 * settings and hands each object to the parser built by ObjectEventParserFactory. The
 * event-publishing URL is static and shared by every instance, while the URL from get3DSpaceURL is
 * held per instance. The Context passed in is shut down when run ends, whether or not processing
 * succeeded.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleEventProcessingRunnable implements Runnable {
	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleEventProcessing");
	private String _baseURL3DSpace = null;
	private static String _baseURLEPS = null;
    Context         _context        = null;
    String[]        _args           = null;
    
    /**
     * Regex character class, so the pipe is split on literally; a bare "|" would be read as an
     * empty alternation and split between every character.
     */
    private static final String SPLIT_PIPE          =   "[|]";
    private static final String UNDERSCORE          =   "_";
    private static final String ALL                 =   "ALL";
    private static final String DOT_EVENTS          =   ".Events";
    private static final String DOT_EXCLUDE         =   ".ExcludePolicies";
    
    private static final StringList OBJECT_SELECTS = new StringList(new String[] {
    	"logicalid", "physicalid", "type", "policy", "attribute[PLMReference.V_DerivedFrom]"
    });
    
    /**
     * Expects a Context and a String array; if a cast fails the error is only logged and the
     * fields stay null, so run later fails inside its own catch.
     */
    public LifecycleEventProcessingRunnable(Object objContent , Object objArgs) {
    	_log.entry(new Object[]{this.getClass().getName(), "LifecycleEventProcessing"});
        try{
            this._context = (Context) objContent;
            this._args    = (String[]) objArgs;            
        }
        catch (Exception ex) {
        	_log.info("ERROR => Exception in LifecycleEventProcessingRunnable");
        	_log.throwing(ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Resolves the URLs first and parses only when both are usable; exceptions are logged rather
     * than rethrown, so a failing run ends without reaching the thread that executes it.
     */
    public void run() {
    	_log.entry(new Object[]{this.getClass().getName(),"LifecycleEventProcessingRunnable::run"});
    	long timeA = System.currentTimeMillis();
        try {     		
    		if(_baseURL3DSpace == null) {
    			_baseURL3DSpace = CAAWebServicesUtil.get3DSpaceURL(_context);
    		}
    		// Looked up only while the shared field is empty; a blank tenant is replaced by
    		// empty_tenant so the service lookup always gets a non-empty name.
    		if (UIUtil.isNullOrEmpty(_baseURLEPS)) {
    			_log.info("LifecycleEventProcessingRunnable :Fetch EPS Base URL for first time");
    			String tenantStr = _context.getTenant();
    			// To handle tenant='' case and regard appropriate as tenant
    			if (null == tenantStr || tenantStr.trim().isEmpty()) {
    				tenantStr = "empty_tenant";
				}
    			_baseURLEPS = CAAWebServicesUtil.getServiceBaseURL(tenantStr, "eventpublishing");
    			_log.info("LifecycleEventProcessingRunnable :Fetched EPS Base URL:" + _baseURLEPS);
    		}
    		
			//---- Parse the transaction history and send the events
    		if( (_baseURL3DSpace != null) && UIUtil.isNotNullAndNotEmpty(_baseURLEPS) ) {
    			// The value dummy_url is not kept, so the next run looks the URL up again, but
    			// this run still goes on to parse the history.
    			if(_baseURLEPS.equalsIgnoreCase("dummy_url"))
    				_baseURLEPS = null;
    			parseHistoryLog( _context );
    		}
        } catch (Exception exception) {
        	_log.info("ERROR => Exception in LifecycleEventProcessingRunnable::run");
        	_log.throwing(exception);
			exception.printStackTrace();
        } finally {
        	_log.info("<=========== LifecycleEventProcessingRunnableTotal Run Thread Time : "+(System.currentTimeMillis() - timeA)+" ms");
        	try{
                _context.shutdown();
            } catch (Exception exc) {
            	_log.info("ERROR => Context shutdown failed in LifecycleEventProcessingRunnable::run");
            	_log.throwing(exc);
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Needs at least two arguments; with only one, nothing is parsed. Exceptions are logged and
     * rethrown to run.
     */
    private HashMap parseHistoryLog( Context context ) throws Exception {
    	_log.entry(new Object[]{this.getClass().getName(), "parseHistoryLog"});
        HashMap parsedLogMap = new HashMap();
        try{		
		  //args[0] - Transaction History - data
		  //args[1] - Events to Check = "prompted| Event to check"
		  //args[2] - Exclude Policies = "Policy to exclude | Other policy to exclude | Aother policy to exclide"
        	
        	StringList eventsToCheck = new StringList();
			// ALL is the default filter, replaced only when args[1] is non-empty; for example
			// "promote|demote" gives [promote, demote].
			eventsToCheck.add(ALL);			
			if(_args.length > 1){
				if(_args[1].length() > 0) {
					eventsToCheck.removeAllElements();
					eventsToCheck.addAll(_args[1].split(SPLIT_PIPE));
				}
				_log.debug("eventsToCheck="+eventsToCheck);
				
				StringList policiesToExclude = new StringList();
				
				if(_args.length > 2)
					policiesToExclude.addAll(_args[2].split(SPLIT_PIPE));
				
				if(UIUtil.isNotNullAndNotEmpty(_args[0])){
					_log.debug("vvvvvvvvvvvvvvvvvvvvvvvvvvvASYNCvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
					_log.debug("" + _args[0]);
					_log.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^ASYNC^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
									
					long timeA = System.currentTimeMillis();
					HashMap transactionMap = TransactionTriggerUtil.parseHistory(context, _args[0]);
					// Drops the reference to the argument array, raw history text included, once
					// it has been parsed.
					_args = null;
					_log.info("########EVENT PCS: Transaction Log Parser time (ms): "+(System.currentTimeMillis() - timeA));
					
					// parseHistory stores its result under a null key when the text has no id=
					// entry, so such a history yields no events at all.
					if (!transactionMap.containsKey(null))
					{
						Set transKeySetBOEvents = transactionMap.keySet();
						for(Iterator transKeyIterBO = transKeySetBOEvents.iterator(); transKeyIterBO.hasNext();)
						{
							String keyStr = (String) transKeyIterBO.next();
							_log.debug("keyStr = {}" , keyStr);
							StringList eventList = (StringList)transactionMap.get(keyStr);
							
							if (eventList != null){
								// Keys have the form id_class, for example "A1_businessobject", so
								// part 0 is the object id and part 1 the class; only business
								// objects are processed.
								String[] keyParts = keyStr.split(UNDERSCORE);
								String objClass = keyParts[1];
							
								if ("businessobject".equals(objClass)){
									String objectId = keyParts[0];
									
									timeA = System.currentTimeMillis();
									BusinessObjectWithSelectList boSelectList = BusinessObject.getSelectBusinessObjectData(	context,
											new String[] { objectId }, OBJECT_SELECTS,
											false);
									
									BusinessObjectWithSelect bows = (BusinessObjectWithSelect)boSelectList.firstElement();
									_log.info("########EVENT PCS: getSelectBusinessObjectData time (ms): "+(System.currentTimeMillis() - timeA));									
									
									_log.debug("key value = {}" , keyStr);
									StringList events = (StringList)transactionMap.get(keyStr);									
									
									String objectType =  bows.getSelectData("type");
									
									String eventsFromResourceBundle = "";
									String eventsName	= objectType + DOT_EVENTS;
									StringList objectEventsToCheck = new StringList();
									objectEventsToCheck.addAll(eventsToCheck);
									// Settings key <type>.Events; a result that is empty or equal
									// to the key itself counts as unset, otherwise it replaces the
									// args[1] filter entirely, e.g. Part.Events = promote gives
									// [promote] for Part objects even when args[1] named other
									// events.
									eventsFromResourceBundle = EnoviaResourceBundle.getProperty(context, "emxENOLifecycleEventSettings", context.getLocale(),eventsName).trim();
									if(eventsFromResourceBundle != null && !eventsFromResourceBundle.isEmpty() && !eventsName.equals(eventsFromResourceBundle)){
										objectEventsToCheck.removeAllElements();
										objectEventsToCheck.addAll(eventsFromResourceBundle.split(SPLIT_PIPE));
									}
									
									String excludePoliciesFromResourceBundle = "";
									String excludeName	= objectType + DOT_EXCLUDE;
									StringList objectPoliciesToExclude = new StringList();
									objectPoliciesToExclude.addAll(policiesToExclude);
									// Excluded policies, unlike events, are added to those from
									// args[2]: args[2] "P1|P2" and <type>.ExcludePolicies "P3"
									// give [P1, P2, P3].
									excludePoliciesFromResourceBundle = EnoviaResourceBundle.getProperty(context, "emxENOLifecycleEventSettings", context.getLocale(),excludeName).trim();
									if(excludePoliciesFromResourceBundle != null && !excludePoliciesFromResourceBundle.isEmpty() && !excludeName.equals(excludePoliciesFromResourceBundle)){
										objectPoliciesToExclude.addAll(excludePoliciesFromResourceBundle.split(SPLIT_PIPE));
									}
									sendEventsPerObject(context, bows, events,objectEventsToCheck, objectPoliciesToExclude);
								}
							}
						}
					}
				}
			}            
        } catch (Exception exception) {
        	_log.info("<=== ParseEvents End: ERROR => Exception in ParseHistory");
        	_log.throwing(exception);
            exception.printStackTrace();
            throw exception;
        }
        return parsedLogMap;
    }	

    /**
     * A new parser is built for each object and receives the base URL from get3DSpaceURL; the
     * event-publishing URL is not passed here.
     */
    private void sendEventsPerObject(Context context, BusinessObjectWithSelect bows,	StringList events, StringList eventsToCheck, 
    								   StringList policiesToExclude) throws Exception {
    	_log.entry(new Object[]{this.getClass().getName(), "sendEventsPerObject"});
    	IObjectEventParserFactory objectEventParserFactory = new ObjectEventParserFactory(context);
    	IObjectEventParser objectEventParser = objectEventParserFactory.create();
    	objectEventParser.sendEventsPerObject(context, bows, events, eventsToCheck, policiesToExclude, _baseURL3DSpace);
    }
}
