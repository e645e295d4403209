// Stand-in for the platform's where-clause evaluator: tests simple where clauses on the store's objects and connections.
package standin;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/**
 * Where clauses as the product builds them: comparisons "select OP value" with ==, !=, ~~, !~~, ~=, !~=,
 * match, !match, smatch, nsmatch, &lt;, &gt;, &lt;=, &gt;= joined by &amp;&amp;, ||, AND, OR, !, NOT and
 * parentheses; values quoted with ' or " or bare. A select alone is true when its value is TRUE.
 * The left side is a select (see {@link Select}) evaluated on the object or connection.
 */
public final class Where {

    private final Context ctx;
    private final Object item;
    private final List<String> toks;
    private int pos;

    private Where(Context ctx, Object item, List<String> toks) {
        this.ctx = ctx;
        this.item = item;
        this.toks = toks;
    }

    /** True when the item (Store.Obj or Store.Rel) satisfies the where clause (an empty clause is true). */
    public static boolean test(Context ctx, Object item, String where) {
        if (where == null || where.isBlank()) return true;
        return new Where(ctx, item, tokenize(where)).or();
    }

    private static final String[] OPS = { "!~~", "!~=", "==", "!=", "~~", "~=", "<=", ">=", "&&", "||", "<", ">", "(", ")", "!", "=" };

    static List<String> tokenize(String s) {
        List<String> l = new ArrayList<>();
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '"' || c == '\'') {
                int j = s.indexOf(c, i + 1);
                if (j < 0) j = n;
                l.add("\u0001" + s.substring(i + 1, j));
                i = Math.min(j + 1, n);
                continue;
            }
            String op = null;
            for (String o : OPS) if (s.startsWith(o, i)) { op = o; break; }
            if (op != null) { l.add(op); i += op.length(); continue; }
            StringBuilder b = new StringBuilder();
            int depth = 0;
            char quote = 0;
            while (i < n) {
                c = s.charAt(i);
                if (quote != 0) { if (c == quote) quote = 0; }
                else if (depth > 0 && (c == '"' || c == '\'')) quote = c;
                else if (c == '[') depth++;
                else if (c == ']') depth--;
                else if (depth == 0 && (Character.isWhitespace(c) || "()=!~<>&|".indexOf(c) >= 0)) break;
                b.append(c);
                i++;
            }
            l.add(b.toString());
        }
        return l;
    }

    private String peek() { return pos < toks.size() ? toks.get(pos) : null; }

    private boolean accept(String... alts) {
        String t = peek();
        if (t == null) return false;
        for (String a : alts) if (t.equalsIgnoreCase(a)) { pos++; return true; }
        return false;
    }

    private boolean or() {
        boolean v = and();
        while (accept("||", "OR")) { boolean r = and(); v = v || r; }
        return v;
    }

    private boolean and() {
        boolean v = not();
        while (accept("&&", "AND")) { boolean r = not(); v = v && r; }
        return v;
    }

    private boolean not() {
        if (accept("!", "NOT")) return !not();
        return primary();
    }

    private boolean primary() {
        if (accept("(")) {
            boolean v = or();
            accept(")");
            return v;
        }
        String left = peek();
        if (left == null) return true;
        pos++;
        String op = peek();
        String opl = op == null ? "" : op.toLowerCase();
        if (opl.equals("!") && pos + 1 < toks.size() && List.of("match", "smatch").contains(toks.get(pos + 1).toLowerCase())) {
            pos++;
            opl = "!" + toks.get(pos).toLowerCase();
        }
        if (op != null && List.of("==", "=", "!=", "~~", "!~~", "~=", "!~=", "<", ">", "<=", ">=", "match", "!match", "smatch", "!smatch", "nsmatch", "ismatch").contains(opl)) {
            pos++;
            String right = peek();
            if (right != null) pos++;
            return compare(values(left), opl, literal(right));
        }
        if (left.startsWith("\u0001")) return !left.substring(1).isEmpty();
        for (String v : values(left)) if (v.equalsIgnoreCase("TRUE")) return true;
        return false;
    }

    private List<String> values(String tok) {
        if (tok.startsWith("\u0001")) return List.of(tok.substring(1));
        return Select.eval(ctx, item, tok);
    }

    private String literal(String tok) {
        if (tok == null) return "";
        if (tok.startsWith("\u0001")) return tok.substring(1);
        if (tok.equals("context.user")) return ctx == null ? Store.get().firstPerson() : ctx.getUser();
        if (tok.contains("[") || tok.equals("last") || tok.equals("first")) return Select.first(Select.eval(ctx, item, tok));
        return tok;
    }

    private static boolean compare(List<String> left, String op, String right) {
        boolean negative = op.equals("!=") || op.startsWith("!") || op.equals("nsmatch");
        String base = op.equals("!=") ? "==" : op.startsWith("!") ? op.substring(1) : op.equals("nsmatch") ? "smatch" : op;
        List<String> vals = left.isEmpty() ? List.of("") : left;
        boolean any = false;
        for (String v : vals) if (cmp(v, base, right)) { any = true; break; }
        return negative != any;
    }

    private static boolean cmp(String v, String op, String right) {
        switch (op) {
            case "==": case "=": return v.equals(right);
            case "~~": case "ismatch": return Select.glob(v, right, true);
            case "~=": case "match": case "smatch": return Select.glob(v, right, false);
            default: {
                int c;
                try {
                    c = Double.compare(Double.parseDouble(v), Double.parseDouble(right));
                } catch (NumberFormatException e) {
                    c = v.compareTo(right);
                }
                switch (op) {
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    default: return false;
                }
            }
        }
    }
}
