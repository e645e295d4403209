// Stand-in for the platform's com.matrixone.apps.domain.util.MqlUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Mql;

/**
 * Runs MQL through the stand-in kernel's interpreter (standin.Mql) ($1..$n parameters). The first boolean of the overloads that have one
 * before the command asks to run it as the privileged user (push/pop context); the other flags change nothing here.
 * The result comes back without its trailing line ends; a failing command throws FrameworkException.
 */
public class MqlUtil {
    private static String run(Context context, boolean push, String command, List<?> args) throws FrameworkException {
        if (push) {
            ContextUtil.pushContext(context);
        }
        try {
            List<String> params = new ArrayList<>();
            if (args != null) {
                for (Object a : args) {
                    params.add(a == null ? "" : a.toString());
                }
            }
            String result = Mql.run(context, command, params);
            return result == null ? "" : result.replaceAll("[\\r\\n]+$", "");
        } catch (MatrixException e) {
            if (e instanceof FrameworkException) {
                throw (FrameworkException) e;
            }
            throw new FrameworkException(e);
        } finally {
            if (push) {
                ContextUtil.popContext(context);
            }
        }
    }

    public static String mqlCommand(Context context, String command) throws FrameworkException {
        return run(context, false, command, null);
    }

    public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException {
        return run(context, false, command, args == null ? null : Arrays.asList(args));
    }

    public static String mqlCommand(Context context, String command, List args) throws FrameworkException {
        return run(context, false, command, args);
    }

    public static String mqlCommand(Context context, boolean pushContext, String command, boolean trailingFlag) throws FrameworkException {
        return run(context, pushContext, command, null);
    }

    public static String mqlCommand(Context context, String command, boolean pushContext, List args) throws FrameworkException {
        return run(context, pushContext, command, args);
    }

    public static String mqlCommand(Context context, String command, String arg1, String arg2) throws FrameworkException {
        return run(context, false, command, Arrays.asList(arg1, arg2));
    }

    public static String mqlCommand(Context context, String command, boolean pushContext, String[] args) throws FrameworkException {
        return run(context, pushContext, command, args == null ? null : Arrays.asList(args));
    }

    public static String mqlCommand(Context context, String command, String arg1, String arg2, String arg3) throws FrameworkException {
        return run(context, false, command, Arrays.asList(arg1, arg2, arg3));
    }

    public static String mqlCommand(Context context, boolean pushContext, boolean leadingFlag, String command, boolean trailingFlag, String arg1) throws FrameworkException {
        return run(context, pushContext, command, Arrays.asList(arg1));
    }

    public static String mqlCommand(Context context, boolean pushContext, String command, boolean trailingFlag, String arg1, String arg2, String arg3, String arg4) throws FrameworkException {
        return run(context, pushContext, command, Arrays.asList(arg1, arg2, arg3, arg4));
    }

    public static String mqlCommand(Context context, boolean pushContext, boolean leadingFlag, String command, boolean trailingFlag, String arg1, String arg2, String arg3, String arg4) throws FrameworkException {
        return run(context, pushContext, command, Arrays.asList(arg1, arg2, arg3, arg4));
    }

    public static String mqlCommand(Context context, String command, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11) throws FrameworkException {
        return run(context, false, command, Arrays.asList(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11));
    }
}
