/*
 * Turns the history entries of one business object into lifecycle events sent through
 * MessageConnector. sendEventsPerObject skips objects whose policy is excluded, then walks the
 * history list in order. Create entries become Created, duplicate, branch or revision events, and
 * promote, demote or change policy entries become statusChanged events that carry the new state
 * name. Whether a created object is a PLMEntity is looked up once per type and kept in a static
 * map shared by all parser instances. A failed send is logged and the walk moves on, while a
 * branch event or a sent major-revision event ends the walk.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.message.MessageConnector;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Iterator;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class DefaultObjectEventParser implements IObjectEventParser {
	
	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleEventProcessing");
	/**
	 * Built with a null configuration and reused for every JSON payload built in this class.
	 */
	private static final JsonBuilderFactory JSON_BUILDER_FACTORY = Json.createBuilderFactory(null);
	private Context _context;
	/**
	 * Maps a type name to whether objects of that type are kind of PLMEntity. It is static, so it
	 * lives as long as the class and is shared by every instance, and it is only read or filled
	 * inside the class-level lock in isTypeIRPCCashed.
	 */
	private static final HashMap<String, Boolean> mapTypeIsIRPC = new HashMap<>();
	

	public DefaultObjectEventParser(Context context) {
		_context = context;
	}
	/**
	 * Reads policy, physicalid, type, logicalid and attribute[PLMReference.V_DerivedFrom] from
	 * busInfo, so the caller must have selected those. Each history entry is split on '_' and its
	 * first part is taken as the event keyword. eventsToCheck holds names such as ALL, Created,
	 * versioned and statusChanged, and these switch kinds of events on.
	 */
	public HashMap sendEventsPerObject(Context context, BusinessObjectWithSelect busInfo, StringList historyList, StringList eventsToCheck, StringList policyExclusionList, String baseURL_3DSpace) throws Exception
    {
        long startTime = System.currentTimeMillis();
        HashMap eventToSend = new HashMap();    
        // An object whose policy is in policyExclusionList produces no events, and the method goes
        // straight to the final timing log.
        if(!policyExclusionList.contains(busInfo.getSelectData("policy"))) {    
            // var for MC
            String subjectBOid;
            subjectBOid = (String)busInfo.getSelectData("physicalid");

            // history index checked before sending a status event; it is never advanced
            int idxHistory = 0;

            // loop through history
            for (Iterator iterator = historyList.iterator(); iterator.hasNext();) {
                String itemI = (String)iterator.next();
                _log.debug("historyEntry = {}", itemI);
                // items[0] is the text before the first underscore; for example, an entry starting
                // with 'promote_' gives the keyword 'promote'.
                String items[] = itemI.split("[_]");
                String eventType = items[0];
                _log.debug("event type = {}", eventType);
                _log.debug("events to check = {}", eventsToCheck);
                // A create entry is handled only when ALL or Created is requested; entries whose
                // keyword matches no branch are ignored.
                if (eventType.equals("create") && (eventsToCheck.contains("ALL") || eventsToCheck.contains("Created"))) {

                	// Entries without majorrevisioned go through the created, duplicate and branch
                	// logic and then continue with the next entry. Entries mentioning
                	// majorrevisioned fall through to the versioned block below.
                	if (!itemI.contains("majorrevisioned")) {
                    	JsonObject smallBuilder = null;
                    	boolean isDuplicate = false;
                    	String fromObject = "";

                    	// The last 'from: ' marker names the source object, whose text runs to the
                    	// next newline or to the end of the entry. A marker at index 0 is not
                    	// taken. Example: an entry ending in 'copied from: P1 A' gives fromObject
                    	// 'P1 A' and fromObjectLength 4.
                    	int stringLoc = itemI.lastIndexOf("from: ");
                    	int fromObjectLength = 0;
                    	if (stringLoc > 0) {
                            int index = itemI.indexOf("\n", stringLoc);
                            if (index == -1) {
                                index = itemI.length();
                            }
                            fromObject = itemI.substring(stringLoc+"from: ".length(),index);
                            if (fromObject != null) {
                                fromObject = fromObject.trim();
                                fromObjectLength = fromObject.length();
                                _log.debug("fromObject = {}", fromObject);
                            }
                        }
                        _log.debug("fromObjectLength = {}", fromObjectLength);
                        
                        long startTime2 = System.currentTimeMillis();
                                                
                		// result is cached per type in mapTypeIsIRPC
                       	boolean isRPCobject = isTypeIRPCCashed(context, busInfo.getSelectData("type"), subjectBOid);   
                        _log.info("########EVENT PCS: Checking isKindOf time (ms): " + (System.currentTimeMillis() - startTime2));
                       
                        //BRANCH DETECTION
                        if(isRPCobject) {
                                // Get the list of field from that selected table
                                StringList timeBO = new StringList();
                                // Only logicalid is read from the origin object.
                                timeBO.add("logicalid");

                                //logical id for the created object
                                String logicalIDofCreatedObject = (String)busInfo.getSelectData("logicalid");
                                _log.debug("logicalIDofCreatedObject = {}" + logicalIDofCreatedObject);

                                //PID for the DerivedFrom origin object
                                String PIDofOriginObject = (String)busInfo.getSelectData("attribute[PLMReference.V_DerivedFrom]");
                                _log.debug("derivedFromPID = {}" + PIDofOriginObject);
                               
                                // With no DerivedFrom value, smallBuilder stays null and a plain
                                // Created event is sent below.
                                if (PIDofOriginObject != null && !PIDofOriginObject.isEmpty()){
                                	
                                	//Get the logical id of the origin object
                                	BusinessObjectWithSelect bosDerivedFrom = (BusinessObjectWithSelect) BusinessObject.getSelectBusinessObjectData(context,
                                			new String[] { PIDofOriginObject }, timeBO, false).firstElement();
                                	// The origin is looked up by its physical id through a
                                	// one-element batch select, and the first result holds its
                                	// logicalid.
                                	String logicalIDofOriginObject = bosDerivedFrom.getSelectData("logicalid");
                                	_log.debug("logicalIDofOriginObject = {}" + logicalIDofOriginObject);
                                	                        
                                	//compare logical ids between origin object and created object
                                	if (logicalIDofCreatedObject.equals(logicalIDofOriginObject)) {
		                            	//Send Branch here
		                            	if (eventsToCheck.contains("ALL")) {
		                              		// Equal logical ids are treated as a branch. This path
		                              		// sends only when ALL is requested, as a versioned
		                              		// event with Value 'branch'. If only Created is
		                              		// requested, smallBuilder stays null and the entry
		                              		// goes out as a plain Created event.
		                              		_log.debug("LIDs match: Branch operation detected, sending event.");
		                              		JsonObject jsonObject = JSON_BUILDER_FACTORY.createObjectBuilder()
		                          		        .add("@type", "xs:String")
		                          		        .add("Value", "branch")
		                          		        .build();
		                          		    
		                          		    try {
		                         		        long startTime3 = System.currentTimeMillis();
		                          		        MessageConnector.sendEventMessage(context, "versioned", baseURL_3DSpace, 
		                          		        		busInfo, baseURL_3DSpace, jsonObject, baseURL_3DSpace, "method");
		                          	             _log.info("########EVENT PCS: Message Connector send time (ms): " + (System.currentTimeMillis() - startTime3));  
		                          	        } 
		                          		    catch (Exception e) {
		                          	            _log.info("MessageConnector.sendEventMessage Failed");
		                          	            e.printStackTrace();
		                          	        }
		                          		    // This break ends the whole history loop, so no later
		                          		    // entry of this object is handled after a branch
		                          		    // event.
		                          		    break;
		                            	}
		                        	} else {
		                        		// Different logical ids mark the object as a duplicate.
		                        		// The payload is built here and sent below as a Created
		                        		// event.
		                        		_log.debug("LIDs do not match: Duplicate operation detected, sending event.");
		                        		isDuplicate = true;
		                        	
		                        		smallBuilder = JSON_BUILDER_FACTORY.createObjectBuilder()
		                        		.add("@type", "xs:String")
		                        		.add("Value", "duplicate")
		                        		.build();
	                        		}
                                }
                        }
                        else if (fromObjectLength != 0) {
							//create an object with an object specified in from: is duplicate
							if ((itemI.contains("copied from: "))) isDuplicate = true;
							
							// This part is reached only by objects that are not PLMEntity kinds
							// and have a non-empty from: source. Text containing 'copied from: '
							// makes the entry a duplicate, and any other source makes it a
							// revision. With no source, smallBuilder stays null.
							if (isDuplicate){
								smallBuilder = JSON_BUILDER_FACTORY.createObjectBuilder()
								        .add("@type", "xs:String")
								        .add("Value", "duplicate")
								        .build();	
							}
							else {
								smallBuilder = JSON_BUILDER_FACTORY.createObjectBuilder()
						        .add("@type", "xs:String")
						        .add("Value", "revision")
						        .build();
							}
                        }
                        
                        _log.info("########EVENT PCS: CREATED Event Parser up to Message Connector (ms): " + (System.currentTimeMillis() - startTime));
                        
                        try { 
                            long startTime3 = System.currentTimeMillis();
                            // A duplicate goes out as Created with Value 'duplicate' and predicate
                            // 'method', and a revision goes out as versioned with Value
                            // 'revision'. With no payload, the five-argument plain Created event
                            // is sent.
                            if (smallBuilder != null) {
								if (isDuplicate){
									MessageConnector.sendEventMessage(context, "Created", baseURL_3DSpace, busInfo, baseURL_3DSpace, 
											smallBuilder, baseURL_3DSpace, "method");
								}
								else {
									MessageConnector.sendEventMessage(context, "versioned", baseURL_3DSpace, busInfo, baseURL_3DSpace, 
											smallBuilder, baseURL_3DSpace, "method");
								} 

							} else {
								MessageConnector.sendEventMessage(context, "Created", baseURL_3DSpace, busInfo, baseURL_3DSpace);
							}
                         _log.info("########EVENT PCS: Message Connector send time (ms): " + (System.currentTimeMillis() - startTime3));  
                        } 
                        catch (Exception e) {
                            _log.info("MessageConnector.sendEventMessage Failed");
                            e.printStackTrace();
                        }
                        // continue skips the versioned block below, which serves majorrevisioned
                        // create entries only.
                        continue;
                    }
						
					// A majorrevisioned create entry gives a versioned event with Value 'revision'
					// when versioned or ALL is requested, and the break then ends the loop. If
					// neither is requested, the entry yields nothing and the loop goes on.
					if (eventsToCheck.contains("versioned") || (eventsToCheck.contains("ALL"))){
						JsonObject smallBuilder = JSON_BUILDER_FACTORY.createObjectBuilder()
						.add("@type", "xs:String")
						.add("Value", "revision")
						.build();
			
						try { 
								long startTime3 = System.currentTimeMillis(); 
								MessageConnector.sendEventMessage(context, "versioned", 
									baseURL_3DSpace, busInfo, baseURL_3DSpace, smallBuilder, baseURL_3DSpace, "method");
								_log.info("########EVENT PCS: Message Connector send time (ms): " + (System.currentTimeMillis() - startTime3));  
                            
							} 
							catch (Exception e) {
                                _log.info("MessageConnector.sendEventMessage Failed");
 								e.printStackTrace();
 							}
						break;
					}
              } else if (((eventType.equals("promote"))||
                          (eventType.equals("demote"))||
                          (eventType.equals("change policy"))) &&
                          (eventsToCheck.contains("ALL") || (eventsToCheck.contains("statusChanged")))) {
                  
                  // state stays null unless the entry has at least three '_'-separated parts, and
                  // a null state sends nothing.
                  String state = null;

                  if (items.length >= 3) {
                  	// With more than three parts, items[2] onward are joined back with '_', so
                  	// state text that holds underscores is rebuilt.
                  	if (items.length > 3) {
                  		for (int i = 2; i < items.length; ++i ) {
                  			state = state + items[i];
                  			if (i < items.length - 1) state = state + "_"; 
                  		}
                  	} else {
                  		state = items[2]; 
                  	}
                  	_log.debug("history entry [2] = {}", state);
                  	// Keeps the text after the first 'state: ', which is 7 characters long.
                  	state = state.substring(state.indexOf("state: ")+7);
                  	int charIndex = -1;
                  	// The state name ends before ' was state: ' (the -1 drops the space in front
                  	// of it) or, failing that, at the first newline. A cut point of 0 or -1 leaves
                  	// the text as it is. Example: 'Released was state: InWork' gives charIndex 8
                  	// and the state 'Released'.
                  	if (state.contains("was state: ")) {
                  		charIndex = state.indexOf("was state: ") - 1;
                  	} else {
                  		charIndex = state.indexOf("\n");
                  	}
                      if (charIndex > 0) {
                        state = state.substring(0,charIndex);
                      }
                      // Any text from the first double space onward is cut off as well.
                      charIndex = state.indexOf("  ");
                      if (charIndex > 0) {
                        state = state.substring(0,charIndex);
                      }
                      _log.debug("final state string = |{}|", state);
                  }
                  
                  // Since idxHistory stays 0, each matching promote, demote or change policy entry
                  // with a parsed state sends its own statusChanged event with predicate 'state'.
                  if (idxHistory == 0 && state != null) {
                      JsonObject smallBuilderStat = JSON_BUILDER_FACTORY.createObjectBuilder()
                              .add("@type", "xs:String")
                              .add("Value", state)
                              .build();
                      
                      _log.debug("eventType = {}", "statusChanged");
                      _log.debug("eventSource = {}", baseURL_3DSpace);
                      _log.debug("subjectBO ID = {}", subjectBOid);
                      _log.debug("subjectSource = {}", baseURL_3DSpace);
                      _log.debug("objectSource = {}", baseURL_3DSpace);
                      _log.debug("objectMap = {}", smallBuilderStat);
                      _log.debug("predicate = {}", "state");
                      _log.info("########EVENT PCS: CHANGE STATUS Event Parser up to Message Connector (ms): " + (System.currentTimeMillis() - startTime));
                      try {
                        long startTime3 = System.currentTimeMillis();
                        MessageConnector.sendEventMessage(context, "statusChanged", baseURL_3DSpace, 
                              busInfo, baseURL_3DSpace, smallBuilderStat, baseURL_3DSpace, "state");
                        _log.info("########EVENT PCS: Message Connector send time (ms): " + (System.currentTimeMillis() - startTime3));  
                      } catch (Exception e) {
                        _log.info("MessageConnector.sendEventMessage Failed");
                        e.printStackTrace();
                      }
                  }
              } 
            }
        }
        _log.info("########EVENT PCS: Total Object Event Parser time (ms): " + (System.currentTimeMillis() - startTime));
        return eventToSend;
    }


	/**
	 * Answers whether objects of type sType are kind of PLMEntity, and asks the database only on
	 * the first call for each type, using String_OID as the object for that query. The check and
	 * fill run together under the class lock because the static HashMap is shared by every
	 * instance and is not thread-safe. If isKindOf throws, nothing is cached, so the next call
	 * asks again.
	 */
	private boolean isTypeIRPCCashed(Context context, String sType, String String_OID)
        throws Exception
    {
        Boolean isEntityRPC = Boolean.valueOf(false);
        synchronized(com.lanvebex.lifecycle.events.DefaultObjectEventParser.class)
        {
            isEntityRPC = mapTypeIsIRPC.get(sType);
            if(isEntityRPC == null)
            {
                DomainObject do_ = new DomainObject(String_OID);
                isEntityRPC = Boolean.valueOf(do_.isKindOf(context, "PLMEntity"));
                mapTypeIsIRPC.put(sType, isEntityRPC);
            }
        }
        return isEntityRPC.booleanValue();
    }
}
