/*
 * Adapts a PLMxEntityDef to the IObject interface. It always reports the BO type and reads the ID
 * and attribute values from the entity's attribute map.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;

public class PLMEntityObject implements IObject {
	
	private PLMxEntityDef _object;
	
	public PLMEntityObject(PLMxEntityDef fromValue) {
		_object = fromValue;
	}
	
	@Override
	public EnoviaID getID() {
		// The physicalid attribute must be present; a missing one fails on toString instead of
		// giving null.
		return EnoviaID.parse(_object.getAttributes().get("physicalid").toString());
	}
	
	@Override
	public ObjectType Type() {
		return ObjectType.BO;
	}
	
	@Override
	public String getAttributeValue(String attributeLogicalName) {
		Object value = _object.getAttributes().get(attributeLogicalName);
		return value != null ? value.toString() : "";
	}
	
}
