/*
 * Builds the JSON attribute records and thumbnail URLs that lifecycle REST services return for
 * business objects, in two variants: one flagged IRPC and one flagged ER. getMatrixContext
 * authenticates the request and fills the attribute-select fields that getRevisionsSelectClause
 * and getAttributeListJSON read afterwards, so it has to run first on an instance.
 * getRevisionsSelectClause lists the selectables, getIRPCMajorRevisionsFamilyV2 fetches them for
 * each accessible major revision, and getAttributeListJSON turns one such row into JSON.
 * Thumbnails start from the type's large icon (or a default image) and are replaced by a stored
 * image file's URL when a derived representation or viewable is found.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.fcs.common.ImageRequestData;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectItr;
import matrix.db.BusinessObjectList;
import matrix.db.BusinessObjectProxy;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Shared base for lifecycle REST services; the mutable attribute-select fields below are per
 * instance and are overwritten on every getMatrixContext call, which is synchronized on this
 * instance.
 */
abstract class AttributesHelper extends RestService implements Constants {

	protected static final String NODE_ID = "nId";

	// IRPC Thumbnail format name
	private static final String IRPC_THUMBNAIL_FORMAT = "format[6].file.name";
	// ER Thumbnail format name
	private static final String ER_THUMBNAIL_FORMAT = "format[THUMBNAIL].file.name";
	/**
	 * Selectables for the modification date of the same stored thumbnail file; they are paired
	 * with the name selects in getObjectThumbnailInfo and also added to the revision select lists.
	 */
	private static final String IRPC_THUMBNAIL_MODIFIED = "format[6].file.modified";
	private static final String ER_THUMBNAIL_MODIFIED = "format[THUMBNAIL].file.modified";

	/**
	 * Type of the representation object looked up by getDerivedObjectId, whose name is the
	 * physical id of the object it belongs to.
	 */
	private static final String DERIVED_REPRESENTATION_TYPE = "PLMDerivedObjRepresentation";

	// IRPC KOM attribute for revised from
	protected String V_DERIVEDFROM_ATTRIBUTE = null;
	// ER KOM attribute for duplicated from
	protected String MCADINTEG_CLONED_FROM_ATTRIBUTE = null;
	// ER KOM attribute for source object
	protected String MCADINTEG_SOURCE_OBJECT_ATTRIBUTE = null;
	// IRPC KOM attribute for last version
	protected String IS_LAST_IRPC_REVISION_ATTRIBUTE = null;
	// ER KOM attribute for revised from
	protected String IEF_NEW_REVISED_FROM_ATTRIBUTE = null;
	// IRPC KOM attribute for description
	protected String V_DESCRIPTION_ATTRIBUTE_IRPC = null;
	// ER KOM attribute for description
	protected String V_DESCRIPTION_ATTRIBUTE = null;
	// IRPC KOM attribute for revision comments
	protected String V_REVISION_COMMENT_ATTRIBUTE = null;
	// IRPC KOM attribute for external identifier
	protected String PLMENTITY_EXTERNALID = null;
	// IRPC KOM attribute for name
	protected String PLMENTITY_VNAME = null;
	// ER KOM attribute for Title
	protected String TITLE = null;
	/**
	 * Extra selectables; when non-null, each non-empty entry is added to the revision select list
	 * and copied into the attribute JSON if the row holds it and the JSON has no such key yet.
	 */
	protected String[] customAttributes = null;

	/**
	 * Used as a regular expression; the character class matches a literal pipe, so "id1|id2"
	 * splits into "id1" and "id2".
	 */
	protected final static String MCADINTEG_CLONED_FROM_SEPARATOR = "[|]";
	protected final static String MCADINTEG_SOURCE_OBJECT_SEPARATOR = "[|]";
	/**
	 * Physical id of the object at the from end of a Clone relationship pointing to this one; in
	 * the ER branch it takes precedence over the cloned-from attribute.
	 */
	protected static final String MQL_CLMN_REL_CLONEFROMPHYSID = "to[Clone].from.physicalid";
	/**
	 * Read as a plain map key in the IRPC branch, so it must be present in the row passed to
	 * getAttributeListJSON.
	 */
	protected static final String XCAD_EXTENSION_V_CAD_ORIGIN = "attribute[XCADExtension.V_CADOrigin]";

	/*
	 * getter for Base URL
	 */
	protected abstract String getBaseURL();

	/**
	 * Holds a thumbnail URL and its modification date; the type-only constructor builds the entry
	 * passed to the icon service, which reads the wrapped type.
	 */
	protected class ThumbnailInfo extends ObjectWrapperAbstract {

		/** url */
		public String url;
		/** modified date */
		public String modified;

		/**
		 * Both url and modified may be null when no stored thumbnail file was found.
		 */
		public ThumbnailInfo(String u, String m, String type) {
			super(type);
			url = u;
			modified = m;
		}

		public ThumbnailInfo(String u, String m) {
			this(u, m, "");
		}

		public ThumbnailInfo(String type) {
			this("", "", type);
		}

		@Override
		public List<String> getAttribute(String arg0) {
			return null;
		}
	}

	/**
	 * Parses a date in the English short-date, medium-time pattern (month/day/year then
	 * hours:minutes:seconds with AM/PM), using the JVM default time zone, and re-formats it as
	 * ISO-like "yyyy-MM-ddTHH:mm:ssZ" shifted to UTC. Null input returns null; text that does not
	 * parse is returned unchanged rather than failing.
	 */
	protected String dbDateToUTC(Context context, String date) {
		String ret = null;

		if (date != null) {
			// dates are parsed with the English locale
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.ENGLISH);

			Date datetime;
			try {
				datetime = df.parse(date);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				ret = sdf.format(datetime);
			} catch (ParseException e) {
				ret = date;
			}
		}

		return ret;
	}

	/**
	 * @param context
	 * @param data
	 * @param icon    The icon key
	 * @return the thumbnail URLs of the given data context and node it
	 * @throws Exception
	 */
	protected ThumbnailInfo getIRPCThumbnailInfo(Context context, DomainObject data, String icon) throws Exception {
		String thumb = null;
		String thumbModified = null;
		String type = data.getInfo(context, "type");
		// first we try to get large icon provided by 3DSpace
		if (type != null) {

			Map<String, Object> objs = new HashMap<String, Object>();
			objs.put(icon, new ThumbnailInfo(type));
			objs = ENOResourcesServices.getIcons(context, objs, ENONavUtils.ElementType.BUSINESSOBJECT,
					ENOResourcesServices.IconSizeBase.LARGE);
			if (objs.size() == 1) {
				thumb = ((Icon) objs.get(icon)).getLargeUrl("");
			}
		}

		// The icon service may return null, an empty string or the text "null"; all three fall
		// back to the default image so a URL is always returned.
		if (thumb == null || thumb.equals("null") || thumb.isEmpty()) {
			thumb = "/webapps/W3DSpace/assets/img/big/I_DefaultThumbnail.png";
		}

		// then we try to get the derived object thumbnail

		if (data.isKindOf(context, "3DShape") || data.isKindOf(context, "VPMDECCgrViewable")) {

			String id = getDerivedObjectId(context, data, DERIVED_REPRESENTATION_TYPE);
			if (id != null) {
				ThumbnailInfo info = getObjectThumbnailInfo(context, id, IRPC_THUMBNAIL_FORMAT, IRPC_THUMBNAIL_MODIFIED);
				String thumbStr = info.url;
				if (thumbStr != null && !thumbStr.isEmpty()) {
					thumb = thumbStr;
					thumbModified = info.modified;
				}
			}
		} else if (data.isKindOf(context, "XCADModelRepReference")) {

			// Special case for SolidWorks part documents
			String V_PSMappingTable_Value = data.getInfo(context, "attribute[XCADRepExtension.V_PSMappingTable]");
			// Without a mapping table the icon or default image is the answer.
			if (V_PSMappingTable_Value == null) {
				return new ThumbnailInfo(thumb, thumbModified);
			}
			// Only the first entry of the References array is inspected; a missing array or xCADId
			// key makes the JSON library throw out of this method.
			JSONObject jsonMapping = new JSONObject(V_PSMappingTable_Value);
			JSONObject jsonReference = jsonMapping.getJSONArray("References").getJSONObject(0);
			String xCADId = jsonReference.getString("xCADId");
			// Any reference whose xCADId lacks "SLDPRT" keeps the icon or default image.
			if (!xCADId.contains("SLDPRT")) {
				return new ThumbnailInfo(thumb, thumbModified);
			}

			// get the 3DShape of the active VPMReference item
			MQLCommand mqlCommand = new MQLCommand();
			mqlCommand.open(context);
			// Selects the physical id of the 3D shape under the VPMReference reached through an
			// XCADItem relationship whose Is_ActiveItem attribute is true, with several results
			// joined by "|".
			String mqlQuery = "print bus $1 select $2 dump $3";
			String[] params = new String[3];
			params[0] = data.getInfo(context, "physicalid");
			params[1] = "relationship[XCADItem|attribute[Is_ActiveItem]==true].to[VPMReference].relationship[VPMRepInstance].to[3DShape].physicalid";
			params[2] = "|";
			boolean infoQuerySucceeded = mqlCommand.executeCommand(context, mqlQuery, params);

			// The command is closed before throwing so the failed query's error text becomes the
			// exception message.
			if (!infoQuerySucceeded) {
				mqlCommand.close(context);
				throw new MatrixException(mqlCommand.getError().trim());
			}

			mqlCommand.close(context);

			String result3DShapeId = mqlCommand.getResult().trim();
			if (result3DShapeId.length() > 0) {
				String[] Result3DShapeIdTab = result3DShapeId.split("\\|");
				// Only a single shape id is used; with two or more matches the thumbnail stays the
				// icon or default image.
				if (Result3DShapeIdTab.length == 1 && Result3DShapeIdTab[0] != null) {
					String id = getDerivedObjectId(context, new DomainObject(Result3DShapeIdTab[0]),
							DERIVED_REPRESENTATION_TYPE);
					if (id != null) {
						ThumbnailInfo info = getObjectThumbnailInfo(context, id, IRPC_THUMBNAIL_FORMAT,
								IRPC_THUMBNAIL_MODIFIED);
						String thumbStr = info.url;
						if (thumbStr != null && !thumbStr.isEmpty()) {
							thumb = thumbStr;
							thumbModified = info.modified;
						}
					}
				}
			}

		} else {
			// An object with its own derived representation uses that file; the child lookup runs
			// only when none exists.
			String id = getDerivedObjectId(context, data, DERIVED_REPRESENTATION_TYPE);
			if (id != null) {
				ThumbnailInfo info = getObjectThumbnailInfo(context, id, IRPC_THUMBNAIL_FORMAT, IRPC_THUMBNAIL_MODIFIED);
				String thumbStr = info.url;
				if (thumbStr != null && !thumbStr.isEmpty()) {
					thumb = thumbStr;
					thumbModified = info.modified;
				}
			} else {
				// without an own representation, the one of the main 3D shape child is used as thumbnail
				String mainChildId = get3DShapeChildId(context, data);
				if (mainChildId != null) {
					String id2 = getDerivedObjectId(context, new DomainObject(mainChildId),
							DERIVED_REPRESENTATION_TYPE);
					if (id2 != null) {
						ThumbnailInfo info = getObjectThumbnailInfo(context, id2, IRPC_THUMBNAIL_FORMAT,
								IRPC_THUMBNAIL_MODIFIED);
						String thumbStr = info.url;
						if (thumbStr != null && !thumbStr.isEmpty()) {
							thumb = thumbStr;
							thumbModified = info.modified;
						}
					}
				}

			}
		}

		return new ThumbnailInfo(thumb, thumbModified);
	}

	/**
	 * The representation is addressed by type, name equal to the object's physical id, empty
	 * revision and the object's vault; returns its object id, or null when no such object exists.
	 */
	private String getDerivedObjectId(Context context, DomainObject data, String derivedObjType) throws Exception {
		String derivedObjId = null;

		String derivedId = data.getInfo(context, "physicalid");
		BusinessObject representationBO = new BusinessObject(derivedObjType, derivedId, "", data.getVault());
		if (representationBO != null && representationBO.exists(context)) {
			derivedObjId = representationBO.getObjectId(context);
		}

		return derivedObjId;
	}

	/**
	 * Expands one level in the from direction over any relationship and returns the id of the
	 * first 3D shape in the result, or null when there is none.
	 */
	private String get3DShapeChildId(Context context, DomainObject data) throws Exception {
		String child3DShapeId = null;

		StringList objectSelects = new StringList();
		objectSelects.add("id");
		StringList relationshipSelects = new StringList();

		MapList related3DShape = data.getRelatedObjects(context, // context
				"*", // relationship pattern
				"3DShape", // object pattern
				objectSelects, // object selects
				relationshipSelects, // relationship selects
				false, // to direction
				true, // from direction
				(short) 1, // recursion level
				"", // object where clause
				"", // relationship where clause
				0);
		if (related3DShape != null && related3DShape.size() > 0) {
			Hashtable map = (Hashtable) related3DShape.get(0);
			if (map != null && map.containsKey("id")) {
				child3DShapeId = (String) map.get("id");
			}
		}

		return child3DShapeId;
	}

	/**
	 * @param context
	 * @param data
	 * @param icon    The icon key
	 * @return the thumbnail URLs of the given data context and node it
	 * @throws Exception
	 */
	protected ThumbnailInfo getERThumbnailInfo(Context context, DomainObject data, String icon) throws Exception {
		String thumb = null;
		String thumbModified = null;
		String type = data.getInfo(context, "type");
		// first we try to get large icon provided by 3DSpace
		if (type != null) {

			Map<String, Object> objs = new HashMap<String, Object>();
			objs.put(icon, new ThumbnailInfo(type));
			objs = ENOResourcesServices.getIcons(context, objs, ENONavUtils.ElementType.BUSINESSOBJECT,
					ENOResourcesServices.IconSizeBase.LARGE);
			if (objs.size() == 1) {
				thumb = ((Icon) objs.get(icon)).getLargeUrl("");
			}
		}

		if (thumb == null || thumb.equals("null") || thumb.isEmpty()) {
			thumb = "/webapps/W3DSpace/assets/img/big/I_DefaultThumbnail.png";
		}

		// ER has a different thumbnail storage methodology so we try to get the ER
		// thumbnail
		String relPattern = "Viewable";
		String typePattern = "ThumbnailViewable";
		StringList objectSelects = new StringList("id");
		StringList relationshipSelects = DomainConstants.EMPTY_STRINGLIST;
		boolean getTo = false;
		boolean getFrom = true;
		short recurseToLevel = 1;
		String objectWhere = "";
		String relationshipWhere = "";
		int limit = 0;

		MapList viewables = data.getRelatedObjects(context, relPattern, typePattern, objectSelects,
				relationshipSelects, getTo, getFrom, recurseToLevel, objectWhere, relationshipWhere, limit);

		// Only the first viewable of the result is used, even if several are connected.
		if (!viewables.isEmpty()) {
			Iterator itrMaps = viewables.iterator();
			if (itrMaps.hasNext()) {
				Hashtable related = (Hashtable) itrMaps.next();
				String viewId = (String) related.get("id");
				ThumbnailInfo info = getObjectThumbnailInfo(context, viewId, ER_THUMBNAIL_FORMAT, ER_THUMBNAIL_MODIFIED);
				String thumbStr = info.url;
				// A viewable without a stored file keeps the icon URL and a null modification
				// date.
				if (thumbStr != null && !thumbStr.isEmpty()) {
					thumb = thumbStr;
					thumbModified = info.modified;
				}

			}
		}
		return new ThumbnailInfo(thumb, thumbModified);
	}

	/**
	 * @param context
	 * @param objectId
	 * @return the Thumbnails URL of a given object
	 * @throws Exception
	 */
	private ThumbnailInfo getObjectThumbnailInfo(Context context, String objectId, String format, String modified)
			throws Exception {

		String result = null;
		String selectedFormat = null;
		String selectedFormatFile = null;
		BusinessObjectProxy proxy = null;

		DomainObject thumbObject = new DomainObject(objectId);

		StringList objectSelects = new StringList(format);
		objectSelects.addElement(modified);

		Map thumbmap = thumbObject.getInfo(context, objectSelects);
		selectedFormatFile = (String) thumbmap.get(format);
		String modifiedDate = (String) thumbmap.get(modified);

		if (selectedFormatFile != null && !selectedFormatFile.trim().equals("")) {
			if (format != null && format.contains("format")) {
				// Extracts the format name from the select: for "format[THUMBNAIL].file.name" the
				// '[' is at 6 and ']' at 16, so index1 is 7 and the substring is "THUMBNAIL".
				int index1 = format.indexOf("[") + 1;
				int index2 = format.indexOf("]");

				if (index1 > 0 && index2 > 0) {

					selectedFormat = format.substring(index1, index2);
					ArrayList proxyArray = new ArrayList();
					// A proxy for one file of the object in that format; only the first returned
					// URL is kept.
					proxy = new BusinessObjectProxy(objectId, selectedFormat, selectedFormatFile, false, false);
					proxyArray.add(proxy);

					String[] imagesURLS = ImageRequestData.getImageURLS(context, getBaseURL(), proxyArray);

					if (imagesURLS.length > 0) {
						result = imagesURLS[0];
					}
				}
			}
		}
		return new ThumbnailInfo(result, modifiedDate);
	}

	/**
	 * Fetches the thumbnail by default.
	 */
	protected JSONObject getAttributeListJSON(Context context, Map attrMap, String cid, DomainObject docObject,
			boolean isIrpc) throws Exception {

		return getAttributeListJSON(context, attrMap, cid, docObject, isIrpc, true);
	}

	/**
	 * Converts one revision row into JSON; attrMap is expected to hold the keys produced by
	 * getRevisionsSelectClause for the same isIrpc value. The "reserved", "policy" and "type"
	 * values must be non-null because methods are called on them, as must "bestsofar" for MCAD
	 * models in the ER branch and the CAD-origin value in the IRPC branch.
	 */
	protected JSONObject getAttributeListJSON(Context context, Map attrMap, String cid, DomainObject docObject,
			boolean isIrpc, boolean fetchThumb) throws Exception {

		JSONObject attributeListJSON = new JSONObject();

		String name = null;
		String revision = "";
		String out_of_date = null;
		String duplicate_criteria = null;
		String revisedFrom_criteria = null;
		String displayName = null;
		
		String licence_project = (String) attrMap.get(DomainConstants.TYPE_PROJECT);
		String licence_workspace = (String) attrMap.get(DomainConstants.TYPE_WORKSPACE);
		String licence_organization = (String) attrMap.get(DomainConstants.TYPE_ORGANIZATION);
		String licence_designateduser = (String) attrMap.get(DomainConstants.ATTRIBUTE_DESIGNATED_USER);
		String licence_person = (String) attrMap.get(DomainConstants.TYPE_PERSON);
		String attr_name = (String) attrMap.get("attr-name");
		String owner = (String) attrMap.get("owner");
		String project = (String) attrMap.get("project");
		String organization = (String) attrMap.get("organization");
		String originated = (String) attrMap.get("originated");
		String relName = (String) attrMap.get("to.name");
		String policy = (String) attrMap.get("policy");
		String vault = (String) attrMap.get("vault");
		String id = (String) attrMap.get("from.id");
		String from_name = (String) attrMap.get("from.name");
		String status = (String) attrMap.get("status");
		String responsible = (String) attrMap.get("responsible");
		String reserved = (String) attrMap.get("reserved");
		String reservedby = "";

		// The reserving user is only looked up when reserved is exactly "TRUE"; otherwise the
		// full-name lookup gets an empty string.
		if (reserved.equals("TRUE")) {
			reservedby = (String) attrMap.get("reservedby");
		}

		attributeListJSON.put(DomainConstants.TYPE_PROJECT, licence_project); // 0
		attributeListJSON.put(DomainConstants.TYPE_WORKSPACE, licence_workspace); // 0
		attributeListJSON.put(DomainConstants.TYPE_ORGANIZATION, licence_organization); // 0
		attributeListJSON.put(DomainConstants.ATTRIBUTE_DESIGNATED_USER, licence_designateduser); // 0
		attributeListJSON.put(DomainConstants.TYPE_PERSON, licence_person); // 0
		attributeListJSON.put("attr-name", attr_name); // 0
		attributeListJSON.put("owner", PersonUtil.getFullName(context, owner)); // 1
		attributeListJSON.put("project", project); // 2
		attributeListJSON.put("organization", organization); // 3
		attributeListJSON.put("originated", dbDateToUTC(context, originated)); // 4
		attributeListJSON.put("to.name", relName); // 5
		attributeListJSON.put("policy", policy); // 6

		// An empty policy gets no translated entry; the key is "emxFramework.Policy." plus the
		// policy name without space replacement.
		if (policy.length() > 0) {
			String policy_translated = NLSHelper.getNLSStringFrameworkS("emxFramework.Policy." + policy, context);
			attributeListJSON.put("policyTranslated", policy_translated);
		}

		attributeListJSON.put("vault", vault); // 7
		attributeListJSON.put("from.id", id); // 8
		attributeListJSON.put("from.name", from_name); // 9
		attributeListJSON.put("status", status); // 10
		attributeListJSON.put("responsible", responsible); // 11
		attributeListJSON.put("reserved", reserved); // 12
		attributeListJSON.put("reservedby", PersonUtil.getFullName(context, reservedby)); // 13
		name = (String) attrMap.get("name");
		attributeListJSON.put("id", cid);
		String type = (String) attrMap.get("type");
		String minrev = (String) attrMap.get("minororder");

		// Workspaces and workspace vaults always report an empty revision; this value is also the
		// one compared with "last" in the out-of-date check.
		if (type.equals(DomainConstants.TYPE_WORKSPACE) || type.equals(DomainConstants.TYPE_WORKSPACE_VAULT)) {
			revision = "";
		} else {
			revision = (String) attrMap.get("revision");
		}

		attributeListJSON.put("revision", revision);
		attributeListJSON.put("majorrevision", (String) attrMap.get("majorrevision"));
		String current = (String) attrMap.get("current");
		// State keys use the object's own policy rather than the row's policy, with spaces turned
		// to underscores, e.g. policy "Design Policy" and state "In Work" give
		// "emxFramework.State.Design_Policy.In_Work".
		String policy_nls = docObject.getPolicy(context).getName();
		String current_translated = NLSHelper
				.getNLSStringFrameworkS(("emxFramework.State." + policy_nls + "." + current).replace(" ", "_"), context);

		attributeListJSON.put("current", current_translated);
		attributeListJSON.put("currentUntranslated", current);
		attributeListJSON.put("majororder", (String) attrMap.get("majororder"));
		attributeListJSON.put("minororder", minrev);
		String type_translated = NLSHelper
				.getNLSStringFrameworkS(("emxFramework.Type." + (String) attrMap.get("type")).replace(" ", "_"), context);

		// A result still starting with the key prefix means the framework table had no entry (e.g.
		// "emxFramework.Type.MCAD_Model" returned as is), so the general lookup is tried and used
		// only if it yields non-empty text.
		if (type_translated.startsWith("emxFramework.Type.")) {
			String type_nls_untranslated = null;
			String full_type_nls = ("emxFramework.Type." + (String) attrMap.get("type")).replace(" ", "_");
			type_nls_untranslated = NLSHelper.getNLSStringS(full_type_nls, context);
			if (type_nls_untranslated != null && !type_nls_untranslated.isEmpty()) {
				type_translated = type_nls_untranslated;
			}
		}

		attributeListJSON.put("type", type_translated);
		attributeListJSON.put("typeUntranslated", (String) attrMap.get("type"));
		attributeListJSON.put("name", name);
		attributeListJSON.put("ispublished", Boolean.parseBoolean((String) attrMap.get("ispublished")));
		attributeListJSON.put("modified", dbDateToUTC(context, (String) attrMap.get("modified")));

		// The IRPC branch never sets out-of-date or duplicate criteria, and the derived-from value
		// is reported both under its own name and as revisedFrom.
		if (isIrpc) {
			out_of_date = null;
			duplicate_criteria = null;

			String irpcDerivedFrom = (String) attrMap.get(V_DERIVEDFROM_ATTRIBUTE);
			attributeListJSON.put("V_DerivedFrom", irpcDerivedFrom);
			attributeListJSON.put("revisedFrom", irpcDerivedFrom);

			String irpcVName = (String) attrMap.get(PLMENTITY_VNAME);
			String irpcExternalId = (String) attrMap.get(PLMENTITY_EXTERNALID);

			// Display name preference: V_Name, then external id, then the object name, skipping
			// values that are blank after trimming.
			if (irpcVName != null && !irpcVName.trim().isEmpty()) {
				displayName = irpcVName;
			} else if (irpcExternalId != null && !irpcExternalId.trim().isEmpty()) {
				displayName = irpcExternalId;
			} else {
				displayName = name;
			}

			long beginTime = System.currentTimeMillis();
			if (fetchThumb) {
				// We may not fetch the thumbnail based on parameter.
				ThumbnailInfo info = getIRPCThumbnailInfo(context, docObject, cid);
				attributeListJSON.put("thumbnail", info.url); // 14
				attributeListJSON.put("thumbnailModified", dbDateToUTC(context, info.modified)); // 15
				long endTime = System.currentTimeMillis();
				System.out.println("getThumb Elapsed (ms):" + ((endTime - beginTime)));
			}
			attributeListJSON.put("description", (String) attrMap.get(V_DESCRIPTION_ATTRIBUTE_IRPC)); // 16
			attributeListJSON.put("PLMReference.V_versionComment", (String) attrMap.get(V_REVISION_COMMENT_ATTRIBUTE)); // 17
			String cadOrigin = (String) attrMap.get(XCAD_EXTENSION_V_CAD_ORIGIN);

			// Needs to be set only if cadOrigin is CATIAV5
			if (cadOrigin.equalsIgnoreCase("CATIAV5")) {
				attributeListJSON.put("XCADExtension_V_CADOrigin", cadOrigin); // 18
			}
		} else {
			String clonedFrom = null;
			String revisedFrom = null;
			// Revision strings are compared lexicographically: with revision "A", last "C" and
			// bestsofar "B", the first two tests fail and "B" sorts after "A" and not after "C",
			// giving not_latest_published.
			if (docObject.isKindOf(context, "MCAD Model")) {
				String bestsofar = (String) attrMap.get("bestsofar");
				String last = (String) attrMap.get("last");
				boolean islast = Boolean.parseBoolean((String) attrMap.get("islast"));

				if (islast || revision.equals(last)) {
					out_of_date = "latest";
				} else if (bestsofar.equals(last)) {
					Boolean latestPublished = false;

					BusinessObject latest = docObject.getLastRevision(context);
					if (latest != null && latest.exists(context)) {
						DomainObject latestObject = new DomainObject(latest.getObjectId());
						latestPublished = Boolean.parseBoolean(latestObject.getInfo(context, "ispublished"));
					}
					if (latestPublished) {
						out_of_date = "not_latest_published";
					} else {
						out_of_date = "not_latest";
					}
				} else {
					if (bestsofar.compareTo(revision) > 0 && bestsofar.compareTo(last) <= 0) {
						out_of_date = "not_latest_published";
					} else {
						out_of_date = "not_latest";
					}
				}
			}

			// The attribute may hold several pipe-separated ids; only the first is checked, and a
			// missing, unreadable or inaccessible object counts as not duplicated.
			if (MCADINTEG_CLONED_FROM_ATTRIBUTE != null && MCADINTEG_CLONED_FROM_ATTRIBUTE.isEmpty() == false) {
				String objectId = null;
				clonedFrom = docObject.getInfo(context, MCADINTEG_CLONED_FROM_ATTRIBUTE);
				if (clonedFrom != null && !clonedFrom.trim().isEmpty()) {
					String[] clonedFromTab = clonedFrom.split(MCADINTEG_CLONED_FROM_SEPARATOR);
					if (clonedFromTab != null && clonedFromTab.length > 0) {
						objectId = clonedFromTab[0];

						DomainObject dObj = new DomainObject(objectId);
						if (dObj == null || !dObj.exists(context) || !dObj.checkAccess(context, (short) 0)) {
							duplicate_criteria = "not_duplicated";
						} else {
							duplicate_criteria = getERDuplicateOrNewRevisedFromCriteria(context, objectId, true);
						}
					}
				} else {
					duplicate_criteria = "not_duplicated";
				}
			}

			// When a Clone relationship source is present it overwrites whatever the cloned-from
			// attribute produced.
			String relatedduplicateId = (String) attrMap.get(MQL_CLMN_REL_CLONEFROMPHYSID);
			if (relatedduplicateId != null && !relatedduplicateId.isEmpty()) {
				DomainObject dObj = new DomainObject(relatedduplicateId);
				if (dObj == null || !dObj.exists(context) || !dObj.checkAccess(context, (short) 0)) {
					duplicate_criteria = "not_duplicated";
				} else {
					duplicate_criteria = getERDuplicateOrNewRevisedFromCriteria(context, relatedduplicateId, true);
				}
			}

			// The revised-from attribute holds one object id; an empty value or missing,
			// inaccessible object gives not_revisionFrom, otherwise the criteria helper runs with
			// clone false.
			if (IEF_NEW_REVISED_FROM_ATTRIBUTE != null && IEF_NEW_REVISED_FROM_ATTRIBUTE.isEmpty() == false) {
				revisedFrom = docObject.getInfo(context, IEF_NEW_REVISED_FROM_ATTRIBUTE);
				if (revisedFrom != null && !revisedFrom.trim().isEmpty()) {
					DomainObject dObj = new DomainObject(revisedFrom);
					if (dObj == null || !dObj.exists(context) || !dObj.checkAccess(context, (short) 0)) {
						revisedFrom_criteria = "not_revisionFrom";
					} else {
						revisedFrom_criteria = getERDuplicateOrNewRevisedFromCriteria(context, revisedFrom, false);
					}
				} else {
					revisedFrom_criteria = "not_revisionFrom";
				}
			}

			// The raw revised-from id is reported even when the criteria says the object is not
			// usable.
			attributeListJSON.put("revisedFrom", revisedFrom);

			String title = (String) attrMap.get(TITLE);
			if (title != null && !title.trim().isEmpty()) {
				displayName = title;
			} else {
				displayName = name;
			}
			// ER rows always fetch the thumbnail; fetchThumb only affects the IRPC branch.
			ThumbnailInfo info = getERThumbnailInfo(context, docObject, cid);

			attributeListJSON.put("thumbnail", info.url); // 14
			attributeListJSON.put("thumbnailModified", dbDateToUTC(context, info.modified)); // 15
			// Workspace types discard the computed criteria and out-of-date state, so all three
			// are written as null below.
			if (type.equals(DomainConstants.TYPE_WORKSPACE) || type.equals(DomainConstants.TYPE_WORKSPACE_VAULT)) {
				duplicate_criteria = null;
				revisedFrom_criteria = null;
				out_of_date = null;
			}
			attributeListJSON.put("description", (String) attrMap.get(V_DESCRIPTION_ATTRIBUTE)); // 16
		}

		attributeListJSON.put("duplicate_criteria", duplicate_criteria);
		attributeListJSON.put("revisedFrom_criteria", revisedFrom_criteria);
		attributeListJSON.put("out_of_date", out_of_date);
		attributeListJSON.put("displayName", displayName);

		// Custom values are copied as stored in the row, without translation, and never replace a
		// key already written above.
		if (customAttributes != null && customAttributes.length > 0) {
			for (String customAttribute : customAttributes) {
				if (customAttribute != null && customAttribute.length() > 0
						&& !attributeListJSON.contains(customAttribute) && attrMap.containsKey(customAttribute)) {
					attributeListJSON.put(customAttribute, attrMap.get(customAttribute));
				}
			}
		}

		return attributeListJSON;
	}

	/**
	 * Returns selectables in a fixed order for one revision row; the row keys later read by
	 * getAttributeListJSON come from this list. The attribute select fields used here are filled
	 * by getMatrixContext and hold null before that call.
	 */
	protected StringList getRevisionsSelectClause(boolean isIRPC) {
		StringList outselects = new StringList();
		outselects.addElement("id");
		outselects.addElement("physicalid");
		outselects.addElement("type");
		outselects.addElement("revision");
		outselects.addElement("vault");
		outselects.addElement("majorrevision");
		outselects.addElement("current");
		outselects.addElement("majorid");
		outselects.addElement("majororder");
		outselects.addElement("minororder");
		outselects.addElement("versionid");
		outselects.addElement("logicalid");
		outselects.addElement("name");
		outselects.addElement("ispublished");
		outselects.addElement("bestsofar");
		outselects.addElement("last");
		outselects.addElement("modified");
		outselects.addElement(DomainConstants.TYPE_PROJECT);
		outselects.addElement(DomainConstants.TYPE_WORKSPACE);
		outselects.addElement(DomainConstants.TYPE_ORGANIZATION);
		outselects.addElement(DomainConstants.ATTRIBUTE_DESIGNATED_USER);
		outselects.addElement(DomainConstants.TYPE_PERSON);
		outselects.addElement("attr-name");
		outselects.addElement("owner");
		outselects.addElement("project");
		outselects.addElement("organization");
		outselects.addElement("originated");
		outselects.addElement("to.name");
		outselects.addElement("policy");
		outselects.addElement("vault");
		outselects.addElement("from.id");
		outselects.addElement("from.name");
		outselects.addElement("status");
		outselects.addElement("responsible");
		outselects.addElement("reserved");
		outselects.addElement("reservedby");

		// IRPC rows add name, external id, derived-from, last-version flag, thumbnail date,
		// description, version comment and CAD origin; ER rows add title, optional cloned-from and
		// revised-from attributes, minor-revision data, the Clone source id, thumbnail date and
		// description.
		if (isIRPC) {
			outselects.addElement(PLMENTITY_EXTERNALID);
			outselects.addElement(PLMENTITY_VNAME);
			outselects.addElement(V_DERIVEDFROM_ATTRIBUTE);
			outselects.addElement(IS_LAST_IRPC_REVISION_ATTRIBUTE);
			outselects.addElement(IRPC_THUMBNAIL_MODIFIED);
			outselects.addElement(V_DESCRIPTION_ATTRIBUTE_IRPC);
			outselects.addElement(V_REVISION_COMMENT_ATTRIBUTE);
			outselects.addElement(XCAD_EXTENSION_V_CAD_ORIGIN);
		} else {
			outselects.addElement(TITLE);
			if (MCADINTEG_CLONED_FROM_ATTRIBUTE != null && MCADINTEG_CLONED_FROM_ATTRIBUTE.isEmpty() == false) {
				outselects.addElement(MCADINTEG_CLONED_FROM_ATTRIBUTE);
			}
			if (IEF_NEW_REVISED_FROM_ATTRIBUTE != null && IEF_NEW_REVISED_FROM_ATTRIBUTE.isEmpty() == false) {
				outselects.addElement(IEF_NEW_REVISED_FROM_ATTRIBUTE);
			}
			outselects.addElement("firstminor");
			outselects.addElement("minorrevision");
			outselects.addElement("islast");
			outselects.addElement(MQL_CLMN_REL_CLONEFROMPHYSID);
			outselects.addElement(ER_THUMBNAIL_MODIFIED);
			outselects.addElement(V_DESCRIPTION_ATTRIBUTE);
		}

		// Entries already in the list are skipped so a custom attribute equal to a standard select
		// is not selected twice.
		if (this.customAttributes != null && this.customAttributes.length > 0) {
			for (String customAttribute : customAttributes) {
				if (customAttribute != null && customAttribute.length() > 0 && !outselects.contains(customAttribute)) {
					outselects.addElement(customAttribute);
				}
			}
		}

		return outselects;
	}

	/**
	 * Grades a source object as "duplicated" or "revisionFrom" (by clone); for an MCAD model that
	 * is not the last revision it becomes the newer_exists form, and the newer_published_exists
	 * form when the best-so-far revision sorts after the object's revision and that best-so-far
	 * object is published.
	 */
	protected String getERDuplicateOrNewRevisedFromCriteria(Context context, String objectId, boolean clone)
			throws MatrixException {

		String value = clone ? "duplicated" : "revisionFrom";

		DomainObject dObj = DomainObject.newInstance(context, objectId);
		// The object is closed at the end only if this call opened it, leaving an already open
		// object as it was.
		boolean unlockObject = dObj.openObject(context);
		if (dObj.isKindOf(context, "MCAD Model")) {
			boolean islast = Boolean.parseBoolean(dObj.getInfo(context, "islast"));
			if (!islast) {
				value = clone ? "duplicated_newer_exists" : "revisionFrom_newer_exists";
				String bestsofar = dObj.getInfo(context, "bestsofar");
				MapList searchResult = DomainObject.findObjects(context,
						// type pattern of object
						dObj.getInfo(context, "type"),
						// name pattern of object
						dObj.getInfo(context, "name"),
						// revision pattern = best so far revision
						bestsofar,
						// any owner, the best so far revision may belong to another user
						"*",
						// specify vault pattern of object
						dObj.getVault(),
						// specify a where clause
						(String) null,
						// expand type hierarchy = false
						false,
						// object selects
						new StringList("ispublished"));

				// Only the first match of the exact type, name, best-so-far revision and vault is
				// read; an empty search or a missing ispublished key keeps the newer_exists value.
				if (!searchResult.isEmpty()) {
					Map latest = (Map) searchResult.get(0);
					if (latest.containsKey("ispublished")) {
						boolean latestPublished = Boolean.parseBoolean((String) latest.get("ispublished"));
						if (bestsofar.compareTo(dObj.getInfo(context, "revision")) > 0 && latestPublished) {
							value = clone ? "duplicated_newer_published_exists"
									: "revisionFrom_newer_published_exists";
						}
					}
				}
			}
		}
		if (unlockObject) {
			dObj.close(context);
		}
		return value;
	}

	/**
	 * Authenticates the request, applies its locale, sets the application to VPLM, then recomputes
	 * every attribute select string as "attribute[...]"; these instance fields are shared by the
	 * later calls on this object.
	 */
	protected synchronized matrix.db.Context getMatrixContext(HttpServletRequest request) throws Exception {
		matrix.db.Context context = null;
		context = getAuthenticatedContext(request, true);

		// set context locale from the request
		LifecycleServices.setContextLocaleFromRequest(context, request);

		// Set application to VPLM
		context.setApplication("VPLM");

		PLMENTITY_VNAME = DomainObject.getAttributeSelect("PLMEntity.V_Name");
		PLMENTITY_EXTERNALID = DomainObject.getAttributeSelect("PLMEntity.PLM_ExternalID");
		TITLE = DomainObject.getAttributeSelect("Title");
		V_DERIVEDFROM_ATTRIBUTE = DomainObject.getAttributeSelect("PLMReference.V_DerivedFrom");
		MCADINTEG_CLONED_FROM_ATTRIBUTE = DomainObject.getAttributeSelect("MCADInteg-ClonedFrom");
		MCADINTEG_SOURCE_OBJECT_ATTRIBUTE = DomainObject.getAttributeSelect("MCADInteg-SourceObj");
		IS_LAST_IRPC_REVISION_ATTRIBUTE = DomainObject.getAttributeSelect("PLMReference.V_isLastVersion");
		IEF_NEW_REVISED_FROM_ATTRIBUTE = DomainObject.getAttributeSelect("IEF-NewRevisedFrom");
		V_DESCRIPTION_ATTRIBUTE_IRPC = DomainObject.getAttributeSelect("PLMEntity.V_description");
		V_DESCRIPTION_ATTRIBUTE = DomainObject.getAttributeSelect("description");
		V_REVISION_COMMENT_ATTRIBUTE = DomainObject.getAttributeSelect("PLMReference.V_versionComment");

		return context;
	}

	/**
	 * Returns one map per major revision that exists and that the caller can access, holding the
	 * IRPC selectables plus type, name, revision and id.
	 */
	protected MapList getIRPCMajorRevisionsFamilyV2(matrix.db.Context context, DomainObject docObject)
			throws Exception {
		MapList resultsV2 = new MapList();
		try {

			StringList rev_select_list = getRevisionsSelectClause(true);

			BusinessObjectList boRevisions;
			// Only the major-revision listing runs under the pushed context; the pop comes right
			// after, so access checks below run as the caller.
			ContextUtil.pushContext(context);
			boRevisions = docObject.getMajorRevisions(context);
			BusinessObjectItr boiRevisions = new BusinessObjectItr(boRevisions);
			ContextUtil.popContext(context);
			// Sized for all revisions, then trimmed to the accessible count so the batch select
			// receives no null ids.
			String[] oids = new String[boRevisions.size()];
			// check access for the current revision
			BusinessObject currentBO;
			int nbAccess = 0;
			while (boiRevisions.next()) {
				currentBO = (BusinessObject) boiRevisions.obj();
				if ((null == currentBO) || !currentBO.exists(context)
						|| !currentBO.checkAccess(context, (short) 0)) {
					continue;
				}
				oids[nbAccess] = currentBO.getObjectId(context);
				nbAccess++;
			}
			// Rewinds the iterator for the second pass, which pairs each selected row with the
			// next accessible revision.
			boiRevisions.reset();
			String[] oids2 = new String[nbAccess];
			for (int i = 0; i < nbAccess; i++)
				oids2[i] = oids[i];

			BusinessObjectWithSelectList selRevisions = BusinessObject.getSelectBusinessObjectData(context, oids2,
					rev_select_list);
			BusinessObjectWithSelectItr selItr = new BusinessObjectWithSelectItr(selRevisions);

			while (selItr.next()) {
				BusinessObjectWithSelect rev = selItr.obj();
				// skip the revisions left out of the selected data to keep both iterators aligned
				currentBO = null;
				// Applies the same exists-and-access test as the first pass so the n-th selected
				// row meets the n-th accessible revision, which relies on the select results
				// keeping the order of oids2.
				while (boiRevisions.next()) {
					currentBO = (BusinessObject) boiRevisions.obj();
					if ((null != currentBO) && currentBO.exists(context)
							&& currentBO.checkAccess(context, (short) 0)) {
						break;
					}
					currentBO = null;
				}
				if (null == currentBO) {
					continue;
				}
				// The object's type, name, revision and id go in first, but the select list
				// contains these same keys, so the selected values overwrite them.
				Map subMap = new HashMap();
				subMap.put("type", currentBO.getTypeName());
				subMap.put("name", currentBO.getName());
				subMap.put("revision", currentBO.getRevision());
				subMap.put("id", currentBO.getObjectId());

				for (int i = 0; i < rev_select_list.size(); i++) {
					String key = (String) rev_select_list.elementAt(i);
					String value = rev.getSelectData(key);
					subMap.put(key, value);
				}
				resultsV2.add(subMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return resultsV2;
	}
}
