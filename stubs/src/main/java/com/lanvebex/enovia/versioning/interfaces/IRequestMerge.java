// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IRequestMerge: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestMerge {
    void createComposee(java.lang.String sourceId);
    void createRelReroute(java.lang.String sourceId);
    void createRelReuse(java.lang.String sourceId);
    void deleteComposee(java.lang.String targetId);
    void deleteRel(java.lang.String targetId);
    void setMergeScope(java.util.Set instanceTypes, java.util.Set composeeTypes);
    void updateComposee(java.lang.String sourceId, java.lang.String targetId);
    void updateRel(java.lang.String sourceId, java.lang.String targetId);
    void updateRelReroute(java.lang.String sourceId, java.lang.String targetId, java.lang.String toId);
}
