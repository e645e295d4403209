// Stand-in for the platform's com.matrixone.apps.domain.DomainAccess: a small working replacement, not the platform's code.
package com.matrixone.apps.domain;

import java.util.HashMap;
import java.util.Iterator;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import standin.Store;

/** The ownership entries (organization, project, access, comment) of the store's objects. */
public class DomainAccess {
    private static Store.Obj obj(String id) throws FrameworkException {
        Store.Obj o = Store.get().obj(id);
        if (o == null) {
            throw new FrameworkException("Business object '" + id + "' does not exist");
        }
        return o;
    }

    private static String text(String s) {
        return s == null || "-".equals(s) ? "" : s;
    }

    /** Adds (or replaces) the object's ownership entry for this organization/project with this access. */
    public static void createObjectOwnership(Context context, String objectId, String organization, String project, String access, String comment, boolean replace) throws FrameworkException {
        Store.Obj o = obj(objectId);
        Store.Ownership found = null;
        for (Store.Ownership w : o.ownership) {
            if (w.organization.equals(text(organization)) && w.project.equals(text(project)) && w.comment.equals(text(comment))) {
                found = w;
            }
        }
        if (found == null) {
            found = new Store.Ownership();
            found.organization = text(organization);
            found.project = text(project);
            found.comment = text(comment);
            o.ownership.add(found);
        }
        found.access = access == null || access.isEmpty() ? "all" : access;
        o.modified = Store.now();
    }

    /** Removes the object's ownership entries for this organization (null: any) and project. */
    public static void deleteObjectOwnership(Context context, String objectId, String organization, String project, String comment) throws FrameworkException {
        Store.Obj o = obj(objectId);
        for (Iterator<Store.Ownership> it = o.ownership.iterator(); it.hasNext();) {
            Store.Ownership w = it.next();
            boolean org = organization == null || w.organization.equals(text(organization));
            if (org && w.project.equals(text(project)) && (comment == null || w.comment.equals(text(comment)))) {
                it.remove();
            }
        }
        o.modified = Store.now();
    }

    /**
     * The accesses of the object: first its primary ownership (comment "Primary"), then one map per ownership
     * entry with "id" (the object's), "name" (the project), "org", "project", "access" and "comment".
     */
    public static MapList getAccessSummaryList(Context context, String objectId) throws FrameworkException {
        Store.Obj o = obj(objectId);
        MapList l = new MapList();
        l.add(entry(o.id, o.project, o.organization, o.project, "all", "Primary"));
        for (Store.Ownership w : o.ownership) {
            l.add(entry(o.id, w.project, w.organization, w.project, w.access, w.comment));
        }
        return l;
    }

    private static HashMap<String, Object> entry(String id, String name, String org, String project, String access, String comment) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("org", org);
        m.put("project", project);
        m.put("access", access);
        m.put("comment", comment);
        return m;
    }
}
