// Stand-in for the platform's com.lanvebex.federated_search.search_utils.answer.JSONHit: a small working replacement, not the platform's code.
package com.lanvebex.federated_search.search_utils.answer;

public class JSONHit {
    public java.lang.Object attributes;
    public static class HitAttribute {
        public java.lang.String getFormat() { throw new UnsupportedOperationException("stand-in: HitAttribute.getFormat"); }
        public java.lang.String getName() { throw new UnsupportedOperationException("stand-in: HitAttribute.getName"); }
        public java.lang.String getValue() { throw new UnsupportedOperationException("stand-in: HitAttribute.getValue"); }
    }
}
