// Stand-in for the platform's com.lanvebex.vplm.modeler.entity.PLMxEntityDef: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler.entity;

public class PLMxEntityDef {
    public java.util.Map<java.lang.String,java.lang.Object> getAttributes() { throw new UnsupportedOperationException("stand-in: PLMxEntityDef.getAttributes"); }
    public java.lang.String getPLMIdentifier() { throw new UnsupportedOperationException("stand-in: PLMxEntityDef.getPLMIdentifier"); }
}
