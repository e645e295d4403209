/*
 * Single-object operations keyed by EnoviaID: reading name, type and attribute values, writing an
 * attribute, checking entity kind and interfaces, and syncing external ids for a list.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.List;

public interface IBOServices {
    void SynchPLMExternalIDWithTNR(List<EnoviaID> objs) throws Exception;
	String getName(EnoviaID id) throws Exception;
	String getType(EnoviaID id) throws Exception;
	String getAttributeValue(EnoviaID id, String key) throws Exception;
	void setAttributeValue(EnoviaID id, String key, String value) throws Exception;
	boolean isPLMEntity(EnoviaID id) throws Exception;
	boolean hasInterface(EnoviaID id, String key) throws Exception;
}
