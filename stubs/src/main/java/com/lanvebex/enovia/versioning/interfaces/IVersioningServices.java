// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IVersioningServices: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IVersioningServices {
    void addVersions(matrix.db.Context context, com.lanvebex.enovia.versioning.util.ENOVersioningOptions options, java.util.Map requests);
    void addVersions(matrix.db.Context context, java.lang.String prefix, int flags, java.util.Map requests);
    void addVersions(matrix.db.Context context, com.lanvebex.enovia.versioning.util.ENOVersioningOptions options, java.util.Map requests, java.util.HashMap replacements);
    void computeVersionNumbers(matrix.db.Context context, java.lang.Object options, java.util.Map requests, boolean checkValidity) throws com.lanvebex.enovia.versioning.util.ENOVersioningException;
    void deleteVersion(matrix.db.Context context, java.lang.String id, boolean isCID);
    void getAuthorizedSemanticVersionIntent(matrix.db.Context context, java.util.Map authorizedSemantics);
    java.util.List getGraph(matrix.db.Context context, java.lang.String id);
    com.lanvebex.enovia.versioning.util.ENOVersioningOptions initializeOptions(java.lang.Object prefix, int flags);
    void merge(matrix.db.Context context, com.lanvebex.enovia.versioning.util.ENOVersioningOptions options, java.util.Map requests, java.util.List merges, java.util.HashMap results);
    com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion newRequestAddVersion(java.lang.String revision, java.util.Map intents) throws com.lanvebex.enovia.versioning.util.ENOVersioningException;
    com.lanvebex.enovia.versioning.interfaces.IRequestMerge newRequestMerge(java.lang.String source, java.lang.String target);
    com.lanvebex.enovia.versioning.interfaces.IRequestReplaceObject newRequestReplaceObject(java.lang.String replacing, java.lang.String replaced);
    boolean sameFamily(matrix.db.Context context, java.lang.String id1, java.lang.String id2);
}
