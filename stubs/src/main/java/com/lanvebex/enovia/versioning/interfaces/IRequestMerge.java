// Stand-in for the platform's com.lanvebex.enovia.versioning.interfaces.IRequestMerge: a small working replacement, not the platform's code.
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestMerge {
    void createComposee(java.lang.String a0);
    void createRelReroute(java.lang.String a0);
    void createRelReuse(java.lang.String a0);
    void deleteComposee(java.lang.String a0);
    void deleteRel(java.lang.String a0);
    void setMergeScope(java.util.Set a0, java.util.Set a1);
    void updateComposee(java.lang.String a0, java.lang.String a1);
    void updateRel(java.lang.String a0, java.lang.String a1);
    void updateRelReroute(java.lang.String a0, java.lang.String a1, java.lang.String a2);
}
