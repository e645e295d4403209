/*
 * Turns a transaction history string into lifecycle event messages. run first calls ParseHistory,
 * which reduces the history to a map from business-object ID to a StringList of tokens, each
 * either "created" or "StatusChanged|<state>". run then calls SendEvents, which opens each object
 * and sends one message per token through MessageConnector. Both steps use the context and
 * arguments captured by the constructor, and the context is shut down only after both succeed.
 * Creations that turn out to be major or minor revisions are dropped during parsing.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.message.MessageConnector;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Parses a transaction history string and sends lifecycle event messages
 * (created, status changed) through the MessageConnector.
 */
public class LifecycleEventProcessingRunnable implements Runnable {

	
    private static final XLogger _log =  XLoggerFactory.getXLogger("LifecycleEventProcessing");
	
	/**
	 * History entry types recognised by ParseHistory; entries of any other type are ignored.
	 */
	private static final String CREATE = "create";
	private static final String PROMOTE = "promote";
	/**
	 * CREATED and STATUS_CHANGED make up the tokens that ParseHistory hands to SendEvents.
	 */
	private static final String CREATED = "created";
	private static final String CHANGENAME = "change name";
	private static final String STATUS_CHANGED = "StatusChanged";
	private static final String STATE = "State";
	private static final String PHYSICALID = "physicalid";
	/**
	 * Keys and values for the JSON objects built in SendEvents.
	 */
	private static final String SOURCE = "source";
	private static final String TYPE = "type";
	private static final String IDENTIFIER = "identifier";
	private static final String ATTYPE = "@type";
	private static final String XSSTRING = "xs:String";
	private static final String VALUE = "Value";
	
	/**
	 * Markers used to cut substrings out of a history entry's text.
	 */
	private static final String NEWLINE = "\n";
	private static final String DOUBLESPACE = "  ";
	private static final String STATECOLON = "state: ";
	private static final String FROMCOLON = "from: ";
	private static final String NAME = "name: ";
	private static final String WAS = "was: ";
	private static final String MAJORREVISIONED = "majorrevisioned";
	private static final String REVISION = "revision";
	private final boolean enablePCSReading=true;
	/*
	 * Parameter to hold the context object
	 */
    Context context = null;
    
    /*
     *  Parameter to hold the argv string array
     */
    String[] Args = null;

    /**
     *  Constructor for the Runnable class.
     */  
    public LifecycleEventProcessingRunnable(Object contextObject, Object argsObject) {
    	_log.entry( getClass().getName(), "LifecycleEventProcessing");
    	// A failed cast is caught and logged and leaves the field null. run then fails inside
    	// ParseHistory and only logs the error.
    	try {
    		context = (Context)contextObject;
    		Args = (String [])argsObject;
    	} catch (Exception e) {
    		_log.info("ERROR => Exception in LifecycleEventProcessingRunnable");
            _log.throwing(e);
            e.printStackTrace();
    	}
    }
    		
    /**
     * Runnable method that will be called by the Runnable class once it starts execution
     */
	@Override
	public void run() {

		_log.entry( getClass().getName(), "LifecycleEventProcessingRunnable::run");
		try {
			_log.info("===========> LifecycleEventProcessingRunnable::run");
			
		   	// Parsing must finish before sending, because SendEvents only reads the map that
		   	// ParseHistory builds.
		   	HashMap objectsWithEvents = this.ParseHistory(context, Args);
	    	this.SendEvents(context, objectsWithEvents);
	    	    
	    	// Reached only when both steps succeed; an exception skips the shutdown and is logged,
	    	// not rethrown.
	    	context.shutdown();
	    	_log.info("<=========== LifecycleEventProcessingRunnable::run ");
		} catch (Exception e) {
			_log.info("ERROR => Exception in LifecycleEventProcessingRunnable::run");
            _log.throwing(e);
            e.printStackTrace();
		}
	}

	/***
     * Parses the history string (first argument) and collects, per business object id,
     * the lifecycle events to send ("created" and "StatusChanged|state").
	 * @param context the context
	 * @param Args arguments, the first one being the transaction history
     * @return map of object id to a StringList of events
     * @throws Exception
     */
    
    private HashMap ParseHistory(Context context, String[] Args) throws Exception {
    	_log.entry( getClass().getName(), "ParseHistory");
        HashMap rowHashMap = new HashMap();
        try {
            HashMap returnHashMap = new HashMap();
            _log.info("===========> ParseEvents Start");
            // Args must be non-null and have at least one element, because Args[0] is read below
            // without a length check.
            _log.info("Arguments Length="+Args.length);
            _log.info("Argument===" + Arrays.toString(Args));
            
            _log.debug("***********sendLifecycleEvents***********");
            //Get the String from the first argument
            String historyString = Args[0];
            
            // A null or empty history skips all parsing and returns an empty map.
            if (UIUtil.isNotNullAndNotEmpty(historyString))
            {
                _log.debug("Transaction History = {}", historyString);	
                // Keys are read below as the object ID before an underscore and the kind after it.
                // Values are history entries joined by '|'.
                HashMap valueMap = TransactionTriggerUtil.parseHistory(context, historyString);
                _log.debug("#################################################");
                // A null key anywhere in the parsed map causes the whole history to be skipped.
                if(!valueMap.containsKey(null)) {
                	
                	for(Object key : valueMap.keySet()) {
                		String objValues = (String)valueMap.get(key);
                		
                		if(objValues != null ) {
                			
                			// A key with no underscore makes keys[1] throw, which aborts the whole
                			// parse through the catch below.
                			String[] keys = key.toString().split("_");
                		
                			// Only business-object entries are handled; other kinds are skipped.
                			if("businessobject".equals(keys[1])) {
                				String oId = keys[0];
                				String[] values = objValues.split("[|]");
                				StringList eventValues = new StringList(values);
                				// isCreated is reset for each object and becomes true only when
                				// this pass adds the created token. A later change name entry of
                				// the same object can then undo that token.
                				boolean isCreated = false;
                				for(Iterator iter = eventValues.iterator(); iter.hasNext();) {
                					String eventString = (String) iter.next();
                					_log.debug("historyEntry = {}", eventString);	
                					// events[0] is the entry type; for promote, events[2] holds
                					// the state text.
                					String[] events = eventString.split("[_]");
                					String eventType = events[0];
                					_log.debug("event type = {}", eventType);
                					
                					//if the event is created, workout how to deal with MajorRevise
                					
                					if(eventType.equals(CREATE)) {
                						// A create entry that mentions majorrevisioned breaks out
                						// of this object's entry loop. Its remaining entries are
                						// skipped, while tokens already added stay.
                						if (!eventString.contains(MAJORREVISIONED))
                						{
	                						int fromObjTxtIndex = eventString.lastIndexOf(FROMCOLON);
	                						String fromObject = null;
	                						int fromObjectLength = 0;
	                						
	                						if(fromObjTxtIndex > 0) {
	                							int fromObjNLIndex = eventString.indexOf(NEWLINE,fromObjTxtIndex);
	                							fromObject = eventString.substring((fromObjTxtIndex+FROMCOLON.length()),fromObjNLIndex);
	                							
	                							if(fromObject != null) {
	                								fromObject = fromObject.trim();
	                								fromObjectLength = fromObject.length();
	                								_log.debug("fromObject = {}", fromObject);
	                							}
	                						
	                						}
	                						
	                						_log.debug("fromObjectLength = {}", fromObjectLength);
	                						
											StringList eventValuesArray = null;
	                						// Gets the object's token list, creating and storing
	                						// an empty one on first use. Created is added only
	                						// once per object, so repeated create entries do not
	                						// produce repeated messages.
	                						if (!returnHashMap.containsKey(oId)) {
	                							eventValuesArray = new StringList();
	                							returnHashMap.put(oId, eventValuesArray);
	                						}
	                						
	                						if (eventValuesArray == null) {
	                							eventValuesArray = (StringList) returnHashMap.get(oId);
	                						}
	                						
	                						//Also need to maintain a flag for the create
	                						//need to know if this is the first time it is created, and not that of a revision
	                						if(!eventValuesArray.contains(CREATED)) {
	                							eventValuesArray.add(CREATED);
	                							isCreated = true;
	                						}
                						}
                						else
                						{
                							_log.debug("This is a MAJOR REVISE, ignoring this object");
                							break;
                						}
                					}else if(eventType.equals(PROMOTE)) {
                						
                						// A promote entry creates the object's map entry even when
                						// no state is recovered, so SendEvents can receive an
                						// empty list.
                						if (!returnHashMap.containsKey(oId)) {
	                						returnHashMap.put(oId, new StringList());
	                					}
	                					
	                					StringList eventValuesArray = (StringList) returnHashMap.get(oId);
	                					
	                					String finalState =null;
	                					
	                					// Only an entry with exactly two underscores yields a
	                					// state. More underscores, for example inside the state
	                					// name, change the length and produce no token.
	                					if(events.length==3) {
	                						finalState = events[2];

	                						_log.debug("history entry [2] = {}", finalState);
	                						
	                						// If 'state: ' is absent, indexOf gives -1 and the cut
	                						// starts at index 6. Example: 'state: Frozen\nx'
	                						// becomes 'Frozen\nx', the newline at index 6 trims it
	                						// to 'Frozen', and the token is
	                						// 'StatusChanged|Frozen'.
	                						int stateStart = finalState.indexOf(STATECOLON) + STATECOLON.length();
	                							
	                						finalState = finalState.substring(stateStart);
	                						
	                						int stateEnd = finalState.indexOf(NEWLINE);
	                						if(stateEnd > 0) {
	                							finalState = finalState.substring(0,stateEnd);
	                						}
	                						
	                						// Anything after a double space is dropped too; each
	                						// cut happens only when its marker is found past index
	                						// 0.
	                						int doubleSpaceAfter = finalState.indexOf(DOUBLESPACE);
	                						if(doubleSpaceAfter > 0) {
	                							finalState = finalState.substring(0,doubleSpaceAfter);
	                						}
	                						
	                						_log.debug("final state string = {}", finalState);
	                						
	                					}
	                					
	                					if(finalState!=null) {
	                						//do not add the same StatusChanged event twice
	                						if( !eventValuesArray.contains(STATUS_CHANGED + "|" + finalState)) {
		                							eventValuesArray.add(STATUS_CHANGED + "|" + finalState);
	                						}
	                					}
	                					
	                					
                					}else if(eventType.equals(CHANGENAME)) {
                						
                						// Handled only after a create in this same pass, since
                						// only then is there a created token to reconsider.
                						if (isCreated) {
                							//Algorithm for change name:
                							//Change name triggers in the case of a minorrevision of an object, create in the case of a new object
                							_log.debug("Processing change name event");
                							// newName lies between 'name: ' and the next 'was: ',
                							// and oldName between that and the next 'revision'.
                							// Example: '... name: P-7 was: P-7 revision ...' gives
                							// 'P-7' for both, so the created token is removed.
                							int nameStart = eventString.indexOf(NAME) + NAME.length();
                							int wasStart = eventString.indexOf(WAS,nameStart);
                							String newName = eventString.substring(nameStart,wasStart);
                							newName = newName.trim();
                							int revisionStart = eventString.indexOf(REVISION,wasStart);
                							String oldName = eventString.substring(wasStart + WAS.length(), revisionStart);
                							oldName = oldName.trim();
                							_log.debug("newName = {}", newName);
                							_log.debug("oldName = {}", oldName);               							
                							//If the names match, this is a minorrevision, and not a new object, so remove the created event
                							if (newName.equals(oldName)) {
                								StringList eventValuesArray = (StringList) returnHashMap.get(oId);
                								//if it contains the created event, remove it
                								if  (eventValuesArray.contains(CREATED)) {
                									
                									_log.debug("Names match, this appears to be a minorrevision operation, so removing created event from list");
                									
                									eventValuesArray.remove(CREATED); 
                									// An object left with no tokens is dropped from the
                									// map so that SendEvents never opens it.
                									if (eventValuesArray.isEmpty()) {
                										returnHashMap.remove(oId);
                									}
                								}
                							}
                							
                						}
                						
                					}
                				}
                			}
                		}
                	}
                }
                
                _log.debug("#################################################");
            }
            rowHashMap = returnHashMap;
        } catch (Exception e) {
        	_log.info("<=== ParseEvents End: ERROR => Exception in ParseHistory");
            _log.throwing(e);
            e.printStackTrace();
            // Logged here and rethrown, so run also sees the failure.
            throw e;
        } 

        return rowHashMap;
    }
    
    
    

    /***
     * Sends the collected events of each object through the MessageConnector.
     */
    private void SendEvents(Context context, HashMap objectsWithEvents) throws Exception
    {
        try
        {
        	// MYAPPS_URL is read once and used for every source field of each message.
        	String baseUrl = PropertyUtil.getEnvironmentProperty(context,"MYAPPS_URL");
        	
        	_log.debug("#objects to send events for = {}", objectsWithEvents.keySet().size());
         
        	//loop over each object
        	for(Object objKey : objectsWithEvents.keySet()) {

        		// HashMap iteration gives no fixed order of objects; within one object, tokens go
        		// out in the order they were added.
        		StringList eventValuesArray = (StringList) objectsWithEvents.get(objKey);
            	if (eventValuesArray != null) {
            		
            		try {
            			
            			DomainObject dobj = new DomainObject((String)objKey);
	            		// Each object is opened once, before any of its tokens are sent.
	            		dobj.open(context);
	            		
	            		String policy = dobj.getPolicy(context).toString();
	            		
	            		_log.debug("---BO POLICY--> = {}", policy );
	     				_log.debug("---BO TYPE--> = {}", dobj.getTypeName() );
	     				
	     				_log.debug("---baseUrl--> = {}", baseUrl );
	     				
	            		// Details are read once per object; their physicalid appears in the debug
	            		// lines below.
	            		Map objMap = DomainObject.getObjectDetails(context, dobj.getObjectId(context));
	     				
	            		Iterator it = eventValuesArray.iterator();
	            		//loop over each event for the object
	            		while(it.hasNext()) {
	            			
		            		String eventString = (String) it.next();
		            		_log.debug("eventString = {}", eventString);	
		            		String event = null;
		            		// A created token sends a Created message that carries the object and
		            		// the base URL.
		            		if(eventString.contains(CREATED)) {
		            			event = CREATED;
		            			JsonObject eventSubject = Json.createObjectBuilder()
				     					.add(SOURCE, baseUrl)
				     					.add(TYPE, dobj.getTypeName())
				     					.add(IDENTIFIER, (String)objMap.get(PHYSICALID))
				     				.build();
		            			
		            			_log.debug("eventType = {}", event);
		            			_log.debug("eventSource = {}", baseUrl );
		     					_log.debug("subjectBO ID = {}", (String)objMap.get(PHYSICALID) );
		     					_log.debug("subjectSource = {}", baseUrl );
		     					
		     					MessageConnector.sendEventMessage( context, "Created", baseUrl, dobj, baseUrl);
	     					
	     					
		            		} 
		            	
		            		if(eventString.startsWith(STATUS_CHANGED)) {
		            			
		            			// Splitting 'StatusChanged|Frozen' on '|' puts 'Frozen' at index
		            			// 1. That becomes the Value of an xs:String JSON object, sent with
		            			// the predicate State.
		            			String[] statusMapString = eventString.split("\\|");
			     				JsonObject statusMap = Json.createObjectBuilder()
			     					.add(ATTYPE, XSSTRING)
			     					.add(VALUE, statusMapString[1])
			     				.build();
			     				event = STATUS_CHANGED;
			     				_log.debug("eventType = {}", event);
		            			_log.debug("eventSource = {}", baseUrl );
		     					_log.debug("subjectBO ID = {}", (String)objMap.get(PHYSICALID) );
		     					_log.debug("subjectSource = {}", baseUrl );
		     					_log.debug("objectSource = {}", baseUrl );
			     				_log.debug("objectMap = {}", statusMap);
			     				_log.debug("predicate = {}", STATE);
			     				
			     				MessageConnector.sendEventMessage(context, STATUS_CHANGED , baseUrl, dobj, baseUrl, statusMap, baseUrl, STATE);
		            		}
	            	}
	     				
            		} catch (FrameworkException e) {
	     				// A FrameworkException only prints a line and moves on to the next object.
	     				// Any other exception reaches the outer catch, where it is logged and
	     				// rethrown, ending the loop.
	     				System.out.println("***ERROR: failed to sendEventMessage");
            		}
            	}
            	
	     	}
        }
	     catch(Exception e)
	     {
	    	 _log.info("<=== SendEvents End: ERROR => Exception in SendEvents");
	         _log.throwing(e);
	         e.printStackTrace();
	         throw e;
	     }   	
    }
    
}
