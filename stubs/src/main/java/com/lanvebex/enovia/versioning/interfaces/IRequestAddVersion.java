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
    void putAttributeValue(java.lang.String name, java.lang.Object type, java.lang.String value);
    void putAttributeValues(java.util.Map values);
    void setBranchInfo(java.lang.String branchName, java.lang.String branchLabel, java.lang.String branchFilter);
    void setComposeeToExclude(java.util.Set composeeTypes);
    void setExcludedRels(java.util.Set relIds);
    void setNewVersionCode(java.lang.String code);
    void setNewVersionLabel(java.lang.String label);
    void setRelsToDuplicate(java.util.Set relIds, java.util.Set relTypes);
}
