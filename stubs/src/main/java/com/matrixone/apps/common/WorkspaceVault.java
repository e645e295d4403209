// Stand-in for the platform's com.matrixone.apps.common.WorkspaceVault: a small working replacement, not the platform's code.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PropertyUtil;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Store;

/** A folder: its items are the objects it is connected to by "Vaulted Objects" connections (folder = from end). */
public class WorkspaceVault extends DomainObject {
    private final String folderId;

    public WorkspaceVault(String id) throws FrameworkException {
        super(id);
        folderId = id;
    }

    private static String relationship(Context context) {
        return PropertyUtil.getSchemaProperty(context, "relationship_VaultedObjects");
    }

    private Store.Obj folder() throws FrameworkException {
        Store.Obj f = Store.get().obj(folderId);
        if (f == null) {
            throw new FrameworkException("Folder '" + folderId + "' does not exist");
        }
        return f;
    }

    /** Connects the objects into the folder. */
    public void addItems(Context context, String[] ids, boolean checkAccess) throws FrameworkException {
        Store s = Store.get();
        Store.Obj f = folder();
        String rel = relationship(context);
        for (String id : ids) {
            Store.Obj item = s.obj(id);
            if (item == null) {
                throw new FrameworkException("Business object '" + id + "' does not exist");
            }
            s.connect(rel, f, item);
        }
    }

    /** The folder's items with the selects of each object and connection. */
    public MapList getItems(Context context, StringList objSelects, StringList relSelects, String objWhere, String relWhere) throws FrameworkException {
        folder();
        return getRelatedObjects(context, relationship(context), "*", objSelects, relSelects, false, true, (short) 1, objWhere, relWhere, 0);
    }
}
