// Stand-in for the platform's com.lanvebex.properties.itf.ENOFacetsOperationsAdapter: a small working replacement, not the platform's code.
package com.lanvebex.properties.itf;

public class ENOFacetsOperationsAdapter {
    public ENOFacetsOperationsAdapter() {}
}
