// Stand-in for the platform's matrix.util.MQLExecWithBindParams: a small working replacement, not the platform's code.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A command with bind arguments and selects, run by standin.Mql; exec answers the output of each select by its name. */
public class MQLExecWithBindParams {
    private String cmd = "";
    private final List<String> args = new ArrayList<>();
    private final List<String> selects = new ArrayList<>();

    public static matrix.util.MQLExecWithBindParams getParams() throws matrix.util.MatrixException { return new MQLExecWithBindParams(); }

    public matrix.util.MQLExecWithBindParams setCmd(java.lang.String command) throws matrix.util.MatrixException { cmd = command; return this; }

    public matrix.util.MQLExecWithBindParams setArgs(java.lang.String[] newArgs) throws matrix.util.MatrixException {
        args.clear();
        if (newArgs != null) args.addAll(Arrays.asList(newArgs));
        return this;
    }

    public matrix.util.MQLExecWithBindParams setArgs(java.lang.String arg) throws matrix.util.MatrixException {
        args.clear();
        args.add(arg);
        return this;
    }

    public matrix.util.MQLExecWithBindParams setSelects(java.lang.String[] newSelects) throws matrix.util.MatrixException {
        selects.clear();
        if (newSelects != null) selects.addAll(Arrays.asList(newSelects));
        return this;
    }

    public matrix.util.MQLExecWithBindParams setSelects(java.lang.String select) throws matrix.util.MatrixException {
        selects.clear();
        selects.add(select);
        return this;
    }

    public java.util.Map<java.lang.String,java.lang.Object> exec(matrix.db.Context context) throws matrix.util.MatrixException {
        Map<String, Object> m = new LinkedHashMap<>();
        if (selects.isEmpty()) {
            m.put("result", standin.Mql.run(context, cmd, args));
            return m;
        }
        for (String s : selects) {
            List<String> all = new ArrayList<>(args);
            all.add(s);
            m.put(s, standin.Mql.run(context, cmd + " select $" + all.size() + " dump", all));
        }
        return m;
    }
}
