/*
 * Represents one object by pid and reads its type and attribute values lazily through an attribute
 * service, caching each answer on the instance. Lookups that fail or find nothing are cached as
 * well, so an attribute is fetched from the service at most once per instance.
 */
package com.lanvebex.lifecycle.extensibility;

import com.lanvebex.lifecycle.services.IAttributeService;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class ObjectImpl implements IObject {
    private String pid;
    private String type = null;
    private IAttributeService attSvc;
    private Map<String, String> attMap = new HashMap<>();

    public ObjectImpl(String pid, String type, IAttributeService attributeSvc) {
        this.pid = pid;
        this.type = type;
        this.attSvc = attributeSvc;
    }

    /**
     * Leaves type null, so the first getEnoviaType call queries the service.
     */
    public ObjectImpl(String pid, IAttributeService attributeSvc) {
        this.pid = pid;
        this.attSvc = attributeSvc;
    }

    @Override
    public String getPid() {
        return pid;
    }

    @Override
    public String getEnoviaType() {
        if (!StringUtil.isNullOrEmpty(type))
            return type;

        // Try to get it from bus attribute
        String type = "<error>";

        try {
            // When both are present, the basic "type" select wins over "ds6w:type".
            var map = attSvc.getAttributesMap(pid, Arrays.asList("type", "ds6w:type"));

            if(map.containsKey("type"))
                type = map.get("type");
            else if(map.containsKey("ds6w:type"))
                type = map.get("ds6w:type");
        } catch (MatrixException e) {
        }

        // The "<error>" placeholder from a failed or empty query is cached like a real type, so
        // later calls return it without asking again.
        this.type = type;

        return type;
    }

    @Override
    public String getAttributeValue(String name) {
        // Cache keys use the wrapped select form, so the name "PLMEntity.V_Name" becomes
        // "attribute[PLMEntity.V_Name]".
        String attName = "attribute[" + name + "]";

        if(attMap.containsKey(attName))
            return attMap.get(attName);

        // Try to get it from bus attribute
        String value = "";

        try {
            var map = attSvc.getAttributesMap(pid, Arrays.asList(attName));

            if(map.containsKey(attName))
                value = map.get(attName);
        } catch (MatrixException e) {
        }

        // An empty string from a failure or a missing key is cached too, so the service is not
        // asked again for that attribute.
        attMap.put(attName, value);
        return value;
    }
}
