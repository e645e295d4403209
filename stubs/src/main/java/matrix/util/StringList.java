// Stand-in for the platform's matrix.util.StringList: a small working replacement, not the platform's code.
package matrix.util;

import java.util.Arrays;
import java.util.Collection;

public class StringList extends matrix.util.List<java.lang.String> {
    public StringList() {}

    /** A list of the strings of an array or a collection (a single other value is added as its string). */
    public StringList(java.lang.Object source) {
        if (source instanceof String[]) addAll((String[]) source);
        else if (source instanceof Collection<?>) for (Object o : (Collection<?>) source) add(o == null ? null : o.toString());
        else if (source != null) add(source.toString());
    }

    public StringList(java.lang.String element) { add(element); }

    public StringList(int initialCapacity) { super(Math.max(initialCapacity, 0)); }

    public void addAll(java.lang.String[] elements) { if (elements != null) addAll(Arrays.asList(elements)); }

    public void addElement(java.lang.Object element) { add(element == null ? null : element.toString()); }

    public static matrix.util.StringList create(java.util.List list) { return new StringList((Object) list); }
    public static matrix.util.StringList create(java.lang.String element) { return new StringList(element); }
    public static matrix.util.StringList create(java.lang.String[] elements) { return new StringList((Object) elements); }
    public static matrix.util.StringList create(java.lang.String element1, java.lang.String element2) { return of(element1, element2); }
    public static matrix.util.StringList create(java.lang.String element1, java.lang.String element2, java.lang.String element3) { return of(element1, element2, element3); }
    public static matrix.util.StringList create(java.lang.String element1, java.lang.String element2, java.lang.String element3, java.lang.String element4, java.lang.String element5, java.lang.String element6, java.lang.String element7, java.lang.String element8, java.lang.String element9, java.lang.String element10) { return of(element1, element2, element3, element4, element5, element6, element7, element8, element9, element10); }
    public static matrix.util.StringList create(java.lang.String element1, java.lang.String element2, java.lang.String element3, java.lang.String element4, java.lang.String element5, java.lang.String element6, java.lang.String element7, java.lang.String element8, java.lang.String element9, java.lang.String element10, java.lang.String element11, java.lang.String element12, java.lang.String element13, java.lang.String element14) { return of(element1, element2, element3, element4, element5, element6, element7, element8, element9, element10, element11, element12, element13, element14); }

    private static StringList of(String... s) { return new StringList((Object) s); }

    public java.lang.String elementAt(int index) { return get(index); }
    public java.lang.String firstElement() { if (isEmpty()) throw new java.util.NoSuchElementException(); return get(0); }
    public java.lang.String getElement(int index) { return get(index); }
    public java.lang.String lastElement() { if (isEmpty()) throw new java.util.NoSuchElementException(); return get(size() - 1); }
    public void removeAllElements() { clear(); }
}
