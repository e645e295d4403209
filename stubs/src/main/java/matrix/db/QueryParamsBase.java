// Stand-in for the platform's matrix.db.QueryParamsBase: a small working replacement, not the platform's code.
package matrix.db;

public class QueryParamsBase {
    public static enum QueryScope {
        MIB;
    }
}
