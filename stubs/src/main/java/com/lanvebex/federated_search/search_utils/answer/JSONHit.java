// Stand-in for the platform's com.lanvebex.federated_search.search_utils.answer.JSONHit: a small working replacement, not the platform's code.
package com.lanvebex.federated_search.search_utils.answer;

/** One resource found by an index query, with its attributes. */
public class JSONHit {
    public java.util.List<HitAttribute> attributes = new java.util.ArrayList<>();

    public static class HitAttribute {
        private final String name, value, format;

        public HitAttribute(String name, String value, String format) {
            this.name = name;
            this.value = value;
            this.format = format;
        }

        public java.lang.String getFormat() { return format; }
        public java.lang.String getName() { return name; }
        public java.lang.String getValue() { return value; }
    }
}
