/*
 * Decides whether a background 3D notification is due after a lifecycle command, and sends it.
 * sendBackgroundNotificationIf combines the environment option, the DurationChecker time checks
 * and the HTTP session timeout, and then skips ODT runs. sendBackgroundNotification builds the
 * notify URL and initializes the shared NotifConf singleton. It then builds JSON from the command
 * name, status and user, and posts it. Options come from the emxENOLifecycleServicesOptions
 * bundle; a value equal to its own key is treated as unset and the defaults apply.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotifConf;
import com.lanvebex.i3dx.appsservices.notifications.nomatrix.NotificationBasicUtil;
import com.lanvebex.lifecycle.utils.ENO3DNotificationJSON;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;

public abstract class NotificationServices {
	
	public static final String NOTIFICATION_ID 	= "eno3dnotification.subscriptions" ;
	public static final String APP_ID 			= "ENOLCMI_AP" ;
	
	private static final String DURNOT_KEY  = "NotificationServices.DurationFor3DNotification";
	private static final String NOTENV_KEY  = "NotificationServices.EnvironmentToSendFor";
	/**
	 * 300 seconds. This is the default for getDurationBeforeNotification and the fallback when the
	 * session reports no positive inactivity limit.
	 */
	private static int defaultDurationForNotification = 5 * 60;	// seconds before a notification

	/**
	 * The command name becomes the first parameter of the notification payload; the status and
	 * user follow it.
	 */
	public enum BackgroundNotificationCommand {
		Revise("NewMajorRevision"),
		ReviseFrom("NewRevisionFrom"),
		Duplicate("Duplicate"),
		NewBranch("NewBranch"),
		ChangeMaturity("ChangeMaturity"),
		Delete("Delete");

		private String commandName;
		BackgroundNotificationCommand(String commandName) { this.commandName = commandName; }
		public String getCommandName() { return commandName; }
	}

	public enum BackgroundNotificationStatus {
		Success("success"),
		Failure("failure");

		private String status;
		BackgroundNotificationStatus(String status) { this.status = status; }
		public String getStatus() { return status; }
	}

	/**
	 * 10000 milliseconds, passed to NotifConf.init on every send.
	 */
	private static int httpTimeout = 10 * 1000;

	public static boolean hasSessionTimedOut(HttpServletRequest request) {
		long now = new Date().getTime();
		long lastAccess = request.getSession().getLastAccessedTime();
		int maxInactiveInterval = request.getSession().getMaxInactiveInterval();
		// Multiplying by 1000L makes the product a long, so large intervals cannot overflow int.
		long maxInactInvMS = maxInactiveInterval * 1000L;

		Date dateNow = new Date(now);
		Date dateLastAccess = new Date(lastAccess);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sMsgSess = String.format("HttpSession check - now:" + dateFormat.format(dateNow) + 
										", lastAccess:" + dateFormat.format(dateLastAccess) +
										", maxInactive:%d seconds.\n", maxInactiveInterval);
		Logger logger = new Logger();
		logger.Log(sMsgSess);

		// A servlet session reports a non-positive interval when it never expires. Here that case
		// is given the 300 s default instead, so such a session still counts as timed out after
		// five idle minutes.
		if(maxInactInvMS <= 0)
			maxInactInvMS = defaultDurationForNotification * 1000L;
		
		// For example, last access 400 s ago with a 300 s limit gives true; 200 s ago gives false.
		boolean bRet = (now - lastAccess >= maxInactInvMS);
		return bRet;
	}

	public static void sendBackgroundNotificationIf(Context context,
													HttpServletRequest request,
													String sClientID,
													DurationChecker durationChecker,
													BackgroundNotificationCommand notifBkgCommand,
													BackgroundNotificationStatus notifBkgStatus) throws Exception {
		// && binds tighter than ||, so the environment option gates only the first duration check.
		// A client timeout or a session timeout alone triggers sending. Evaluation short-circuits,
		// so the session check, with its log line, runs only when both earlier checks fail.
		boolean bTestForkJob = sendNotificationForEnv(context) && (durationChecker.hasSurpassedTimeForNotification(context))
								|| durationChecker.hasSurpassedTimeForClientNotificationTimout(sClientID)
								|| NotificationServices.hasSessionTimedOut(request);

		if(bTestForkJob && !LifecycleServices.isODT())
			NotificationServices.sendBackgroundNotification(context, notifBkgCommand, notifBkgStatus);
	}

	public static void sendBackgroundNotification(Context context,
												  BackgroundNotificationCommand notifBkgCommand,
												  BackgroundNotificationStatus notifBkgStatus) throws Exception {
		String sMsg = null;
		Logger logger = new Logger();

		String sServiceURL = LifecycleServices.get3DNotificationsURL(context);
		// The configured 3D Notifications base URL gets the notify endpoint path appended.
		sServiceURL += "/api/notify";
		sMsg = "3DNotificationUrl:" + sServiceURL;
		logger.Log(sMsg);

		NotifConf conf = NotifConf.getInstance();
		// NotifConf is a shared instance re-initialized with this URL and timeout on each call.
		conf.init(sServiceURL, httpTimeout);

		String[] acceptedParamsForStandardBkgNotif = {notifBkgCommand.getCommandName(),
													  notifBkgStatus.getStatus(),
													  context.getUser()};	

		ENO3DNotificationJSON notifJSON = new ENO3DNotificationJSON(context, acceptedParamsForStandardBkgNotif, NOTIFICATION_ID, APP_ID);
		JsonObject bgNotifJSON = notifJSON.getJSonForBackgroundNotif(context);

		// With no JSON nothing is sent; the case is only logged.
		if (bgNotifJSON != null) { // might be null if no subscribers
			sMsg = "bgNotifJSON:" + bgNotifJSON.toString();
			logger.Log(sMsg);
			try
			{
				String[] msgParams = {notifBkgCommand.getCommandName(), notifBkgStatus.getStatus()};	
				logger.Log("Sending %s notification with status %s.", msgParams);

				String sRes = NotificationBasicUtil.sendNotification(conf, bgNotifJSON.toString());

				msgParams = new String[] {sRes};
				logger.Log("Notification sent with result: %s.", msgParams);
			}
			catch(Exception e)
			{
				// Send failures are logged and swallowed, so the caller never sees an exception
				// from the post itself.
				String[] msgParams = { e.getLocalizedMessage()};

				logger.Log("Failed sending notification: %s.", msgParams);
				e.printStackTrace();
			}
		}
		else {
			sMsg = "getJSonForBackgroundNotif returned NULL, maybe no subscribers.";
			logger.Log(sMsg);
		}		
	}

	/**
	 * returns the configured duration in seconds for 3D notifications.
	 */
	public static int getDurationBeforeNotification(Context ctx) {

		int nRet = defaultDurationForNotification;
		
		// A missing property appears to come back as the key itself, which the comparison below
		// treats as unset.
		String sDurNot 	= EnoviaResourceBundle.getProperty(ctx,"emxENOLifecycleServicesOptions", ctx.getLocale(), DURNOT_KEY).trim();

		try {
			// A non-numeric value throws; the stack trace is printed and the 300 s default is
			// returned.
			if(! sDurNot.equals(DURNOT_KEY))
				nRet = Integer.parseInt(sDurNot);
		} catch (Exception e) { e.printStackTrace(); }

		return nRet ;
	}

	/**
	 * decide if notifications should be sent.
	 * depends on what pod that mx executes in.
	 */
	public static boolean sendNotificationForEnv(Context ctx) {

		boolean bRet = true;
		
		String sNotEnv 	= EnoviaResourceBundle.getProperty(ctx,
														   "emxENOLifecycleServicesOptions",
														   ctx.getLocale(),
														   NOTENV_KEY).trim();
		try {
			if(! sNotEnv.equals(NOTENV_KEY)) {
				// CLOUD_ONLY sends only when the PodDefinitionName environment property is
				// non-empty. NONE never sends. Any other value, or an unset key, sends.
				if(sNotEnv.equals("CLOUD_ONLY")) {
					String sPodName = PropertyUtil.getEnvironmentProperty(ctx, "PodDefinitionName");
					new Logger().Log("Notification for cloud only, pod:" + sPodName);
					bRet = ((sPodName != null) && (! sPodName.isEmpty()));
				} else if(sNotEnv.equals("NONE")) {
					bRet = false;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		return bRet ;
	}
}
