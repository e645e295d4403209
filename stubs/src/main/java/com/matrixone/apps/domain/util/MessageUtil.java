// Stand-in for the platform's com.matrixone.apps.domain.util.MessageUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.Locale;

import matrix.db.Context;
import standin.Store;

/** Messages from the classpath bundles with their placeholders filled. */
public class MessageUtil {
    public static Locale getLocale(Context context) {
        Locale l = context == null ? null : context.getLocale();
        return l == null ? Locale.ENGLISH : l;
    }

    /** The message of the bundle for the key, with {0}, {1}... replaced by the arguments (an array or one value). */
    public static String getMessage(Context context, String key, Object args, Locale locale, String bundle) throws FrameworkException {
        String msg = EnoviaResourceBundle.getProperty(context, bundle, locale, key);
        if (args == null) {
            return msg;
        }
        return substituteMessageArgs(context, msg, args instanceof Object[] ? (Object[]) args : new Object[] { args }, locale);
    }

    /** Replaces {0}, {1}... (and <%0%>, <%1%>...) by the arguments. */
    public static String substituteMessageArgs(Context context, String message, Object[] args, Locale locale) throws FrameworkException {
        if (message == null || args == null) {
            return message;
        }
        String m = message;
        for (int i = 0; i < args.length; i++) {
            String v = String.valueOf(args[i]);
            m = m.replace("{" + i + "}", v).replace("<%" + i + "%>", v);
        }
        return m;
    }

    /**
     * Replaces the object placeholders ${TYPE}, ${NAME}, ${REVISION}, ${ID}, ${PHYSICALID}, ${CURRENT}, ${POLICY},
     * ${OWNER} of the message by the values of the object with this id (unknown object: the message as is).
     */
    public static String substituteValues(Context context, String message, String objectId, String language) throws FrameworkException {
        if (message == null) {
            return null;
        }
        Store.Obj o = Store.get().obj(objectId);
        if (o == null) {
            return message;
        }
        return message.replace("${TYPE}", o.type).replace("${NAME}", o.name).replace("${REVISION}", o.revision)
                .replace("${ID}", o.id).replace("${PHYSICALID}", o.physicalid).replace("${CURRENT}", o.current)
                .replace("${POLICY}", o.policy).replace("${OWNER}", o.owner);
    }
}
