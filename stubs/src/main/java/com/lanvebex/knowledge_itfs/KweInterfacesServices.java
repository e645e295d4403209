// Stand-in for the platform's com.lanvebex.knowledge_itfs.KweInterfacesServices: a small working replacement, not the platform's code.
package com.lanvebex.knowledge_itfs;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.Store;

/**
 * Entry points of the knowledge (business rule) engine. The stand-in engine holds no rule: no opening is
 * deployed, a computation runs no rule, an initialization changes nothing. The dictionary answers the
 * store's types plus the engine's value types; values are plain holders.
 */
public class KweInterfacesServices {
    private static final Logger LOG = LoggerFactory.getLogger(KweInterfacesServices.class);

    /** hasOpening: no opening deployed (the callers test {@code >= 0}). */
    static final int NO_OPENING = -1;
    /** executeComputationService: no rule ran (the callers then keep their defaults). */
    static final int NO_RULE_RAN = 3;

    /** The engine's own value types (not types of the store). */
    private static final Set<String> VALUE_TYPES = new HashSet<>(Arrays.asList(
            "String", "Boolean", "ObjectType"));

    public static com.lanvebex.knowledge_itfs.IKweBRServices getBRServicesWithCacheForCtx(matrix.db.Context context) { return new BRServices(); }

    public static com.lanvebex.knowledge_itfs.IKweDictionary getKweDictionary() { return KweInterfacesServices::findType; }

    public static com.lanvebex.knowledge_itfs.IKweValueFactory getKweValueFactory() { return new ValueFactory(); }

    public static com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs getPLMKweFactoryWithBLs() {
        return (context, values, instance) -> LOG.debug("knowledge stand-in: no initialization rule for {} ({})",
                instance == null ? null : instance.getType(), values == null ? null : values.keySet());
    }

    /** The type of this name: a type, relationship type or interface of the store, or a value type; else null. */
    static IKweType findType(matrix.db.Context context, String name) {
        if (name == null) return null;
        Store s = Store.get();
        if (s.types.containsKey(name) || s.relTypes.containsKey(name) || s.interfaces.containsKey(name) || VALUE_TYPES.contains(name))
            return new KweType(name);
        return null;
    }

    /** A type of the dictionary: kind of its ancestors in the store. */
    static final class KweType implements IKweType {
        private final String name;

        KweType(String name) { this.name = name; }

        public String getName() { return name; }

        public boolean isaKindOf(String other) {
            return other != null && (name.equals(other) || Store.get().isKindOf(name, other));
        }

        @Override
        public String toString() { return name; }
    }

    /** A value: its type and the Java value it holds (String, Boolean, Number, Date, an IKweInstance...). */
    static final class KweValue implements IKweValue {
        private final IKweType type;
        private final Object value;

        KweValue(IKweType type, Object value) {
            this.type = type;
            this.value = value;
        }

        public boolean booleanValue() { return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString()); }

        public Date dateValue() { return value instanceof Date ? (Date) value : null; }

        public IKweType getType() { return type; }

        public Object instanceValue() { return value; }

        public int intValue() {
            if (value instanceof Number) return ((Number) value).intValue();
            try {
                return value == null ? 0 : Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public boolean isNull() { return value == null; }

        public double realValue() {
            if (value instanceof Number) return ((Number) value).doubleValue();
            try {
                return value == null ? 0 : Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public String stringValue() { return value == null ? null : value.toString(); }

        @Override
        public String toString() { return type + ":" + value; }
    }

    static final class ValueFactory implements IKweValueFactory {
        public IKweValue createBoolean(matrix.db.Context context, boolean b) { return new KweValue(new KweType("Boolean"), b); }

        public IKweValue createString(matrix.db.Context context, String s) { return new KweValue(new KweType("String"), s); }

        public IKweValue createValueFromInstance(matrix.db.Context context, IKweInstance instance) {
            IKweType t = instance == null ? null : instance.getType();
            return new KweValue(t != null ? t : new KweType("ObjectType"), instance);
        }
    }

    /** The context object of a rule run: named values, to which attributes may be added. */
    static final class RuleContext implements IKweInstance, IKweDynamicAttributes {
        private final IKweType type;
        private final Map<String, IKweType> attributes = new LinkedHashMap<>();
        private final Map<String, IKweValue> values = new LinkedHashMap<>();

        RuleContext(String typeName) { this.type = new KweType(typeName); }

        public IKweType getType() { return type; }

        public IKweValue getValue(matrix.db.Context context, String name) { return values.get(name); }

        public void setValue(matrix.db.Context context, String name, IKweValue value) {
            if (value == null) values.remove(name);
            else values.put(name, value);
        }

        public void addAttribute(String name, IKweType t) { attributes.put(name, t); }
    }

    static final class BRServices implements IKweBRServices {
        private final KweErrorMessage_IMPLIED lastError = new KweErrorMessage_IMPLIED();

        public int executeComputationService(matrix.db.Context context, String scope, IKweInstance target, IKweInstance ruleContext) {
            LOG.debug("knowledge stand-in: no rule for {} on {}", scope, target == null ? null : target.getType());
            return NO_RULE_RAN;
        }

        public IKweInstance generateContext(matrix.db.Context context, String operationId, String scope, String user, String role, String project, String organization) {
            RuleContext c = new RuleContext(scope == null ? "" : scope);
            ValueFactory f = new ValueFactory();
            c.setValue(context, "OperationId", f.createString(context, operationId));
            return c;
        }

        public KweErrorMessage_IMPLIED getLastErrorMessage() { return lastError; }

        public int hasOpening(matrix.db.Context context, String opening, IKweType type, IKweInstance ruleContext) { return NO_OPENING; }
    }
}
