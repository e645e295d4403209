/*
 * Declares a conversion taking old and new names plus an attribute map.
 */
package com.lanvebex.lifecycle.expand;

import java.util.Map;

public interface IAttValueConverter {
	String convert(String oldName,String newName,Map<String, String> attributeMap);
	
}
