package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.i3dx.pno.group.GroupProxyService;
import com.lanvebex.lifecycle.factory.MIBContentServicesFactory;
import com.lanvebex.lifecycle.itf.MIBContentServicesItf;
import com.lanvebex.lifecycle.utils.DomainAccess;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 *               This is a REST service class to manage ownerships.<BR>
 */
@Path("/ownership")
public class OwnershipService extends RestService {

    /**
     * Separator placed between organization and collab space names in deduplication keys, so
     * distinct pairs cannot give the same key by plain concatenation; without it ("ab","c") and
     * ("a","bc") would both produce "abc".
     */
    private static final String UNICITY = "__@@unicity@@__";
    private static final String JSON_MIME_TYPE = "application/json";
    /**
     * MQL templates whose $1, $2 and $3 are filled from the argument array passed to
     * MqlUtil.mqlCommand: the object id or role name, the selectable, and the separator put
     * between several values in the dumped output.
     */
    private static final String PRINT_BUS_CMD = "print bus $1 select $2 dump $3";
    private static final String PRINT_ADM_CMD = "print role $1 select $2 dump $3";
    /**
     * Suffix that marks a person entry: names ending with it are reported as persons by
     * buildOwnershipListFromMapList, it is stripped before person lookups, and it is appended to
     * logins returned by the transfer-target search.
     */
    private static final String PRJ_SUFFIX = "_PRJ";
    /**
     * Comment value of ownership entries that the read endpoint leaves out of its reply and the
     * update endpoint skips, so such entries are neither shown nor changed here.
     */
    private static final String PRIMARY = "Primary";
    private static final String PIPE = "|";
    private static final String DASH = "-";
    private static final String DOT = ".";
    private static final String SPACE = " ";
    /**
     * Fragments for MQL where clauses; for example ORPAR + "name" + LIKEQ + "jo*" + QPAR yields
     * "||(name ~~ 'jo*')", an OR-ed pattern match on the name.
     */
    private static final String ORPAR = "||(";
    private static final String LIKEQ = " ~~ '";
    private static final String QPAR = "')";
    private static final String LEFTPAR = "(";
    private static final String RIGHTPAR = ")";
    private static final String QUOTE = "'";
    private static final String AND = " && ";
 
    private static final String MSG_UNEXPECTED = "Unexpected exception";
    private static final String MSG_EXCEPTION = "Got exception: {0}";
    private static final String MSG_401 = "Context is null, returning error code 401 - Unauthorized status";
    private static final String MSG_400 = "Request parameter is null, returning error code 400 - Bad request";
    private static final String MSG_400_bis = "Path parameter is null or not supported, returning error code 400 - Bad request";
    /**
     * Raised by the update endpoint when a collab space fails the maturity comparison; its "Error:
     * #<digits>: <text>" shape is the one analyzeException's second layout splits into code and
     * message.
     */
    private static final String MSG_MATURITY_VIOLATION = "Error: #1501600: objects cannot be added to a Collab Space that has broader visibility than theirs";
    private static final String MSG_NO_PROXY_TICKET = "Error: #1502199: unable to retrieve proxy ticket for service ";
    /**
     * Messages combined by getPotentialError when it explains why an access right was denied.
     */
    private static final String MSG_NOT_OWNER = "Current user does not match object owner";
    private static final String MSG_WRONG_OWNERSHIP = "Current credentials does not match object ownership";

    /**
     * Selectable used to report each inherited-from object by its physical id instead of the id
     * stored in the access summary.
     */
    private static final String physicalid = "physicalid";
    private static final String SELECT_ID = "id";
    private static final String SELECT_NAME = "name";
    private static final String SELECT_TITLE = "attribute[Title]";
    private static final String SELECT_OWNER = "owner";
    private static final String SELECT_ORG = "organization";
    private static final String SELECT_PRJ = "project";
    private static final String TYPE_PERSON = "Person";
    private static final String TYPE_PROJECT = "PnOProject";
    private static final String TYPE_ORGANIZATION = "Organization";
    private static final String TYPE_SECURITYCONTEXT = "Security Context";
    /**
     * The WHERECLAUSE_ names are used inside where expressions, while the SELECT_ forms ending in
     * .value are the selectables read back from query results and person objects.
     */
    private static final String WHERECLAUSE_FIRSTNAME = "attribute[First Name]";
    private static final String SELECT_FIRSTNAME = "attribute[First Name].value";
    private static final String WHERECLAUSE_LASTNAME = "attribute[Last Name]";
    private static final String SELECT_LASTNAME = "attribute[Last Name].value";

    /**
     * Selectables that follow a Security Context object across its organization and project
     * relationships to the linked objects' names and titles.
     */
    private static final String SELECT_ORGNAME = "from[Security Context Organization].to.name";
    private static final String SELECT_PRJNAME = "from[Security Context Project].to.name";
    private static final String SELECT_ORGTITLE = "from[Security Context Organization].to.attribute[Title]";
    private static final String SELECT_PRJTITLE = "from[Security Context Project].to.attribute[Title]";
    private static final String SELECT_MATURITY = "maturity";
    /**
     * Read from the target object by the update endpoint and compared with the owning collab
     * space's maturity before an ADD.
     */
    private static final String SELECT_PROJECT_MATURITY = "project.maturity";
	private static final String SELECT_PNOVISIBILITY = "from[Security Context Project].to.attribute[PnO Visibility].value";

    private static final String EMPTY_STRING = "";
    /**
     * Used as the name and vault pattern of queries, and inside the regex "[\\*]*" that rejects
     * search patterns made only of asterisks.
     */
    private static final String QUERY_WILDCARD = "*";

    private Map tenantServiceURLs = new HashMap();

	/**
	 * Gets the Ownership vector of an business object<BR>
	 * Input :
	 * <pre>
	 * {BU}
	 * {
	 *   "businessObject" : [
	 *     {
	 *       "objectID" : "<objectId>"
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 * Output :
	 * <pre>
	 * {
	 *   "success" : [true | false],
	 *   "error" : {
	 *     "code" : "<error-code>",
	 *     "message" : "<error-message"
	 *   },
	 *   "ownershipVector" : [
	 *     {
	 *       "objectID" : "<objectId>",
	 *       "ownership" : [
	 *         {
	 *           "access" : {
	 *             "logical" : "<logical-description>"
	 *           },
	 *           "owner" : {
	 *             "comment" : "<comment>",
	 *             "person" : {
	 *               "personID" : "<login>",
	 *               "personFirstName" : "<first name>",
	 *               "personLastName" : "<last name">,
	 *               "personFullName" : "<full name>"
	 *             },
	 *             OR
	 *             "group" : {
	 *               "groupURI" : "<group uri>",
	 *               "groupTitle" : "<group title>"
	 *             }
	 *             OR
	 *             "organization" : {
	 *               "orgID" : "<org name>",
	 *               "orgTitle" : "<org title>"
	 *             }
	 *             OR
	 *             "collabSpace" : {
	 *               "collabSpaceID" : "<project name>",
	 *               "collabSpaceTitle" : "<project title>"
	 *             }
	 *           },
	 *           "inheritedPath" : [
	 *             {
	 *               "inheritedFrom" : {
	 *                 "objectTNR" : "<type | name | revision>",
	 *                 "objectID" : "<bo id>"
	 *               },
	 *               "inheritedAccess" : {
	 *                 "logical" : "<logical-description>"
	 *               }
	 *             },
	 *             ...
	 *           ]
	 *         },
	 *         ...
	 *       ]
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 *
	 * @param request
	 *		the http request
 	 *
 	 * @return a json string
	 */
	@POST
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
    public Response getOwnershipVector(@Context HttpServletRequest request) {
		// Left null when authentication throws, so the null check below turns both a failed and an
		// absent login into 401.
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			// The exception is only logged; the outcome is decided by the null check that follows.
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		JsonObject request_json = null;

		try {
	    	// The body must be one JSON object; a parse failure shuts the context down and answers
	    	// 500 with the exception text.
	    	JsonReader jsonReader = Json.createReader(request.getInputStream());
	    	request_json = jsonReader.readObject();
		} catch (Exception e) {
			try {
				context.shutdown();
			} catch (MatrixException ex) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
			}
			return Response.serverError().entity(e.toString()).build();
	    }

        // Entries are collected here and placed in the reply only after every requested object has
        // been processed.
        JsonObjectBuilder result = Json.createObjectBuilder();
        JsonArrayBuilder ownershipVector = Json.createArrayBuilder();

		// business objects
		final JsonArray businessObjectsArray = request_json.getJsonArray("businessObject");

		for (JsonValue item : businessObjectsArray) {
			final JsonObject businessObject_json = (JsonObject)item;

		    String objectId = businessObject_json.getString("objectID");

			try {
				String resolvedObjectId = null;

				// Ids starting with "cid:" are passed on unchanged; any other id goes through
				// "print bus <id> select id" so DomainAccess receives the resolved id.
				if (objectId.startsWith("cid:")) {
				    resolvedObjectId = objectId;
				} else {
					resolvedObjectId = selectFromBus(context, objectId, SELECT_ID, EMPTY_STRING);
				}

				// The returned maps carry the keys read by buildOwnershipListFromMapList: comment,
				// access, name, org, project, their titles and the pipe-joined inherited fields.
				MapList accessDetails = DomainAccess.getAccessSummaryList(context, resolvedObjectId);

				JsonObjectBuilder ownershipRecord = Json.createObjectBuilder();

				// The id is echoed exactly as received, not the resolved form.
				ownershipRecord.add("objectID", objectId);
				ownershipRecord.add("ownership", buildOwnershipListFromMapList(context, accessDetails));

				ownershipVector.add(ownershipRecord);

			} catch (FrameworkException e) {
				// The first FrameworkException ends the request: entries built for earlier objects
				// are dropped and the reply is HTTP 200 with success false and the parsed error.
				JsonObjectBuilder jsonException = analyzeException(e);

				result.add("success", false);
				result.add("error", jsonException);

				try {
					context.shutdown();
				} catch (MatrixException ex) {
					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
				}

				return Response.ok(result.build().toString()).build();
			} catch (Exception ex) {
				try {
					context.shutdown();
				} catch (MatrixException exx) {
					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, exx);
				}
				return Response.serverError().entity(ex.toString()).build();
			}
		}

		// Reached only when the loop finished without returning, so success true comes with one
		// ownershipVector entry per requested object.
		result.add("success", true);
		result.add("ownershipVector", ownershipVector);

		try {
			context.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		return Response.ok(result.build().toString()).build();
    }

	/*
	 * Find info with MQL
	 */
	private String selectFromBus(matrix.db.Context context, String objectId, String selectable, String dumpChar) throws FrameworkException {
		// Returns the raw MQL output: one value as text, or several values joined by dumpChar when
		// the selectable is multi-valued; MQL failures surface as FrameworkException.
		return MqlUtil.mqlCommand(context, PRINT_BUS_CMD, new String[]{objectId, selectable, dumpChar});
	}

	/*
	 * Find info with MQL
	 */
	private String selectFromAdm(matrix.db.Context context, String roleName, String selectable, String dumpChar) throws FrameworkException {
		// Same as selectFromBus but on a role admin object; the update endpoint reads the maturity
		// of the role named by the collab space id.
		return MqlUtil.mqlCommand(context, PRINT_ADM_CMD, new String[]{roleName, selectable, dumpChar});
	}

	// Get [Group URI, Title] given a proxy group name.
	private String [] getGroupInfosFromName(matrix.db.Context context, String groupName) throws FrameworkException {
		// Queries Group Proxy objects with the given name and revision "-", selecting the Group
		// URI attribute and the Title; the output is split on commas and must have exactly five
		// fields, the three identifying ones followed by the two selected values.
		String response = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 select $4 $5 dump",
				new String[]{"Group Proxy", groupName, DASH, "attribute[Group URI]", SELECT_TITLE});

		String [] arr = response.split(",");

		// Any other field count, such as no match or a title containing a comma, yields {null,
		// null}; for "Group Proxy,g1,-,uri:x,Team" the result is {"uri:x", "Team"}.
		if (arr.length == 5)
			return new String [] {arr[3], arr[4]};
		else
			return new String [] {null, null};
	}


    /**
     * Turns access summary maps into ownership entries with owner, access and inheritedPath. The
     * owner kind is chosen in order: a name ending in _PRJ gives a person; otherwise a non-empty
     * org gives an organization, plus a collab space when a project is present; otherwise a
     * non-empty name gives a group when a Group Proxy lookup finds a URI, and a collab space named
     * after it when not. A map matching none of these still yields an entry whose owner holds at
     * most the comment.
     */
    private JsonArrayBuilder buildOwnershipListFromMapList(matrix.db.Context context, MapList accessDetails) {
        JsonArrayBuilder ownerships = Json.createArrayBuilder();

        // A null list yields an empty array rather than an error.
        if (null == accessDetails) {
        	return ownerships;
        }

        Iterator it = accessDetails.iterator();

        while (it.hasNext()) {
        	Map map = (Map)it.next();

        	// Null entries in the list are skipped.
        	if (null == map) {
        		continue;
        	}

        	String comment = (String)map.get("comment");

        	// Entries whose comment is Primary are left out of the reply.
        	if (null != comment && comment.equals(PRIMARY)) {
        		continue;
        	}

        	String inheritedId = (String)map.get("inheritedId");
        	String inheritedName = (String)map.get("inheritedName");
        	String inheritedAccess = (String)map.get("inheritedAccess");

        	// access
            JsonObjectBuilder access = Json.createObjectBuilder();
        	access.add("logical", (String)map.get("access"));

        	// owner
            JsonObjectBuilder owner = Json.createObjectBuilder();
            // The comment is optional in the reply and is written only when the map has one.
            if (null != comment)
                owner.add("comment", comment);

            String name = (String)map.get("name");
            String org = (String)map.get("org");
            String project = (String)map.get("project");

        	// For "jdoe_PRJ" the person id stays "jdoe_PRJ", the full name is taken from the map's
        	// project value, and first and last names are looked up on the person "jdoe".
        	if (null != name && !name.isEmpty() && name.endsWith(PRJ_SUFFIX)) {
        		JsonObjectBuilder person = Json.createObjectBuilder();
        		person.add("personID", name);
        		person.add("personFullName", project);

				try {
					// lastIndexOf removes only the final suffix, so "a_PRJ_PRJ" is looked up as
					// "a_PRJ".
					DomainObject dobj = PersonUtil.getPersonObject(context, name.substring(0, name.lastIndexOf(PRJ_SUFFIX)));

					if (null != dobj) {
		        		person.add("personFirstName", dobj.getInfo(context, SELECT_FIRSTNAME));
		        		person.add("personLastName", dobj.getInfo(context, SELECT_LASTNAME));
					}
				} catch (FrameworkException e) {
				}

        		// A failed or empty person lookup leaves the first and last names out, but the
        		// person block is still added.
        		owner.add("person", person);
        	} else if (null != org && !org.isEmpty()) {
        		// Organization owner; the collab space block is added beside it only when the map
        		// also has a non-empty project.
        		JsonObjectBuilder organization = Json.createObjectBuilder();
        		organization.add("orgID", org);
        		organization.add("orgTitle", (String)map.get("orgTitle"));

        		owner.add("organization", organization);

        		if (null != project && !project.isEmpty()) {
        			// collab space
            		JsonObjectBuilder collabSpace = Json.createObjectBuilder();
            		collabSpace.add("collabSpaceID", project);
            		collabSpace.add("collabSpaceTitle", (String)map.get("projectTitle"));

            		owner.add("collabSpace", collabSpace);
        		}
        	} else if (null != name && !name.isEmpty()) {
        		// group stays null when the lookup throws or finds no URI, and that null selects
        		// the collab space form below.
        		JsonObjectBuilder group = null;

        		try {
        			String[] arr = getGroupInfosFromName(context, name);
        			String groupURI = (String)arr[0];

	        		if (null != groupURI) {
	        			String groupTitle = (String)arr[1];

	        			group = Json.createObjectBuilder();
	            		group.add("groupURI", groupURI);
	            		group.add("groupTitle", groupTitle);

	            		owner.add("group", group);
	        		}
				} catch (FrameworkException e) {
					// The stack trace is printed and the entry falls back to the collab space
					// form.
					e.printStackTrace();
				}

	    		// collab space
	        	if (null == group) {
		    		// The map's name is reported as the collab space id, with the title taken from
		    		// projectTitle.
		    		JsonObjectBuilder collabSpace = Json.createObjectBuilder();
		    		collabSpace.add("collabSpaceID", name);
		    		collabSpace.add("collabSpaceTitle", (String)map.get("projectTitle"));

		    		owner.add("collabSpace", collabSpace);
	        	}
        	}

        	// ownership
        	JsonObjectBuilder ownership = Json.createObjectBuilder();
        	ownership.add("owner", owner);
        	ownership.add("access", access);

        	// inherited path
        	JsonArrayBuilder inherited_path = Json.createArrayBuilder();

        	// inheritedId, inheritedName and inheritedAccess are parallel pipe-joined lists read
        	// by position, and the id list sets the count; for ids "1|2", names "A|B" and accesses
        	// "X|Y" two records come out, pairing 1 with A and X. Each id costs one extra MQL call
        	// to read its physicalid. An exception at any point stops the path without a report,
        	// keeping the records added before it.
        	try {
	            StringList inheritedIdSL = FrameworkUtil.splitString(inheritedId, PIPE);
	            StringList inheritedNameSL = FrameworkUtil.splitString(inheritedName, PIPE);
	            StringList inheritedAccessSL = FrameworkUtil.splitString(inheritedAccess, PIPE);

	            for (int j=0; j < inheritedIdSL.size(); j++) {
	            	// inheritedFrom
	            	JsonObjectBuilder inherited_object = Json.createObjectBuilder();
	            	inherited_object.add("objectTNR", (String)inheritedNameSL.get(j));
	            	inherited_object.add("objectID", selectFromBus(context, (String)inheritedIdSL.get(j), physicalid, EMPTY_STRING));

	            	// inheritedAccess
	            	JsonObjectBuilder inherited_access = Json.createObjectBuilder();
	            	inherited_access.add("logical", (String)inheritedAccessSL.get(j));

	            	// inherited_path
	            	JsonObjectBuilder inherited_record = Json.createObjectBuilder();
	            	inherited_record.add("inheritedFrom", inherited_object);
	            	inherited_record.add("inheritedAccess", inherited_access);

	            	inherited_path.add(inherited_record);
	            }
			} catch (Exception ex) {
			}

        	ownership.add("inheritedPath", inherited_path);

        	ownerships.add(ownership);
        }

        return ownerships;
    }

	/**
	 * Gets the set of logical access definitions available for a business object<BR>
	 * Input :
	 * <pre>
	 * {BA}
	 * {
	 *   "businessObject" : [
	 *     {
	 *       "objectID" : "<business-object-id>"
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 * Output :
	 * <pre>
	 * {
	 *   "success" : [true | false],
	 *   "error" : {
	 *     "code" : "<error-code>",
	 *     "message" : "<error-message"
	 *   },
	 *   "accessList" : [
	 *     {
	 *       "objectID" : "<business-object-id>",
	 *       "access" : [
	 *         {
	 *           "logical" : "<logical-access-description>",
	 *           "nls" : "<nls-of-logical-description>"
	 *         },
	 *         ...
	 *       ]
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 *
	 * @param request
	 *		the http request
 	 *
 	 * @return a json string
 	 */
	@POST
	@Path("/logicalaccess")
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
    public Response getLogicalAccesses(@Context HttpServletRequest request) {
		// Authentication and body parsing follow the same steps as getOwnershipVector: 401 without
		// a context, 500 on an unreadable body.
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		JsonObject request_json = null;

		try {
	    	JsonReader jsonReader = Json.createReader(request.getInputStream());
	    	request_json = jsonReader.readObject();
		} catch (Exception e) {
			try {
				context.shutdown();
			} catch (MatrixException ex) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
			}
			return Response.serverError().entity(e.toString()).build();
	    }

        JsonObjectBuilder result = Json.createObjectBuilder();
        JsonArrayBuilder accessList = Json.createArrayBuilder();

        try {
	        // Created once per request and used here only to tell CIDs apart, where the other
	        // endpoints test the "cid:" prefix themselves.
	        MIBContentServicesItf contentServices = MIBContentServicesFactory.getContentServices(context);

    		// business objects
    		final JsonArray businessObjectsArray = request_json.getJsonArray("businessObject");

    		for (JsonValue item : businessObjectsArray) {
    			final JsonObject businessObject_json = (JsonObject)item;
    			// Built for each object and added to accessList only after its access range has
    			// been read.
    			JsonObjectBuilder logicalAccess = Json.createObjectBuilder();

    		    String objectId = businessObject_json.getString("objectID");

    			try {
    				String resolvedObjectId = null;

    				if (contentServices.isCID(objectId)) {
    				    resolvedObjectId = objectId;
    				} else {
    					// Non-CID ids are resolved with print bus before the access range lookup.
    					resolvedObjectId = selectFromBus(context, objectId, SELECT_ID, EMPTY_STRING);
    				}

    				Map accessRange = new HashMap();
    				// Maps each logical access name to its localized label; each entry becomes a
    				// {logical, nls} pair in the object's access array.
    				accessRange = DomainAccess.getObjectLogicalAccessRangeNLS(context, resolvedObjectId);
    				logicalAccess.add("objectID", objectId);

    				JsonArrayBuilder list = Json.createArrayBuilder();

    				for (Object obj: accessRange.entrySet()) {
    					Map.Entry entry = (Map.Entry)obj;

    					JsonObjectBuilder node = Json.createObjectBuilder();
    					String logical = (String)entry.getKey();
    					String nls = (String)entry.getValue();

    					node.add("logical", logical);
    					node.add("nls", nls);

    					list.add(node);
    				}

    				logicalAccess.add("access", list);

    			} catch (FrameworkException e) {
    				// A FrameworkException on any object ends the request with HTTP 200, success
    				// false and the parsed error, dropping results already gathered.
    				JsonObjectBuilder jsonException = analyzeException(e);

    				result.add("success", false);
    				result.add("error", jsonException);

    				try {
    					context.shutdown();
    				} catch (MatrixException ex) {
    					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
    				}
    				return Response.ok(result.build().toString()).build();
    			} catch (Exception ex) {
    				try {
    					context.shutdown();
    				} catch (MatrixException exx) {
    					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, exx);
    				}
    				return Response.serverError().entity(ex.toString()).build();
    			}

    			accessList.add(logicalAccess);
    		}

    		result.add("success", true);
    		result.add("accessList", accessList);

        } catch (Exception ex) {
			try {
				context.shutdown();
			} catch (MatrixException exx) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, exx);
			}
			return Response.serverError().entity(ex.toString()).build();
        }

		try {
			context.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		return Response.ok(result.build().toString()).build();
    }

	/**
	 * Adds or removes ownerships<BR>
	 * Input :
	 * <pre>
	 * {BU}
	 * {
	 *   "ownershipVector" : [
	 *     {
	 *       "objectID" : "<business-object-id>",
	 *       "ownership" : [
	 *         {
	 *           "operation" : [ADD | REMOVE],
	 *           "owner" : {
	 *             "comment" : "<comment>",
	 *             "person" : {
	 *               "personID" : "<login>"
	 *             },
	 *             OR
	 *             "group" : {
	 *               "groupURI" : "<group-uri>",
	 *             },
	 *             OR
	 *             "businessObject" : {
	 *                "objectID" : "<bo-id>"
	 *             },
	 *             OR
	 *             "organization" : {
	 *               "orgID" : "<org-name>"
	 *             },
	 *             OR
	 *             "collabSpace" : {
	 *               "collabSpaceID" : "<project-name>"
	 *             },
	 *             OR
	 *             "organization" : {
	 *               "orgID" : "<org-name>"
	 *             },
	 *             "collabSpace" : {
	 *               "collabSpaceID" : "<project-name>"
	 *             }
	 *           },
	 *           "access" : {
	 *             "logical" : "<logical-description>"
	 *           },
	 *           "inheritedPath" : [
	 *             {
	 *               "inheritedFrom" : {
	 *                 "objectTNR" : "<type | name | revision>"
	 *               },
	 *               "inheritedAccess" {
	 *                 "logical" : "<logical-description>"
	 *               }
	 *             },
	 *             ...
	 *           ]
	 *         },
	 *         ...
	 *       ]
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 * Output :
	 * <pre>
	 * {
	 *   "success" : [true | false],
	 *   "ownershipVector" : [
	 *     {
	 *       "objectID" : <object-id>,
	 *       "ownership" : [
	 *         {
	 *           "inheritedPath" : [],
	 *           "owner" : {
	 *             "comment" : "<comment>",
	 *             "person" : {
	 *               "personID" : "<login>"
	 *             },
	 *             OR
	 *             "group" : {
	 *               "groupURI" : "<group-uri>",
	 *               "groupTitle" : "<title>"
	 *             },
	 *             OR
	 *             "businessObject" : {
	 *               "objectID" : "<bo id>"
	 *             },
	 *             OR
	 *             "organization" : {
	 *               "orgID" : "<org name>",
	 *               "orgTitle" : "<org title>"
	 *             },
	 *             OR
	 *             "collabSpace" : {
	 *               "collabSpaceID" : "<project name>",
	 *               "collabSpaceTitle" : "<project title>"
	 *             },
	 *             OR
	 *             "organization" : {
	 *               "orgID" : "<org name>",
	 *               "orgTitle" : "<org title>"
	 *             },
	 *             "collabSpace" : {
	 *               "collabSpaceID" : "<project name>",
	 *               "collabSpaceTitle" : "<project title>"
	 *             }
	 *           },
	 *           "access" : {
	 *             "logical" : "<logical-description>"
	 *           },
	 *           "result" : {
	 *             "code" : "<error-code>",
	 *             "message" : "<error-message"
	 *           }
	 *         },
	 *         ...
	 *       ]
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 *
	 * @param request
	 *		the http request
 	 *
 	 * @return a json string
	 */
	@POST
	@Path("/update")
    @Consumes( { "application/ds-json", JSON_MIME_TYPE } )
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
    public Response updateOwnershipVector(@Context HttpServletRequest request) {
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		// Writes the calling user and role to standard output on each call.
		System.out.println(">>>> updateOwnershipVector service called by user " + context.getUser() + " using role " + context.getRole());

		JsonObject json = null;

		try {
	    	JsonReader jsonReader = Json.createReader(request.getInputStream());
	    	json = jsonReader.readObject();
		} catch (Exception e) {
			try {
				context.shutdown();
			} catch (MatrixException ex) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
			}
			return Response.serverError().entity(e.toString()).build();
	    }

    	JsonObjectBuilder result = Json.createObjectBuilder();

		// Stays true unless an operation on some record throws; a failing record is reported in
		// its own result block and processing goes on with the rest.
		Boolean success = true;
    	JsonArray jsonOwnershipVector = json.getJsonArray("ownershipVector");

        // forge update ownership result
        JsonArrayBuilder vectorArray = Json.createArrayBuilder();

    	// Each element needs a string objectID and an ownership array; the reply mirrors this
    	// nesting.
    	for (JsonValue item : jsonOwnershipVector) {
    		JsonObject jbo = (JsonObject)item;
    		JsonObjectBuilder record = Json.createObjectBuilder();

    		String objectId = jbo.getString("objectID");
    		record.add("objectID", objectId);

    		// ownership must be an array of objects; each processed entry gets one record in
    		// ownershipArray.
    		JsonArray jsonOwnershipArray = jbo.getJsonArray("ownership");
            JsonArrayBuilder ownershipArray = Json.createArrayBuilder();

        	for (JsonValue item2 : jsonOwnershipArray) {
        		JsonObject updateRecord = (JsonObject)item2;

        		// Records without a non-empty operation, or with a non-empty inheritedPath, are
        		// skipped and produce no entry in the reply.
        		if (!updateRecord.containsKey("operation") || updateRecord.getString("operation").isEmpty() || (updateRecord.containsKey("inheritedPath") && !updateRecord.getJsonArray("inheritedPath").isEmpty()))
        			// needs to have an operation defined and no inherited path
        			continue;

            	// owner
                JsonObject owner_json = updateRecord.getJsonObject("owner");
                // The owner object and its comment string must be present; the comment is copied
                // to the reply.
                String comment = owner_json.getString("comment");

            	// Primary entries are skipped here as on the read side, so they cannot be added or
            	// removed through this endpoint.
            	if (null != comment && comment.equals(PRIMARY)) {
            		continue;
            	}

                String operation = updateRecord.getString("operation");

            	JsonObjectBuilder ownershipRecord = Json.createObjectBuilder();
            	// The reply's inheritedPath is an empty array for each processed record.
            	ownershipRecord.add("inheritedPath", Json.createArrayBuilder());     // inheritedPath should not be processed... returns empty array

            	JsonObjectBuilder owner = Json.createObjectBuilder();
                owner.add("comment", comment);

            	String orgId = null;
            	String collabOrPersonId = null;
            	String boId = null;
            	String groupUri = null;
            	// Set to 1 for owners given as a collab space; the person branch also fills
            	// collabOrPersonId, so this flag is what limits the maturity check to collab
            	// spaces.
            	int is_collabspace = 0;     // distinguish owned by collab space item from owned by person item

                // Owner kinds are tested in order: person, collab space alone, organization alone,
                // organization with collab space, business object, group; the first match wins
                // even when other keys are present, and an owner with none of them is skipped
                // without a reply entry.
                if (owner_json.containsKey("person")) {
            		// owned by person
            		JsonObject person = owner_json.getJsonObject("person");
            		collabOrPersonId = person.getString("personID");

                    JsonObjectBuilder person_info = Json.createObjectBuilder();
            		person_info.add("personID", collabOrPersonId);
            		owner.add("person", person_info);

                } else if (!owner_json.containsKey("organization") && owner_json.containsKey("collabSpace")) {
            		// owned by collab space
            		JsonObject collabSpace = owner_json.getJsonObject("collabSpace");
            		collabOrPersonId = collabSpace.getString("collabSpaceID");
            		is_collabspace = 1;

                    JsonObjectBuilder collabspace_info = Json.createObjectBuilder();
            		collabspace_info.add("collabSpaceID", collabOrPersonId);

            		// The title is optional and echoed only when the request supplies it.
            		if (collabSpace.containsKey("collabSpaceTitle"))
                		collabspace_info.add("collabSpaceTitle", collabSpace.getString("collabSpaceTitle"));

            		owner.add("collabSpace", collabspace_info);

            	} else if (owner_json.containsKey("organization") && !owner_json.containsKey("collabSpace")) {
                    // organization without collab space : owned by organization
            		JsonObject organization = owner_json.getJsonObject("organization");
            		// orgId stays null for person, collab space and group owners and is passed
            		// that way to DomainAccess.
            		orgId = organization.getString("orgID");

                    JsonObjectBuilder organization_info = Json.createObjectBuilder();
                    organization_info.add("orgID", orgId);

            		if (organization.containsKey("orgTitle")) {
            			organization_info.add("orgTitle", organization.getString("orgTitle"));
            		}

            		owner.add("organization", organization_info);

            	} else if (owner_json.containsKey("organization") && owner_json.containsKey("collabSpace")) {
            		// organization with a collab space
            		JsonObject organization = owner_json.getJsonObject("organization");
            		orgId = organization.getString("orgID");

                    JsonObjectBuilder organization_info = Json.createObjectBuilder();
                    organization_info.add("orgID", orgId);

            		if (organization.containsKey("orgTitle")) {
            			organization_info.add("orgTitle", organization.getString("orgTitle"));
            		}

            		owner.add("organization", organization_info);

            		JsonObject collabSpace = owner_json.getJsonObject("collabSpace");
            		collabOrPersonId = collabSpace.getString("collabSpaceID");
            		is_collabspace = 1;

                    JsonObjectBuilder collabspace_info = Json.createObjectBuilder();
            		collabspace_info.add("collabSpaceID", collabOrPersonId);

            		if (collabSpace.containsKey("collabSpaceTitle"))
            			collabspace_info.add("collabSpaceTitle", collabSpace.getString("collabSpaceTitle"));

            		owner.add("collabSpace", collabspace_info);

            	} else if (owner_json.containsKey("businessObject")) {
            		// owned by business object
            		JsonObject owningObject = owner_json.getJsonObject("businessObject");
            		// A non-null boId routes the operation to the business-object forms of the
            		// DomainAccess calls below.
            		boId = owningObject.getString("objectID");

                    JsonObjectBuilder object_info = Json.createObjectBuilder();
                    object_info.add("objectID", boId);

            		owner.add("businessObject", object_info);
            	} else if (owner_json.containsKey("group")) {
            		// owned by group
            		JsonObject groupInfo = owner_json.getJsonObject("group");
            		// Only the URI is taken here; it is resolved inside the try below, so a lookup
            		// failure is reported in this record's result.
            		groupUri = groupInfo.getString("groupURI");
            	} else {
            		continue;
            	}

				// forge owner part of result
            	ownershipRecord.add("owner", owner);

				// access part of result
            	JsonObject access_json = updateRecord.getJsonObject("access");
            	JsonObjectBuilder access_info = Json.createObjectBuilder();
            	// The logical access is required and is passed unchanged to createObjectOwnership.
            	String logical = access_json.getString("logical");

            	access_info.add("logical", logical);

            	ownershipRecord.add("access", access_info);

            	// resolve the group and apply the operation
        		try {
            		if (null != groupUri) {
            			StringList selects = new StringList();
            			selects.add(SELECT_NAME);
            			selects.add("attribute[Title].value");

            			// The group proxy's name becomes collabOrPersonId, the owner id used by
            			// the DomainAccess calls, and its title is reported in the group block.
            			BusinessObjectWithSelect bws = GroupProxyService.getGroupByURI(context, groupUri, selects);

            			collabOrPersonId = (String)bws.getSelectData(SELECT_NAME);
            			String groupTitle = (String)bws.getSelectData("attribute[Title].value");

                    	JsonObjectBuilder group = Json.createObjectBuilder();
                		group.add("groupURI", groupUri);
                		group.add("groupTitle", groupTitle);

                		owner.add("group", group);

                		// The owner is added again after the group block so the record's owner
                		// includes it; a later add under the same key replaces the earlier value.
                		ownershipRecord.add("owner", owner);
            		}

            		// Only "ADD" and "REMOVE" act; any other operation value leaves the record in
            		// the reply without a result block.
            		if ("ADD".equals(operation)) {
            			// check maturity for collab spaces
            			if (null == boId) {
        	    	        if (is_collabspace == 1) {
                		        String project_maturity = selectFromBus(context, objectId, SELECT_PROJECT_MATURITY, EMPTY_STRING);
                		        String owner_maturity = selectFromAdm(context, collabOrPersonId, SELECT_MATURITY, EMPTY_STRING);

            		            // Maturities are compared as strings: an empty role maturity, or
            		            // one that sorts after the object's project maturity, rejects the
            		            // record; with owner "B" and project "A", "B".compareTo("A") is 1
            		            // and the record fails.
            		            if (owner_maturity.isEmpty() || (owner_maturity.compareTo(project_maturity) > 0)) {
            		                throw new Exception(MSG_MATURITY_VIOLATION);
            		            }
            	    	    }
            			}

            			// Person, collab space, organization and group owners all go through the
            			// org and owner form of createObjectOwnership.
            			if (null == boId)
                			DomainAccess.createObjectOwnership(context, objectId, orgId, collabOrPersonId, logical, comment, true);
            			else {
            				// replace any existing ownership by the same business object
            				if (DomainAccess.hasObjectOwnership(context, objectId, boId, comment))
                				DomainAccess.deleteObjectOwnership(context, objectId, boId, comment);
            				// Deleting a matching ownership first means ADD by a business object
            				// replaces the entry instead of adding a second one.
            				DomainAccess.createObjectOwnership(context, objectId, boId, comment, true);
            			}
                	} else if ("REMOVE".equals(operation)) {
                		// REMOVE uses the same split between business-object owners and the rest.
                		if (null == boId)
                			DomainAccess.deleteObjectOwnership(context, objectId, orgId, collabOrPersonId, comment);
                		else
                			DomainAccess.deleteObjectOwnership(context, objectId, boId, comment);
                	}

            	} catch (Exception e) {
            		// The exception is wrapped in a MatrixException before analyzeException parses
            		// it into this record's result, and success turns false while the loop
            		// continues.
            		MatrixException mtxe = new MatrixException(e);
            		JsonObjectBuilder exception = analyzeException(mtxe);
            		ownershipRecord.add("result", exception);
            		success = false;
        		}

            	ownershipArray.add(ownershipRecord);
        	}

        	record.add("ownership", ownershipArray);
        	vectorArray.add(record);
    	}

    	// The HTTP status is 200 even when success is false; callers find the failing records by
    	// their result blocks.
    	result.add("success", success);
    	result.add("ownershipVector", vectorArray);

		try {
			context.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		return Response.ok(result.build().toString()).build();
    }

	/*
	 * Replaces quote characters by the single character wildcard
	 */
	private static String quoteSafe(String arg) {
		// Both quote kinds are replaced because the where clauses wrap the pattern in single
		// quotes; "O'Neil" becomes "O?Neil".
		return arg.replace("'", "?").replace("\"", "?");
	}

	/*
	 * Private method for matching name or first,last names
	 */
	private String buildWhereClause(String arg) {
		// Builds one OR-ed expression: the whole argument tried against name, first name and last
		// name, plus first-last and last-first pairs when it contains a space. For "John Doe" the
		// result is "((name ~~ 'John Doe')||(attribute[First Name] ~~ 'John Doe')||(attribute[Last
		// Name] ~~ 'John Doe')||(attribute[First Name] ~~ 'John' && attribute[Last Name] ~~
		// 'Doe')||(attribute[First Name] ~~ 'Doe' && attribute[Last Name] ~~ 'John'))".
		StringBuilder sb = new StringBuilder(LEFTPAR);

		sb.append(LEFTPAR).append(SELECT_NAME).append(LIKEQ).append(arg).append(QPAR);

		sb.append(ORPAR).append(WHERECLAUSE_FIRSTNAME).append(LIKEQ).append(arg).append(QPAR);
		sb.append(ORPAR).append(WHERECLAUSE_LASTNAME).append(LIKEQ).append(arg).append(QPAR);

		// check firstname lastname and lastname firstname
		int index = arg.indexOf(SPACE);

		// Only the first space splits, so "Anne Marie Doe" gives s1 "Anne" and s2 "Marie Doe"; a
		// space at position 0 does not split.
		if (index > 0) {
			String s1 = arg.substring(0, index);
			String s2 = arg.substring(index + 1);

			String ss11 = EMPTY_STRING;
			String ss12 = EMPTY_STRING;

			// A half that is exactly "*" adds no term; for "John *" the pairs shrink to first name
			// ~~ 'John' and last name ~~ 'John' alone.
			if (!QUERY_WILDCARD.equals(s1)) {
				ss11 = new StringBuilder(WHERECLAUSE_FIRSTNAME).append(LIKEQ).append(s1).append(QUOTE).toString();
				ss12 = new StringBuilder(WHERECLAUSE_LASTNAME).append(LIKEQ).append(s1).append(QUOTE).toString();
			}

			String ss21 = EMPTY_STRING;
			String ss22 = EMPTY_STRING;

			if (!QUERY_WILDCARD.equals(s2)) {
				ss21 = new StringBuilder(WHERECLAUSE_FIRSTNAME).append(LIKEQ).append(s2).append(QUOTE).toString();
				ss22 = new StringBuilder(WHERECLAUSE_LASTNAME).append(LIKEQ).append(s2).append(QUOTE).toString();
			}

			// With one half missing the pair falls back to the single remaining term, and with
			// both missing nothing is added.
			if (!ss11.isEmpty()) {
				if (!ss22.isEmpty()) {
					sb.append(ORPAR).append(ss11).append(AND).append(ss22).append(RIGHTPAR);
				} else {
					sb.append(ORPAR).append(ss11).append(RIGHTPAR);
				}
			} else {
				if (!ss22.isEmpty()) {
					sb.append(ORPAR).append(ss22).append(RIGHTPAR);
				}
			}

			if (!ss21.isEmpty()) {
				if (!ss12.isEmpty()) {
					sb.append(ORPAR).append(ss21).append(AND).append(ss12).append(RIGHTPAR);
				} else {
					sb.append(ORPAR).append(ss21).append(RIGHTPAR);
				}
			} else {
				if (!ss12.isEmpty()) {
					sb.append(ORPAR).append(ss12).append(RIGHTPAR);
				}
			}
		}

		// This closing parenthesis pairs with the one the builder was created with, wrapping the
		// whole OR chain.
		sb.append(RIGHTPAR);

		return sb.toString();
	}

	/**
	 * Performs an HTTP operation given a url, method and data
	 *
	 * @param location
	 *     the url
	 * @param method
	 *     the http method (GET or POST)
	 * @param data
	 *     the http POST data
 	 *
 	 * @return a result
	 */
	private String httpMethod(String location, String method, String data) throws IOException {
        URL url = new URL(location);
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-type", JSON_MIME_TYPE);

		if ("POST".equals(method)) {
			try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
				out.writeBytes(data);
			} catch (IOException e) {
				throw e;
	        }

		}

		InputStream response = (connection.getResponseCode() / 100 == 2) ?
				connection.getInputStream() :
				connection.getErrorStream();
		StringBuilder sb = new StringBuilder();

		if (null != response) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(response))) {
				String line = null;

				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty()) {
						sb.append(line);
					}
				}
			} catch (IOException e) {
				throw e;
			}
		}

		connection.disconnect();

        return sb.toString();
	}

	/**
	 * Checks access rights on business objects<BR>
	 * Input :
	 * <pre>
	 * {BU}
	 * {
	 *   "boAccessRights" : [
	 *     {
	 *       "objectID" : <bo-id>
	 *       "accessRight" : [
	 *         {
	 *           "access" : {
	 *             "physical": "<physical-access-name-common-part>",
	 *           }
	 *         },
	 *         ...
	 *       ]
	 *     },
	 *     ...
	 *   ]
	 * }
	 * </pre>
	 * Output :
	 * <pre>
	 * {
	 *   "success" : [true | false],
	 *   "error" : {
	 *     "code" : "<error-code>",
	 *     "message" : "<error-message">
	 *   },
	 *   "boAccessRights" [
	 *   	  {
	 *   	    "objectID" : <bo-id>
	 *   	    "accessRight" : [
	 *   	  	  {
	 *   	  	    "access" : {
	 *   	  	      "physical" : "<physical-access-name-common-part>"
	 *   	  	    },
	 *   	  	    "right" : [true | false],
	 *   	  	    "error" : {
	 *   	  	      "code" : "<error-code>",
	 *   	  	      "message" : "<error-message">
	 *   	  	    }
	 *			  },
	 *			  ...
	 *		    ]
	 *		  },
	 *		  ...
	 *	  ]
	 * }
	 * </pre>
	 *
	 * @param request
	 *		the http request
 	 *
 	 * @return a json string
	 */
	@POST
	@Path("/checkaccess")
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
    public Response checkAccess(@Context HttpServletRequest request) {
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, true);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		// Authentication failure answers 401 before the body is read.
		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		JsonObject json = null;

		try {
	    	JsonReader jsonReader = Json.createReader(request.getInputStream());
	    	json = jsonReader.readObject();
		} catch (Exception e) {
			try {
				context.shutdown();
			} catch (MatrixException ex) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
			}
			return Response.serverError().entity(e.toString()).build();
	    }

    	JsonObjectBuilder result = Json.createObjectBuilder();

		boolean success = true;
    	// boAccessRights must be an array of objects, each with an objectID and an accessRight
    	// array.
    	JsonArray jsonAccessRPs = json.getJsonArray("boAccessRights");

        // forge result
        JsonArrayBuilder accessRightsArray = Json.createArrayBuilder();

        // One exception anywhere in the loop turns success false and drops boAccessRights from the
        // reply entirely.
        try {
        	for (JsonValue item : jsonAccessRPs) {
				JsonObject jbo = (JsonObject)item;
				JsonObjectBuilder access = Json.createObjectBuilder();

				String objectId = jbo.getString("objectID");
				access.add("objectID", objectId);

				// get owner and organization
				JsonObjectBuilder potentialError = getPotentialError(context, objectId);

        		JsonArray jsonAccessRightArray = jbo.getJsonArray("accessRight");
                JsonArrayBuilder accessRightArray = Json.createArrayBuilder();

            	for (JsonValue item2 : jsonAccessRightArray) {
            		JsonObject accessRight = (JsonObject)item2;
                	JsonObjectBuilder record = Json.createObjectBuilder();

                	// Each accessRight needs an access object with a string physical name, echoed
                	// back in the record.
                	JsonObject jpr = accessRight.getJsonObject("access");
            		JsonObjectBuilder accessRightsEntry = Json.createObjectBuilder();
            		String accessRightPhysical = jpr.getString("physical");

            		accessRightsEntry.add("physical", accessRightPhysical);
            		record.add("access", accessRightsEntry);

            		// For physical "modify" the selectable is "branch.current.access[modify]"; the
            		// MQL output is read with Boolean.parseBoolean, so only "true" in any letter
            		// case counts as granted.
            		String selectableString = "branch.current.access[" + accessRightPhysical + "]";
            		String right = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[]{objectId, selectableString});

                	record.add("right", Boolean.parseBoolean(right));

                	if (!Boolean.parseBoolean(right)) {
                		// A granted right carries no error block.
                		record.add("error", potentialError);
                	}

                	accessRightArray.add(record);
            	}

            	access.add("accessRight", accessRightArray);
            	accessRightsArray.add(access);
            }

         } catch (Exception e) {
        	 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);

    		 JsonObjectBuilder error = analyzeException(e);
        	 result.add("error", error);
        	 success = false;
         }

         // On failure the reply carries success false and the error without boAccessRights.
         result.add("success", success);

         if (success) {
        	 result.add("boAccessRights", accessRightsArray);
         }

         try {
        	 context.shutdown();
         } catch (MatrixException e) {
        	 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
         }

         return Response.ok(result.build().toString()).build();
	}

	/**
	 * Explains a denied right by comparing the object's owner with the context user and the end of
	 * the context role with ".<organization>.<project>". An owner mismatch alone gives code
	 * 1501601, a role mismatch alone 1501603, both give 1501602 with the two messages joined by a
	 * dash, and when both match the defaults 0000000 and "Unexpected error" remain.
	 */
	private JsonObjectBuilder getPotentialError(matrix.db.Context context, String objectId) throws MatrixException {
        String ownerSelect = SELECT_OWNER;
        String orgSelect = SELECT_ORG;
        String prjSelect = SELECT_PRJ;

        // CID objects are read through branch.owner, branch.organization and branch.project
        // instead of the direct selectables.
        if (objectId.startsWith("cid:")) {
        	ownerSelect = "branch.owner";
        	orgSelect = "branch.organization";
        	prjSelect = "branch.project";
        }

		// Values are dumped with a pipe separator, so a multi-valued result is joined and compared
		// as one string.
		String owner = selectFromBus(context, objectId, ownerSelect, PIPE);
		String org = selectFromBus(context, objectId, orgSelect, PIPE);
		String prj = selectFromBus(context, objectId, prjSelect, PIPE);

		JsonObjectBuilder error = Json.createObjectBuilder();

		String code = "0000000";
		String message = "Unexpected error";

		if (!context.getUser().equals(owner)) {
			code = "1501601";
			message = MSG_NOT_OWNER;
        }

		// For org "OrgA" and project "PrjX" the role must end with ".OrgA.PrjX", as
		// "SomeRole.OrgA.PrjX" does.
		if (!context.getRole().endsWith(DOT + org + DOT + prj)) {
			if (message.equals(MSG_NOT_OWNER)) {
				code = "1501602";
				message += ("-" + MSG_WRONG_OWNERSHIP);
			} else {
				code = "1501603";
				message = MSG_WRONG_OWNERSHIP;
			}
		}

		error.add("code", code);
		error.add("message", message);

		return error;
	}

	/**
	 * Parses a framework error text into {code, message}, keeping 0000000 and "Unexpected error"
	 * when neither known layout is found.
	 */
	private JsonObjectBuilder analyzeException(Throwable e) {
		JsonObjectBuilder json = Json.createObjectBuilder();

		String code = "0000000";
		String message = "Unexpected error";

		String eMessage = e.getMessage();
		String msgMarker = " Message:";
		String sevrMarker = " Severity:";
		String errMarker = " ErrorCode:";

		// First layout: " Message:<text> Severity:<...> ErrorCode:<code>" with the markers in that
		// order; for "x Message:Bad id Severity:3 ErrorCode:1234" the code is "1234" and the
		// message "Bad id". When Message: is present but a later marker is missing, the defaults
		// stay and the second layout is not tried.
		int index1 = eMessage.indexOf(msgMarker);

		if (index1 != -1) {
			int index2 = eMessage.indexOf(sevrMarker, index1 + msgMarker.length());

			if (index2 != -1) {
				int index3 = eMessage.indexOf(errMarker, index2 + sevrMarker.length());

				if (index3 != -1) {
					code = eMessage.substring(index3 + errMarker.length());
					message = eMessage.substring(index1 + msgMarker.length(), index2);
				}
			}
		} else {
			// Second layout, tried only when there is no Message: marker: the text's last line is
			// searched for "Error: #<code>: <message>"; for "Error: #123: bad input" the code is
			// "123" and the message "bad input".
			String errorNumberStart = "Error: #";
			int errorNumberStartLength = errorNumberStart.length();
			int index = eMessage.indexOf(errorNumberStart);

			if (index != -1) {
				// searching for a "Error: #1234567: an error message" pattern
    	        try {
	            	// Only the last line counts, so a marker on an earlier line still leaves the
	            	// defaults when the final line lacks it.
	            	StringList l = FrameworkUtil.splitString(eMessage, "\n");

	            	if (!l.isEmpty()) {
	            		String s = (String)l.lastElement();

	            		int index1b = s.indexOf(errorNumberStart);

	            		if (index1b != -1) {
		            		int index2b = s.indexOf(": ", index1b + errorNumberStartLength);

		            		if (index2b != -1) {
		            			code = s.substring(index1b + errorNumberStartLength, index2b);
		            			message = s.substring(index2b + 2);
		            		}
	            		}
	            	}
				} catch (Exception e2) {
				}
			}
		}

		// Unparsed errors are logged with their stack trace at SEVERE; parsed ones are returned
		// without logging.
		if (code.equals("0000000")) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, MSG_UNEXPECTED, e);
		}

		json.add("code", code);
		json.add("message", message);

		return json;
	}

	private static final Map<String, Integer> _accessMasksConstMapping = new HashMap<>(64);
	static {
		_accessMasksConstMapping.put("read",0);
		_accessMasksConstMapping.put("modify",1);
		_accessMasksConstMapping.put("delete",2);
		_accessMasksConstMapping.put("checkout",3);
		_accessMasksConstMapping.put("checkin",4);
		_accessMasksConstMapping.put("lock",5);
		_accessMasksConstMapping.put("unlock",6);
		_accessMasksConstMapping.put("grant",7);
		_accessMasksConstMapping.put("revoke",8);
		_accessMasksConstMapping.put("changeowner",9);
		_accessMasksConstMapping.put("create",10);
		_accessMasksConstMapping.put("promote",11);
		_accessMasksConstMapping.put("demote",12);
		_accessMasksConstMapping.put("enable",13);
		_accessMasksConstMapping.put("disable",14);
		_accessMasksConstMapping.put("override",15);
		_accessMasksConstMapping.put("schedule",16);
		_accessMasksConstMapping.put("revise",17);
		_accessMasksConstMapping.put("changevault",18);
		_accessMasksConstMapping.put("changename",19);
		_accessMasksConstMapping.put("changepolicy",20);
		_accessMasksConstMapping.put("changetype",21);
		_accessMasksConstMapping.put("fromconnect",22);
		_accessMasksConstMapping.put("toconnect",23);
		_accessMasksConstMapping.put("fromdisconnect",24);
		_accessMasksConstMapping.put("todisconnect",25);
		_accessMasksConstMapping.put("freeze",26);
		_accessMasksConstMapping.put("thaw",27);
		_accessMasksConstMapping.put("execute",28);
		_accessMasksConstMapping.put("modifyform",29);
		_accessMasksConstMapping.put("viewform",30);
		_accessMasksConstMapping.put("show",31);
		_accessMasksConstMapping.put("majorrevise",32);
		_accessMasksConstMapping.put("approve",33);
		_accessMasksConstMapping.put("reject",34);
		_accessMasksConstMapping.put("ignore",35);
		_accessMasksConstMapping.put("reserve",36);
		_accessMasksConstMapping.put("unreserve",37);
		_accessMasksConstMapping.put("changesov",38);
		_accessMasksConstMapping.put("all",52);
		_accessMasksConstMapping.put("none",53);
	}

	/**
	 * GET /ownership/ctxorgcollabspace/{type}?pattern= returns unique organization and collab
	 * space pairs under "owner". For type user the pattern is a login whose security contexts are
	 * listed through PersonUtil; for collabspace or org it is matched against the project or
	 * organization name linked to Security Context objects.
	 */
	@GET
	@Path("/ctxorgcollabspace/{type}")
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
	public Response getContextualOrgCollabSpaces(@Context HttpServletRequest request, @PathParam("type") String type, @QueryParam("pattern") String pattern) {
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		// A missing pattern, or one made only of asterisks such as "" or "***", answers 400 before
		// any query runs.
		if (null == pattern || pattern.matches("[\\" + QUERY_WILDCARD + "]*")) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400);

			try {
				context.shutdown();
			} catch (MatrixException e) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
			}

			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		pattern = pattern.trim();

		// type must be user, collabspace or org; anything else answers 400 after the context is
		// shut down.
		if (null == type || (!type.equals("user") && !type.equals("collabspace") && !type.equals("org"))) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400_bis);

			try {
				context.shutdown();
			} catch (MatrixException e) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
			}

			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		JsonObjectBuilder result = Json.createObjectBuilder();
		JsonArrayBuilder owners = Json.createArrayBuilder();

		try {
			if (type.equals("user")) {
				 StringList selectables = new StringList();

				 // A trailing _PRJ is stripped, so "jdoe" and "jdoe_PRJ" list the same security
				 // contexts; the maps are then read using the Security Context organization and
				 // project selectables as keys.
				 MapList mapList = PersonUtil.getSecurityContexts(
						 context,
						 pattern.endsWith(PRJ_SUFFIX) ? pattern.substring(0, pattern.lastIndexOf(PRJ_SUFFIX)) : pattern,
						 selectables
				 );

				 // Sorting by project name orders the reply by collab space, and the set below
				 // keeps the first map for each organization and project pair.
				 mapList.sort(SELECT_PRJNAME, null, null);

				 Set<String> unique = new HashSet<String>();

				 for (int i=0; i < mapList.size(); i++) {
					 Map map = (Map)mapList.get(i);

					 if (null != map) {
						 String prjName = (String)map.get(SELECT_PRJNAME);
						 String prjTitle = (String)map.get(SELECT_PRJTITLE);
						 String orgName = (String)map.get(SELECT_ORGNAME);
						 String orgTitle = (String)map.get(SELECT_ORGTITLE);
						 
						 String key = orgName + UNICITY + prjName;

						 if (!unique.contains(key)) {
							 JsonObjectBuilder owner = Json.createObjectBuilder();
							 unique.add(key);

							 JsonObjectBuilder collabspace = Json.createObjectBuilder();
							 collabspace.add("collabSpaceID", prjName);
							 collabspace.add("collabSpaceTitle", prjTitle);

							 JsonObjectBuilder organization = Json.createObjectBuilder();
							 organization.add("orgID", orgName);
							 organization.add("orgTitle", orgTitle);

							 owner.add("collabSpace", collabspace);
							 owner.add("organization", organization);

							 owners.add(owner);
						}
					}
				}
			} else {
				 // collab space
				 String where = new StringBuilder(LEFTPAR).append(SELECT_PRJNAME).append(LIKEQ).append(quoteSafe(pattern)).append(QPAR).toString();

				 if (type.equals("org")) {
					 // organization
					 where = new StringBuilder(LEFTPAR).append(SELECT_ORGNAME).append(LIKEQ).append(quoteSafe(pattern)).append(QPAR).toString();
				 }

				 StringList selectables = new StringList();

				 selectables.addElement(SELECT_ORGNAME);
				 selectables.addElement(SELECT_PRJNAME);
				 selectables.addElement(SELECT_ORGTITLE);
				 selectables.addElement(SELECT_PRJTITLE);

                 Query query = new Query();
                 query.open(context);
                 query.setBusinessObjectType(TYPE_SECURITYCONTEXT);
                 query.setBusinessObjectName(QUERY_WILDCARD);
                 query.setBusinessObjectRevision(DASH);
                 query.setVaultPattern(QUERY_WILDCARD);
                 query.setWhereExpression(where);

                 // The query runs in a frame context started here and shut down in the finally
                 // block, while the Query itself was opened on the request context and is closed
                 // on it.
                 matrix.db.Context ctx = context.getFrameContext("getSC");

                 try {
                	 ctx.start(false);

                	 QueryIterator iter = query.getIterator(ctx, selectables, (short)1000, null, false);

                	 try {
    					Set<String> unique = new HashSet<String>();

    					while (iter.hasNext()) {
    						JsonObjectBuilder owner = Json.createObjectBuilder();

    						BusinessObjectWithSelect bws = (BusinessObjectWithSelect)iter.next();
    						String orgName = bws.getSelectData(SELECT_ORGNAME);
    						String orgTitle = bws.getSelectData(SELECT_ORGTITLE);
    						String prjName = bws.getSelectData(SELECT_PRJNAME);
    						String prjTitle = bws.getSelectData(SELECT_PRJTITLE);
    						 
    						// The key keeps one reply entry per organization and project pair even
    						// when several query rows carry the same pair.
    						String key = orgName + UNICITY + prjName;

    						if (!unique.contains(key)) {
    							unique.add(key);

    							JsonObjectBuilder collabspace = Json.createObjectBuilder();
    							collabspace.add("collabSpaceID", prjName);
    							collabspace.add("collabSpaceTitle", prjTitle);

    							JsonObjectBuilder organization = Json.createObjectBuilder();
    							organization.add("orgID", orgName);
    							organization.add("orgTitle", orgTitle);

    							owner.add("collabSpace", collabspace);
    							owner.add("organization", organization);

    							owners.add(owner);
    						}

    					}
                	 } finally {
						// The iterator is closed even when building an entry throws.
						iter.close();
					}
                 } finally {
					ctx.shutdown();
					query.close(context);
				}
			}

            // On success the context is shut down before the reply is built.
            context.shutdown();

			result.add("success", true);
			result.add("owner", owners);

            return Response.ok(result.build().toString()).build();

         } catch (FrameworkException me) {
        	 result.add("success", false);
        	 result.add("error", analyzeException(me));

        	 try {
        		 context.shutdown();
        	 } catch (MatrixException ex) {
        		 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        	 }

        	 return Response.ok(result.build().toString()).build();
         } catch (Exception ex) {
        	 try {
        		 context.shutdown();
        	 } catch (MatrixException exx) {
        		 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, exx);
        	 }
        	 return Response.serverError().entity(ex.toString()).build();
         }
	}

	/**
	 * GET /ownership/transfertarget/{type}?pattern= searches candidate new owners; type all runs
	 * the person, collab space and organization searches in that order and merges their results
	 * into one "owner" array, while user, collabspace and org run a single search.
	 */
	@GET
	@Path("/transfertarget/{type}")
    @Produces( { "application/ds-json", JSON_MIME_TYPE } )
	public Response getTargetsForTransferOwnership(@Context HttpServletRequest request, @QueryParam("pattern") String pattern, @PathParam("type") String type) {
		matrix.db.Context context = null;

		try {
			context = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (context == null) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);

			return Response.status(Response.Status.UNAUTHORIZED).build();
	    }

		// Same pattern check as the security context search, with "all" also accepted as a type.
		if (null == pattern || pattern.matches("[\\" + QUERY_WILDCARD + "]*")) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400);

			try {
				context.shutdown();
			} catch (MatrixException e) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
			}

			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		pattern = pattern.trim();

		if (null == type || (!type.equals("all") && !type.equals("user") && !type.equals("collabspace") && !type.equals("org"))) {
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400_bis);

			try {
				context.shutdown();
			} catch (MatrixException e) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
			}

			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		// match login as well as first and last names
		pattern = quoteSafe(pattern);
		// Persons match on login, first name or last name, including the two-word first-last and
		// last-first forms built by buildWhereClause; collab spaces and organizations match on
		// name only.
		String where_clause_person = buildWhereClause(pattern);

		StringList selectables_person = new StringList();
		selectables_person.addElement(SELECT_NAME);
		selectables_person.addElement(SELECT_FIRSTNAME);
		selectables_person.addElement(SELECT_LASTNAME);

		String where_clause_collabspace = new StringBuilder(LEFTPAR).append(SELECT_NAME).append(LIKEQ).append(pattern).append(QPAR).toString();

		StringList selectables_collabspace = new StringList();
        selectables_collabspace.addElement(SELECT_NAME);
        selectables_collabspace.addElement(SELECT_TITLE);


		String where_clause_org = new StringBuilder(LEFTPAR).append(SELECT_NAME).append(LIKEQ).append(pattern).append(QPAR).toString();;

		StringList selectables_org = new StringList();
        selectables_org.addElement(SELECT_NAME);
        selectables_org.addElement(SELECT_TITLE);

		JsonObjectBuilder result = Json.createObjectBuilder();
		JsonArrayBuilder owners = Json.createArrayBuilder();

		try {
			// Person objects with revision "-" in any vault are queried; each result becomes a
			// person block.
			if (type.equals("all") || type.equals("user")) {
                Query query = new Query();
                query.open(context);
                query.setBusinessObjectType(TYPE_PERSON);
                query.setBusinessObjectName(QUERY_WILDCARD);
                query.setBusinessObjectRevision(DASH);
                query.setVaultPattern(QUERY_WILDCARD);
                query.setWhereExpression(where_clause_person);

                matrix.db.Context ctx = context.getFrameContext("getP");

                try {
                	ctx.start(false);

                	QueryIterator iter = query.getIterator(ctx, selectables_person, (short)1000, null, false);

                	try {
                		while (iter.hasNext()) {
        					BusinessObjectWithSelect bws = (BusinessObjectWithSelect)iter.next();
        					String name = bws.getSelectData(SELECT_NAME);
        					JsonObjectBuilder owner = Json.createObjectBuilder();
							// The login is returned with _PRJ appended, the form the read endpoint
							// reports as a person and the security context search strips again;
							// the full name is first and last name joined by a space.
							owner.add("personID", name + PRJ_SUFFIX);
	        				String firstname = bws.getSelectData(SELECT_FIRSTNAME);
	        				String lastname = bws.getSelectData(SELECT_LASTNAME);
							owner.add("personFullName", firstname + " " + lastname);
							owner.add("personFirstName", firstname);
							owner.add("personLastName", lastname);

							JsonObjectBuilder object = Json.createObjectBuilder();
							object.add("person", owner);

							owners.add(object);
                		}
                	} finally {
                		iter.close();
                	}
                } finally {
					ctx.shutdown();
					query.close(context);
				}
			}

			// PnOProject objects matching the name are returned as collab space blocks with their
			// name and Title.
			if (type.equals("all") || type.equals("collabspace")) {
                Query query = new Query();
                query.open(context);
                query.setBusinessObjectType(TYPE_PROJECT);
                query.setBusinessObjectName(QUERY_WILDCARD);
                query.setBusinessObjectRevision(DASH);
                query.setVaultPattern(QUERY_WILDCARD);
                query.setWhereExpression(where_clause_collabspace);

                matrix.db.Context ctx = context.getFrameContext("getCollabSpace");

                try {
                	ctx.start(false);

                	QueryIterator iter = query.getIterator(ctx, selectables_collabspace, (short)1000, null, false);

                	try {
                		while (iter.hasNext()) {
            				BusinessObjectWithSelect bws = (BusinessObjectWithSelect)iter.next();
            				String name = bws.getSelectData(SELECT_NAME);
            				String title = bws.getSelectData(SELECT_TITLE);
            				JsonObjectBuilder object = Json.createObjectBuilder();

							object.add("collabSpaceID", name);
							object.add("collabSpaceTitle", title);

							JsonObjectBuilder collab = Json.createObjectBuilder();
							collab.add("collabSpace", object);

							owners.add(collab);
                		}
                	} finally {
                		iter.close();
                	}
                } finally {
					ctx.shutdown();
					query.close(context);
				}
			}

			if (type.equals("all") || type.equals("org")) {
                Query query = new Query();
                query.open(context);
                query.setBusinessObjectType(TYPE_ORGANIZATION);
                query.setBusinessObjectName(QUERY_WILDCARD);
                // Organizations are queried with any revision, where persons and projects use "-".
                query.setBusinessObjectRevision(QUERY_WILDCARD);
                query.setVaultPattern(QUERY_WILDCARD);
                query.setWhereExpression(where_clause_org);

                matrix.db.Context ctx = context.getFrameContext("getOrg");

                try {
                	ctx.start(false);

                	QueryIterator iter = query.getIterator(ctx, selectables_org, (short)1000, null, false);

                	try {
                		while (iter.hasNext()) {
            				BusinessObjectWithSelect bws = (BusinessObjectWithSelect)iter.next();
            				String name = bws.getSelectData(SELECT_NAME);
            				String title = bws.getSelectData(SELECT_TITLE);
            				JsonObjectBuilder object = Json.createObjectBuilder();

            				object.add("orgID", name);
            				object.add("orgTitle", title);

            				JsonObjectBuilder organization = Json.createObjectBuilder();
            				organization.add("organization", object);

            				owners.add(organization);
                		}
                	} finally {
                		iter.close();
                	}
                } finally {
					ctx.shutdown();
					query.close(context);
				}
			}

            context.shutdown();

			result.add("success", true);
			result.add("owner", owners);

            return Response.ok(result.build().toString()).build();

         } catch (FrameworkException me) {
        	 // A FrameworkException from any of the searches discards the partial results and
        	 // answers 200 with success false.
        	 result.add("success", false);
        	 result.add("error", analyzeException(me));

        	 try {
        		 context.shutdown();
        	 } catch (MatrixException ex) {
        		 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        	 }

        	 return Response.ok(result.build().toString()).build();
         } catch (Exception ex) {
        	 // Other exceptions answer 500 with the exception text after the context is shut down.
        	 try {
        		 context.shutdown();
        	 } catch (MatrixException exx) {
        		 Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, exx);
        	 }
        	 return Response.serverError().entity(ex.toString()).build();
         }
	}
}
