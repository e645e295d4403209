// Stand-in for the platform's com.matrixone.enovia.bps.notifications.NotificationService: a small working replacement, not the platform's code.
package com.matrixone.enovia.bps.notifications;

import matrix.db.Context;

/**
 * Where the notification services are: the URLs come from system properties (pointing at this machine),
 * "" when they are not set (no such service).
 */
public class NotificationService {
    static final String NOTIFICATIONS_URL = "enovia.standin.3dnotification.url";
    static final String SWYM_URL = "enovia.standin.3dswym.url";

    public NotificationService(Context context) {
    }

    public String get3DNotificationsURL() {
        return System.getProperty(NOTIFICATIONS_URL, "");
    }

    public String get3DSwymURL() {
        return System.getProperty(SWYM_URL, "");
    }
}
