// Stand-in for the platform's com.matrixone.apps.domain.util.ContextUtil: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Push/pop of the privileged user on a context (a stack per context) and the context's transactions. */
public class ContextUtil {
    /** The privileged user the platform's code runs as after pushContext. */
    static final String SUPER_USER = "User Agent";
    private static final Map<Context, Deque<String>> STACKS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void abortTransaction(Context context) throws FrameworkException {
        try {
            context.abort();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public static void commitTransaction(Context context) throws FrameworkException {
        try {
            context.commit();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Back to the user of the matching pushContext. */
    public static void popContext(Context context) throws FrameworkException {
        Deque<String> stack = STACKS.get(context);
        if (stack == null || stack.isEmpty()) {
            throw new FrameworkException("popContext without pushContext");
        }
        context.setUser(stack.pop());
    }

    public static void pushContext(Context context) throws FrameworkException {
        pushContext(context, null, null, null);
    }

    /** Runs the context as this user (null: the privileged user) until popContext. */
    public static void pushContext(Context context, String user, String password, String vault) throws FrameworkException {
        if (context == null) {
            throw new FrameworkException("pushContext: no context");
        }
        // Password and vault are ignored here; the platform logs in as that user with them.
        STACKS.computeIfAbsent(context, c -> new ArrayDeque<>()).push(context.getUser());
        context.setUser(user == null || user.isEmpty() ? SUPER_USER : user);
    }

    public static void startTransaction(Context context, boolean update) throws FrameworkException {
        try {
            context.start(update);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }
}
