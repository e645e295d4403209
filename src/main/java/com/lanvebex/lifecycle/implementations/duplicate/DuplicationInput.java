/*
 * Holds a duplication request mapped from JSON by JSONPath annotations: objects from "data",
 * options from "options", and optional flags with field defaults. Option lookups scan the options
 * in order and use the first entry with a matching key.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.utils.JSONPath;

public class DuplicationInput {
	/*
	 * JSON paths are used to map from the JSON -> POJO for incoming payloads, the
	 * properties' names can be anything
	 */

	@JSONPath(path = "data", type = "array", arrayType = DuplicationObject.class)
	public DuplicationObject[] objects;
	
	/**
	 * Not marked optional, and every option lookup and toString iterate this array.
	 */
	@JSONPath(path = "options", type = "array", arrayType = DuplicationOption.class)
	public DuplicationOption[] options;

	@JSONPath(path = "includeDrawings", type = "bool", optional = true)
	public boolean includeDrawings;
	@JSONPath(path = "includeDesignTables", type = "bool", optional = true)
	public boolean includeDesignTables;
	@JSONPath(path = "keepConfig", type = "bool", optional = true)

	public boolean keepConfig;

	/**
	 * When absent, authored and checkReusable stay true and limit stays 0.
	 */
	@JSONPath(path = "authored", type = "bool", optional = true)
	public boolean authored = true;

	@JSONPath(path = "checkReusable", type = "bool", optional = true)
	public boolean checkReusable = true;

	@JSONPath(path = "limit", type = "int", optional = true)
	public int limit = 0;

	@JSONPath(path = "excludeComposeeTypes", type = "array", arrayType = String.class, optional = true)
	public String[] excludeComposeeTypes = new String[] {};

	/*
	 * Options are looked up by key
	 */
	public boolean isAdvancedDup() {
		for (DuplicationOption opt : options) {
			if (opt.key.equals("advanced"))
				return opt.isAdvancedDup;
		}

		return false;
	}

	/**
	 * A literal "null" value becomes null; a missing key gives an empty string.
	 */
	public String getPrefix() {
		String prefix = getOptionValue("prefix");
		if (prefix.equals("null"))
			return null;
		return prefix;
	}

	/**
	 * A missing key or any value other than "true" (compared without regard to case) gives false.
	 */
	public boolean getWholeStructure() {
		return Boolean.parseBoolean(getOptionValue("wholeStructure"));
	}

	/**
	 * Returns the first match, or an empty string when no option has the key.
	 */
	private String getOptionValue(String key) {
		for (DuplicationOption opt : options) {
			if (opt.key.equals(key))
				return opt.value;
		}

		return "";
	}
	
	@Override
	public String toString() {
		StringBuilder rv = new StringBuilder();
		rv.append("options:\r\n");
		for (DuplicationOption opt : options) {
			rv.append(opt.toString());
			rv.append("\r\n");
		}
		rv.append("objects:\r\n");
		for (DuplicationObject obj : objects) {
			rv.append(obj.toString());
			rv.append("\r\n");			
		}
		return rv.toString();
	}
}
