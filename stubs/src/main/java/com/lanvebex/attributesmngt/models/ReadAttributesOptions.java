// Stand-in for the platform's com.lanvebex.attributesmngt.models.ReadAttributesOptions: a small working replacement, not the platform's code.
package com.lanvebex.attributesmngt.models;

/** Options of an attribute read: the form asking, and whether custom attributes are left out. */
public class ReadAttributesOptions {
    private String formId = "";
    private boolean omitCustomAttributes;

    public ReadAttributesOptions() {}

    public void setFormId(java.lang.String id) { formId = id == null ? "" : id; }

    public void setOmitCustomAttributes(boolean omit) { omitCustomAttributes = omit; }

    public boolean isOmitCustomAttributes() { return omitCustomAttributes; }
}
