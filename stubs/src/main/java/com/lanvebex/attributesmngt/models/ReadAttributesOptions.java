// Stand-in for the platform's com.lanvebex.attributesmngt.models.ReadAttributesOptions: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt.models;

/** Options of an attribute read: the form asking, and whether custom attributes are left out. */
public class ReadAttributesOptions {
    private String formId = "";
    private boolean omitCustomAttributes;

    public ReadAttributesOptions() {}

    public void setFormId(java.lang.String a0) { formId = a0 == null ? "" : a0; }

    public void setOmitCustomAttributes(boolean a0) { omitCustomAttributes = a0; }

    public boolean isOmitCustomAttributes() { return omitCustomAttributes; }
}
