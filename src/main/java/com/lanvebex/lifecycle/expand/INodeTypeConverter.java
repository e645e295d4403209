/*
 * Declares two setters, one for an ExpandNodeType and one (setEnoType) for a string.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;

public interface INodeTypeConverter {

	void setType(ExpandNodeType type) ;

	void setEnoType(String string);

}
