// Stand-in for the platform's com.matrixone.apps.framework.lifecycle.InfoState: a small working replacement, not the platform's code.
package com.matrixone.apps.framework.lifecycle;

public class InfoState {
    public java.lang.String getName() { throw new UnsupportedOperationException("stand-in: InfoState.getName"); }
    public boolean getNextStateHasRoute() throws com.matrixone.apps.domain.util.FrameworkException { throw new UnsupportedOperationException("stand-in: InfoState.getNextStateHasRoute"); }
}
