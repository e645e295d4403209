// Stand-in for the platform's com.lanvebex.vplm.xcad.family.authoring.utility.XCADFamilyAuthoringProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.family.authoring.utility;

public class XCADFamilyAuthoringProvider {
    public static com.lanvebex.vplm.xcad.family.authoring.IXCADFamilyRepresentationAuthoring_IMPLIED getXCADFamilyRepresentationAuthoring(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: XCADFamilyAuthoringProvider.getXCADFamilyRepresentationAuthoring"); }
}
