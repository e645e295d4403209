// Stand-in for the platform's matrix.util.IntList: a small working replacement, not the platform's code.
package matrix.util;

public class IntList {
    private final java.util.List<Integer> values;

    public IntList(int capacity) { values = new java.util.ArrayList<>(Math.max(capacity, 0)); }
    public void addElement(int value) { values.add(value); }

    /** The values added, in order (read by matrix.db.Access). */
    public java.util.List<Integer> values() { return values; }
}
