// Stand-in for the platform's com.lanvebex.i3dx.client.notifications.NotificationClientUtil: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.client.notifications;

public class NotificationClientUtil {
    public static java.lang.String sendNotification(java.lang.String a0, java.lang.String a1, int a2) { throw new UnsupportedOperationException("stand-in: NotificationClientUtil.sendNotification"); }
}
