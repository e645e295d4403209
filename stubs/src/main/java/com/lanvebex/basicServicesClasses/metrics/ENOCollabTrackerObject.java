// Stand-in for the platform's com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.metrics;

/** One tracked call: the path and the user. */
public class ENOCollabTrackerObject {

    final String path;
    final String user;

    ENOCollabTrackerObject(String path, String user) {
        this.path = path;
        this.user = user;
    }
}
