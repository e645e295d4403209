/*
 * Builds the JSON request body for a duplicate operation. It holds a "data" array with one object
 * per ID, an "options" array with a Prefix text entry and a Whole Structure checkbox, and optional
 * top-level keys. Both createPayload overloads share the same ID loop and option layout, and call
 * createOption to render each option.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.API.DuplicateOptions;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.Collection;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class CreateDupPayload {

	    
	/**
	 * Takes the prefix and root type directly; rootType is added only when it is non-empty, so
	 * null or "" yields just data and options.
	 */
	public static String createPayload(Collection<String> physicalIds, String requestedPrefix, IBOServices bosvcs, String rootType) throws Exception {
		JsonArrayBuilder dataBuilder = Json.createArrayBuilder();

		// ID Builder
		for (String id : physicalIds) {
			JsonObjectBuilder idBuilder = Json.createObjectBuilder();
			// The ID is parsed and written back with toString. A parse failure propagates out of
			// the method as an exception.
			idBuilder.add("physicalid", EnoviaID.parse(id).toString());

			// PLM entities are sent as VPMReference
			if (bosvcs != null&&bosvcs.isPLMEntity(EnoviaID.parse(id)))
			{
				idBuilder.add("typeoverride", "VPMReference");
			}

			dataBuilder.add(idBuilder);
		}

		JsonArrayBuilder optionBuilder = Json.createArrayBuilder();
		//Prefix 
		String prefix; 
		// A null prefix becomes "", so the option value is always a string rather than missing.
		if(requestedPrefix!=null) prefix=requestedPrefix;
		else prefix = "";
		optionBuilder.add(createOption("Prefix","text", prefix,"prefix")); 

		//Whole Structure
		optionBuilder.add(createOption("Whole Structure","checkbox", false,"wholeStructure"));

		if (!StringUtil.isNullOrEmpty(rootType)) {
			return Json.createObjectBuilder()
					.add("data", dataBuilder.build())
					.add("options", optionBuilder)
					.add("rootType", rootType)
					.build().toString();
		}

		return Json.createObjectBuilder()
				.add("data", dataBuilder.build())
				.add("options", optionBuilder).build().toString();
	}

	/**
	 * Reads the prefix from dop, which must be non-null because getPrefix is called before any
	 * check.
	 */
	public static String createPayload(Collection<String> physicalIds, IBOServices bosvcs, DuplicateOptions dop) throws Exception {
		JsonArrayBuilder dataBuilder = Json.createArrayBuilder();

		// ID Builder
		for (String id : physicalIds) {
			JsonObjectBuilder idBuilder = Json.createObjectBuilder();
			idBuilder.add("physicalid", EnoviaID.parse(id).toString());

			// PLM entities are sent as VPMReference
			if (bosvcs != null&&bosvcs.isPLMEntity(EnoviaID.parse(id)))
			{
				idBuilder.add("typeoverride", "VPMReference");
			}

			dataBuilder.add(idBuilder);
		}

		JsonArrayBuilder optionBuilder = Json.createArrayBuilder();
		//Prefix 
		String prefix = dop.getPrefix(); 
		optionBuilder.add(createOption("Prefix","text", prefix != null ? prefix : "","prefix")); //$NON-NLS-1$

		//Whole Structure
		optionBuilder.add(createOption("Whole Structure","checkbox", false,"wholeStructure"));//TODO: NLS key?

		// checkReusable:false is emitted only when baseline propagation is off; otherwise the key
		// is absent.
		if(!dop.withPropagationBL()) {
			// Without baseline propagation the reusability check is disabled
			return Json.createObjectBuilder()
					.add("data", dataBuilder.build())
					.add("options", optionBuilder)
					.add("checkReusable", false).build().toString();
		}

		return Json.createObjectBuilder()
				.add("data", dataBuilder.build())
				.add("options", optionBuilder).build().toString();
	}

	private static JsonValue createOption(String nlsKey, String type, Object value, String key)
	{
		// Booleans stay JSON booleans and other values become their toString text, so value must
		// be non-null.
		if(value instanceof Boolean)
		{
			return Json.createObjectBuilder()
					.add("nlsKey", nlsKey).add("type", type)
					.add("value", (boolean)value).add("key", key)
					.build();
		}

		return Json.createObjectBuilder()
				.add("nlsKey", nlsKey).add("type", type)
				.add("value", value.toString()).add("key", key)
				.build();
	}
}
