// Stand-in for the platform's com.matrixone.apps.domain.util.FrameworkUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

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
        Store.Obj o = object.standinObj();
        return o != null && standin.Select.hasAccess(context, o, access == null ? "" : access);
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
