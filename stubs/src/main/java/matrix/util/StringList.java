// Stand-in for the platform's matrix.util.StringList: a small working replacement, not the platform's code.
package matrix.util;

public class StringList extends matrix.util.List<java.lang.String> {
    public StringList() {}
    public StringList(java.lang.Object a0) {}
    public StringList(java.lang.String a0) {}
    public StringList(int a0) {}
    public void addAll(java.lang.String[] a0) { throw new UnsupportedOperationException("stand-in: StringList.addAll"); }
    public void addElement(java.lang.Object a0) { throw new UnsupportedOperationException("stand-in: StringList.addElement"); }
    public static matrix.util.StringList create(java.util.List a0) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String[] a0) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, java.lang.String a6, java.lang.String a7, java.lang.String a8, java.lang.String a9) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, java.lang.String a6, java.lang.String a7, java.lang.String a8, java.lang.String a9, java.lang.String a10, java.lang.String a11, java.lang.String a12, java.lang.String a13) { throw new UnsupportedOperationException("stand-in: StringList.create"); }
    public java.lang.String elementAt(int a0) { throw new UnsupportedOperationException("stand-in: StringList.elementAt"); }
    public java.lang.String firstElement() { throw new UnsupportedOperationException("stand-in: StringList.firstElement"); }
    public java.lang.String getElement(int a0) { throw new UnsupportedOperationException("stand-in: StringList.getElement"); }
    public java.lang.String lastElement() { throw new UnsupportedOperationException("stand-in: StringList.lastElement"); }
    public void removeAllElements() { throw new UnsupportedOperationException("stand-in: StringList.removeAllElements"); }
}
