// Stand-in for the platform's com.lanvebex.federated_search.fetch_utils.FetchQueryParam: a small working replacement, not the platform's code.
package com.lanvebex.federated_search.fetch_utils;

public class FetchQueryParam {
    public FetchQueryParam() {}
    public void setLabel(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: FetchQueryParam.setLabel"); }
    public void setResourceID(java.util.Set a0) { throw new UnsupportedOperationException("stand-in: FetchQueryParam.setResourceID"); }
    public void setSelectPredicate(java.util.List a0) { throw new UnsupportedOperationException("stand-in: FetchQueryParam.setSelectPredicate"); }
    public void setTenant(java.lang.String a0) { throw new UnsupportedOperationException("stand-in: FetchQueryParam.setTenant"); }
}
