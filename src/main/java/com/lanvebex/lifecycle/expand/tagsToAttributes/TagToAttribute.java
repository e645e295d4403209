/*
 * Translates between search tags and database bus selects in both directions, using two static
 * tables built once when the class loads. lookup turns a tag into the AttributeName entries to
 * fetch. It checks the case-insensitive forward table first, then derives a single Attribute entry
 * from a "ds6wg:" or "bo." prefix. lookrev turns a select such as "attribute[PLMEntity.V_Name]"
 * back into a tag through a case-sensitive reverse table, falling back to the text between the
 * brackets. The two tables are kept separately, so an entry added to one has no effect on the
 * other direction.
 */
package com.lanvebex.lifecycle.expand.tagsToAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TagToAttribute {
    /**
     * Filled during static initialization and only read afterwards; lookup hands out the lists
     * stored here rather than copies.
     */
    private static final Map<String, List<AttributeName>> _TagMap = InitTagMap();
    private static final Map<String, String> _reverseTagMap = InitReverseTagMap();

    private static Map<String, List<AttributeName>> InitTagMap() {
        // The case-insensitive comparator makes key matching ignore case, so "DS6W:TYPE" finds the
        // "ds6w:type" entry and the reverse table's "ds6w:reservedby" finds "ds6w:reservedBy".
        Map<String, List<AttributeName>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Essentials
        map.put("physicalid", attributeNameList(AttributeType.Basic, "physicalid"));
        map.put("interface", attributeNameList(AttributeType.Basic, "interface"));
        map.put("logicalid", attributeNameList(AttributeType.Basic, "logicalid"));
        map.put("versionid", attributeNameList(AttributeType.Basic, "versionid"));
        map.put("updatestamp", attributeNameList(AttributeType.Basic, "updatestamp"));
        // Basic Attributes
        map.put("ds6wg:revision", attributeNameList(AttributeType.Basic, "revision"));
        map.put("ds6w:reservedBy", attributeNameList(AttributeType.Basic, "reservedby"));
        map.put("ds6w:type", attributeNameList(AttributeType.Basic, "type"));
        map.put("ds6w:responsible", attributeNameList(AttributeType.Basic, "owner"));
        map.put("ds6w:policy", attributeNameList(AttributeType.Basic, "policy"));
        map.put("ds6w:modified", attributeNameList(AttributeType.Basic, "modified"));
        map.put("ds6w:reserved", attributeNameList(AttributeType.Basic, "reserved"));
        map.put("ds6w:identifier", attributeNameList(AttributeType.Basic, "name"));
        // Status needs two basic selects, so this tag yields a two-element list: current, then
        // policy.
        map.put("ds6w:status", attributeNameList(AttributeType.Basic, Arrays.asList("current", "policy")));
        map.put("ds6w:created", attributeNameList(AttributeType.Basic, "originated"));
        map.put("ds6w:project", attributeNameList(AttributeType.Basic, "project"));
        // Generic Attributes
        map.put("ds6w:description", attributeNameList(AttributeType.Attribute, "PLMEntity.V_description"));
        map.put("ds6w:label", attributeNameList(AttributeType.Attribute, "PLMEntity.V_Name"));
        // Both CAD origin attributes are returned, in this order; the reverse table maps each of
        // them back to ds6w:cadmaster.
        map.put("ds6w:cadmaster", attributeNameList(AttributeType.Attribute, Arrays.asList("XCADRepExtension.V_CADFileOrigin", "XCADExtension.V_CADOrigin")));

        map.put("bo.plmreference.v_derivedfrom", attributeNameList(AttributeType.Attribute, "PLMReference.V_DerivedFrom"));
        map.put("bo.plmentity.v_usage", attributeNameList(AttributeType.Attribute, "PLMEntity.V_usage"));
        map.put("ro.plminstance.V_treeorder", attributeNameList(AttributeType.Attribute, "PLMInstance.V_TreeOrder"));
        map.put("ro.plminstance.plm_externalid", attributeNameList(AttributeType.Attribute, "PLMInstance.PLM_ExternalID"));
        // Special cases
        map.put("matrixtxt", attributeNameList(AttributeType.Attribute,
            Arrays.asList("LPAbstractInstance.V_matrix_1",  "LPAbstractInstance.V_matrix_2",  "LPAbstractInstance.V_matrix_3",  "LPAbstractInstance.V_matrix_4",
                          "LPAbstractInstance.V_matrix_5",  "LPAbstractInstance.V_matrix_6",  "LPAbstractInstance.V_matrix_7",  "LPAbstractInstance.V_matrix_8",
                          "LPAbstractInstance.V_matrix_9",  "LPAbstractInstance.V_matrix_10", "LPAbstractInstance.V_matrix_11", "LPAbstractInstance.V_matrix_12")));

        // matrixtxt expands to twelve Attribute entries, V_matrix_1 through V_matrix_12 in numeric
        // order.
        return map;
    }

    /**
     * Keys are exact bus selects: basic selects as bare names, generic ones wrapped as
     * attribute[...]. This HashMap compares case-sensitively, unlike the forward table.
     */
    private static Map<String, String> InitReverseTagMap() {
        // Database bus tag < -- > Enovia Attribute
        Map<String, String> map = new HashMap<>();
        // Essentials
        map.put("physicalid", "physicalid");
        map.put("interface", "interface");
        map.put("logicalid", "logicalid");
        map.put("versionid", "versionid");
        map.put("updatestamp", "updatestamp");
        // Basic Attributes
        map.put("revision", "ds6wg:revision");
        map.put("reservedby", "ds6w:reservedby");
        map.put("type", "ds6w:type");
        map.put("owner", "ds6w:responsible");
        map.put("policy", "ds6w:policy");
        map.put("modified", "ds6w:modified");
        map.put("reserved", "ds6w:reserved");
        map.put("name", "ds6w:identifier");
        map.put("current", "ds6w:status");
        map.put("originated", "ds6w:created");
        map.put("project", "ds6w:project");
        // Generic Attributes
        map.put("attribute[PLMEntity.V_description]", "ds6w:description");
        map.put("attribute[PLMEntity.V_Name]", "ds6w:label");
        map.put("attribute[XCADRepExtension.V_CADFileOrigin]", "ds6w:cadmaster");
        map.put("attribute[XCADExtension.V_CADOrigin]", "ds6w:cadmaster");

        map.put("attribute[PLMReference.V_DerivedFrom]", "bo.plmreference.v_derivedfrom");
        map.put("attribute[PLMEntity.V_usage]", "bo.plmentity.v_usage");
        map.put("attribute[PLMInstance.V_TreeOrder]", "ro.plminstance.V_treeorder");
        map.put("attribute[PLMInstance.PLM_ExternalID]", "ro.plminstance.plm_externalid");
        // Special cases
        map.put("attribute[LPAbstractInstance.V_matrix_1]", "matrixtxt");
        map.put("attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]", "ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent");
        map.put("attribute[PLMCoreRepReference.V_isOnceInstantiable]", "bo.PLMCoreRepReference.V_isOnceInstantiable");
        // Only V_matrix_1 maps back to matrixtxt here; attribute[LPAbstractInstance.V_matrix_2]
        // falls through to lookrev's bracket stripping and gives LPAbstractInstance.V_matrix_2.
        return map;
    }

    /**
     * Wraps each name, in list order, into an AttributeName with the shared type; an empty name
     * list gives an empty result.
     */
    private static List<AttributeName> attributeNameList(AttributeType type, List<String> attributeNames) {
        List<AttributeName> list = new ArrayList<>();
        for (var name : attributeNames)
            list.add(new AttributeName(name, type));
        return list;
    }

    private static List<AttributeName> attributeNameList(AttributeType type, String attributeName) {
        // Single-name form, giving a one-element list.
        return attributeNameList(type, Arrays.asList(attributeName));
    }

    /**
     * Returns an empty list, never null, when the tag is neither in the table nor carries a
     * recognised prefix.
     */
    public static List<AttributeName> lookup(String tag) {
        if (_TagMap.containsKey(tag)) {
            // The stored list itself is returned, so changes a caller makes to it show up in every
            // later lookup of the same tag.
            return _TagMap.get(tag);
        } else if (tag.startsWith("ds6wg:")) {
            // Prefix tests are case-sensitive, unlike the table lookup. Stripping the
            // six-character "ds6wg:" turns "ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent" into an
            // Attribute named "XCADEmbeddedCmp.V_IsEmbeddedComponent".
            List<AttributeName> list = new ArrayList<>();
            list.add(new AttributeName(tag.substring(6), AttributeType.Attribute));
            return list;
        } else if (tag.startsWith("bo.")) {
            // Stripping the three-character "bo." turns
            // "bo.PLMCoreRepReference.V_isOnceInstantiable" into
            // "PLMCoreRepReference.V_isOnceInstantiable"; "bo." tags listed in the table never
            // reach this branch.
            List<AttributeName> list = new ArrayList<>();
            list.add(new AttributeName(tag.substring(3), AttributeType.Attribute));
            return list;
        }

        return new ArrayList<>();
    }

    /**
     * Exact, case-sensitive match against the reverse table comes first.
     */
    public static String lookrev(String name) {
        if (_reverseTagMap.containsKey(name))
            return _reverseTagMap.get(name);

        // Unlisted generic selects lose the ten-character "attribute[" prefix and the closing
        // bracket, so "attribute[Foo.Bar]" gives "Foo.Bar".
        if (name.startsWith("attribute[") && name.endsWith("]"))
            return name.substring(10, name.length() - 1);

        // Anything else, such as an unlisted basic select, maps to an empty string rather than
        // null.
        return "";

    }
}
