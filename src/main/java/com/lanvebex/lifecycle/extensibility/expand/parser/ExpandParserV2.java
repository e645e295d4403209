/*
 * Parses a flat expand response in which each result is an object or, when it has a "from" string,
 * a relation. parseJson throws ExpandParserException if an "errors" array is present. Otherwise it
 * builds one node per result keyed by resourceid and queues a Connection per relation; connect
 * then hangs each relation under its source and the target under the relation. Only object nodes
 * are returned, and relations are reached through children.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.SvcContainer;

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

public class ExpandParserV2
{
	private ILogger logger = new Logger();

	public ExpandParserV2()
	{

	}

	public ExpandParserV2(SvcContainer containerService)
	{
		// The lambda supplies a new Logger as the fallback handed to resolve.
		logger = containerService.resolve(ILogger.class, () -> {
			return new Logger();
		});
	}

	public static List<IExpandNode> parse(String json) throws ExpandParserException
	{
		return parse(json, OperationType.Duplicate);
	}

	public static List<IExpandNode> parse(String json, OperationType operationType) throws ExpandParserException
	{
		return parse(json, operationType, Optional.empty());
	}

	public static List<IExpandNode> parse(String json, OperationType operationType, Integer defaultRel2RelAction)
			throws ExpandParserException
	{
		// Optional.of throws NullPointerException when defaultRel2RelAction is null.
		return parse(json, operationType, Optional.of(defaultRel2RelAction));
	}

	public static List<IExpandNode> parse(String json, OperationType operationType, Optional<Integer> defaultRel2RelAction)
			throws ExpandParserException
	{
		ExpandParserV2 parser = new ExpandParserV2();
		return parser.parseJson(json, operationType, defaultRel2RelAction);
	}

	public List<IExpandNode> parseJson(String json) throws ExpandParserException
	{
		return parseJson(json, OperationType.Duplicate, Optional.empty());
	}

	public List<IExpandNode> parseJson(String json, OperationType defaultOperation, Optional<Integer> defaultRel2RelAction)
			throws ExpandParserException
	{
		List<IExpandNode> result = new ArrayList<IExpandNode>();
		List<IExpandNode> nodes = new ArrayList<IExpandNode>();
		Map<String, IExpandNode> nodeMap = new HashMap<String, IExpandNode>();
		List<Connection> connections = new ArrayList<Connection>();
		Set<String> childIds = new HashSet<String>();
		// Flags the next object as root and is reset after every relation, so for results O1, R1,
		// O2, O3 the roots are O1 and O2.
		boolean isFirst = true;

		//create JSON reader
		JsonReader reader = Json.createReader(new StringReader(json));

		//read json string and build JsonObject
		JsonObject response = reader.readObject();

		reader.close();

		// Any "errors" array, even an empty one, throws before results are read.
		checkError(response);

		JsonArray results = response.getJsonArray("results");

		// A missing results array is logged and yields an empty list instead of an exception.
		if (results == null)
		{
			logger.Log("Result is missing \"results\" attribute");

			return result;
		}

		//get result objects from JSON
		for (Iterator<JsonValue> it = results.iterator(); it.hasNext();)
		{
			JsonValue resultValue = it.next();
			if (resultValue.getValueType() == JsonValue.ValueType.OBJECT)
			{
				try
				{
					JsonObject record = (JsonObject) resultValue;
					// resourceid must be present; a non-string value throws ClassCastException,
					// which drops only this record.
					String physicalid = record.getJsonString("resourceid").getString();
					List<IAttributeKV> attrs = new ArrayList<IAttributeKV>();
					// physicalid comes first; then every record key, including resourceid, from
					// and to, is copied as an attribute, with non-string values kept as JSON text.
					attrs.add(new AttributeKV("physicalid", physicalid));
					String ds6wType = null;
					String type = null;
					for (Map.Entry<String, JsonValue> entry : record.entrySet())
					{
						String attributeValue = "";
						if (entry.getValue().getValueType() != JsonValue.ValueType.STRING)
						{
							attributeValue = entry.getValue().toString();
						}
						else
						{
							attributeValue = ((JsonString) entry.getValue()).getString();
						}

						String name = entry.getKey();
						attrs.add(new AttributeKV(name, attributeValue));
						if (name.equals("type"))
						{
							type = attributeValue;
						}
						else if (name.equals("ds6w:type"))
						{
							ds6wType = attributeValue;
						}
					}

					// Example: a record with type "Doc" and no ds6w:type gets node type "Doc" and
					// an appended ds6w:type attribute "Doc".
					if (ds6wType == null && type != null)
					{
						// only the provider's type is present. Duplicate it to ds6w:type
						ds6wType = type;
						attrs.add(new AttributeKV("ds6w:type", ds6wType));
					}

					ParsedExpandNode node = null;
					JsonString rel_from = record.getJsonString("from");
					// A string "from" marks a relation, which then also needs a string "to".
					if (rel_from != null)
					{
						isFirst = true;

						node = new ParsedExpandNode(physicalid, ds6wType, attrs, defaultOperation, defaultRel2RelAction);
						node.setType(ExpandNodeType.Relation);
						nodes.add(node);

						String from = rel_from.getString();
						String to = record.getJsonString("to").getString();
						// Wiring waits for connect, so a relation may appear before its endpoints
						// in results.
						connections.add(new Connection(node, from, to));

						childIds.add(to);
					}
					else
					{
						node = new ParsedExpandNode(physicalid, ds6wType, attrs, defaultOperation, defaultRel2RelAction);
						if (isFirst)
						{
							node.setIsRoot(true);
							isFirst = false;
						}
						result.add(node);

					}
					// Objects and relations share this map, so a relation's from id can name
					// another relation. A repeated resourceid replaces the earlier entry for
					// wiring, though an earlier object stays in the returned list.
					nodeMap.put(physicalid, node);
				}
				catch (ClassCastException e)
				{
					logger.Log("Parsing exception: %s", e.toString());
				}
			}
		}

		connect(nodeMap, connections);

		return result;
	}

	/**
	 * Each error item must be an object; reason and code default to "" when absent, other keys are
	 * ignored, and a numeric code such as 404 becomes "404". The method returns normally only when
	 * the errors key is missing.
	 */
	private void checkError(JsonObject response) throws ExpandParserException
	{
		JsonArray errors = response.getJsonArray("errors");
		if (errors == null)
		{
			return;
		}
		List<ExpandError> result = new ArrayList<ExpandError>();

		for (Iterator<JsonValue> it = errors.iterator(); it.hasNext();)
		{
			JsonValue item = it.next();
			String reason = "";
			String code = "";
			for (Map.Entry<String, JsonValue> entry : ((JsonObject) item).entrySet())
			{
				String attributeValue = "";
				if (entry.getValue().getValueType() != JsonValue.ValueType.STRING)
				{
					attributeValue = entry.getValue().toString();
				}
				else
				{
					attributeValue = ((JsonString) entry.getValue()).getString();
				}

				String name = entry.getKey();

				if (name.equals("reason"))
				{
					reason = attributeValue;
				}
				else if (name.equals("code"))
				{
					code = attributeValue;
				}
			}
			result.add(new ExpandError(reason, code));
		}

		throw new ExpandParserException(result);
	}

	/**
	 * Every from id must name a parsed node. Example: relation R from A to B makes R a child of A
	 * and B a child of R.
	 */
	private void connect(Map<String, IExpandNode> nodeMap, List<Connection> connections)
	{
		for (Connection conn : connections)
		{
			IEditableNode fromNode = (IEditableNode) nodeMap.get(conn.from);
			IExpandNode toNode = nodeMap.get(conn.to);
			fromNode.addChild((IExpandNode) conn.rel);

			// the 'to' object is linked to the relation
			conn.rel.addChild(toNode);
		}
	}

	/**
	 * Returns "" instead of null when name is absent.
	 */
	@SuppressWarnings("unused")
	private String getString(JsonObject object, String name)
	{
		String result = "";
		JsonString stringValue = object.getJsonString(name);
		if (stringValue != null)
		{
			result = stringValue.getString();
		}
		return result;
	}
}
