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

    public static String mqlCommand(Context a0, String a1) throws FrameworkException {
        return run(a0, false, a1, null);
    }

    public static String mqlCommand(Context a0, String a1, String[] a2) throws FrameworkException {
        return run(a0, false, a1, a2 == null ? null : Arrays.asList(a2));
    }

    public static String mqlCommand(Context a0, String a1, List a2) throws FrameworkException {
        return run(a0, false, a1, a2);
    }

    public static String mqlCommand(Context a0, boolean a1, String a2, boolean a3) throws FrameworkException {
        return run(a0, a1, a2, null);
    }

    public static String mqlCommand(Context a0, String a1, boolean a2, List a3) throws FrameworkException {
        return run(a0, a2, a1, a3);
    }

    public static String mqlCommand(Context a0, String a1, String a2, String a3) throws FrameworkException {
        return run(a0, false, a1, Arrays.asList(a2, a3));
    }

    public static String mqlCommand(Context a0, String a1, boolean a2, String[] a3) throws FrameworkException {
        return run(a0, a2, a1, a3 == null ? null : Arrays.asList(a3));
    }

    public static String mqlCommand(Context a0, String a1, String a2, String a3, String a4) throws FrameworkException {
        return run(a0, false, a1, Arrays.asList(a2, a3, a4));
    }

    public static String mqlCommand(Context a0, boolean a1, boolean a2, String a3, boolean a4, String a5) throws FrameworkException {
        return run(a0, a1, a3, Arrays.asList(a5));
    }

    public static String mqlCommand(Context a0, boolean a1, String a2, boolean a3, String a4, String a5, String a6, String a7) throws FrameworkException {
        return run(a0, a1, a2, Arrays.asList(a4, a5, a6, a7));
    }

    public static String mqlCommand(Context a0, boolean a1, boolean a2, String a3, boolean a4, String a5, String a6, String a7, String a8) throws FrameworkException {
        return run(a0, a1, a3, Arrays.asList(a5, a6, a7, a8));
    }

    public static String mqlCommand(Context a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, String a8, String a9, String a10, String a11, String a12) throws FrameworkException {
        return run(a0, false, a1, Arrays.asList(a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12));
    }
}
