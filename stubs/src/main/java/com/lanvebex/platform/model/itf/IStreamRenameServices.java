// Stand-in for the platform's com.lanvebex.platform.model.itf.IStreamRenameServices: a small working replacement, not the platform's code.
package com.lanvebex.platform.model.itf;

public interface IStreamRenameServices {
    void renameStream(matrix.db.Context context, java.util.ArrayList streamInfos);
}
