/*
 * Validates lifecycle web-service payloads that reference objects by id, resolves them against the
 * database and checks that each object's type has a public resource URI. validateData checks each
 * "data" entry's keys and id format, then validateInputTypesFromIDs converts external CIDs to
 * internal form, queries objects and relationships, groups ids by type and asks
 * checkPublicTypeInheritance which types are not public. Visibility per type is computed by
 * climbing to the nearest OOTB ancestor in the PLM dictionary and is kept in a static cache that
 * getPublicResourceURI also reads. The 3DSpace URL is cached per tenant, and the error builders
 * turn a code plus an NLS or given message into a JSON body that is passed to ENOCollabTracker
 * before the Response is returned.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.basicServicesClasses.metrics.ENOCollabTracker;
import com.lanvebex.basicServicesClasses.metrics.ENOCollabTrackerObject;
import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.DiscoveryServices;
import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.ServiceDTO;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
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

import matrix.db.ClientTask;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class CAAWebServicesUtil {
	private static final String PUBLIC = "public";
	private static final String NON_PUBLIC = "nonpublic";
	/**
	 * Selecting the PublicResourceURI property's value on the object's type yields a non-empty
	 * string for types published as resources.
	 */
	private static final String PROPERTY_PUBLIC = "property[PublicResourceURI]";
	private static final String SELECT_PROPERTY_PUBLIC = "type." + PROPERTY_PUBLIC + ".value";
	/**
	 * Default NLS prefix, used by _buildErrorReportObject when the caller passes a null baseKey.
	 */
	private static final String NLS_KEY_BASE = "lifecycle.CAAVersion.error.";
	
	
	private static final XLogger _log = XLoggerFactory.getXLogger(CAAWebServicesUtil.class);
	/**
	 * Maps a type name to the public resource URI of its nearest OOTB ancestor, or to the marker
	 * "NONE" when there is none; it is static, so it lives across requests and is shared by all
	 * threads.
	 */
	private static Hashtable<String,String> _resourceVisibiltyCache = new Hashtable<>();
	/**
	 * Used for both the business object and the relationship query, so both result lists carry the
	 * same keys.
	 */
	private static StringList _typeSelectList = new StringList(new String[] { "physicalid", DomainConstants.SELECT_TYPE, SELECT_PROPERTY_PUBLIC } );
	/**
	 * Reassigned by every getServiceBaseURL call.
	 */
	private static RegistryClient registryClient = null;

	public static String validateData(Context context, JSONObject execResp) throws Exception {
		// Passes a fresh map, so the caller never sees the id-to-type mapping.
		return validateData(context, execResp, new HashMap<String,String>());
	}

	// This method will query for the input ids given in payload and check if they are valid IDs, and will
	// check if integration with 3DS is available for the given type, and if so it will add it to execResp
	// but this will be only for valid types (we check that as well here).
	public static String validateData(Context context, JSONObject execResp, HashMap<String,String> cidToTypes) throws Exception{
		_log.entry(execResp);
		JSONArray dataArray = null;
		try {
			// A missing or non-array "data" member is reported as LCERROR400002.
			dataArray = execResp.getJSONArray("data");
		} catch (Exception e) {
			return "LCERROR400002";
		}
		List<String> identifiers = new ArrayList<>();
		try {
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject idObj = dataArray.getJSONObject(i);
				// Every key of an entry must be one of id, identifier, source, type or
				// relativePath; any other key fails the whole request with LCERROR400001.
				Iterator<String> keys = idObj.keys();
				String id = null;
				boolean hasIdOrIdentifier = false;
				boolean hasId = false;
				while (keys.hasNext()) {
					String key = keys.next();
					if (key.equals("id")) {
						// "identifier" wins over "id" whatever the key order: if id comes first,
						// identifier overwrites it; if identifier comes first, hasId makes the
						// later id key be skipped.
						if (hasId == false) {
							id = idObj.getString("id");
							hasIdOrIdentifier = true;
						}
					} else if (key.equals("identifier")) {
						id = idObj.getString("identifier");
						hasId = true;
						hasIdOrIdentifier = true;
					} else if (key.equals("source")) {
						// The entry's source must equal this tenant's 3DSpace URL, ignoring case,
						// otherwise LCERROR400010.
						String source = get3DSpaceURL(context);
						if (!idObj.getString("source").equalsIgnoreCase(source)) {
							return "LCERROR400010";
						}
					} else if (key.equals("type")) {
						continue;
					} else if (key.equals("relativePath")) {
						continue;
					} else return "LCERROR400001";
				}
				if (!hasIdOrIdentifier) return "LCERROR400006";
				if (id == null || id.trim().length() == 0) return "LCERROR400003";
				// No colon means a physical id, which must be exactly 32 uppercase hex characters
				// (lowercase fails); one colon is taken as an external CID "a:b" with no further
				// check; two or more colons, as in "cid:a/branch:b", give LCERROR400009.
				String [] splittedId =  id.split(":");
				if (splittedId.length == 1) {
					//Physical Id
					Pattern physicalIdPattern = Pattern.compile("^[A-F0-9]+$");
					Matcher mat = physicalIdPattern.matcher(id);
					if (!(mat.matches() && (id.trim().length() == 32))) {
						return "LCERROR400009";
					}
				} else if (splittedId.length > 2) {
					return "LCERROR400009";
				}
				identifiers.add(id);
			}
		} catch (Exception e) {
			// Any parsing exception, such as a non-object entry or a non-string id, maps to
			// LCERROR400006; the early returns above are not affected.
			return "LCERROR400006";
		}		
		// An empty "data" array is reported like a missing one.
		if(identifiers.size() < 1) return "LCERROR400002";
		return validateInputTypesFromIDs(context, identifiers, execResp, cidToTypes);
	}

	static String validateInputTypesFromIDs(Context context, List<String> identifiers, JSONObject execResp) throws Exception {
		return validateInputTypesFromIDs(context, identifiers, execResp, new HashMap<String,String>());
	}

	static String validateInputTypesFromIDs(Context context, List<String> identifiers, JSONObject execResp, HashMap<String,String> cidToTypes) throws Exception {
		// External "a:b" ids become "cid:a/branch:b" here, so the ids stored in cidToTypes and in
		// the returned data are in this converted form.
		identifiers = checkAndConvertExternalCIDtoInternalCID(identifiers);
		String[] idsArray = new String[identifiers.size()];
		idsArray = identifiers.toArray(idsArray);
		// Both result lists are read by position below, which relies on getInfo returning one map
		// per input id in input order; index pairs each id with its relationship result.
		MapList foundObjects = DomainObject.getInfo(context, idsArray, _typeSelectList);
		MapList foundRelObjects =  DomainRelationship.getInfo(context, idsArray, _typeSelectList);
		Iterator<?> ItrfoundObjects =  foundObjects.iterator();
		JSONArray returnIdList = new JSONArray();
		HashMap<String, List<String>> returnHashedTypeList = new HashMap<>();
		(returnHashedTypeList).put(PUBLIC, new ArrayList<>());
		(returnHashedTypeList).put(NON_PUBLIC, new ArrayList<>());
		HashMap<String, List<String>> errorReport = new HashMap<>();
		errorReport.put("LCERROR404000", new ArrayList<>() ); //Not found
		errorReport.put("LCERROR400008", new ArrayList<>() ); //Non public type
		errorReport.put("LCERROR500004", new ArrayList<>() ); //Relationship id
		// Groups ids by type name so the costly visibility check runs once per distinct type.
		HashMap<String, ArrayList<String>> typeToIds = new HashMap<>();
		boolean errorProcessing = false; // to test not valid rules later
		int index = -1;
		for (String currentId : identifiers){
			System.out.println("id1:"+currentId);
			index++;
			HashMap item = (HashMap) ItrfoundObjects.next();
			String tyName = (String) item.get(DomainConstants.SELECT_TYPE);
			String visibility = (String) item.get(SELECT_PROPERTY_PUBLIC);


			// An empty type means no business object matched; the relationship result at the same
			// index then decides between a relationship id (LCERROR500004) and not found
			// (LCERROR404000).
			if (null == tyName || tyName.trim().isEmpty()) {
				// we check if it is a relationship
				String relItem = (String) ((Map) foundRelObjects.get(index)).get(DomainConstants.SELECT_TYPE).toString();
				if (null != relItem && ! relItem.trim().isEmpty()) {
					errorReport.get("LCERROR500004").add(currentId);
				} else {
					errorReport.get("LCERROR404000").add(currentId);
				}
				errorProcessing = true;
				continue;
			}

			ArrayList<String> listOfIds; 
			if ( typeToIds.get(tyName) == null) {
				listOfIds = new ArrayList<>();
			} else {
				listOfIds = typeToIds.get(tyName);
			}
			if (null != cidToTypes) {
				cidToTypes.put(currentId, tyName);
			}
			listOfIds.add(currentId);		
			typeToIds.put(tyName,listOfIds);

			(visibility != null && visibility.trim().length() >= 1? returnHashedTypeList.get(PUBLIC) :returnHashedTypeList.get(NON_PUBLIC)).add(tyName);
			// Formatting the result cache

			JSONObject dataElement = new JSONObject();
			// Each accepted id is returned as an object {"physicalid": id}.
			dataElement.put("physicalid", currentId);
			returnIdList.put(dataElement);

		}
		
		// THIS IS THE PUBLIC/PRIVATE CHECK ~expensive of course, we check on unique sets type 
		Set<String> typeToCheck = checkPublicTypeInheritance(context, typeToIds.keySet(), returnHashedTypeList);
		// Every id of a non-public type is reported under LCERROR400008, converted back to the
		// external "a:b" form where it was a CID.
		for (String type : typeToCheck) {
			List<String> cids = typeToIds.get(type);
			List<String> ecids = checkAndConvertInternalCIDtoExternalCID(cids);
			errorReport.get("LCERROR400008").addAll(ecids);
			errorProcessing = true;
		}
		// On any error the whole code-to-ids map, empty lists included, is put as "errorReport",
		// "data" is left untouched and "LCERROR" is returned; otherwise "data" is replaced by the
		// list of accepted ids and "LCOK" is returned.
		if (errorProcessing) {
			execResp.put("errorReport", errorReport);
			_log.exit(execResp);
			return "LCERROR";
		}
		execResp.put("data", returnIdList);
		_log.exit(execResp);
		return "LCOK";
	}


	/**
	 * Find the types whose nearest OOTB ancestor has no public resource URI
	 * @param context
	 * @param typesToCheck types to check
	 * @param returnHashedTypeList types sorted by visibility
	 * @return non public types
	 * @throws MatrixException
	 */
	private static Set<String> checkPublicTypeInheritance(Context context, Set<String> typesToCheck, HashMap<String, List<String>> returnHashedTypeList) throws MatrixException {
		_log.entry(typesToCheck);
		Set<String> invalidTypes = new HashSet<>();
		String testedTypeName = null;
        IPLMDictionaryPublicEntityItf testedType = null;
        IPLMDictionaryPublicFactory livePlmDicFact = null;
		IPLMDictionaryPublicItf PLMDic= null;
		for ( String ty : typesToCheck) {
			// A cached URI means the type is public and needs no dictionary call; a cached "NONE"
			// marks it invalid straight away.
			String cache = _resourceVisibiltyCache.get(ty);
			if (cache == null ) {
				// sync needed for cache store.
				synchronized (CAAWebServicesUtil.class) {
					// The dictionary is obtained lazily, once per call, and only when some type
					// misses the cache.
					if (livePlmDicFact == null) {
						livePlmDicFact = new IPLMDictionaryPublicFactory();
						PLMDic = livePlmDicFact.getDictionary();
					}
					testedTypeName =ty;
					testedType = PLMDic.getClass(context, ty);
					// Climbs parents until an OOTB type is found; for a custom type derived
					// directly from an OOTB type the loop runs once and testedTypeName becomes
					// that ancestor's name. If the chain ends without an OOTB type, the name is
					// set empty so the type is judged invalid.
					while ( ! testedType.isOOTB(context) ) {
						testedType = testedType.getParent(context);
						if ( testedType == null ) {
							testedTypeName = "";
							break;
						}
						testedTypeName = testedType.getName();
					}
					String type = null;
					if (testedTypeName == null || testedTypeName.length() < 1) {
						invalidTypes.add(ty);
						_resourceVisibiltyCache.put(ty, "NONE");
					} else {
						// The URI is read from the ancestor but cached under the original type
						// name, so later checks of the same type skip the climb.
						type = testedType.getPublicResourceURI(context);
						if (type.trim().isEmpty()) {
							invalidTypes.add(ty);
							_resourceVisibiltyCache.put(ty, "NONE");
						} else {
							_resourceVisibiltyCache.put(ty, type);		
						}
					}
				}
			} else if (cache.equals("NONE")) {
				invalidTypes.add(ty);
			}
		}
		_log.exit(invalidTypes);
		return invalidTypes;
	}

	private static String getPublicResourceURI(Context context, String ty) throws MatrixException {
		_log.entry(ty);
		// Returns the cached URI, or null when the type has none; on a cache miss it runs the
		// inheritance check for this single type, which fills the cache, and then reads the entry
		// back.
		String cache = _resourceVisibiltyCache.get(ty);
		if (cache == null ) {
			cache = "NONE";

			


			HashMap<String, List<String>> returnHashedTypeList = new HashMap<>();
			(returnHashedTypeList).put(PUBLIC, new ArrayList<>());
			(returnHashedTypeList).get(PUBLIC).add(ty);
			Set<String> typesToCheck = new HashSet<>();
			typesToCheck.add(ty);
			checkPublicTypeInheritance(context, typesToCheck, returnHashedTypeList);
			cache = _resourceVisibiltyCache.get(ty);

		}
		// The "NONE" marker is turned into null so callers can test with isNullOrEmpty.
		if (cache.contentEquals("NONE")) {
			cache = null;
		}
		return cache;

	}


	public static int getInputLimit(Context context, HttpServletRequest appReq, String baseKey) throws Exception{
		//Condition use to override limit
		int configuredLimit = getInputLimit(context, baseKey);
		if(appReq.getParameter("overrideLimit") != null){
			return Math.min(Integer.parseInt(appReq.getParameter("overrideLimit")), configuredLimit);
		}
		return configuredLimit;
	}


	public static int getInputLimit(Context context, String baseKey) throws Exception{
		// On ODT a non-empty ODT_FORCECAALIMIT environment variable replaces the configured value
		// entirely.
		if (LifecycleServices.isODT()){
			String forcelimit = System.getenv("ODT_FORCECAALIMIT");
			if (null != forcelimit && ! forcelimit.isEmpty()) {
				return Integer.parseInt(forcelimit);
			}
		}

		// For baseKey "X" the key read from emxENOLifecycleServicesOptions is "X.Limit", in the
		// context's locale, trimmed before parsing.
		String key = baseKey.concat(".Limit");
		return Integer.parseInt(EnoviaResourceBundle.getProperty(context, "emxENOLifecycleServicesOptions", context.getLocale(),key).trim());
	}

	/**
	 * @attribute serviceName service name from which we want to fetch url
	 * @attribute platformName platformName of the service
	 */
	public static String getServiceBaseURL(String serviceName, String platformName) {
		String url = "";
		try {
			// Takes the URL of the first service of the first platform returned; any exception,
			// including an empty list, is logged and the string set in the catch is returned
			// instead of throwing, while a null client leaves the result "".
			registryClient  = RegistryClient.getInstance();
			if (registryClient  != null) {
				url = ((ServiceDTO) ((PlatformDTO) registryClient.getServicesByPlatformNoAuth(serviceName, platformName).getPlatforms()
						.get(0)).getServices().get(0)).getUrl();
			} 
		} catch (Exception e) {
			_log.info("ERROR => Exception in getServiceBaseURL::");
			e.printStackTrace();
			url = "dummy_url";
		}
		return url;
	}

	public static JsonObject getObjectReferenceJson(Context context, String id) throws Exception{
		// The same id is used both to open the object and as the identifier to publish.
		return getObjectReferenceJson(context, new DomainObject(id), id);
	}

	public static JsonObject getObjectReferenceJson(Context context , DomainObject obj, String pid) throws Exception {

		// Here we build the objRef 
		StringList objSelectableForID = new StringList();
		objSelectableForID.add(DomainConstants.SELECT_TYPE);
		String shortId = null;
		// For a CID the published identifier is its external form computed locally; otherwise
		// physicalid is added to the selects and used as the identifier.
		if (LifecycleServices.isCID(pid)) {
			// if we have a CID we will compute directly the external id.
			shortId = checkAndConvertInternalCIDtoExternalCID(pid);
		} else {
			objSelectableForID.add("physicalid");
		}
		Map objectInfo = obj.getInfo(context, objSelectableForID);
		if (shortId == null) shortId = (String) objectInfo.get("physicalid");
		String type = (String) objectInfo.get(DomainConstants.SELECT_TYPE);
		JsonObject objRef = null;
		String url = null;
		
		// A type without a public URI, directly or through its OOTB ancestor, yields a null
		// reference.
		url = getPublicResourceURI(context,type);
		
		if (!UIUtil.isNullOrEmpty(url) ) {
			// Only a final brace group with no slash inside is replaced, so "/x/{id}" with id "AB"
			// gives "/x/AB"; a URI without a trailing brace group is kept as it is.
			String relativePath = url.replaceAll("\\{[^\\/]+\\}$",shortId);
			String source = get3DSpaceURL(context);
			objRef = Json.createObjectBuilder()
					.add("source",  source)
					.add("type",  type)
					.add("identifier", shortId)
					.add("relativePath", relativePath)
					.build();
		}
		return objRef;
	}


	/**
	 * Build the object reference of an instance type
	 * @param context
	 * @param pid
	 * @param type
	 * @param versionId
	 * @return objref for main instance
	 * @throws Exception
	 */
	public static JsonObject getObjectInstanceJson(Context context , String pid, String type, String versionId) throws Exception {

		IPLMDictionaryPublicFactory livePlmDicFact = new  IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf PLMDic = livePlmDicFact.getDictionary();
		IPLMDictionaryPublicClassItf currentTestedType = PLMDic.getClass(context, type);
		boolean isKindOf = false;
		// Only types that are kinds of PLMCoreInstance or PLMCoreRepInstance get a URI; unknown
		// types and all others return null.
		if (null != currentTestedType) {
			boolean isCoreInstance = currentTestedType.isKindOf(context, "PLMCoreInstance");
			boolean isRepInstance = currentTestedType.isKindOf(context, "PLMCoreRepInstance");
			isKindOf = (isCoreInstance || isRepInstance);
		}
		String url = null;
		if (isKindOf) {
			url = getPublicResourceURI(context, type);
		} 

		if ( UIUtil.isNullOrEmpty(url) ) return null;
		// The trailing brace group is replaced by pid first, then any "{pid}" by versionId:
		// "/a/{pid}/b/{iid}" with pid P and versionId V becomes "/a/V/b/P". Unlike
		// getObjectReferenceJson the result carries no "type" member.
		String relativePath = url.replaceAll("\\{[^\\/]+\\}$",pid).replaceAll("\\{pid\\}",versionId);
		JsonObject objRef = null;
		String source = get3DSpaceURL(context);
		objRef = Json.createObjectBuilder().add("source", source)
				.add("identifier", pid)
				.add("relativePath", relativePath).build();
		return objRef ;
	}


	private static StringList getRelSelects() {
		// physicalid is required here because getSelectRelObjectData keys its map by it.
		StringList relSelects = new StringList();
		relSelects.add("physicalid");
		relSelects.add("logicalid");
		relSelects.add("type");
		relSelects.add("from.physicalid");
		return relSelects;
	}


	public static Map<String, RelationshipWithSelect> getSelectRelObjectData(Context context, List<String> ids)
			throws MatrixException {
		// Keys are the physicalid read back from each relationship, not the input strings, and a
		// repeated physicalid keeps the last relationship.
		Map<String, RelationshipWithSelect> map = new HashMap<>();
		RelationshipWithSelectList rel = Relationship.getSelectRelationshipData(context,ids.toArray(new String[ids.size()]),getRelSelects());
		for (Iterator lt  = rel.iterator(); lt.hasNext();) {
			RelationshipWithSelect r = (RelationshipWithSelect)lt.next();
			map.put(r.getSelectData("physicalid"),r);
		}
		return map;
	}

	/**
	 * Lock guarding the per-tenant URL lookup in get3DSpaceURL.
	 */
	private static Object syncOnMe = new Object();
	private static Hashtable<String,String> Tenant3DSpaceServiceURL = new Hashtable<>();
	/**
	 * Key under which all contexts without a tenant share one cached URL.
	 */
	static private final String emptyTenant = "thisIsAnEmptyTenant";

	public static String get3DSpaceURL(Context context)throws Exception {
		String tenant = context.getTenant();
		// A null or blank tenant is replaced by emptyTenant so it can serve as a Hashtable key.
		if ( null == tenant || tenant.trim().isEmpty() ) tenant = emptyTenant;
		String rc = "";

		boolean firstEntry = false;
		// On a cache miss the public URL is fetched from DiscoveryServices inside the lock and
		// stored; a hit reads the table without locking.
		if (false == (firstEntry = Tenant3DSpaceServiceURL.containsKey(tenant))) {
			synchronized (syncOnMe) {
				if (false == firstEntry) {
					rc = DiscoveryServices.getPublicURL(context);
					Tenant3DSpaceServiceURL.put(tenant,rc);
				} else {
					rc = Tenant3DSpaceServiceURL.get(tenant);
				}
			}
		} else {
			rc = Tenant3DSpaceServiceURL.get(tenant);
		}

		// for dev in odt

		if (System.getenv("ODTEnoviaRootURI") != null && ! System.getenv("ODTEnoviaRootURI").isEmpty()) {
			rc = System.getenv("ODTEnoviaProtocol") + "://"+ System.getenv("ODTEnoviaServer") + "/"+ System.getenv("ODTEnoviaRootURI");
			System.out.println("get3DSpaceURL url for ODT: " + rc);
			Tenant3DSpaceServiceURL.put(tenant,rc); // overiding to help dev in ODT
		}

		return rc;
	}

	
	
	public static void initalizeContext(HttpServletRequest req, Context context) throws Exception {
		
		//Display LCC messages in the user locale
		Locale locale = Locale.forLanguageTag("en-US");
		String lang = req.getHeader("Accept-Language");

		if (lang != null && !"".equals(lang)) {
			// Uses only the first language tag and drops its quality weight: "fr-FR,fr;q=0.9"
			// yields fr-FR; an absent or empty header keeps en-US.
			locale = Locale.forLanguageTag(lang.split(",")[0].split(";")[0].trim());
		}
		context.setLocale(locale);

		//	Validate the CSRF token
		if (!LifecycleServices.isODT()) {
			CSRFToken csrfToken = new CSRFToken();
			csrfToken.setName("ENO_CSRF_TOKEN");
			csrfToken.setValue(req.getHeader("ENO_CSRF_TOKEN"));
			_log.trace("req.getHeader(ENO_CSRF_TOKEN) present : {}", req.getHeader("ENO_CSRF_TOKEN") != null);
			ContextUtil.validateCSRFKey(context, req, csrfToken);
		}
	}
	public static String getErrorMessage(Context context, String baseKey , String code) {
		
		// A lookup that returns its own key is treated as missing and falls back to the generic
		// prefix; with NLS_KEY_BASE and code LCERROR400001 the first key tried is
		// "lifecycle.CAAVersion.error.LCERROR400001".
		String res = NLSHelper.getNLSStringS(baseKey + code, context);
		if (res.equals(baseKey + code)) {
			res = NLSHelper.getNLSStringS("lifecycle.CAAWebservice.error." + code, context);
		}
		return res;
	}
	
	/**
	 * Build a response HTTP return when an error is thrown
	 * @param execResp input object that is supposed to contains errorReport
	 * @return  HTTP response FAILED
	 * @throws Exception
	 */
	public static Response buildErrorReturnResponse(JSONObject execResp) throws Exception {
		JSONObject errorObj = new JSONObject();
		// execResp must hold errorReport as a JSON array, otherwise getJSONArray throws.
		JSONArray errorReport = execResp.getJSONArray("errorReport");

		errorObj.put("errorReport", errorReport);
		String returnStr = errorObj.toString();
		// errorType "Bad Request" gives 400 and "Not Found" gives 404; any other value, or none,
		// gives 500.
		if (execResp.contains("errorType")) {
			String errorType = execResp.getString("errorType");
			if(errorType.equals("Bad Request")) {
				return Response.status(Response.Status.BAD_REQUEST).entity(returnStr).build();
			} else if(errorType.equals("Not Found")){
				return Response.status(Response.Status.NOT_FOUND).entity(returnStr).build();

			}
		}
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(returnStr).build();
	}


	public static Response buildReturnResponse_ErrorFromPayload(JSONObject execResp,
			ENOCollabTrackerObject eot) throws Exception {
		JSONObject errorObj = new JSONObject();
		// Same status mapping as buildErrorReturnResponse, but the error body is handed to the
		// tracker before the response is built.
		Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
		JSONArray errorReport = execResp.getJSONArray("errorReport");

		errorObj.put("errorReport", errorReport);

		if (execResp.contains("errorType")) {
			String errorType = execResp.getString("errorType");
			if(errorType.equals("Bad Request")) {
				status = Response.Status.BAD_REQUEST;
			} else if(errorType.equals("Not Found")){
				status = Response.Status.NOT_FOUND;
			}
		}
		ENOCollabTracker.finalyzeCheckSendCAAEventError(eot, errorObj);
		return Response.status(status).entity(errorObj.toString()).build();
	}

	//  ------------------------------------------------------------
	//           Return Messages    
	//  ------------------------------------------------------------

	public static Response buildReturnResponse_ERR400001(Context ctx, String baseKey ,ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse(ctx, baseKey, "LCERROR400001", Response.Status.FORBIDDEN, eot, true);
	}

	public static Response buildReturnResponse_ERR400001(String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR400001", tenant, Response.Status.FORBIDDEN, eot, true);
	}
	public static Response buildReturnResponse_ERR401000(String appName, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR401000", appName, Response.Status.UNAUTHORIZED, eot, true);
	}
	public static Response buildReturnResponse_ERR401000(String tenant, String payloadStr, String appName,ENOCollabTrackerObject eot) throws Exception  {
		JsonObject errorObj = null;
		// A payload that parses as a JSON object and has an errorReport member is forwarded
		// unchanged; a parse failure or a missing member falls back to a standard LCERROR401000
		// report with appName as message. The status is 401 in both cases.
		try {
			JsonObject payloadObj = Json.createReader(new StringReader(payloadStr)).readObject();
			if (payloadObj.containsKey("errorReport")) {
				errorObj = payloadObj;
			}
		} catch (Exception e) {			
			_log.catching(e);
		} finally {
			if (null == errorObj) {
				errorObj = _buildErrorReportObject("LCERROR401000", appName, true);
			}
		}
		ENOCollabTracker.finalyzeCheckSendCAAEventError(eot, errorObj);
		return Response.status(Response.Status.UNAUTHORIZED).entity(errorObj.toString()).build();	
	}

	public static Response buildReturnResponse_ERR403000(String appName, String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR403000", tenant, Response.Status.FORBIDDEN, eot, true);	
	}

	public static Response buildReturnResponse_ERR403000(String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR403000", tenant, Response.Status.FORBIDDEN, eot, true);	
	}

	public static Response buildReturnResponse_ERR500001(String appName, String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR500001", tenant, Response.Status.INTERNAL_SERVER_ERROR, eot, true);	
	}

	public static Response buildReturnResponse_ERR500001(String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR500001", tenant, Response.Status.INTERNAL_SERVER_ERROR, eot, true);	
	}
	
	public static Response buildReturnResponse_ERR500003(Context ctx, String baseKey, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse(ctx, baseKey, "LCERROR500003", Response.Status.FORBIDDEN, eot , true);
	}

	/**
	 * The noErrorReportArray variants pass false, producing a flat {errorCode, errorMessage}
	 * object instead of an errorReport array.
	 */
	public static Response buildReturnResponse_ERR400001_noErrorReportArray(Context ctx, String baseKey, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse(ctx, baseKey, "LCERROR400001", Response.Status.FORBIDDEN, eot, false);
	}

	public static Response buildReturnResponse_ERR403000_noErrorReportArray(String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR403000", tenant, Response.Status.FORBIDDEN, eot, false);
	}

	public static Response buildReturnResponse_ERR401000_noErrorReportArray(String appName, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR401000", appName, Response.Status.UNAUTHORIZED, eot, false);
	}

	public static Response buildReturnResponse_ERR500001_noErrorReportArray(String tenant, ENOCollabTrackerObject eot) throws Exception {
		return _buildErrorReturnResponse("LCERROR500001", tenant, Response.Status.INTERNAL_SERVER_ERROR, eot, false);
	}

	//  ------------------------------------------------------------
	//  Internal Methods    
	//  ------------------------------------------------------------
	
	private static Response _buildErrorReturnResponse(Context ctx, String baseKey ,String code, Response.Status status , ENOCollabTrackerObject eot, boolean addJsonArray) throws Exception {
		// The message comes from getErrorMessage, so baseKey selects the NLS family and null falls
		// back to NLS_KEY_BASE.
		JsonObject errorObj =  _buildErrorReportObject(ctx, baseKey, code, addJsonArray);
		
		ENOCollabTracker.finalyzeCheckSendCAAEventError(eot,errorObj);
		return Response.status(status).entity(errorObj.toString()).build();
	}
	
	
	private static Response _buildErrorReturnResponse(String code, String msg, Response.Status status, ENOCollabTrackerObject eot, boolean addJsonArray) throws Exception {
		// Here msg goes into the body exactly as given, with no NLS lookup.
		JsonObject errorObj =  _buildErrorReportObject(code, msg, addJsonArray);
		
		ENOCollabTracker.finalyzeCheckSendCAAEventError(eot,errorObj);
		return Response.status(status).entity(errorObj.toString()).build();
	}
	

	    private static JsonObject _buildErrorReportObject(Context ctx, String baseKey ,String code, boolean addJsonArray) throws Exception{
		if (null == baseKey) {
			baseKey = NLS_KEY_BASE;
		}
		return _buildErrorReportObject(code, getErrorMessage(ctx, baseKey , code), addJsonArray);
	}
	    /**
	     * With addJsonArray true the result is
	     * {"errorReport":[{"errorCode":code,"errorMessage":msg}]}; with false it is
	     * {"errorCode":code,"errorMessage":msg}.
	     */
	    private static JsonObject _buildErrorReportObject(String code, String msg, boolean addJsonArray) throws Exception{
	    	JsonObjectBuilder json = Json.createObjectBuilder();
	    	if (addJsonArray) {
	    		JsonArrayBuilder errorReport = Json.createArrayBuilder();
	    		JsonObjectBuilder errorObj = Json.createObjectBuilder();
	    		errorObj.add("errorCode", code);    
	    		errorObj.add("errorMessage", msg);
	    		errorReport.add(errorObj);
	    		json.add("errorReport",errorReport);
	    		
	    	} else {
	    		json.add("errorCode",code);
	    		json.add("errorMessage",msg);
	    	}
	    	return json.build();
	    }

	public static String getFSMPClientTaskMessagesFromContext(Context ctx) {
		String errorStack = "";

		try {
			// Task data is refreshed first so messages raised by the last database operation are
			// included.
			ctx.updateClientTasks();
			for (Iterator it = ctx.getClientTasks().iterator(); it.hasNext();) {
				ClientTask ct = (ClientTask) it.next();
				String td = ct.getTaskData();                
				_log.entry("Got client task : {}", td);
				// The JSON starts right after the six-character "#FSMP#" marker:
				// "x#FSMP#{"type":"UXMessage","data":{"message":"m"}}" contributes "m". Tasks of
				// any other type are skipped, and messages are joined with "<br>".
				if (td.contains("#FSMP#")) {
					int idx = td.indexOf("#FSMP#") + 6;
					String tdMessage = td.substring(idx);
					ByteArrayInputStream tdStream = new ByteArrayInputStream(tdMessage.getBytes(StandardCharsets.UTF_8));
					JsonReader tdMsgReader = Json.createReader(tdStream);
					JsonObject msgJson = tdMsgReader.readObject();
					String msgType = msgJson.getString("type");
					if ("UXMessage".equals(msgType)) {
						JsonObject msgJsonData = msgJson.getJsonObject("data");
						if (msgJsonData != null) {
							String msg = msgJsonData.getString("message");
							if (msg != null) {
								if (!errorStack.isEmpty()) {
									errorStack += "<br>";
								}
								errorStack += msg;
							}
						}
					}

				}

			}

		} catch (MatrixException e) {
		}
		return errorStack;
	}
	/**
	 * "A1:B2" becomes "cid:A1/branch:B2"; ids with no colon (physical ids) or already starting
	 * with "cid:" pass unchanged, and only the first two colon segments are kept.
	 */
	private static List<String> checkAndConvertExternalCIDtoInternalCID(List<String> cids) {
		List<String> newCids = new ArrayList<>();
		
		for (String cid : cids) {
			String [] cidSegment = cid.split(":");
			if (cidSegment.length > 1 && ! cidSegment[0].equals("cid")) {
				cid = "cid:" + cidSegment[0] + "/branch:" + cidSegment[1];
			}
			newCids.add(cid);
		}
		
		return newCids;
	}

	/**
	 * Reverses the conversion above: "cid:A1/branch:B2" becomes "A1:B2"; ids without "/" are
	 * unchanged, and both slash segments are expected to contain a colon.
	 */
	private static List<String> checkAndConvertInternalCIDtoExternalCID(List<String> cids) {
		List<String> newCids = new ArrayList<>();

		for (String cid : cids) {
			String [] cidSegment = cid.split("/");
			if (cidSegment.length > 1) {
				cid = cidSegment[0].split(":")[1] + ":" + cidSegment[1].split(":")[1];
			}
			newCids.add(cid);
		}

		return newCids;
	}	
	
	/**
	 * Single-id form of the list conversion to the internal "cid:a/branch:b" form.
	 */
	protected static String checkAndConvertExternalCIDtoInternalCID(String cid) {
		String newCid = cid;
			String [] cidSegment = cid.split(":");
			if (cidSegment.length > 1 && ! cidSegment[0].equals("cid")) {
				newCid = "cid:" + cidSegment[0] + "/branch:" + cidSegment[1];
			}
		return newCid;
	}

	/**
	 * Single-id form of the list conversion back to the external "a:b" form.
	 */
	protected static String checkAndConvertInternalCIDtoExternalCID(String cid) {
		String newCid = cid;
			String [] cidSegment = cid.split("/");
			if (cidSegment.length > 1) {
				newCid = cidSegment[0].split(":")[1] + ":" + cidSegment[1].split(":")[1];
			}
		return newCid;
	}
	
	/**
	 * Keeps only the part before the first "/", so "cid:A1/branch:B2" gives "cid:A1"; ids without
	 * "/" are returned unchanged.
	 */
	protected static String getCIDFromInternalCID(String cid) {
		String newCid = cid;
			String [] cidSegment = cid.split("/");
			if (cidSegment.length > 1) {
				newCid = cidSegment[0];
			}
		return newCid;
	}
}
