/*
 * Expands the structure under one root id and returns it either as a list of object nodes or as a
 * JSON document. ExpandNavAdapter turns the id and the requested selects into one select-clause
 * group, addQueryParams copies that group into BOExpand options, and BOExpand returns the nodes.
 * Nodes whose type is a kind of a key in completeTypeWithSR then get a second expansion over
 * V_Owner relations. Each target named by a semantic-relation path is expanded too and linked
 * under its owner. The context and base URL given to the constructor are shared by every adapter,
 * expander and icon builder created here.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Logger;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Db {

	/**
	 * Passed to every ExpandNavAdapter, BOExpand and IconBuilder this class creates, so all of
	 * them work in the caller's session.
	 */
	private Context _context;
	/**
	 * Read only by the IconBuilder in generateJSON.
	 */
	private String _baseURL;

	public Db(Context context, String baseURL) {
		_context = context;
		_baseURL = baseURL;
	}

	public Db(Context context) {
		_context = context;
		_baseURL = "";
	}

	/**
	 * Wraps the single id in a list so it takes the JSON path, with no select lists.
	 */
	public String expand(EnoviaID pid) throws Exception {
		return expand(Arrays.asList(pid));
	}

	public String expand(List<EnoviaID> ids) throws Exception {
		// The cast picks the List overload for a null argument, which would otherwise be ambiguous
		// with the String[] overload.
		return expand(ids, (List<String>) null, null);
	}
	
	public String expand(List<EnoviaID> ids,  String[] attSelect, String[] relSelect) throws Exception {
		return expand(ids, 
				attSelect != null ? Arrays.asList(attSelect) : null, 
				relSelect != null ? Arrays.asList(relSelect) : null);
	}
		
	/**
	 * The JSON path accepts exactly one id; any other count, including zero, throws. Attribute
	 * names are not converted to tags here, so generateJSON reverse-looks-up each key into a field
	 * name.
	 */
	public String expand(List<EnoviaID> ids, List<String> attSelect, List<String> relSelect) throws Exception {
		  
		if (ids.size() == 1) {
			List<IStructureObject> result = expandInternal(ids.get(0), attSelect, relSelect, false);
			return generateJSON(result);
		}

		throw new Exception("invalid expand case");
	}

	/**
	 * The list path converts attribute names to tags and then drops every node whose getType is
	 * not Object. Relation nodes built during completion are therefore excluded. The operation
	 * type defaults to Duplicate.
	 */
	public List<IStructureObject> expand(EnoviaID pid, List<String> attSelect, List<String> relSelect) throws Exception {
		List<IStructureObject> result = expandInternal(pid, attSelect,relSelect, true);
		result = result.stream().filter(x -> x.getType() == ExpandNodeType.Object).collect(Collectors.toList());
		return result;
	}

	/**
	 * Same as the overload above, but the operation type comes from the caller's options instead
	 * of defaulting to Duplicate.
	 */
	public List<IStructureObject> expand(EnoviaID pid, List<String> attSelect,  List<String> relSelect, ExpandOptions options) throws Exception {
		List<IStructureObject> result = expandInternal(pid, attSelect,relSelect, true, Optional.of(options));
		result = result.stream().filter(x -> x.getType() == ExpandNodeType.Object).collect(Collectors.toList());
		return result;
	}

	private List<IStructureObject> expandInternal(EnoviaID pid, List<String> attSelect, List<String> relSelect,
			boolean convertAttNamesToTags) throws Exception {
		return expandInternal(pid, attSelect, relSelect, convertAttNamesToTags, Optional.empty());
	}

	/**
	 * Runs a first expansion from the root and adjusts the capabilities of each node. Nodes of
	 * completion types are then expanded a second time to find owner relations and their targets.
	 * Targets are appended to the same result list in the order they are found.
	 */
	private List<IStructureObject> expandInternal(EnoviaID id, List<String> busSelect, List<String> relSelect, boolean convertAttNamesToTags, Optional<ExpandOptions> ioExpandOptions) throws Exception {

		List<EnoviaID> ids = Arrays.asList(id);

		ExpandNavAdapter adapter = new ExpandNavAdapter(_context);

		// One id must yield exactly one select group; anything else throws before any expansion
		// runs.
		List<ExpandSelectClauseGroup> selectGroups = adapter.getDbSelectClause(ids, busSelect, relSelect);

		if (selectGroups.size() != 1)
			throw new Exception("invalid expand case");

		ExpandSelectClauseGroup selectGroup = selectGroups.get(0);

		BOExpand expand = new BOExpand(_context, new Logger());
		
		OperationType operationType = ioExpandOptions.isPresent() ? ioExpandOptions.get().operationType :  OperationType.Duplicate;

		// Fully qualified because the extensibility ExpandOptions imported above has the same
		// simple name.
		com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptions = new com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions();
		expandOptions.operationType = operationType;
		expandOptions.convertAttNamesToTags = convertAttNamesToTags;

		// Also adds the type.kindof selects that the completion test below reads from each node.
		addQueryParams(expandOptions, selectGroup);

		List<IStructureObject> result = new ArrayList<>();

		List<IExpandNode> objects = expand.expand(selectGroup.roots.iterator().next(), expandOptions, true);
		List<IStructureObject> toComplete = new ArrayList<>();
		for (IExpandNode node : objects) {
			// The cast assumes every node BOExpand returns also implements IStructureObject.
			IStructureObject object = (IStructureObject) node;

			// Restrict the capabilities when the V_isOnceInstantiable attribute is TRUE
			Optional<String> valueVOnceInst =  object.getAttributes().stream().filter(x -> x.getKey().equals("PLMCoreRepReference.V_isOnceInstantiable")).findFirst().map(x ->  x.getValue() );		
			// The attribute value must be exactly "TRUE". For Duplicate or Branch this replaces
			// the capability list computed in the constructor; other operation types keep it.
			if(valueVOnceInst.isPresent() && valueVOnceInst.get().equals("TRUE") ) {
				if ( operationType == OperationType.Duplicate ) {
					object.setCapabilites(Arrays.asList(1, 3, 4));
				} else if (operationType == OperationType.Branch) {
					object.setCapabilites(Arrays.asList(6, 3, 4));
				}
			}

			result.add(object);
			
			// Without completion types no node is queued and the completion loop below does
			// nothing.
			if (selectGroup.completeTypeWithSR == null) {
				continue;
			}
			
			// A node is queued once for every key whose type.kindof select reads "TRUE", so a node
			// matching two keys is queued twice.
			for (String key : selectGroup.completeTypeWithSR.keySet()) {
				String kindOfFlag =  object.getAttributeValue("type.kindof[" +key + "]");
				if (kindOfFlag != null && kindOfFlag.equals("TRUE"))
					toComplete.add(object);
			}
		}
		
		com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions completionOptions = new com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions();
		completionOptions.operationType =  operationType;
		completionOptions.convertAttNamesToTags = convertAttNamesToTags;

		// Returns early when the completion map is null or empty, leaving these options with only
		// their operation type and tag flag.
		addQueryParamsForCompletion(completionOptions, selectGroup);
		
		for (IExpandNode node : toComplete) {
			IStructureObject object = (IStructureObject) node;
			List<IExpandNode> checkNodes = expand.expand(object.getID(), completionOptions, false);
			
			List<IStructureObject> checkObjects = new ArrayList<>();
			List<EnoviaID> checkTargetPids = new ArrayList<>();
			List<IStructureObject> checkRelations = new ArrayList<>();
			
			// Keeps only V_Owner relations with exactly one non-null child whose path value has at
			// least three comma-separated tokens. The third token is the target id; for "a,b,c"
			// that is "c". The three lists stay aligned by index.
			for (IExpandNode checkNode : checkNodes) {
				IStructureObject checkObject = (IStructureObject) checkNode;				
				String type = checkObject.getAttributeValue("type");				
				if (type != null && type.equals("VPLMrel/PLMConnection/V_Owner")) {
					IStructureObject checkRelation = (IStructureObject) checkObject;
					List<IExpandNode> bos = checkRelation.getChildren();
					if (bos.size() == 1 && bos.get(0)!= null) {
						IStructureObject bo = (IStructureObject) bos.get(0);
						String pathTarget = bo.getAttributeValue("paths[SemanticRelation].path.value");
						if (pathTarget != null && !pathTarget.isEmpty()) {
							String[] tkPathTarget = pathTarget.split(",");
							if (tkPathTarget.length >= 3){
								EnoviaID targetPid = EnoviaID.parse(tkPathTarget[2]);
								checkObjects.add(bo);
								checkTargetPids.add(targetPid);
								checkRelations.add(checkRelation);								
							}
						}
					}
				}
				
			}
			// Each target is expanded with the caller's original selects. When the adapter does
			// not return exactly one group, that target is skipped.
			for (int i = 0; i < checkObjects.size(); ++i) {
				IStructureObject checkObject = checkObjects.get(i);
				EnoviaID pidTarget = checkTargetPids.get(i);
				IStructureObject checkRelation = checkRelations.get(i);

				List<EnoviaID> listEnoild = new ArrayList<EnoviaID>();
				if( pidTarget != null)  listEnoild.add(pidTarget);
				
				List<ExpandSelectClauseGroup> selectGroupTargets = new ArrayList<ExpandSelectClauseGroup>();
				if( listEnoild.size() > 0 )		
					selectGroupTargets = new ExpandNavAdapter(_context).getDbSelectClause(listEnoild, busSelect, relSelect);

				
				if (selectGroupTargets.size() == 1 ) {
					com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions expandOptionsTarget = new com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions();
					expandOptionsTarget.operationType =  operationType;
					expandOptionsTarget.convertAttNamesToTags = convertAttNamesToTags;
					ExpandSelectClauseGroup selectGroupTarget = selectGroupTargets.get(0);
					addQueryParams(expandOptionsTarget, selectGroupTarget);
					List<IExpandNode> nodesTarget = expand.expand(selectGroupTarget.roots.iterator().next(), expandOptionsTarget, false);
					IStructureObject targetObject = null;
					for (IExpandNode nodeTarget : nodesTarget) {
						IStructureObject targetObjectCur = (IStructureObject) nodeTarget;
						// Picks the node whose id equals the target root; it stays null if none
						// matches.
						if(targetObjectCur.getID().equals(selectGroupTarget.roots.iterator().next()))
						{
							targetObject = targetObjectCur;
							break;
						}
					}
					
					
					// Copies every relation attribute into the child's map except type, name and
					// physicalid. The type key is then rewritten, so an owner type "X" becomes
					// "VPLMrel/PLMConnection/V_Owner/X". getAttributeMap on DbExpandObject returns
					// the live map, so this edits the node in place.
					Map<String,String> relationAttributes = checkRelation.getAttributeMap();
					Map<String,String> attributes = checkObject.getAttributeMap();
					
					String key_type = "type";
					// With tag conversion on, the type is stored under "ds6w:type" instead of
					// "type".
					if (convertAttNamesToTags ) {
						key_type = "ds6w:type";
					} 
					
					String ownerBO = attributes.get(key_type );
					for (Map.Entry<String, String> entry : relationAttributes.entrySet()) {
						if (!(entry.getKey().equals(key_type) || entry.getKey().equals("name") || entry.getKey().equals("physicalid")))
							attributes.put(entry.getKey(), entry.getValue());
					}
					String specificOwnerType = "VPLMrel/PLMConnection/V_Owner/" + ownerBO;
					attributes.put(key_type , specificOwnerType);
					// Turning the node into a Relation is what makes the list-returning overloads
					// drop it from their output.
					if (checkObject instanceof INodeTypeConverter ) {
						INodeTypeConverter checkRef = INodeTypeConverter.class.cast(checkObject);
						checkRef.setType(ExpandNodeType.Relation);
						checkRef.setEnoType(specificOwnerType);
					}
					
					result.add(checkObject);
					// Builds the chain owner, then relation node, then target, which
					// StructurePathBuilder later walks.
					object.addChild(checkObject);
					checkObject.addChild(targetObject);
			
					// Every node of the target expansion is appended, not only the matched target.
					// DIFLayout and DIFSheet nodes get a fixed capability list and default action,
					// but only for Duplicate or Branch.
					for (IExpandNode nodeTarget : nodesTarget) {
						IStructureObject targetObjectCur = (IStructureObject) nodeTarget;
						String EnoviaType = targetObjectCur.getEnoviaType();
						if( EnoviaType.equals("DIFLayout") || EnoviaType.equals("DIFSheet")) {
							if (operationType == OperationType.Duplicate ) {
								targetObjectCur.setCapabilites(Arrays.asList(1, 3, 4));
								targetObjectCur.setDefaultAction(1);
							} else if (operationType == OperationType.Branch) {
								targetObjectCur.setCapabilites(Arrays.asList(6, 3, 4));
								targetObjectCur.setDefaultAction(6);
							}
						}
						result.add(targetObjectCur);
							
					}
				}
			}
		}
		return result;
	}

	/**
	 * A first pass numbers each distinct id in order of first appearance; ids A, B, A give A=1 and
	 * B=2. Every object is then emitted, duplicates included, with its did and resourceid fields
	 * first. Path entries from root objects follow, then one icon entry last.
	 */
	private String generateJSON(List<IStructureObject> objects) throws Exception {
		JsonArrayBuilder results = Json.createArrayBuilder();

		Map<String, Integer> ids = new HashMap<>();

		int did = 1;
		for (IStructureObject o : objects) {
			String id = o.getID().toString();
			if (!ids.containsKey(id)) {
				ids.put(id, new Integer(did));
				++did;
			}
		}
		
		for (IStructureObject o : objects) {
			int localDid = ids.get(o.getID().toString());
			JsonArrayBuilder fieldsBuilder = Json.createArrayBuilder();

			JsonObjectBuilder field = Json.createObjectBuilder();
			field.add("name", "did");
			field.add("value", Integer.toString(localDid));
			fieldsBuilder.add(field);
			
			JsonObjectBuilder fieldPhyID = Json.createObjectBuilder();
			fieldPhyID.add("name", "resourceid");
			fieldPhyID.add("value", o.getID().toString());
			fieldsBuilder.add(fieldPhyID);

			HashMap<String, Boolean> tempMap = new HashMap<>();
			tempMap.put("did", true);
			tempMap.put("resourceid", true);

			Map<String, String> attributes = o.getAttributeMap();

			for (Map.Entry<String, String> entry : attributes.entrySet()) {

				String attribute = entry.getKey();
				String value = entry.getValue();

				// Uses the reverse tag lookup and falls back to the raw key. tempMap keeps the
				// first field of each name, so a key named did or resourceid, or two keys mapping
				// to the same field, appear once, in map iteration order.
				String fieldName = TagToAttribute.lookrev(attribute);
				if (fieldName == null || fieldName.isEmpty())
					fieldName = attribute;

				if (tempMap.containsKey(fieldName))
					continue;

				tempMap.put(fieldName, true);

				JsonObjectBuilder fieldBuilder = Json.createObjectBuilder();
				fieldBuilder.add("name", fieldName);
				fieldBuilder.add("value", value);

				fieldsBuilder.add(fieldBuilder);

			}

			JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
			resultBuilder.add("attributes", fieldsBuilder);

			results.add(resultBuilder);
		}

		// Paths are built only from root objects, using the did numbers assigned above.
		for (IStructureObject o : objects) {
			if (o.isRoot() == false)
				continue;

			StructurePathBuilder builder = new StructurePathBuilder();
			List<StructurePath> paths = builder.build(o, ids);
			for (StructurePath path : paths) {
				JsonObjectBuilder info = Json.createObjectBuilder();
				info.add("path", path.toJson());
				results.add(info);
			}
		}
		
		IconBuilder iconBuilder = new IconBuilder(_context, _baseURL);
		
		// Icons are collected only for business objects; relation nodes are skipped.
		for (IStructureObject o : objects) {
			if ( o.Type() != ObjectType.BO)
				continue;
			
			iconBuilder.add(o, ids.get(o.getID().toString()));
		}
		
		JsonArrayBuilder icons = Json.createArrayBuilder();
		
		var data =  iconBuilder.getIcons();
		for (IconData iconData : data)
			icons.add(iconData.toJson());
		
		JsonObjectBuilder iconInfo = Json.createObjectBuilder();
		iconInfo.add("icon__default_thumbnail_2d", icons);
		results.add(iconInfo);

		JsonObjectBuilder mainObjBuilder = Json.createObjectBuilder();
		mainObjBuilder.add("results", results);

		return mainObjBuilder.build().toString();
	}

	/**
	 * Each requested select is mapped through TagToAttribute.lookup. Names of type Attribute go to
	 * busAttributes or relAttributes, and all others to busValues or relValues. The contains
	 * checks keep each list free of repeats, even when two selects map to the same name.
	 */
	private void addQueryParams(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, ExpandSelectClauseGroup selectData) {

		Set<String> busSelects = selectData.selectBO;
		Set<String> relSelects = selectData.selectRel;		
		
		if (busSelects != null) {
			for (String busSelect : busSelects) {
				List<AttributeName> attributNames = TagToAttribute.lookup(busSelect);

				for (AttributeName attributeName : attributNames) {

					if (attributeName.Type == AttributeType.Attribute) {
						if (!options.busAttributes.contains(attributeName.Name))
							options.busAttributes.add(attributeName.Name);

					} else {
						if (!options.busValues.contains(attributeName.Name))
							options.busValues.add(attributeName.Name);
					}
				}
			}
		}
		
		// Requests type.kindof[key] for each completion key so the first expansion returns the
		// flag tested in expandInternal.
		Map<String, String> noSRTypes = selectData.completeTypeWithSR;
		if (noSRTypes != null) {	
			for(String type : noSRTypes.keySet()) {
				if(!options.busValues.contains("type.kindof[" + type +"]"))
					options.busValues.add("type.kindof[" + type +"]");
			}
		}


		if (relSelects != null) {
			for (String relSelect : relSelects) {
				List<AttributeName> attributNames = TagToAttribute.lookup(relSelect);

				for (AttributeName attributeName : attributNames) {

					if (attributeName.Type == AttributeType.Attribute) {
						if (!options.relAttributes.contains(attributeName.Name))
							options.relAttributes.add(attributeName.Name);

					} else {
						if (!options.relValues.contains(attributeName.Name))
							options.relValues.add(attributeName.Name);
					}
				}
			}
		}
		// Type filters and exclusions from the select group are copied unchanged, again without
		// repeats.
		Set<String> typeFilterBO = selectData.typeFilterBO;
		Set<String> typeFilterRel = selectData.typeFilterRel;
		
		if (typeFilterBO != null)
			for (String type : typeFilterBO) {

				if (!options.busTypes.contains(type))
					options.busTypes.add(type);
			}
		if (typeFilterRel != null)
			for (String type : typeFilterRel) {

				if (!options.relTypes.contains(type))
					options.relTypes.add(type);

			}
		Set<String> noTypeFilterBO = selectData.noTypeFilterBO;
		Set<String> noTypeFilterRel = selectData.noTypeFilterRel;
		
		if (noTypeFilterBO != null)
			for (String type : noTypeFilterBO) {

				if (!options.excludedBusTypes.contains(type))
					options.excludedBusTypes.add(type);
			}
		if (noTypeFilterRel != null)
			for (String type : noTypeFilterRel) {

				if (!options.excludedRelTypes.contains(type))
					options.excludedRelTypes.add(type);
			}
	}

	/**
	 * Adds fixed selects for type, name and the semantic-relation path, then the same mapped
	 * selects as addQueryParams. It restricts bus types to the completion map's values and
	 * relation types to V_Owner. The fixed selects are added before the repeat checks, so a mapped
	 * select naming one of them is not added twice.
	 */
	private void addQueryParamsForCompletion(com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions options, ExpandSelectClauseGroup selectData) {

		Map<String, String> completeTypeWithSR = selectData.completeTypeWithSR;
		if( completeTypeWithSR == null)
			return;
		if( completeTypeWithSR.size() == 0)
			return;
		
		options.busValues.add("type");
		options.busValues.add("name");
		options.busValues.add("paths[SemanticRelation].path.id");
		options.busValues.add("paths[SemanticRelation].path.attribute[RoleSemantics]");
		options.busValues.add("paths[SemanticRelation].path.attribute[IDRel]");
		options.busValues.add("paths[SemanticRelation].path.value");
		
		options.relValues.add("type");
			
		Set<String> busSelects = selectData.selectBO;
		Set<String> relSelects = selectData.selectRel;

		if (busSelects != null) {
			for (String busSelect : busSelects) {
				List<AttributeName> attributNames = TagToAttribute.lookup(busSelect);

				for (AttributeName attributeName : attributNames) {

					if (attributeName.Type == AttributeType.Attribute) {
						if (!options.busAttributes.contains(attributeName.Name))
							options.busAttributes.add(attributeName.Name);

					} else {
						if (!options.busValues.contains(attributeName.Name))
							options.busValues.add(attributeName.Name);
					}
				}
			}
		}
		if (relSelects != null) {
			for (String relSelect : relSelects) {
				List<AttributeName> attributNames = TagToAttribute.lookup(relSelect);

				for (AttributeName attributeName : attributNames) {
					if (attributeName.Type == AttributeType.Attribute) {
						if (!options.relAttributes.contains(attributeName.Name))
							options.relAttributes.add(attributeName.Name);
					} else {
						if (!options.relValues.contains(attributeName.Name))
							options.relValues.add(attributeName.Name);
					}
				}
			}
		}
		
		// Values, not keys: keys drive the kind-of test on the first expansion, values are the
		// types fetched in completion.
		for(String type : completeTypeWithSR.values())
		{
			if (!options.busTypes.contains(type))
				options.busTypes.add(type);
		}
		
		options.relTypes.add("VPLMrel/PLMConnection/V_Owner");
	}
	/**
	 * Returns the list itself when non-null, else a new empty list the caller may modify.
	 */
	public static List<String> valOrEmptyList(List<String> list) {
		return (list != null) ? list : new ArrayList<String>();
	}

}
