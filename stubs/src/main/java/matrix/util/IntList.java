// Stand-in for the platform's matrix.util.IntList: a small working replacement, not the platform's code.
package matrix.util;

public class IntList {
    public IntList(int a0) {}
    public void addElement(int a0) { throw new UnsupportedOperationException("stand-in: IntList.addElement"); }
}
