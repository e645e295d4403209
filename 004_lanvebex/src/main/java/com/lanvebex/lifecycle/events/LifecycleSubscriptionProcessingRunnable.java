/*
 * Handles a lifecycle event on one business object, run once as a Runnable: the constructor stores
 * a Context and an argument array, and run() uses them. A NotifConf shared by all instances is set
 * up under a class lock in the constructor, and run() goes on only if it is initialized. run()
 * looks for Publish Subscribe relationships on the object, and only when some exist does it copy
 * subscriptions from the previous major revision (for a MajorRevision event) and send a JSON
 * notification. The Context is shut down at the end of run() whatever happens, so the caller must
 * not use it afterwards.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotificationBasicUtil;
import com.lanvebex.lifecycle.utils.ENO3DNotificationJSON;
import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.enovia.bps.notifications.NotificationService;

import javax.json.JsonObject;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.MQLCommand;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * checks the object for subscriptions
 * copies subscriptions on major revision
 * send notifications
 */
public class LifecycleSubscriptionProcessingRunnable  implements Runnable
{
	private static final XLogger _log 	       = XLoggerFactory.getXLogger("ENO3DNotification");

    Context        _context		               = null;
    /**
     * _args[0] is the object id and _args[1] the event name; run() does its work only when there
     * are at least two entries.
     */
    String[]       _args			           = null;

	private static final String NOTIFICATION_ID = "eno3dnotification.subscriptions";

    /**
     * Static and shared by every instance; run() reads it without the lock, and it is written only
     * inside the synchronized block in the constructor.
     */
    private static NotifConf _notifConf = null;

    private MQLCommand _mql             = new MQLCommand();

    /*
     * Constructor for threading mgt
     */
	public LifecycleSubscriptionProcessingRunnable(Object iContext, Object iArgs)
	{
		_log.entry(getClass().getName(), "ENO3DNotification");
		try
        {
            // If either cast fails, the exception is logged, the field stays null and construction
            // still carries on to the conf setup.
            _context = (Context) iContext;
            _args    = (String[]) iArgs;
        }
        catch (Exception e)
        {
            _log.info("ERROR => Exception in LifecycleSubscriptionProcessingRunnable");
            _log.throwing(e);
            e.printStackTrace();
        }

        /* initialize notification conf */
        synchronized(LifecycleSubscriptionProcessingRunnable.class) {
            // The conf is fetched again when none exists or the previous one never finished
            // initializing, so a later instance retries a failed init.
            if (_notifConf == null || _notifConf.isInit() == false){
                _notifConf = NotificationService.getNotifConf(_context);
                _log.info("_notifConf init done!");

                // test if we are in ODT
                if (System.getenv("ODTServerNotificationsUrl") != null) {
                    System.out.println("IN ODT, initialize from ODTServerNotificationsUrl:" + System.getenv("ODTServerNotificationsUrl"));
					_notifConf = NotifConf.getInstance();
					_notifConf.init(System.getenv("ODTServerNotificationsUrl"),10000);
                }
            }
        }
	}

    /*
     * Processes the subscriptions of the object and shuts the context down
     */
	@Override
	public void run()
	{
		_log.entry(getClass().getName(), "LifecycleSubscriptionProcessingRunnable::run");
		final long iStartTime = System.currentTimeMillis();

        try
        {
            if (_notifConf != null && _notifConf.isInit()){

                _log.info("_notifConf is initalized, processing event");
                _log.info("_notifConf getMessagingURL:" + _notifConf.getMessagingURL() + "  getNotifWSUrl:" + _notifConf.getNotifWSUrl());

				// With fewer than two arguments nothing is expanded or sent, but the finally block
				// still shuts the context down.
				if (_args.length> 1) {
					// check if object is participant of any subscription
					final long iStartTime0 = System.currentTimeMillis();
					// Any non-empty output from expanding over Publish Subscribe counts as having
					// subscriptions; an empty result skips both the copy and the notification.
					_mql.executeCommand(_context, "expand businessobject $1 from relationship $2",new String[] {_args[0],"Publish Subscribe"});
					String expand_result = _mql.getResult().trim();
					_log.info("<=========== expand bus Elapsed : " + (System.currentTimeMillis() - iStartTime0) + " ms");

					if (null != expand_result && ! expand_result.isEmpty()) {
						// we have subscriptions, first NEW REVISION revise, then send notification
						if (_args[1].equals("MajorRevision")) {
							_log.info("copying subscriptions from previous revision...");
							try{
								String my_bus_id = _args[0];
								DomainObject dobj = new DomainObject(my_bus_id);
								dobj.open(_context);
								BusinessObjectList revisions=dobj.getMajorRevisions(_context);
								// The last element of the major revisions list is taken as the
								// source whose subscriptions are copied onto the object in
								// _args[0].
								String old_bus_id = ((BusinessObject)revisions.elementAt(revisions.size() -1)).getObjectId(_context); 
								SubscriptionUtil.propagateObjectSubscriptionsOnRevise(_context, my_bus_id, old_bus_id,dobj.getTypeName());
							}catch (Exception e) {
								// A failed copy is only logged, so the notification below is still
								// built and sent.
								_log.info("ERROR: Failed to copy subscriptions from previous revision");
								e.printStackTrace();
							}finally{

							}
						}

						// send notifications to subscribers
						JsonObject jsonObj = new ENO3DNotificationJSON(_context, _args, NOTIFICATION_ID, "ENOLCMI_AP").getJSONObject();

						if (jsonObj != null) {
							_log.info("emxENO3DNotification json  = {}", jsonObj.toString());
							try {
								if (_notifConf != null){
									// Send failures are printed and swallowed here, so they never
									// reach the outer handler.
									NotificationBasicUtil.sendNotification(_notifConf, jsonObj.toString());
								}
								else {
									_log.info("_notifConf is not valid or messaging URL is empty, not sending notification");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
            }
            else{
                _log.info("_notifConf is null");
            }
        }
        catch (Exception e)
        {
            _log.info("ERROR => Exception in LifecycleSubscriptionProcessingRunnable::run");
            _log.throwing(e);
            e.printStackTrace();
        }
        finally
        {
            _log.info("<=========== LifecycleSubscriptionProcessingRunnable Elapsed : " + (System.currentTimeMillis()-iStartTime) + " ms");
            try {
                // Runs after both success and caught exceptions, since this runnable owns the
                // context it was given.
                _context.shutdown();
            } catch (Exception e) {
                _log.info("ERROR => Context shutdown failed in LifecycleSubscriptionProcessingRunnable::run");
                _log.throwing(e);
                e.printStackTrace();
            }
        }
        _log.exit(getClass().getName());

    }
}
