// Stand-in for the platform's com.matrixone.enovia.bps.notifications.NotificationService: a small working replacement, not the platform's code.
package com.matrixone.enovia.bps.notifications;

public class NotificationService {
    public NotificationService(matrix.db.Context a0) {}
    public java.lang.String get3DNotificationsURL() { throw new UnsupportedOperationException("stand-in: NotificationService.get3DNotificationsURL"); }
    public java.lang.String get3DSwymURL() { throw new UnsupportedOperationException("stand-in: NotificationService.get3DSwymURL"); }
}
