// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestAddVersion {
    java.util.Map<java.lang.String,com.lanvebex.enovia.versioning.util.ENOVersioningAttribute> getAttributeValues();
    java.lang.String getCopyFromId();
    java.lang.String getNewVersionCode() throws com.lanvebex.enovia.versioning.util.ENOVersioningException;
    java.util.List<java.lang.String> getNewVersionContentsId();
    java.lang.String getNewVersionId();
    char getReason();
    char getType();
    java.util.Map<java.lang.String,com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType> getVersionIntents();
    void putAttributeValue(java.lang.String a0, java.lang.Object a1, java.lang.String a2);
    void putAttributeValues(java.util.Map a0);
    void setBranchInfo(java.lang.String a0, java.lang.String a1, java.lang.String a2);
    void setComposeeToExclude(java.util.Set a0);
    void setExcludedRels(java.util.Set a0);
    void setNewVersionCode(java.lang.String a0);
    void setNewVersionLabel(java.lang.String a0);
    void setRelsToDuplicate(java.util.Set a0, java.util.Set a1);
}
