// Stand-in for the platform's com.matrixone.apps.domain.util.FrameworkUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.Locale;

import matrix.db.BusinessObject;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.util.StringList;
import standin.Store;

public class FrameworkUtil {
    public static String findAndReplace(String text, String find, String replace) throws FrameworkException {
        if (text == null || find == null || find.isEmpty()) {
            return text;
        }
        return text.replace(find, replace == null ? "" : replace);
    }

    /** The type names of the list as a comma separated type pattern ("*" for none). */
    public static String getTypesList(BusinessTypeList types) throws FrameworkException {
        StringBuilder b = new StringBuilder();
        for (String t : types.getNames()) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(t);
        }
        return b.length() == 0 ? "*" : b.toString();
    }

    /**
     * Whether the context user has this access on the object: the owner and the privileged user have every
     * access; a user whose security context is in the object's project has it too; otherwise an ownership entry
     * of the object for one of the user's security contexts (organization, project) grants it when its access is
     * "all" or names it.
     */
    public static boolean hasAccess(Context context, BusinessObject object, String access) throws FrameworkException {
        Store s = Store.get();
        Store.Obj o = object.standinObj();
        if (o == null) {
            return false;
        }
        String user = context.getUser();
        if (user != null && (user.equals(o.owner) || user.equals(ContextUtil.SUPER_USER))) {
            return true;
        }
        Store.Person p = s.person(user);
        if (p == null) {
            return false;
        }
        String wanted = access == null ? "" : access.trim().toLowerCase(Locale.ROOT);
        for (String sc : p.securityContexts) {
            String[] k = sc.split("\\.", 3);
            String org = k.length == 3 ? k[1] : "";
            String project = k.length == 3 ? k[2] : "";
            if (project.equals(o.project)) {
                return true;
            }
            for (Store.Ownership w : o.ownership) {
                if (!project.equals(w.project) || !(w.organization.isEmpty() || w.organization.equals(org))) {
                    continue;
                }
                for (String a : w.access.toLowerCase(Locale.ROOT).split(",")) {
                    if (a.trim().equals("all") || a.trim().equals(wanted)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String join(StringList list, String delimiter) throws FrameworkException {
        return list == null ? "" : String.join(delimiter == null ? "" : delimiter, list);
    }

    public static StringList split(String text, String delimiter) throws FrameworkException {
        return StringUtil.split(text, delimiter);
    }

    public static StringList splitString(String text, String delimiter) throws FrameworkException {
        return StringUtil.split(text, delimiter);
    }
}
