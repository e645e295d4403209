// Stand-in for the platform's matrix.util.StringList: a small working replacement, not the platform's code.
package matrix.util;

import java.util.Arrays;
import java.util.Collection;

public class StringList extends matrix.util.List<java.lang.String> {
    public StringList() {}

    /** A list of the strings of an array or a collection (a single other value is added as its string). */
    public StringList(java.lang.Object a0) {
        if (a0 instanceof String[]) addAll((String[]) a0);
        else if (a0 instanceof Collection<?>) for (Object o : (Collection<?>) a0) add(o == null ? null : o.toString());
        else if (a0 != null) add(a0.toString());
    }

    public StringList(java.lang.String a0) { add(a0); }

    public StringList(int a0) { super(Math.max(a0, 0)); }

    public void addAll(java.lang.String[] a0) { if (a0 != null) addAll(Arrays.asList(a0)); }

    public void addElement(java.lang.Object a0) { add(a0 == null ? null : a0.toString()); }

    public static matrix.util.StringList create(java.util.List a0) { return new StringList((Object) a0); }
    public static matrix.util.StringList create(java.lang.String a0) { return new StringList(a0); }
    public static matrix.util.StringList create(java.lang.String[] a0) { return new StringList((Object) a0); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1) { return of(a0, a1); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2) { return of(a0, a1, a2); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, java.lang.String a6, java.lang.String a7, java.lang.String a8, java.lang.String a9) { return of(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }
    public static matrix.util.StringList create(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, java.lang.String a4, java.lang.String a5, java.lang.String a6, java.lang.String a7, java.lang.String a8, java.lang.String a9, java.lang.String a10, java.lang.String a11, java.lang.String a12, java.lang.String a13) { return of(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13); }

    private static StringList of(String... s) { return new StringList((Object) s); }

    public java.lang.String elementAt(int a0) { return get(a0); }
    public java.lang.String firstElement() { if (isEmpty()) throw new java.util.NoSuchElementException(); return get(0); }
    public java.lang.String getElement(int a0) { return get(a0); }
    public java.lang.String lastElement() { if (isEmpty()) throw new java.util.NoSuchElementException(); return get(size() - 1); }
    public void removeAllElements() { clear(); }
}
