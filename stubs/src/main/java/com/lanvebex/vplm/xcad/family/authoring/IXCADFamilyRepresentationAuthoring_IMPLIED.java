// Stand-in for the platform's com.lanvebex.vplm.xcad.family.authoring.IXCADFamilyRepresentationAuthoring_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.authoring;

public interface IXCADFamilyRepresentationAuthoring_IMPLIED {
    void setActiveFamilyItem(matrix.db.Context context, java.lang.String familyId, java.lang.String itemId);
}
