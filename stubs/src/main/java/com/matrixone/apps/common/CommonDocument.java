// Stand-in for the platform's com.matrixone.apps.common.CommonDocument: a small working replacement, not the platform's code.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import standin.Store;

/** A document object. The store holds no checked-in files, so a document has no files to copy. */
public class CommonDocument extends DomainObject {
    public CommonDocument(BusinessObject object) throws FrameworkException {
        super(object);
    }

    /** Copies the files of the document revision fromId onto the new revision: the store has none, so nothing moves. */
    public void copyDocumentFiles(Context context, String fromId, BusinessObject newRevision, boolean copyFiles) throws FrameworkException {
        if (Store.get().obj(fromId) == null) {
            throw new FrameworkException("Business object '" + fromId + "' does not exist");
        }
    }
}
