// Stand-in for the platform's com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject: a small working replacement, not the platform's code.
package com.lanvebex.basicServicesClasses.metrics;

public class ENOCollabTrackerObject {
}
