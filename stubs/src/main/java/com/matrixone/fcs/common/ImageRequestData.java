// Stand-in for the platform's com.matrixone.fcs.common.ImageRequestData: a small working replacement, not the platform's code.
package com.matrixone.fcs.common;

import java.util.ArrayList;

import matrix.db.Context;

/** Image URLs of checked-in files: the store holds no files and there is no file server, so there are none. */
public class ImageRequestData {
    public static String[] getImageURLS(Context context, String baseURL, ArrayList proxies) {
        return new String[0];
    }
}
