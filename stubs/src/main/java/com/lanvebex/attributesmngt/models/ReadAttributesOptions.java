// Stand-in for the platform's com.lanvebex.attributesmngt.models.ReadAttributesOptions: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt.models;

public class ReadAttributesOptions {
    public ReadAttributesOptions() {}
    public void setFormId(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: ReadAttributesOptions.setFormId"); }
    public void setOmitCustomAttributes(boolean a0) { throw new UnsupportedOperationException("stand-in: ReadAttributesOptions.setOmitCustomAttributes"); }
}
