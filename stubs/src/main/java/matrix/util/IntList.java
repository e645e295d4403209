// Stand-in for the platform's matrix.util.IntList: a small working replacement, not the platform's code.
package matrix.util;

public class IntList {
    private final java.util.List<Integer> values;

    public IntList(int a0) { values = new java.util.ArrayList<>(Math.max(a0, 0)); }
    public void addElement(int a0) { values.add(a0); }

    /** The values added, in order (read by matrix.db.Access). */
    public java.util.List<Integer> values() { return values; }
}
