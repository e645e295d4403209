// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.InfoState: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

import com.matrixone.apps.domain.util.FrameworkException;

/** A state of an object's policy with whether a route of the object waits for the next state. */
public class InfoState {
    private final String name;
    private final boolean nextStateHasRoute;

    InfoState(String name, boolean nextStateHasRoute) {
        this.name = name;
        this.nextStateHasRoute = nextStateHasRoute;
    }

    public String getName() {
        return name;
    }

    public boolean getNextStateHasRoute() throws FrameworkException {
        return nextStateHasRoute;
    }
}
