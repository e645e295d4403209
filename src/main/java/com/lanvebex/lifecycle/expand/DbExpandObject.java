/*
 * Represents one node of an expansion, either a business object or a relation, holding its id,
 * type name, attribute map, children and the actions offered for it. Capabilities and the default
 * action are computed once at construction from the operation type and a few attributes. Callers
 * may later overwrite them or turn the node into a relation through INodeTypeConverter, as Db
 * does. The attribute map is shared with callers rather than copied.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IEditableNode;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class DbExpandObject implements IStructureObject, INodeTypeConverter, IEditableNode  {

	/**
	 * Package-visible and kept in insertion order; addChild and addChildren append, setChildren
	 * replaces.
	 */
	List<IExpandNode> _children = new ArrayList<>();
	private ObjectType _type;
	private Map<String, String> _attMap;
	private boolean _isRoot;
	private String _enoType;
    private EnoviaID _pid;
	/**
	 * Holds the values set by initCaps until setCapabilites replaces the whole list.
	 */
	private List<Integer> capabilites = new ArrayList<>();
	private int defaultAction = 0;
	private OperationType _operationType;

	public DbExpandObject(EnoviaID pid,  ObjectType type, String enoType, boolean isRoot, Map<String, String> attMap, OperationType operationType) {
		_pid = pid;
		_type = type;
		_enoType = enoType;
		_attMap = attMap;
		_isRoot = isRoot;
		_operationType = operationType;

		// Must run after the fields above are set, because it reads _attMap and _enoType.
		initCaps();
	}

	/**
	 * For Duplicate the list starts with 1 and the default action is 1; for Branch it starts with
	 * 6 and the default is 6. Values 3 and 4 follow, with 2 between them unless the node is
	 * once-instantiable. 5 is appended for embedded components, 3DPart usage on a 3DShape, or
	 * once-instantiable. Duplicate with no flags gives [1, 3, 2, 4]. Other operation types leave
	 * the list empty and the default 0.
	 */
	private void initCaps() {

		boolean isEmbeddedComponent = getAttValueWithDefault("ds6wg:XCADEmbeddedCmp.V_IsEmbeddedComponent").equals("TRUE") ? true : false;
		boolean V_isOnceInstantiable = getAttValueWithDefault("bo.PLMCoreRepReference.V_isOnceInstantiable").equals("TRUE") ? true : false;
		boolean bo3DPartNo3DShape = getAttValueWithDefault("bo.plmentity.v_usage").equals("3DPart") && _enoType.equals("3DShape");

		List<String> enoTypeAllowsDup = Arrays.asList("DIFLayout", "DIFSheet", "BundleFastener");

		// The ternary binds looser than ||, so this equals the flag OR membership of the type in
		// the list above.
		boolean once_instantiable = V_isOnceInstantiable ||(enoTypeAllowsDup.contains(_enoType)) ? true : false;

		if (_operationType == OperationType.Duplicate || _operationType == OperationType.Branch) {
			
			if (_operationType == OperationType.Duplicate) {
				capabilites.add(1);
				defaultAction = 1;
			} else if (_operationType == OperationType.Branch) {
				capabilites.add(6);
				defaultAction = 6;
			 }
			capabilites.add(3);
			if (once_instantiable == false)
				capabilites.add(2);
			capabilites.add(4);
			if (isEmbeddedComponent || bo3DPartNo3DShape || V_isOnceInstantiable)
				capabilites.add(5);
		}
	}

	public DbExpandObject(EnoviaID pid, ObjectType type, String enoType, boolean isRoot,OperationType operationType) {
		// Starts with an empty mutable map, so capabilities come only from the operation type and
		// _enoType.
		this(pid,type, enoType, isRoot,new HashMap<>(), operationType);
	}

	@Override
	public EnoviaID getID() {
		return _pid;
	}

	@Override
	public ObjectType Type() {
		return _type;
	}

	@Override
	public String getEnoviaType() {
		return _enoType;
	}

	@Override
	public boolean isRoot() {
		return _isRoot;
	}

	@Override
	public String getAttributeValue(String attribute) {

		// Returns null for a missing key, unlike getAttValueWithDefault.
		if (_attMap.containsKey(attribute))
			return _attMap.get(attribute);

		return null;
	}
	
	@Override
	public List<IExpandNode> getChildren() {
		return _children;
	}

	@Override
	public void addChild(IStructureObject child) {
		_children.add(child);
	}

	@Override
	public Map<String, String> getAttributeMap() {
		// Returns the live map; Db edits it in place during completion.
		return _attMap;
	}

	@Override
	public ExpandNodeType getType() {
		// Every type other than BO reports as Relation.
		return  _type == ObjectType.BO ? ExpandNodeType.Object : ExpandNodeType.Relation;
	}

	@Override
	public String getPid() {
		return _pid.toString();
	}

	@Override
	public List<Integer> getCapabilites() {
		return this.capabilites;
	}

	@Override
	public Optional<Integer> getDefaultAction() {
		// Never empty: 0 is returned when initCaps set nothing.
		return Optional.of(defaultAction);
	}

	@Override
	public List<IAttributeKV> getAttributes() {
		// Builds a new list of pairs on each call; changing the list leaves the map untouched.
		List<IAttributeKV> list = new ArrayList<>();
		for (Map.Entry<String, String> entry : _attMap.entrySet()) {
			list.add(new AttributeKV(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	@Override
	public void setAttribute(String name, String value) {
		_attMap.put(name, value);
	}

	@Override
	public void setDefaultAction(int value) {
		defaultAction = value;
	}
	@Override
	public void setType(ExpandNodeType type) {

		if (type == ExpandNodeType.Object)
			_type = ObjectType.BO;
		else
			_type = ObjectType.Rel;
	}

	@Override
	public void setCapabilites(List<Integer> capabilites) {
		// Stores the caller's list reference, replacing the one built by initCaps.
		this.capabilites = capabilites;	
	}
	
	@Override
	public void setEnoType(String enoType) {
		_enoType = enoType;
		
	}

	/**
	 * Returns "" for missing keys so initCaps can call equals without a null check.
	 */
	private String getAttValueWithDefault(String attribute) {

		if (_attMap.containsKey(attribute))
			return _attMap.get(attribute);

		return "";
	}

	@Override
	public void addChild(IExpandNode child) {
		_children.add(child);		
	}

	@Override
	public void addChildren(List<IExpandNode> children) {
		_children.addAll(children);
	}
	
	public void setChildren(List<IExpandNode> children) {
		// Copies into a new list, so later changes to the argument do not reach this node.
		_children = children.stream().map(x -> (IExpandNode) x)
				.collect(Collectors.toList());	}

	public void setDefaultAction(Integer value) {
		defaultAction = value;
	}

	public void setAttributes(List<IAttributeKV> attributes) {
		// Replaces the map entirely; for repeated keys the last pair wins.
		_attMap = new HashMap<String, String>();
		for(IAttributeKV attributeKV : attributes) {
			_attMap.put(attributeKV.getKey(), attributeKV.getValue());
		}		
	}

	public void addAttribute(String key, String value) {
		_attMap.put(key, value);		
	}
	
}
