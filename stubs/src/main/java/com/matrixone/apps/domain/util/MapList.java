// Stand-in for the platform's com.matrixone.apps.domain.util.MapList: a small working replacement, not the platform's code.
package com.matrixone.apps.domain.util;

public class MapList extends java.util.ArrayList<java.util.Map> {
    public MapList() {}
    public MapList(int a0) {}
    public void addSortKey(java.lang.String a0, java.lang.String a1, java.lang.String a2) { throw new UnsupportedOperationException("stand-in: MapList.addSortKey"); }
    public void sort() { throw new UnsupportedOperationException("stand-in: MapList.sort"); }
}
