// Stand-in for the platform's matrix.util.List: a small working replacement, not the platform's code.
package matrix.util;

public class List<T0> extends java.util.ArrayList<T0> {
    public List() {}

    protected List(int capacity) { super(capacity); }
}
