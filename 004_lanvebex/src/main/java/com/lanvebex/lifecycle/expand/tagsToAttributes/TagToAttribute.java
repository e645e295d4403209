/*
 * Translates tag names between the UI form and MX names, using two hand-written static tables
 * built at class load. lookup turns a tag into a list of AttributeName entries, each either Basic
 * (a plain select such as "owner") or Attribute (a qualified attribute name); tags missing from
 * the table fall back to stripping a "ds6wg:" or "bo." prefix. lookrev turns a select string back
 * into a tag and unwraps "attribute[...]" when the string is not in its table. The two tables are
 * not exact inverses: "ds6w:status" expands to current and policy, while "policy" maps back to
 * "ds6w:policy".
 */
package com.lanvebex.lifecycle.expand.tagsToAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TagToAttribute {
	private static final Map<String, List<AttributeName>> _TagMap = InitTagMap();
	private static final Map<String, String> _reverseTagMap = InitReverseTagMap();
	private static Map<String, List<AttributeName>> InitTagMap(){
		// CASE_INSENSITIVE_ORDER makes lookup ignore case, so the mixed-case key "ds6w:reservedBy"
		// still matches a request for "ds6w:reservedby"; keys differing only in case would
		// overwrite each other.
		Map<String, List<AttributeName>> result = new TreeMap<String, List<AttributeName>>(String.CASE_INSENSITIVE_ORDER);

		result.put("physicalid", attributeNameList(AttributeType.Basic, "physicalid"));
		result.put("interface", attributeNameList(AttributeType.Basic, "interface"));
		result.put("logicalid", attributeNameList(AttributeType.Basic, "logicalid"));
		result.put("versionid", attributeNameList(AttributeType.Basic, "versionid"));
		result.put("ds6wg:revision", attributeNameList(AttributeType.Basic, "revision"));
		result.put("ds6w:reservedBy", attributeNameList(AttributeType.Basic, "reservedby"));
		result.put("ds6w:type", attributeNameList(AttributeType.Basic, "type"));
		result.put("ds6w:responsible", attributeNameList(AttributeType.Basic, "owner"));
		result.put("ds6w:policy", attributeNameList(AttributeType.Basic, "policy"));
		result.put("ds6w:modified", attributeNameList(AttributeType.Basic, "modified"));
		result.put("ds6w:reserved", attributeNameList(AttributeType.Basic, "reserved"));
		result.put("ds6w:identifier", attributeNameList(AttributeType.Basic, "name"));
		// A single tag can expand to several selects; lookup returns both "current" and "policy"
		// here, as Basic entries.
		result.put("ds6w:status", attributeNameList(AttributeType.Basic, Arrays.asList("current", "policy")));
		result.put("ds6w:created", attributeNameList(AttributeType.Basic, "originated"));

		result.put("ds6w:description", attributeNameList(AttributeType.Attribute, "PLMEntity.V_description"));
		result.put("ds6w:label", attributeNameList(AttributeType.Attribute, "PLMEntity.V_Name"));
		// Either CAD origin attribute may carry the value, so both are selected; the reverse table
		// sends each of them back to "ds6w:cadmaster".
		result.put("ds6w:cadmaster", attributeNameList(AttributeType.Attribute, Arrays.asList(new String[]{"XCADRepExtension.V_CADFileOrigin", "XCADExtension.V_CADOrigin"})));
		result.put("bo.plmreference.v_derivedfrom", attributeNameList(AttributeType.Attribute, "PLMReference.V_DerivedFrom"));
		result.put("ro.plminstance.V_treeorder", attributeNameList(AttributeType.Attribute, "PLMInstance.V_TreeOrder"));

		return result;
	}

	private static Map<String, String> InitReverseTagMap(){
		// A plain HashMap, so lookrev is case-sensitive, unlike lookup: "Owner" finds nothing
		// here. Basic names are keyed bare, and attributes are keyed in their "attribute[...]"
		// select form.
		Map<String, String> result = new HashMap<String, String>();

		result.put("physicalid", "physicalid");
		result.put("interface", "interface");
		result.put("logicalid", "logicalid");
		result.put("versionid", "versionid");
		result.put("revision", "ds6wg:revision");
		result.put("reservedby", "ds6w:reservedby");
		result.put("type", "ds6w:type");
		result.put("owner", "ds6w:responsible");
		result.put("policy", "ds6w:policy");
		result.put("modified", "ds6w:modified");
		result.put("reserved", "ds6w:reserved");
		result.put("name", "ds6w:identifier");
		// Only "current" leads back to "ds6w:status"; "policy" resolves to "ds6w:policy", so the
		// second name of the status tag does not round-trip.
		result.put("current", "ds6w:status");		
		result.put("originated", "ds6w:created");

        result.put("attribute[PLMEntity.V_description]", "ds6w:description");
        result.put("attribute[PLMEntity.V_Name]", "ds6w:label");
        result.put("attribute[XCADRepExtension.V_CADFileOrigin]", "ds6w:cadmaster");
        result.put("attribute[XCADExtension.V_CADOrigin]", "ds6w:cadmaster");
        result.put("attribute[PLMReference.V_DerivedFrom]", "bo.plmreference.v_derivedfrom");
        result.put("attribute[PLMInstance.V_TreeOrder]", "ro.plminstance.V_treeorder");

		return result;
	}
	/**
	 * creates AttributeName List
	 * @param type AttributeType Basic or Attribute
	 * @param names List of names
	 * @return list of AttributeNames  
	 */
	private static List<AttributeName> attributeNameList(AttributeType type, List<String> names){
		// These lists are stored in _TagMap, and lookup hands them out directly rather than
		// copies, so a caller that changes a returned list changes the table.
		List<AttributeName> result = new ArrayList<AttributeName>();
		for (String name : names) {
			result.add(new AttributeName(name, type));		
		}
		return result;
	}
	
	/**
	 * creates AttributeName List of 1 element.
	 * @param type AttributeType Basic or Attribute
	 * @param name the name
	 * @return list of AttributeNames  
	 */
	private static List<AttributeName> attributeNameList(AttributeType type, String name){
		return attributeNameList(type, Arrays.asList(name)); 
	}

	/**
	 * change the tag which comes from UI
	 * to its MX name; tags that are not mapped but start
	 * with ds6wg: or bo. are returned as attributes without that prefix
	 * @param tag the tag
	 * @return the MX names, empty if unknown
	 */
	public static List<AttributeName> lookup(String tag){
		if(_TagMap.containsKey(tag))
			return _TagMap.get(tag);

		// Reached only for tags not in the table, so "ds6wg:revision" stays Basic "revision". An
		// unlisted tag such as "ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent" becomes Attribute
		// "XCADEmbeddedCmp.V_IsEmbeddedComponent". This prefix test is case-sensitive.
		if(tag.startsWith("ds6wg:")) {
			List<AttributeName> result = new ArrayList<AttributeName>();
			result.add(new AttributeName(tag.substring("ds6wg:".length()), AttributeType.Attribute));
			return result;
		}

		// For example, "bo.PLMEntity.V_usage" becomes Attribute "PLMEntity.V_usage".
		// "bo.plmreference.v_derivedfrom" never gets here, because the table catches it first and
		// returns the correctly cased "PLMReference.V_DerivedFrom".
		if(tag.startsWith("bo.")) {
			List<AttributeName> result = new ArrayList<AttributeName>();
			result.add(new AttributeName(tag.substring("bo.".length()), AttributeType.Attribute));
			return result;
		}
		// Unknown tags, including "ro." tags missing from the table, give a fresh empty list, so
		// callers simply iterate over nothing.
		return new ArrayList<AttributeName>();
	}

	
	/**
	 * Reverses a select string into a tag: "attribute[PLMEntity.V_Name]" gives "ds6w:label", and
	 * an unmapped "attribute[Foo.Bar]" gives the bare "Foo.Bar" with no tag prefix added. Anything
	 * else gives "".
	 */
	public static String lookrev(String attName){
		if(_reverseTagMap.containsKey(attName))
			return _reverseTagMap.get(attName);

		if(attName.startsWith("attribute[") && attName.endsWith("]" ))
			return attName.substring("attribute[".length(), attName.length() - 1);

		return "";
	}

}
