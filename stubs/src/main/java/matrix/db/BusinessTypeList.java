// Stand-in for the platform's matrix.db.BusinessTypeList: a small working replacement, not the platform's code.
package matrix.db;

/** A list of business type names. */
public class BusinessTypeList {
    private final java.util.List<String> names = new java.util.ArrayList<>();

    public BusinessTypeList() {}

    public void addName(String type) { names.add(type); }

    /** The type names of the list, in order. */
    public java.util.List<String> getNames() { return names; }
}
