// Stand-in for the platform's com.matrixone.apps.domain.util.PersonUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Store;

/** The persons of the store. */
public class PersonUtil {
    private static Store.Person person(String name) throws FrameworkException {
        Store.Person p = Store.get().person(name);
        if (p == null) {
            throw new FrameworkException("Person '" + name + "' does not exist");
        }
        return p;
    }

    /** The security contexts ("Role.Organization.Project") of the context user. */
    public static StringList getAssignments(Context context) throws FrameworkException {
        StringList l = new StringList();
        l.addAll(person(context.getUser()).securityContexts);
        return l;
    }

    public static String getDefaultOrganization(Context context, String user) throws FrameworkException {
        return person(user).organization;
    }

    public static String getDefaultProject(Context context, String user) throws FrameworkException {
        return person(user).project;
    }

    public static String getFullName(Context context) throws FrameworkException {
        return getFullName(context, context.getUser());
    }

    /** The person's full name; a name that is no person answers itself. */
    public static String getFullName(Context context, String user) throws FrameworkException {
        Store.Person p = user == null ? null : Store.get().person(user);
        return p == null || p.fullName == null || p.fullName.isEmpty() ? user : p.fullName;
    }

    /** The business object of type Person with the person's name. */
    public static DomainObject getPersonObject(Context context, String user) throws FrameworkException {
        for (Store.Obj o : Store.get().objects()) {
            if ("Person".equals(o.type) && o.name.equals(user)) {
                return new DomainObject(o.id);
            }
        }
        throw new FrameworkException("No Person object for '" + user + "'");
    }
}
