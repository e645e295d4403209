// Stand-in for the platform's com.lanvebex.i3dx.client.notifications.NotificationClientUtil: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.client.notifications;

/** Notifications: the stand-in sends none; the notification is logged and the answer is empty. */
public class NotificationClientUtil {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NotificationClientUtil.class);

    public static java.lang.String sendNotification(java.lang.String json, java.lang.String url, int timeout) {
        LOG.info("notification not sent (stand-in) to {}: {}", url, json);
        return "";
    }
}
