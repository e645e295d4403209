// Stand-in for the platform's com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryCoreItf;

import java.util.Map;

import standin.Store;

/** The core type dictionary over the store's types and relationship types; an unknown name answers null. */
public class IPLMDictionaryCoreFactory {
    public IPLMDictionaryCoreFactory() {}

    public com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf getDictionary() { return (context, name) -> classOf(name); }

    static CoreClass classOf(String name) {
        Store s = Store.get();
        return name != null && (s.types.containsKey(name) || s.relTypes.containsKey(name)) ? new CoreClass(name) : null;
    }

    static final class CoreClass implements IPLMDictionaryCoreClassItf {
        private final String name;

        CoreClass(String name) { this.name = name; }

        public String getName() { return name; }

        public IPLMDictionaryCoreEntityItf getParent(matrix.db.Context context) {
            Store s = Store.get();
            Store.TypeDef t = s.types.get(name);
            Store.RelTypeDef r = s.relTypes.get(name);
            return classOf(t != null ? t.parent : r != null ? r.parent : null);
        }

        public boolean isKindOf(matrix.db.Context context, String type) { return Store.get().isKindOf(name, type); }

        /** The property's value set on this class (not inherited), or null. */
        public String getPropertyValue(matrix.db.Context context, String property) {
            Store s = Store.get();
            Store.TypeDef t = s.types.get(name);
            Store.RelTypeDef r = s.relTypes.get(name);
            Map<String, String> p = t != null ? t.properties : r != null ? r.properties : Map.of();
            return p.get(property);
        }

        @Override
        public String toString() { return name; }
    }
}
