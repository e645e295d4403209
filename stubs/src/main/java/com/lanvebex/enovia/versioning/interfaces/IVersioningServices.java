// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IVersioningServices: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IVersioningServices {
    void addVersions(matrix.db.Context a0, com.lanvebex.enovia.versioning.util.ENOVersioningOptions a1, java.util.Map a2);
    void addVersions(matrix.db.Context a0, java.lang.String a1, int a2, java.util.Map a3);
    void addVersions(matrix.db.Context a0, com.lanvebex.enovia.versioning.util.ENOVersioningOptions a1, java.util.Map a2, java.util.HashMap a3);
    void computeVersionNumbers(matrix.db.Context a0, java.lang.Object a1, java.util.Map a2, boolean a3) throws com.lanvebex.enovia.versioning.util.ENOVersioningException;
    void deleteVersion(matrix.db.Context a0, java.lang.String a1, boolean a2);
    void getAuthorizedSemanticVersionIntent(matrix.db.Context a0, java.util.Map a1);
    java.util.List getGraph(matrix.db.Context a0, java.lang.String a1);
    com.lanvebex.enovia.versioning.util.ENOVersioningOptions initializeOptions(java.lang.Object a0, int a1);
    void merge(matrix.db.Context a0, com.lanvebex.enovia.versioning.util.ENOVersioningOptions a1, java.util.Map a2, java.util.List a3, java.util.HashMap a4);
    com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion newRequestAddVersion(java.lang.String a0, java.util.Map a1) throws com.lanvebex.enovia.versioning.util.ENOVersioningException;
    com.lanvebex.enovia.versioning.interfaces.IRequestMerge newRequestMerge(java.lang.String a0, java.lang.String a1);
    com.lanvebex.enovia.versioning.interfaces.IRequestReplaceObject newRequestReplaceObject(java.lang.String a0, java.lang.String a1);
    boolean sameFamily(matrix.db.Context a0, java.lang.String a1, java.lang.String a2);
}
