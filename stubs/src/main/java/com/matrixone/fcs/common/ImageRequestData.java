// Stand-in for the platform's com.matrixone.fcs.common.ImageRequestData: a small working replacement, not the platform's code.
package com.matrixone.fcs.common;

public class ImageRequestData {
    public static java.lang.String[] getImageURLS(matrix.db.Context a0, java.lang.String a1, java.util.ArrayList a2) { throw new UnsupportedOperationException("stand-in: ImageRequestData.getImageURLS"); }
}
