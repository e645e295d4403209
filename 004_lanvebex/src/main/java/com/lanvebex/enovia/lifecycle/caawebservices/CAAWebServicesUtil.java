/*
 * Validates the object references sent to the lifecycle web services, builds references back from
 * objects, and offers request-setup helpers. validateData checks each entry's keys, its "source"
 * URL and its 32-character uppercase hex id, then validateInputTypesFromIDs looks the ids up as
 * objects and as relationships and groups them by type. checkPublicTypeInheritance decides per
 * type whether a public resource URI is reachable through its ancestors and records the answer in
 * a static cache. getPublicResourceURI and getObjectReferenceJson read that cache afterwards, so a
 * reference can only be built for a type the check has already cached. get3DSpaceURL supplies the
 * "source" value both when validating and when building references.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.DiscoveryServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CAAWebServicesUtil {
	   /**
	    * PUBLIC and NON_PUBLIC are the two keys of the visibility map that sorts found types by
	    * whether their type carries the PublicResourceURI property.
	    */
	   private static final String PUBLIC = "public";
	    
	    private static final String NON_PUBLIC = "nonpublic";
	    
    private static final String PROPERTY_PUBLIC = "property[PublicResourceURI]";

    /**
     * Selects the value of the PublicResourceURI property on the object's type, not on the object
     * itself.
     */
    private static final String SELECT_PROPERTY_PUBLIC = "type." + PROPERTY_PUBLIC + ".value";

    private static final XLogger _log = XLoggerFactory.getXLogger(CAAWebServicesUtil.class);

    /**
     * Static cache shared by all requests, mapping a type name to its resolved public resource URI
     * or to the marker "NONE" when none was found.
     */
    private static Hashtable<String, String> _resourceVisibiltyCache = new Hashtable<>();
    
    /**
     * The same select list is used for both the object lookup and the relationship lookup, so both
     * MapLists carry the same keys.
     */
    private static StringList _typeSelectList = new StringList(new String[] { "physicalid", "type", SELECT_PROPERTY_PUBLIC });

    /**
     * Returns null never on success: it returns the first error code met, or the "LCOK"/"LCERROR"
     * result of validateInputTypesFromIDs, which also writes into input.
     */
    public static String validateData(Context context, JSONObject input) throws Exception {
        _log.entry(input);
        String errorCode = null;
        JSONArray jdata = null;

        try {
            jdata = input.getJSONArray("data");
        } catch (Exception e) {
            errorCode = "LCERROR400002";
            return errorCode;
        }
        List<String> physicalids = new ArrayList<String>();

        try {
            for (int i = 0; i < jdata.length(); i++) {
                JSONObject object = jdata.getJSONObject(i);

                Iterator<?> keys = object.keys();
                boolean isContainID = false;
                String physicalID = null;
                boolean isContainIDOrIdentifier = false;
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // "identifier" always wins over "id" whatever the key order: an "id" after
                    // "identifier" is skipped, and an "identifier" after "id" overwrites it.
                    if (key.equals("id")) {
                        if (!isContainIDOrIdentifier) {
                            physicalID = object.getString("id");
                            isContainID = true;
                        }
                    } else if (key.equals("identifier")) {
                        physicalID = object.getString("identifier");
                        isContainIDOrIdentifier = true;
                        isContainID = true;
                    } else if (key.equals("source")) {
                        // Compare with tenant URL
						String publicURL = get3DSpaceURL(context);
                        if (!object.getString("source").equals(publicURL)) {
                            errorCode = "LCERROR400010";
                            return errorCode;
                        }
                    } else if (key.equals("type") ||
    		                   key.equals("relativePath")) {
    		            // Ignore these parameters
                	} else {
                        errorCode = "LCERROR400001";
                        return errorCode;
                    }
                }
                if (!isContainID) {
                    errorCode = "LCERROR400006";
                    return errorCode;
                } else if (physicalID != null && physicalID.trim().length() != 0) {
					String REGEX = "^[A-F0-9]+$";
					Pattern p = Pattern.compile(REGEX);
					Matcher m = p.matcher(physicalID);
					if (m.matches() && physicalID.trim().length() == 32) {
						physicalids.add(physicalID);
					} else {
						errorCode = "LCERROR400009";
						return errorCode;
					}
                } else {
                    errorCode = "LCERROR400003";
                    return errorCode;
                }
            }
        } catch (Exception e) {
            errorCode = "LCERROR400006";
            return errorCode;
        }
        if (physicalids.size() < 1) {
            errorCode = "LCERROR400002";
            return errorCode;
        }
        errorCode = validateInputTypesFromIDs(context, physicalids, input);

        return errorCode;
    }

    @SuppressWarnings("unchecked")
    static String validateInputTypesFromIDs(Context context, List<String> phyids, JSONObject output) throws Exception {
		String publicURL = null;
        
    	String[] oids = phyids.toArray(new String[phyids.size()]);

        // Each id is read both as a business object and as a relationship; the loop walks the
        // object results in step with phyids and indexes the relationship results by the same
        // position.
        MapList cads = DomainObject.getInfo(context, oids, _typeSelectList);
        MapList docs = DomainRelationship.getInfo(context, oids, _typeSelectList);
        @SuppressWarnings("rawtypes")
        Iterator listItr = cads.iterator();
        int index = -1;
        JSONArray result = new JSONArray();
        HashMap<String, ArrayList<String>> visibilityMap = new HashMap<String, ArrayList<String>>();
        visibilityMap.put(PUBLIC, new ArrayList<String>());
        visibilityMap.put(NON_PUBLIC, new ArrayList<String>());
        HashMap<String, ArrayList<String>> errorReport = new HashMap<String, ArrayList<String>>();
        errorReport.put("LCERROR404000", new ArrayList<String>());
        errorReport.put("LCERROR400008", new ArrayList<String>());
        errorReport.put("LCERROR500004", new ArrayList<String>());
        boolean error = false;

        HashMap<String, ArrayList<String>> typesMap = new HashMap<String, ArrayList<String>>();

        for (String validIdToCheck: phyids) {
        	index++;
            HashMap<?, ?> info = (HashMap<?, ?>) listItr.next();
            String type = (String) info.get("type");

            // An ID without an object type is looked up as a relationship;
            // a relationship type there still means the ID is not usable.
            ArrayList<String> validIds;
            
			publicURL = (String) info.get(SELECT_PROPERTY_PUBLIC);
            // No object type means the id is not an object: if it resolves to a relationship it is
            // reported as LCERROR500004, otherwise as not found, LCERROR404000.
            if (type == null || type.trim().isEmpty()) {
                Map<?, ?> relInfo = (Map<?, ?>) docs.get(index);
                type = (String) relInfo.get("type");
            	if (type != null && !type.trim().isEmpty()) {
                	validIds = errorReport.get("LCERROR500004");
                } else {
                	validIds = errorReport.get("LCERROR404000");
                }
                validIds.add(validIdToCheck);
               	error = true;
            } else {	
            	// typesMap groups ids by type so that a type failing the inheritance check can
            	// flag all its ids at once.
            	if (typesMap.get(type) == null) {
	                validIds = new ArrayList<String>();
	            } else {
	                validIds = typesMap.get(type);
	            }
	            validIds.add(validIdToCheck);
	            typesMap.put(type, validIds);
            	JSONObject responseObj = new JSONObject();
            	responseObj.put("physicalid", validIdToCheck);
                result.put(responseObj);
            	if (publicURL != null && publicURL.trim().length() >= 1) {
            		visibilityMap.get(PUBLIC).add(type);
            	} else {
            		visibilityMap.get(NON_PUBLIC).add(type);
            	}
            }
        }

        // All three error lists are always present in the report, empty ones included.
        boolean isInheritanceOK = true;

        // Types returned here have no public resource URI through their ancestry; every id of such
        // a type is reported as LCERROR400008.
        Set<String> nonpublicTypes = checkPublicTypeInheritance(context, typesMap.keySet(), visibilityMap);
        for (String tnp : nonpublicTypes) {
            ArrayList<String> idsWithBrokeNType = typesMap.get(tnp);
            errorReport.get("LCERROR400008").addAll(idsWithBrokeNType);
            isInheritanceOK = false;
        }
        if (error || !isInheritanceOK) {
            output.put("errorReport", errorReport);
            _log.exit(output);
            return "LCERROR";
        } else {
            output.put("data", result);
            _log.exit(output);
            return "LCOK";
        }
    }

    /**
     * Returns the subset of type names that resolve to no public resource URI, caching each result
     * so later calls skip the dictionary.
     */
    private static Set<String> checkPublicTypeInheritance(Context context, Set<String> onePassTypeSet, HashMap<String, ArrayList<String>> visibilityMap) throws MatrixException {
        _log.entry(onePassTypeSet);
        String fatherName = null;
        IPLMDictionaryPublicEntityItf actualType = null;
        Set<String> checkedTypeSet = new HashSet<String>();
        
        IPLMDictionaryPublicFactory factory = null;
        IPLMDictionaryPublicItf dico = null;

        for (String typeName : onePassTypeSet) {
			fatherName = (String) _resourceVisibiltyCache.get(typeName);
			if (fatherName == null) {
				// The dictionary walk and cache write run under the class lock; the factory and
				// dictionary are created once per call, on the first cache miss.
				synchronized(CAAWebServicesUtil.class) {
					if (factory == null) {
						factory = new IPLMDictionaryPublicFactory();
						dico = factory.getDictionary();
					}
					fatherName = typeName;

					actualType = dico.getClass(context, typeName);

					// Climbs from the type to its nearest OOTB ancestor, e.g. a custom type whose
					// parent is OOTB stops at that parent and uses the parent's URI; a type that
					// is itself OOTB uses its own.
					while (!actualType.isOOTB(context)) {

						actualType = actualType.getParent(context);
						if (null == actualType) {
							// Running out of parents leaves an empty name, which yields an empty
							// URI and so a non-public type.
							fatherName = "";
							break;
						}
						fatherName = actualType.getName();
					}
					String publicResourceURI = (fatherName == null || fatherName.length() < 1) ? "" : actualType.getPublicResourceURI(context);
					if (publicResourceURI.trim().isEmpty()) {
						checkedTypeSet.add(typeName);
						_resourceVisibiltyCache.put(typeName, "NONE");	
					} else {
						_resourceVisibiltyCache.put(typeName, publicResourceURI);
					}
				}
			} else {
	        	// A cached "NONE" means the type was already found non-public; a cached URI means
	        	// it passes.
	        	if (fatherName.equals("NONE")) {
	        		checkedTypeSet.add(typeName);
	        	}
			}
        }
        _log.exit(checkedTypeSet);
        return checkedTypeSet;
    }

    /**
     * Expects typeName to have been cached already by checkPublicTypeInheritance; maps the "NONE"
     * marker to null so callers can test for a missing URI.
     */
    private static String getPublicResourceURI(Context context, String typeName) throws MatrixException {
        _log.entry(typeName);
        String retuVal = _resourceVisibiltyCache.get(typeName);
        if (retuVal.contentEquals("NONE")) {
            retuVal = null;
        }
        return retuVal;
    }

    /**
     * A request parameter overrideLimit can only lower the configured limit, e.g. override 500
     * with limit 100 gives 100, override 20 gives 20; a non-numeric value throws
     * NumberFormatException.
     */
    public static int getInputLimit(Context context, HttpServletRequest req, String appPrefix) throws Exception {
        String overrideLimit = req.getParameter("overrideLimit");
        if (overrideLimit != null) {
            int requestedLimit = Integer.parseInt(overrideLimit);
            return Math.min(requestedLimit, getInputLimit(context, appPrefix));
        }
        return getInputLimit(context, appPrefix);
    }

    public static int getInputLimit(Context context, String appPrefix) throws Exception {
        // In ODT mode a non-empty ODT_FORCECAALIMIT environment variable replaces the configured
        // limit.
        if (LifecycleServices.isODT()) {
            // Env variable ODT_FORCECAALIMIT
            String odtLimit = System.getenv("ODT_FORCECAALIMIT");
            if (odtLimit != null && !odtLimit.isEmpty()) {
                return Integer.parseInt(odtLimit);
            }
        }
        // The key is the prefix plus ".Limit", read from emxENOLifecycleServicesOptions in the
        // context locale and trimmed before parsing.
        String key = appPrefix.concat(".Limit");
        int inputLimit = Integer.parseInt(EnoviaResourceBundle.getProperty(context, "emxENOLifecycleServicesOptions", context.getLocale(), key).trim());
        return inputLimit;
    }

    public static JsonObject getObjectReferenceJson(Context context, String phyiscalID) throws Exception {
        DomainObject dobj = new DomainObject(phyiscalID);
        return getObjectReferenceJson(context, dobj);
    }

    /**
     * Builds the reference in the same shape validateData accepts, or returns null when the
     * object's type has no cached public URI or the substituted path is empty.
     */
    public static JsonObject getObjectReferenceJson(Context context, DomainObject object) throws Exception {
        StringList selects = new StringList();
        selects.add("physicalid");
        selects.add("type");

        Map info = object.getInfo(context, selects);
        String physID = ((String) info.get("physicalid"));
        String type = ((String) info.get("type"));
    	        
        String publicURI = CAAWebServicesUtil.getPublicResourceURI(context, type);
        if (publicURI == null)
        	return null;
 		// Matches a final "{...}" segment containing no slash, so "a/b/{x}" becomes "a/b/"
 		// followed by the physical id.
 		String pattern  = "\\{[^\\/]+\\}$";
 
        // Create a Pattern object
        Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(publicURI);
		publicURI = m.replaceAll(physID);
        if (UIUtil.isNullOrEmpty(publicURI))
        	return null;
        
		String serviceURL = CAAWebServicesUtil.get3DSpaceURL(context);
        return Json.createObjectBuilder().add("source", serviceURL).add("type", type).add("identifier", physID).add("relativePath", publicURI).build();
    }

	private static Object syncOnMe = new Object();
	private static Hashtable<String /*tenant*/, String /* 3DSpace service url */> Tenant3DSpaceServiceURL = new Hashtable<>();
	private static final String emptyTenant = "thisIsAnEmptyTenant";

	// Returns the 3DSpace public URL of the context's tenant, cached per tenant
	public static String get3DSpaceURL(Context ctx) throws Exception {

		String tenant = ctx.getTenant();

		// A null or blank tenant is stored under a fixed key so it still gets a cache entry.
		tenant = (null == tenant||tenant.trim().isEmpty())?emptyTenant:tenant;

		boolean already = Tenant3DSpaceServiceURL.containsKey(tenant);

		// On a miss the URL is fetched from DiscoveryServices and stored for the tenant; hits read
		// the table.
		if (!already) {
			synchronized (syncOnMe) {
				if (!already) {
					String serviceURL = DiscoveryServices.getPublicURL(ctx);
					Tenant3DSpaceServiceURL.put(tenant, serviceURL);
					return serviceURL;
				} else {
					return Tenant3DSpaceServiceURL.get(tenant);
				}
			}
		} else {
			return Tenant3DSpaceServiceURL.get(tenant);
		}
	}

	/**
	 * The locale is set before the CSRF check, and the check runs only outside ODT mode, using the
	 * ENO_CSRF_TOKEN request header.
	 */
	public static void initalizeContext(HttpServletRequest req, Context ctx) throws Exception {
		Locale loc = Locale.forLanguageTag("en-US");

		String lang = req.getHeader("Accept-Language");
		if (lang != null && !"".equals(lang)) {
			// Takes the first Accept-Language entry and drops its quality part, e.g.
			// "fr-FR,fr;q=0.9" gives fr-FR; with no header the locale stays en-US.
			lang = lang.split(",")[0];
			loc = Locale.forLanguageTag(lang.split(";")[0].trim());
		}
		ctx.setLocale(loc);
		if (!LifecycleServices.isODT()) {
			CSRFToken token = new CSRFToken();
			token.setName("ENO_CSRF_TOKEN");
			token.setValue(req.getHeader("ENO_CSRF_TOKEN"));
			_log.trace("req.getHeader(ENO_CSRF_TOKEN) : {}",req.getHeader("ENO_CSRF_TOKEN"));
			ContextUtil.validateCSRFKey(ctx, req, token);
		}
	}

	public static String getErrorMessage(Context ctx, String prefix, String key) {
		String retVal = NLSHelper.getNLSStringS(prefix + key, ctx);

		// An unchanged key back from NLSHelper means no translation was found, so the generic
		// lifecycle.CAAWebservice.error key is tried instead.
		if (retVal.equals(prefix + key))
			retVal = NLSHelper.getNLSStringS("lifecycle.CAAWebservice.error." + key, ctx);

		return retVal;
	}
	/**
	 * Builds the WS response carrying the error report, with a status taken from "errorType".
	 */
	
	public static Response buildErrorReturnResponse(JSONObject jobj) throws Exception{
		JSONObject jres = new JSONObject();
		// Only the errorReport array goes into the body; "errorType" only selects the status, with
		// anything else or no value giving 500.
		jres.put("errorReport", jobj.getJSONArray("errorReport"));
		String sres = jres.toString();
		if (jobj.contains("errorType")) {
			String sErrCode = jobj.getString("errorType");
			if(sErrCode.equals("Bad Request")) {
				return Response.status(Response.Status.BAD_REQUEST).entity(sres).build();
			}else if(sErrCode.equals("Not Found")) {
				return Response.status(Response.Status.NOT_FOUND).entity(sres).build();
			}
		}
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(sres).build();
	}
}
