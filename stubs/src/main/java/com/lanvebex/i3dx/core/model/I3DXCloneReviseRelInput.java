// Stand-in for the platform's com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.core.model;

public class I3DXCloneReviseRelInput {
}
