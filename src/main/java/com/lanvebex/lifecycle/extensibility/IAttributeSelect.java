/*
 * Supplies three lists of select strings, passed into IExpandProvider.expand and
 * IRelatedObjectsProvider.get.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public interface IAttributeSelect {
	List<String> selectRel();
	List<String> selectBO();	
	List<String> computeSelectBO();
}
