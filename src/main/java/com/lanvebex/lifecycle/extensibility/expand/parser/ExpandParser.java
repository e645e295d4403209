/*
 * Turns an expand response into a tree of ParsedExpandNode objects. parseJson sorts each "results"
 * entry into a did-keyed node map, a list of id paths or a list of icon records. Icons are then
 * added to matching nodes as attributes, and process walks each path, typing entries alternately
 * as object and relation and making each a child of the one before. The static overloads use a new
 * parser per call, because parseJson keeps the operation type and default action for every node in
 * instance fields.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ExpandParser
{

	private OperationType operationType = OperationType.Duplicate;
	/**
	 * Null until parseJson sets it; an empty Optional means no default action.
	 */
	Optional<Integer> defaultAction;

	private ILogger logger = new Logger();

	/**
	 * Parse the expand JSON to produce a tree
	 * 
	 * @param json
	 *            The JSON data
	 * @return The root nodes
	 */
	public static List<IExpandNode> parse(String json)
	{
		return parse(json, OperationType.Duplicate);
	}

	/**
	 * Parse the expand JSON to produce a tree
	 * 
	 * @param json
	 *            The JSON data
	 * @param operationType
	 *            The operation to set on the nodes
	 * @return The root nodes
	 */
	public static List<IExpandNode> parse(String json, OperationType operationType)
	{
		return parse(json, operationType, Optional.empty());
	}

	/**
	 * Parse the expand JSON to produce a tree
	 * 
	 * @param json
	 *            The JSON data
	 * @param operationType
	 *            The operation to set on the nodes
	 * @param defaultAction
	 *            The default action passed to the nodes
	 * @return The root nodes
	 */
	public static List<IExpandNode> parse(String json, OperationType operationType, Optional<Integer> defaultAction)
	{
		ExpandParser parser = new ExpandParser();
		return parser.parseJson(json, operationType, defaultAction);
	}

	/**
	 * Entries may come in any order, because icons and links are applied only after all results
	 * have been read.
	 */
	public List<IExpandNode> parseJson(String json, OperationType operationType, Optional<Integer> defaultAction)
	{
		this.operationType = operationType;
		this.defaultAction = defaultAction;
		//create JSON reader
		JsonReader reader = Json.createReader(new StringReader(json));

		//read json string and build JsonObject
		JsonObject dataJson = reader.readObject();

		reader.close();

		//object map used to store objects by their DID
		Map<String, ParsedExpandNode> map = new HashMap<String, ParsedExpandNode>();

		//list of relationship paths
		List<List<String>> paths = new ArrayList<List<String>>();

		List<ObjectIcon> icons = new ArrayList<ObjectIcon>();

		//get result objects from JSON
		for (Iterator<JsonValue> it = dataJson.getJsonArray("results").iterator(); it.hasNext();)
		{
			JsonValue result = it.next();
			if (result.getValueType() == JsonValue.ValueType.OBJECT)
			{

				try
				{
					JsonObject resultObj = (JsonObject) result;

					JsonArray attributeArray = null;
					JsonArray pathArray = null;
					JsonArray iconsArray = null;

					// An entry with attributes is a node even if it also has a path; the icon
					// array is read only when both are absent, and an entry with none of the three
					// is ignored.
					attributeArray = resultObj.getJsonArray("attributes");
					if (attributeArray == null)
					{
						// try paths element
						pathArray = resultObj.getJsonArray("path");

						if (pathArray == null)
						{
							//try icon element
							iconsArray = resultObj.getJsonArray("icon__default_thumbnail_2d");
						}
					}

					if (attributeArray != null)
					{
						parseAttributesArray(attributeArray, map);
					}
					else if (pathArray != null)
					{
						parsePathArray(pathArray, paths);
					}
					else if (iconsArray != null)
					{
						parseIconArray(iconsArray, icons);
					}

				}
				catch (ClassCastException e)
				{
					// A wrongly typed value raises ClassCastException and only this entry is
					// dropped, though an icon record that was already added keeps the ids read so
					// far.
					logger.Log("Parsing exception: %s", e.toString());
				}
			}
		}

		processIcons(map, icons);

		//process all nodes iteratively based on array of paths
		List<IExpandNode> roots = process(map, paths);

		return roots;
	}

	/**
	 * Every listed id that names a parsed node gets icon and thumbnail_2d attributes; as built,
	 * ObjectIcon holds no null strings, so both attributes are added, possibly empty.
	 */
	private void processIcons(Map<String, ParsedExpandNode> map, List<ObjectIcon> icons)
	{
		for (ObjectIcon objectIcon : icons)
		{
			for (String objectID : objectIcon.docIDs)
			{
				if (!map.containsKey(objectID))
				{
					continue;
				}

				ParsedExpandNode node = map.get(objectID);

				if (objectIcon.icon != null)
					node.getAttributes().add(new AttributeKV("icon", objectIcon.icon));
				if (objectIcon.thumbnail != null)
					node.getAttributes().add(new AttributeKV("thumbnail_2d", objectIcon.thumbnail));
			}
		}
	}

	/**
	 * Returns every distinct object node in order of first sight, not only path heads, and flags
	 * as root only an object first seen at the start of a path. Example: paths [A,r,B] and [B,s,C]
	 * return A, B, C with only A flagged, and link A→r→B→s→C.
	 */
	private List<IExpandNode> process(Map<String, ParsedExpandNode> map, List<List<String>> paths)
	{
		List<IExpandNode> roots = new ArrayList<IExpandNode>();

		// A node keeps the type and root flag from its first position; later sightings neither
		// retype it nor add it to roots again.
		Set<String> relationships = new HashSet<String>();
		// The parent's length prefix keeps keys distinct: parent "ab" with child "c" gives
		// "2:abc", while parent "a" with child "bc" gives "1:abc".
		Set<String> links = new HashSet<String>();
		
		for (List<String> path : paths)
		{
			// path entries alternate between objects (1) and relations (0)
			int slideCount = 1;
			String children = null;

			for (String child : path)
			{
				ParsedExpandNode childObject = map.get(child);

				if (!relationships.contains(child))
				{
					relationships.add(child);

					if (slideCount == 1)
					{
						childObject.setType(ExpandNodeType.Object);

						if (children == null)
						{
							((ParsedExpandNode) childObject).setIsRoot(true);
						}

						roots.add(childObject);
					}
					else
					{
						childObject.setType(ExpandNodeType.Relation);
					}
				}

				String chainTest = (children == null) ? null : children.length() + ":" + children + child;

				// Each pair is linked only once across all paths, so [A,r,B] and [A,r,B,s,C] add r
				// under A once.
				if (children != null && !links.contains(chainTest))
				{
					links.add(chainTest);

					map.get(children).addChild((ParsedExpandNode) map.get(child));
				}

				// Even positions are objects and odd ones are relations, whether or not the entry
				// was already typed.
				slideCount = (slideCount == 0) ? 1 : 0;

				children = child;
			}
		}

		return roots;
	}

	/**
	 * Each element needs a "did" array plus "icon" and "thumbnail_2d" strings; the first element
	 * lacking "did" ends the method and drops the rest.
	 */
	private void parseIconArray(JsonArray iconsArray, List<ObjectIcon> icons)
	{
		for (Iterator<JsonValue> it = iconsArray.iterator(); it.hasNext();)
		{
			JsonValue item = it.next();
			JsonObject iconJson = (JsonObject) item;

			JsonArray deliveryDocIds = iconJson.getJsonArray("did");

			if (deliveryDocIds == null)
			{
				return;
			}

			ObjectIcon objectIcon = new ObjectIcon(iconJson.getJsonString("icon"), iconJson.getJsonString("thumbnail_2d"));

			icons.add(objectIcon);

			for (Iterator<JsonValue> itee = deliveryDocIds.iterator(); itee.hasNext();)
			{
				JsonValue item2 = itee.next();
				JsonString docIDString = (JsonString) item2;

				if (docIDString == null)
					continue;

				objectIcon.docIDs.add(docIDString.getString());
			}
		}

	}

	/**
	 * Non-string entries keep their JSON text, so a numeric 42 becomes "42" and matches a numeric
	 * did stored the same way.
	 */
	private void parsePathArray(JsonArray pathArray, List<List<String>> batchRelationships)
	{
		List<String> path = new ArrayList<String>();
		for (Iterator<JsonValue> it = pathArray.iterator(); it.hasNext();)
		{
			JsonValue item = it.next();
			path.add(item.getValueType() == JsonValue.ValueType.STRING ? ((JsonString) item).getString() : item.toString());
		}

		//add value to list of all paths
		batchRelationships.add(path);
	}

	/**
	 * Keeps every name/value pair as an attribute, in order. Of physicalid and resourceid, the
	 * later one sets the id, and ds6w:type beats type wherever it appears. A missing did stores
	 * the node under key "", and a repeated did replaces the earlier node.
	 */
	private IExpandNode parseAttributesArray(JsonArray attributeArray, Map<String, ParsedExpandNode> dataRows)
	{
		List<IAttributeKV> attributes = new ArrayList<IAttributeKV>();
		String physicalId = "";
		String did = "";
		String type = "";
		List<Integer> capabilities = null;
		String attributeType = null;
		boolean ds6w = false;
		for (Iterator<JsonValue> it = attributeArray.iterator(); it.hasNext();)
		{
			JsonValue attribute = it.next();
			JsonObject attributeJson = (JsonObject) attribute;
			String attributeName = attributeJson.getJsonString("name").getString();
			String attributeValue = "";

			JsonValue value = attributeJson.get("value");

			// Non-string values keep their JSON text: 3 becomes "3" and null becomes "null".
			if (value.getValueType() != JsonValue.ValueType.STRING)
			{
				attributeValue = value.toString();
			}
			else
			{
				attributeValue = attributeJson.getJsonString("value").getString();
			}

			attributes.add(new AttributeKV(attributeName, attributeValue));

			if (attributeName.equals("physicalid"))
			{
				physicalId = attributeValue;
			}
			else if (attributeName.equals("resourceid"))
			{
				physicalId = attributeValue;
			}
			else if (attributeName.equals("ds6w:type"))
			{
				type = attributeValue;
				ds6w = true;
			}
			else if (attributeName.equals("type"))
			{
				attributeType = attributeValue;
			}
			else if (attributeName.equals("did"))
			{
				did = attributeValue;
			}
			else if (attributeName.equals("expand::capabilities"))
			{
				capabilities = parseCapabilites(attributeValue);
			}
		}

		// Example: type "Part" with no ds6w:type makes the node type "Part" and appends a
		// ds6w:type attribute with the value "Part".
		if (!ds6w && attributeType != null)
		{
			type = attributeType;

			attributes.add(new AttributeKV("ds6w:type", attributeType));
		}

		ParsedExpandNode tempRow = new ParsedExpandNode(physicalId, type, attributes, this.operationType, this.defaultAction);

		if (capabilities != null)
		{
			tempRow.setCapabilities(capabilities);
		}

		//store object into row map
		dataRows.put(did, tempRow);

		return tempRow;
	}

	/**
	 * Expects a bracketed list like the text of an array value: "[1,2,3]" gives [1, 2, 3], and
	 * "[]" gives an empty list because its single empty piece is skipped. Each piece must be a
	 * plain integer, or parseInt throws NumberFormatException.
	 */
	private List<Integer> parseCapabilites(String data)
	{
		// strip the enclosing brackets
		data = data.substring(1, data.length() - 1);

		String[] dataSplit = data.split(",");

		List<Integer> capabilites = new ArrayList<Integer>();

		for (String found : dataSplit)
		{
			if (found.length() > 0)
				capabilites.add(Integer.parseInt(found));
		}

		return capabilites;
	}

}
