// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXDeleteOutputs: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

public class I3DXDeleteOutputs {
    public java.lang.String getErrorTag() { throw new UnsupportedOperationException("stand-in: I3DXDeleteOutputs.getErrorTag"); }
    public boolean isSuccessfull() { throw new UnsupportedOperationException("stand-in: I3DXDeleteOutputs.isSuccessfull"); }
}
