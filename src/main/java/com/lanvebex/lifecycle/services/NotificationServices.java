/*
 * Decides whether a lifecycle operation should produce a background notification and posts it as
 * JSON to the 3DNotification service. sendBackgroundNotificationIf combines the environment
 * setting, the DurationChecker thresholds and the HTTP session's idle state, then calls
 * sendBackgroundNotification. That method builds the payload with ENO3DNotificationJSON from the
 * command, status, user and optional extra value and sends it. Settings come from the
 * emxENOLifecycleServicesOptions catalog, where a returned value equal to the key is treated as
 * unset.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.lanvebex.lifecycle.utils.ENO3DNotificationJSON;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import matrix.db.Context;

public abstract class NotificationServices
{
  public static final String NOTIFICATION_ID="eno3dnotification.subscriptions";
  public static final String APP_ID="ENOLCMI_AP";

  /**
   * Passed unchanged as the timeout argument of NotificationClientUtil.sendNotification.
   */
  private static int httpTimeout = 10000;

  private static final String DURNOT_KEY = "NotificationServices.DurationFor3DNotification"; 
  private static final String NOTENV_KEY = "NotificationServices.EnvironmentToSendFor";
  
  /**
   * Fallback in seconds, used when the catalog gives no duration and when the session has no
   * positive idle limit.
   */
  private static int defaultDurationForNotification = 300;

  public static boolean hasSessionTimedOut(HttpServletRequest httpReq)
  {
    long tsNow = new Date().getTime();
    long tsLastAccess = httpReq.getSession().getLastAccessedTime();
    int  maxInSec = httpReq.getSession().getMaxInactiveInterval();
    // Seconds converted to milliseconds as a long, e.g. 1800 s gives 1,800,000 ms.
    long maxInterval = maxInSec * 1000L;
    Date dateNow = new Date(tsNow);
    Date dateLast = new Date(tsLastAccess);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // The dates are concatenated into the pattern first, so only %d is left for String.format to
    // fill with maxInSec.
    String str = "HttpSession check - now:" + sdf.format(dateNow) + ", lastAccess:" + sdf.format(dateLast)
                   + ", maxInactive:%d seconds.\n";
    Logger log = new Logger();
    log.Log(String.format(str, maxInSec));

    // A non-positive limit is replaced by the default, e.g. 300 s gives 300,000 ms.
    if (maxInterval <= 0)
    {
      maxInterval = (defaultDurationForNotification * 1000L);
    }

    long diff = (tsNow - tsLastAccess);
    // True once idle time reaches the limit, e.g. a last access 2,000,000 ms ago against 1,800,000
    // ms returns true.
    return (diff >= maxInterval);
  }

  public static void sendBackgroundNotificationIf(Context context, HttpServletRequest httpReq, String method,
          DurationChecker durChecker, BackgroundNotificationCommand cmd, BackgroundNotificationStatus status) throws Exception
  {
    sendBackgroundNotificationIf(context, httpReq, method, durChecker, cmd, status, null);
  }

  public static void sendBackgroundNotificationIf(Context context, HttpServletRequest httpReq, String method,
          DurationChecker durChecker, BackgroundNotificationCommand cmd, BackgroundNotificationStatus status,
          String extraValue) throws Exception
  {
    // && binds tighter than ||, so the environment setting gates only the duration check; a client
    // timeout for the method or an idle session triggers sending on its own.
    if (sendNotificationForEnv(context) && durChecker.hasSurpassedTimeForNotification(context)
          || durChecker.hasSurpassedTimeForClientNotificationTimout(method) || hasSessionTimedOut(httpReq))
    {
      // Nothing is sent when LifecycleServices.isODT() is true, whatever the checks above gave.
      if ( !LifecycleServices.isODT())
      {   
        sendBackgroundNotification(context, cmd, status, extraValue);
      }   
    }
  }

  public static void sendBackgroundNotification(Context context, BackgroundNotificationCommand cmd, BackgroundNotificationStatus status) throws Exception
  {
    sendBackgroundNotification(context, cmd, status, null);
  }

  public static void sendBackgroundNotification(Context context, BackgroundNotificationCommand cmd, BackgroundNotificationStatus status,
          String extraValue) throws Exception
  {
    Logger logger = new Logger();

    // Set 3DNotification URL
    String base3DNotificationUrl = LifecycleServices.get3DNotificationsURL(context);
    // The endpoint is the configured base URL plus /api/notify.
    String api3DNotificationUrl =  base3DNotificationUrl + "/api/notify";
    logger.Log("3DNotificationUrl:" + api3DNotificationUrl);

    // Get "username" to notify
    String to3DNotifUser = context.getUser();

    // Build the keys & values for the JSON
    String[] key_values = new String[] { cmd.getCommandName(), status.getStatus(), to3DNotifUser, extraValue };
    // Array order is command name, status, user, extra value; extraValue is null when the shorter
    // overloads are used.
    ENO3DNotificationJSON eno3dNotif = new ENO3DNotificationJSON(context, key_values, NOTIFICATION_ID, APP_ID);
    JsonObject backgroundNotifJSONObj = eno3dNotif.getJSonForBackgroundNotif(context);

    // A null JSON means nothing is posted and only a log line is written.
    if (backgroundNotifJSONObj != null) {
      String bgNotifJSON = backgroundNotifJSONObj.toString();
      logger.Log("bgNotifJSON:" + bgNotifJSON);

      // Send errors are logged and swallowed, so the caller sees no exception; failures while
      // building the URL or JSON above still propagate.
      try
      {
        String logKey = "Sending %s notification with status %s.";
        logger.Log(logKey, new String[] {cmd.getCommandName(), status.getStatus()});
        String notifRes = NotificationClientUtil.sendNotification(bgNotifJSON, api3DNotificationUrl, httpTimeout);
        logKey = "Notification sent with result: %s.";
        logger.Log(logKey, new String[] {notifRes});
      }
      catch (Exception e)
      {
        logger.Log("Failed sending notification: %s.", new String[] {e.getLocalizedMessage() });
        e.printStackTrace();
      }
    } else {
      logger.Log("getJSonForBackgroundNotif returned NULL, maybe no subscribers.");
    }
  }

  public enum BackgroundNotificationCommand
  {
    /**
     * Each constant carries the command name written into the payload, e.g. Revise sends
     * NewMajorRevision.
     */
    Revise("NewMajorRevision"), ReviseFrom( "NewRevisionFrom" ), Duplicate( "Duplicate" ), NewBranch( "NewBranch" ), ChangeMaturity( "ChangeMaturity" ), Delete( "Delete" );

    private String commandName = null;

    private BackgroundNotificationCommand(String commandName)
    {
      this.commandName = commandName;
    }

    public String getCommandName()
    {
      return commandName;
    }
  }

  public enum BackgroundNotificationStatus
  {
    /**
     * Status strings placed in the payload and in the send log line.
     */
    Success( "success" ), Failure( "failure" );

    private String status = null;

    private BackgroundNotificationStatus(String status)
    {
      this.status = status;
    }

    public String getStatus()
    {
      return status;
    }
  }

  public static int getDurationBeforeNotification(Context ctx)
  {
    int retVal = defaultDurationForNotification;
    String nlsCatalog = "emxENOLifecycleServicesOptions";

    String str3DNotifInterval = EnoviaResourceBundle.getProperty(ctx,nlsCatalog, ctx.getLocale(), DURNOT_KEY);
    str3DNotifInterval = str3DNotifInterval.trim();
    try {
      // A value equal to the key counts as unset; in that case, or when parsing fails, the
      // 300-second default stays.
      if ( ! str3DNotifInterval.equals(DURNOT_KEY))
        retVal = Integer.parseInt(str3DNotifInterval);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return retVal;
  }

  public static boolean sendNotificationForEnv(Context ctx) 
  {
    boolean retVal = true;

    String nlsCatalog = "emxENOLifecycleServicesOptions";

    String notifyEnv = EnoviaResourceBundle.getProperty(ctx, nlsCatalog, ctx.getLocale(), NOTENV_KEY);
    notifyEnv = notifyEnv.trim();
    try {
      // Only CLOUD_ONLY and NONE change the result; an unset key or any other value leaves sending
      // enabled.
      if ( ! notifyEnv.equals(NOTENV_KEY)) {
        if (notifyEnv.equals("CLOUD_ONLY")) {
          String podname = PropertyUtil.getEnvironmentProperty(ctx, "PodDefinitionName");
          Logger logger = new Logger();
          logger.Log("Notification for cloud only, pod:" + podname);
          // CLOUD_ONLY allows sending only when the PodDefinitionName environment property is
          // non-empty.
          retVal = (podname != null && !podname.isEmpty());
        } else if (notifyEnv.equals("NONE")) {
          retVal = false;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    
    return retVal;
  }

}
