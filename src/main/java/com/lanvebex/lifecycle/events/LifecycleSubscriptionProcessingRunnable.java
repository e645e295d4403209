/*
 * Runs in the background to send notifications for objects that have subscriptions. run collects
 * object ids, either the single id in args[0] or, when that is empty, the entries of a
 * semicolon-separated bulk list in args[2], and for each one checks with an MQL expand whether a
 * Publish Subscribe relationship exists. When args[1] names a revision event, subscriptions are
 * copied from the object to another revision before the notification JSON is built and posted.
 * objectRevision maps each processed id to that other revision, or to an empty string, and is
 * passed to ENO3DNotificationJSON. The Context is shut down when run ends.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.lanvebex.lifecycle.utils.ENO3DNotificationJSON;
import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.JsonObject;

import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LifecycleSubscriptionProcessingRunnable implements Runnable{
	private static final XLogger _log       = XLoggerFactory.getXLogger("ENO3DNotification");
    Context                 _context        = null;
    String[]                _args           = null;
    private static final String NOTIFICATION_ID 			= "eno3dnotification.subscriptions";    
    private static final String REGISTRY_URL_ENV          = "REGISTRY_URL";
    
    /**
     * One command object is reused for every expand; its result is read right after each
     * execution.
     */
    private MQLCommand _mql = new MQLCommand();

    public LifecycleSubscriptionProcessingRunnable(Object objContent , Object objArgs) {
    	_log.entry(new Object[]{this.getClass().getName(), "ENO3DNotification"});
        try{
            this._context    = (Context)objContent;
            this._args = (String[])objArgs;                        
        }
        catch (Exception e) {
        	_log.warn("Exception in LifecycleSubscriptionProcessingRunnable");
        	_log.throwing(e);
            e.printStackTrace();
        }
        synchronized (LifecycleSubscriptionProcessingRunnable.class) {            
        }
    }
    
    public void run() {
    	_log.entry(new Object[]{this.getClass().getName(),"LifecycleSubscriptionProcessingRunnable::run"});
    	long timeA = System.currentTimeMillis();
    	HashMap<String, String> objectRevision = new HashMap<String, String>();
        try {     
        
        // Needs at least two arguments; when args[0] is empty, args[2] must also be present,
        // otherwise the exception ends the run in the outer catch.
        if(_args.length > 1 ){        	
        	StringList addedOids = new StringList();
        	String oid = _args[0]; //for lifecycle
        	String publishOid;
        	if(oid != null && oid.length() != 0){
        		addedOids.add(oid);
        	}
        	else{ //aggregated OIDs for multiple events
        		// Bulk entries are separated by ';' and only those starting with B are used; each
        		// is split on ',' into the id and its revision id, e.g. "B1,B2;X3,X4" adds B1 and
        		// maps B1 to B2.
        		String bulkEvents = _args[2];
				if (bulkEvents != null && bulkEvents.length() > 0) {
					String[] bulkEvent = bulkEvents.split(";");
					if (bulkEvent != null) {
						for (int i = 0; i < bulkEvent.length; i++) {
							String event = bulkEvent[i];
							if (event.startsWith("B")) {
								String[] bulkEventArr = event.split(",");
								if (bulkEventArr != null) {
									addedOids.add(bulkEventArr[0]);
									objectRevision.put(bulkEventArr[0],
											bulkEventArr[1]);
								}
							}
						}
					}
				}
        	}
        	
        	for(int i=0; i< addedOids.size();i++){
        		publishOid = (String)addedOids.get(i);
        		
        		// publish only if there is a subscription
        		String cmd = "expand businessobject $1 from relationship $2 limit 1";
        		long timeB = System.currentTimeMillis();
        		// limit 1 is enough because only whether any connection exists matters; an empty
        		// result skips the object.
        		_mql.executeCommand(_context, cmd,
        					publishOid ,
                            "Publish Subscribe");
        		_log.debug("<=========== Expand Publish/Subscribe Relationship Elapsed : "+(System.currentTimeMillis() - timeB)+" ms");
        		String result = _mql.getResult();
        		result = result.trim();
        		if(null != result && !result.isEmpty()){
        			String origObj = publishOid;
        			// Revision events use the id mapped from the bulk list, or, when there is
        			// none, the last of the object's major revisions, which is then recorded in
        			// objectRevision; a failure while copying subscriptions is logged and the
        			// notification is still sent.
        			if(_args[1].contains("Revision") || _args[1].contains("Revise")){
        				_log.debug("copying subscriptions from previous revision...");
        				try {
        					publishOid = objectRevision.get(origObj);
        					_log.debug("Original BO:"+origObj);
        					DomainObject oldRevision = new DomainObject(origObj);
        					oldRevision.open(_context);
        					if(publishOid == null){
        						BusinessObjectList mRevs = oldRevision.getMajorRevisions(_context);
            					publishOid = ((BusinessObject)(mRevs.elementAt(mRevs.size()-1))).getObjectId(_context);
            					objectRevision.put(origObj, publishOid);
        					}
        					//2nd arg to this function is earlier revision
        					//3rd arg is later higher revision
        					_log.debug("Target BO:"+publishOid);
        					SubscriptionUtil.propagateObjectSubscriptionsOnRevise(_context, origObj, publishOid, oldRevision.getTypeName());        						
        				} catch(Exception e){
        					_log.debug("ERROR: Failed to copy subscriptions from previous revision");
        					e.printStackTrace();
        				}
        			}
        			else objectRevision.put(publishOid, "");
	        		
	        		// publishOid may now name the other revision, so args[0] is reset to the
	        		// processed id before the JSON is built from the arguments; non-revision
	        		// events have mapped the id to an empty string.
	        		_args[0] = origObj;        		           
	                ENO3DNotificationJSON notificationJson = new ENO3DNotificationJSON(_context, _args, NOTIFICATION_ID, "ENOLCMI_AP", objectRevision);
	                JsonObject                  jsonObjectRep      = notificationJson.getJSONObject();
	                if(jsonObjectRep != null){
	                    _log.debug("emxENO3DNotification json  = {}", jsonObjectRep.toString());
	                    try {
	                    	String urlString = notificationJson.get3DNotificationsURL();
							// A send failure is logged and the loop continues with the next id.
							NotificationClientUtil.sendNotification(jsonObjectRep.toString(), urlString, 10000);
						} catch (Exception e) {
							_log.warn("Exception in LifecycleSubscriptionProcessingRunnable");
				        	_log.throwing(e);
				            e.printStackTrace();
						}
	                	
	                }
        		}        		
        	}        	      
        }
        } catch (Exception e) {
        	// Any other exception stops the remaining ids; the Context is still shut down in
        	// finally.
        	_log.warn("Exception in LifecycleSubscriptionProcessingRunnable::run");
        	_log.throwing(e);
			e.printStackTrace();
		} finally {
        	_log.info("<=========== LifecycleSubscriptionProcessingRunnable Elapsed : "+(System.currentTimeMillis() - timeA)+" ms");        	
        	try{
                _context.shutdown();
            } catch (Exception exc) {
            	_log.warn("Context shutdown failed in LifecycleSubscriptionProcessingRunnable::run");
            	_log.throwing(exc);
                exc.printStackTrace();
            }
        }
    	_log.exit(this.getClass().getName());
    }

}
