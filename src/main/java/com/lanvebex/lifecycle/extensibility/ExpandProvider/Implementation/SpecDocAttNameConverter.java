/*
 * Converts a database attribute key to its tag, and falls back to the key itself when
 * TagToAttribute.lookrev finds no tag.
 */
package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.lifecycle.expand.IAttNameConverter;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.utils.StringUtil;

class SpecDocAttNameConverter implements IAttNameConverter {

	@Override
	public String convert(String key, String type) {
		if(key.equals("attribute[Title]") && type.equals("Document") )
			return "ds6w:label";
		// For Document type, Title maps to ds6w:label and the name attribute to an empty string,
		// both before any lookup.
		if(key.equals("attribute[PLMEntity.V_Name]") && type.equals("Document") )
			return "";
		
		String tag = TagToAttribute.lookrev(key);
		if(StringUtil.isNullOrEmpty(tag)) {
			return key;
		}else {
			return tag;
		}
	}

}
