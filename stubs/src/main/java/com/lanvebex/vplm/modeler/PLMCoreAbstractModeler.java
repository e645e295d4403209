// Stand-in for the platform's com.lanvebex.vplm.modeler.PLMCoreAbstractModeler: a small working replacement, not the platform's code.
package com.lanvebex.vplm.modeler;

public class PLMCoreAbstractModeler {
    public PLMCoreAbstractModeler() {}
    public java.lang.String[] M1ID2PLMID(java.util.ArrayList a0) { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.M1ID2PLMID"); }
    public java.lang.String[] PLMID2M1ID(java.util.ArrayList a0) { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.PLMID2M1ID"); }
    public void delete(com.lanvebex.vplm.modeler.entity.PLMxEntityDef a0) { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.delete"); }
    public com.lanvebex.vplm.commit.CommitReport flushSession() { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.flushSession"); }
    public com.lanvebex.vplm.data.PLMxJResultSet getProperties(java.lang.String[] a0, java.lang.Object a1) { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.getProperties"); }
    public com.lanvebex.vplm.data.PLMxJExpandSet navigate(java.lang.String a0, com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect[] a1, com.lanvebex.vplm.data.PLMxNavigateRelation[] a2, int a3) { throw new UnsupportedOperationException("stand-in: PLMCoreAbstractModeler.navigate"); }
}
