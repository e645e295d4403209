/*
 * Turns each object listed by physical id in a request's "data" array into a JSON entry for web
 * components, enriched with the attribute values named in the request's "attributes" array.
 * getAttributes splits that list into plain selectables, which it reads in one getInfo call per
 * object, and three computed names (coreType, baseType, nextRevision). It derives the computed
 * names from the type dictionary's class hierarchy and from the object's last revision. Whenever
 * "type" is among the selectables, the private icon lookup fills the entry's "options" object.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Has no fields; the dictionary handle used for type lookups lives only for the length of one
 * getAttributes call.
 */
public class LifecycleAttributes
{

    /**
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param typeName
     *            name of the type to map to icon
     * @return icon name for the specified type
     */
    private String getIcon(Context context, String typeName)
    {
        // Resolves the small-size icon property registered for the given type name; it is called
        // once per object whose selectables include "type", so the icon follows the object's
        // actual type.
        return ENOAttributesResourcesServices.getTypeIconProperty(context, typeName,
                ENOAttributesResourcesServices.IconSize.SMALL);
    }

    /**
     * @param context
     *            the eMatrix <code>Context</code> object
     * @param json
     *            <code> JSONObject </code> object containing input args of the service
     * @return <code> JSONArray </code> object containing the output formatted for the ds web components
     */
    public JSONArray getAttributes(Context context, JSONObject json)
    {
        // Holds one entry per non-null "data" element, including elements without a physical id,
        // which come back with only an empty "options" object.
        JSONArray result = new JSONArray();
        // Any exception is caught below and only printed, so the caller receives the entries
        // appended before the failure, or an empty array, and never an error status.
        try
        {
            if (json != null)
            { // null check
                // Selectables passed to getInfo; the three computed names are kept out of it
                // because the object does not store them as attributes.
                StringList attrs = new StringList();
                Boolean bNextRevisionRequestedCmd = false;
                Boolean bCoreTypeRequested = false;
                Boolean bBaseTypeRequested = false;

                // strip out the attributes to get from the object
                IPLMDictionaryPublicItf dictionary = null;
                // Example: ["name","coreType","nextRevision"] leaves attrs as ["name"] and sets
                // two flags; the step below then adds "type", giving ["name","type"].
                if (json.contains("attributes"))
                {
                    JSONArray jsonAttributes = (JSONArray) json.get("attributes");
                    if (null != jsonAttributes)
                    {
                        for (int i = 0; i < jsonAttributes.length(); i++)
                        {
                            String name = jsonAttributes.getString(i);
                            if (null != name)
                            {
                                if ("coreType".equals(name))
                                {
                                    bCoreTypeRequested = true;
                                }
                                else if ("baseType".equals(name))
                                {
                                    bBaseTypeRequested = true;
                                }
                                else if ("nextRevision".equals(name))
                                {
                                    bNextRevisionRequestedCmd = true;
                                }
                                else
                                {
                                    attrs.addElement(name);
                                }
                            }
                        } // for
                    } // null !=
                }

                // need type info from the object to get parent/derived types
                if (bCoreTypeRequested || bBaseTypeRequested)
                {
                    // Core and base types are derived from the type name, so "type" must be read
                    // even if the client did not ask for it; the index check avoids selecting it
                    // twice when the client listed it too.
                    if (attrs.indexOf("type") == -1)
                    {
                        attrs.addElement("type");
                    }
                }

                if (json.contains("data"))
                {
                    JSONArray jsonData = (JSONArray) json.get("data");
                    if (null != jsonData)
                    {
                        // Null elements are skipped entirely and produce no entry in the result.
                        for (int i = 0; i < jsonData.length(); i++)
                        {
                            JSONObject id = jsonData.getJSONObject(i);

                            if (null != id)
                            {
                                // Collects display data such as icons; it is attached even when
                                // the object is missing or has no physical id, so each returned
                                // entry carries an "options" key.
                                JSONObject options = new JSONObject(); // passed back to the client
                                if (id.contains("physicalid"))
                                {
                                    // find object by physical Id to get attributes
                                    String physicalId = (String) id.get("physicalid");
                                    if (null != physicalId && !physicalId.isEmpty())
                                    {
                                        DomainObject physicalObject = new DomainObject(physicalId);
                                        MapList personObjects = new MapList();
                                        // A missing object leaves personObjects empty, so no
                                        // attribute keys are written for it, though the
                                        // next-revision block below still runs for it.
                                        if (physicalObject.exists(context))
                                        {
                                            // One getInfo call reads every selectable at once and
                                            // returns a map keyed by the selectable names, which
                                            // the loop below reads back one name at a time.
                                            personObjects.add(physicalObject.getInfo(context, attrs));
                                        }
                                        if (null != personObjects)
                                        {
                                            //should return only 1 object for that physical id
                                            Iterator itr = personObjects.iterator();
                                            if (null != itr && itr.hasNext())
                                            {
                                                Map personMap = (Map) itr.next();
                                                if (null != personMap)
                                                {
                                                    for (int s = 0; s < attrs.size(); s++)
                                                    {
                                                        String attrName = attrs.get(s);
                                                        if (null != attrName)
                                                        {
                                                            String value = (String) personMap.get(attrName);

                                                            // Because "type" is added to attrs whenever a core
                                                            // or base type is wanted, the icon is produced in
                                                            // that case too, even if the client never listed
                                                            // "type".
                                                            if (attrName.equals("type"))
                                                            {
                                                                JSONArray icons = new JSONArray();
                                                                icons.put(getIcon(context, value));
                                                                options.put("icons", icons);
                                                            }

                                                            if (attrName.equals("owner"))
                                                            {
                                                                // lookup the owners full name so no need to query
                                                                // it later on
                                                                String username = value;
                                                                // The full name is stored beside the raw user name,
                                                                // which is still written under "owner" by the put at
                                                                // the end of this loop.
                                                                String fullName = PersonUtil.getFullName(context, username);
                                                                id.put("ownerFullName", fullName);
                                                            }
                                                            
                                                            // Workspaces and workspace vaults get an empty
                                                            // revision. This depends on "type" having been read
                                                            // too; if only "revision" was asked for, type_revi
                                                            // is null and the revision value is kept.
                                                            if (attrName.equals("revision")) {  
                                                               String type_revi = (String)personMap.get("type");  
                                                               if (DomainConstants.TYPE_WORKSPACE.equals(type_revi) ||  
                                                                  DomainConstants.TYPE_WORKSPACE_VAULT.equals(type_revi)) {  
                                                                  value = ""; 
                                                               } 
                                                            }     
                                                            else if (attrName.equals("type") &&
                                                                    (bCoreTypeRequested || bBaseTypeRequested))
                                                            {
                                                                String sTypePart = null;

                                                                // The dictionary is created on first need and reused
                                                                // for later entries, so it is built at most once per
                                                                // getAttributes call.
                                                                if (dictionary == null)
                                                                {
                                                                    IPLMDictionaryPublicFactory fact = new IPLMDictionaryPublicFactory();
                                                                    dictionary = fact.getDictionary();
                                                                }
                                                                // The class lookup uses the raw type name read from
                                                                // the object; value is not changed in this branch,
                                                                // so "type" is still stored unchanged afterwards.
                                                                IPLMDictionaryPublicClassItf classItf = dictionary
                                                                        .getClass(context, value);

                                                                if (bCoreTypeRequested)
                                                                {
                                                                    sTypePart = classItf.getCoreType(context);
                                                                    id.put("coreType", sTypePart);
                                                                }

                                                                if (bBaseTypeRequested)
                                                                {
                                                                    // the base type is the topmost ancestor
                                                                    IPLMDictionaryPublicEntityItf parentItf = classItf
                                                                            .getParent(context);
                                                                    // Starts empty so a class with no parent reports an
                                                                    // empty base type rather than its own name.
                                                                    sTypePart = "";
                                                                    // Each pass replaces the name with the next
                                                                    // ancestor's, so the last non-null parent wins: for
                                                                    // a class C whose parent is B and grandparent A, the
                                                                    // loop sets B, then A, then stops, giving "A".
                                                                    while (parentItf != null)
                                                                    {

                                                                        sTypePart = parentItf.getName();
                                                                        parentItf = parentItf.getParent(context);

                                                                    }
                                                                    id.put("baseType", sTypePart);
                                                                }

                                                            }
                                                            // add the attribute/value pair to the data object
                                                            // (read
                                                            // from the object to avoid multiple calls to Matrix)
                                                            id.put(attrName, value);
                                                        }
                                                    }
                                                } // null
                                            }
                                        } // null != personObjects

                                    } // valid physicalId
                                    // This block sits outside the physical id check, so it runs
                                    // for any entry holding a physicalid key, whether or not
                                    // attributes were read for it.
                                    if (bNextRevisionRequestedCmd)
                                    {
                                        DomainObject domainObject = new DomainObject(physicalId);

                                        // The two exists checks let a missing object or missing
                                        // last revision simply leave out the "nextRevision" key
                                        // instead of raising an error.
                                        if (null != domainObject && domainObject.exists(context))
                                        {
                                            BusinessObject lastRevisionBO = domainObject
                                                    .getLastRevision(context);
                                            if (null != lastRevisionBO && lastRevisionBO.exists(context))
                                            {
                                                // The sequence is taken from the last revision, not
                                                // the given object, so asking on an older revision
                                                // still yields the value a new revision would
                                                // receive.
                                                String nextRevision = lastRevisionBO.getNextSequence(context);
                                                id.put("nextRevision", nextRevision);
                                            }

                                        }
                                    }

                                } // if physicalid contained
                                // add attributes to response
                                id.put("options", options);
                                // Entries are appended in input order, so result positions follow
                                // the non-null elements of "data".
                                result.put(id);
                            }
                        }
                    }
                }
            } // null != json
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
