// Stand-in for the platform's com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory: a small working replacement, not the platform's code.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Store;

/**
 * The public type dictionary over the store's schema: classes are the store's types and relationship
 * types, interfaces its interfaces. A name the store does not know answers null.
 * Data conventions (type properties): "package" names the type's package, "PublicResourceURI" its public
 * resource, "custom" = true marks a type that is not out of the box.
 */
public class IPLMDictionaryPublicFactory {
    /** Basic attributes: the object's own fields, not attributes of its type. */
    private static final Set<String> BASICS = new HashSet<>(Arrays.asList("name", "revision", "type", "policy", "current",
            "owner", "organization", "project", "description", "originated", "modified", "vault"));

    /** The core model types a dictionary class derives from. */
    private static final List<String> CORE_TYPES = Arrays.asList("PLMCoreReference", "PLMCoreRepReference",
            "PLMCoreInstance", "PLMCoreRepInstance", "PLMConnection", "PLMPort");

    public IPLMDictionaryPublicFactory() {}

    public com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf getDictionary() {
        return new IPLMDictionaryPublicItf() {
            public IPLMDictionaryPublicClassItf getClass(matrix.db.Context context, String name) { return classOf(name); }

            public IPLMDictionaryPublicInterfaceItf getInterface(matrix.db.Context context, String name) { return interfaceOf(name); }
        };
    }

    static ClassItf classOf(String name) {
        Store s = Store.get();
        return name != null && (s.types.containsKey(name) || s.relTypes.containsKey(name)) ? new ClassItf(name) : null;
    }

    static InterfaceItf interfaceOf(String name) {
        return name != null && Store.get().interfaces.containsKey(name) ? new InterfaceItf(name) : null;
    }

    /** The attribute of this name (full "Owner.attr" or short "attr") among the owner's attributes, else null. */
    static AttributeItf attributeOf(List<String> attributes, String name) {
        if (name == null) return null;
        if (BASICS.contains(name)) return new AttributeItf(name, true);
        for (String a : attributes) if (a.equals(name) || a.endsWith("." + name)) return new AttributeItf(a, false);
        return null;
    }

    /** A type or relationship type of the store. */
    static final class ClassItf implements IPLMDictionaryPublicClassItf {
        private final String name;

        ClassItf(String name) { this.name = name; }

        private String parentName() {
            Store s = Store.get();
            Store.TypeDef t = s.types.get(name);
            if (t != null) return t.parent;
            Store.RelTypeDef r = s.relTypes.get(name);
            return r == null ? null : r.parent;
        }

        private Map<String, String> properties() {
            Store s = Store.get();
            Store.TypeDef t = s.types.get(name);
            if (t != null) return t.properties;
            Store.RelTypeDef r = s.relTypes.get(name);
            return r == null ? Map.of() : r.properties;
        }

        private List<String> attributes() { return Store.get().allAttributes(name); }

        public String getName() { return name; }

        public IPLMDictionaryPublicEntityItf getParent(matrix.db.Context context) { return classOf(parentName()); }

        public String getPublicResourceURI(matrix.db.Context context) {
            String v = properties().get("PublicResourceURI");
            return v == null ? "" : v;
        }

        public boolean isOOTB(matrix.db.Context context) { return !"true".equalsIgnoreCase(properties().get("custom")); }

        public IPLMDictionaryPublicAttributeItf getAttribute(matrix.db.Context context, String attribute) { return attributeOf(attributes(), attribute); }

        /** The core model type the class derives from (itself included), or "" when none. */
        public String getCoreType(matrix.db.Context context) {
            for (String c : CORE_TYPES) if (Store.get().isKindOf(name, c)) return c;
            return "";
        }

        public String getNLSValue(matrix.db.Context context) { return name; }

        public String getPackageName(matrix.db.Context context) {
            String v = properties().get("package");
            return v == null ? "" : v;
        }

        /** The property's value on the class, else (inherited = true) on its nearest ancestor having it; else null. */
        public String getPropertyValue(matrix.db.Context context, String property, boolean inherited) {
            for (ClassItf c = this; c != null; c = inherited ? classOf(c.parentName()) : null) {
                String v = c.properties().get(property);
                if (v != null) return v;
            }
            return null;
        }

        public boolean isKindOf(matrix.db.Context context, String type) { return Store.get().isKindOf(name, type); }

        @Override
        public String toString() { return name; }
    }

    /** An interface of the store. */
    static final class InterfaceItf implements IPLMDictionaryPublicInterfaceItf {
        private final String name;

        InterfaceItf(String name) { this.name = name; }

        private Store.InterfaceDef def() { return Store.get().interfaces.get(name); }

        public String getName() { return name; }

        public IPLMDictionaryPublicEntityItf getParent(matrix.db.Context context) {
            Store.InterfaceDef d = def();
            return d == null ? null : interfaceOf(d.parent);
        }

        private Map<String, String> properties() {
            Store.InterfaceDef d = def();
            return d == null ? Map.of() : d.properties;
        }

        public String getPublicResourceURI(matrix.db.Context context) { return properties().getOrDefault("PublicResourceURI", ""); }

        public boolean isOOTB(matrix.db.Context context) { return !"true".equalsIgnoreCase(properties().get("custom")); }

        public IPLMDictionaryPublicAttributeItf getAttribute(matrix.db.Context context, String attribute) {
            return attributeOf(Store.get().allAttributes(name), attribute);
        }

        public String getPackageName(matrix.db.Context context) { return properties().getOrDefault("package", ""); }

        @Override
        public String toString() { return name; }
    }

    /** An attribute: a basic one (a field of the object) or one owned by a type or interface ("Owner.attr"). */
    static final class AttributeItf implements IPLMDictionaryPublicAttributeItf {
        private final String name;
        private final boolean basic;

        AttributeItf(String name, boolean basic) {
            this.name = name;
            this.basic = basic;
        }

        public String getFullName(matrix.db.Context context) { return name; }

        public boolean isBasicAttribute() { return basic; }

        /** Local: owned by a type or interface (named "Owner.attr"), not a global attribute. */
        public boolean isLocalAttribute(matrix.db.Context context) { return !basic && name.indexOf('.') > 0; }
    }
}
