/*
 * Exposes four JSON-over-POST endpoints under /ownership that read, change and test access
 * ownership of database objects for the calling user. Each public endpoint gets an authenticated
 * context from the request and answers 401 when none is obtained. It then parses the body as a
 * JSON object, answering 500 with the exception text if parsing fails, and does its work with that
 * context. It shuts the context down before returning. Reads go through DomainAccess and MQL
 * "print" commands via selectFromBus/selectFromAdm. Database errors are turned into a {code,
 * message} object by analyzeException, usually inside a 200 response whose "success" flag is
 * false.
 */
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

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Ownership resources. Endpoint : /ownership.
 * 
 */
@Path("/ownership")
public class OwnershipService extends RestService {

	/** Dummy constant */
	private static final String UNICITY = "__@@unicity@@__";
	
	/** JSON mime type */
	private static final String JSON_MIME_TYPE = "application/json";

	/** Print bus command */
	private static final String PRINT_BUS_CMD = "print bus $1 select $2 dump $3";

	/** Print adm command */
	private static final String PRINT_ADM_CMD = "print role $1 select $2 dump $3";

	/** Person collaboration space suffix */
	private static final String PRJ_SUFFIX = "_PRJ";

	/** Primary ownership */
	private static final String PRIMARY = "Primary";

	/** Pipe */
	private static final String PIPE = "|";

	/** Dash */
	private static final String DASH = "-";

	/** Dot */
	private static final String DOT = ".";


	/** Space */
	private static final String SPACE = " ";

	/** Or and opening parenthesis */
	private static final String ORPAR = "||(";
	
	/** Like query operator and quote */
	private static final String LIKEQ = " ~~ '";

	/** Quote and closing parenthesis */
	private static final String QPAR = "')";

	/** Opening parenthesis */
	private static final String LEFTPAR = "(";

	/** Closing parenthesis */
	private static final String RIGHTPAR = ")";

	/** Query quote */
	private static final String QUOTE = "'";

	/** And query operator */
	private static final String AND = " && ";

	/** Unexpected exception message */
	private static final String MSG_UNEXPECTED = "Unexpected exception";
	
	/** Exception message format */
	private static final String MSG_EXCEPTION = "Got exception: {0}";

	/** Unauthorized message */
	private static final String MSG_401 = "Context is null, returning error code 401 - Unauthorized status";

	/** Bad request message */
	private static final String MSG_400 = "Request parameter is null, returning error code 400 - Bad request";

	/** Bad request message */
	private static final String MSG_400_bis = "Path parameter is null or not supported, returning error code 400 - Bad request";

	/** Maturity violation */
	private static final String MSG_MATURITY_VIOLATION = "Error: #1501600: objects cannot be added to a Collab Space that has broader visibility than theirs";
	
	/** No proxy ticket */
	private static final String MSG_NO_PROXY_TICKET = "Error: #1502199: unable to retrieve proxy ticket for service ";

	/** Owner mismatch */
	private static final String MSG_NOT_OWNER = "Current user does not match object owner";

	/** Ownership mismatch */
	private static final String MSG_WRONG_OWNERSHIP = "Current credentials does not match object ownership";
	
	/** Physical id */
	private static final String physicalid = "physicalid";

	/** Id */
	private static final String SELECT_ID = "id";
	
	/** Name */
	private static final String SELECT_NAME = "name";

	/** Title */
	private static final String SELECT_TITLE = "attribute[Title]";

	/** Owner expression */
	private static final String SELECT_OWNER = "owner";

	/** Organization expression */
	private static final String SELECT_ORG = "organization";

	/** Project expression */
	private static final String SELECT_PRJ = "project";

	/** Person type */
	private static final String TYPE_PERSON = "Person";

	/** Project type */
	private static final String TYPE_PROJECT = "PnOProject";

	/** Organization type */
	private static final String TYPE_ORGANIZATION = "Organization";

	/** Security context type */
	private static final String TYPE_SECURITYCONTEXT = "Security Context";

	/** First name */
	private static final String WHERECLAUSE_FIRSTNAME = "attribute[First Name]";

	/** First name */
	private static final String SELECT_FIRSTNAME = "attribute[First Name].value";

	/** Last name */
	private static final String WHERECLAUSE_LASTNAME = "attribute[Last Name]";
	
	/** Last name */
	private static final String SELECT_LASTNAME = "attribute[Last Name].value";
	
	/** Organization name */
	private static final String SELECT_ORGNAME = "from[Security Context Organization].to.name";

	/** Project name */
	private static final String SELECT_PRJNAME = "from[Security Context Project].to.name";

	/** Organization title */
	private static final String SELECT_ORGTITLE = "from[Security Context Organization].to.attribute[Title]";

	/** Project title */
	private static final String SELECT_PRJTITLE = "from[Security Context Project].to.attribute[Title]";

	/** Maturity */
	private static final String SELECT_MATURITY = "maturity";
	
	/** Project Maturity */
	private static final String SELECT_PROJECT_MATURITY = "project.maturity";
	
	/** PnOVisibility */
	private static final String SELECT_PNOVISIBILITY = "from[Security Context Project].to.attribute[PnO Visibility].value";
	
	/** Empty string */
	private static final String EMPTY_STRING = "";

	/** Query wildcard */
	private static final String QUERY_WILDCARD = "*";

	/** Tenant service URLs */
	@SuppressWarnings("rawtypes")
	private Map tenantServiceURLs = new HashMap();

	/**
	 * Endpoint POST /ownership: authenticates, reads the body, and delegates to
	 * getOwnershipVector_internal. It then shuts the context down whatever that method returned.
	 */
	@POST
	@Produces( { "application/ds-json",JSON_MIME_TYPE} )
	public Response getOwnershipVector(@Context HttpServletRequest request) {
		// Get authenticated context from request
		matrix.db.Context clientContext = null;

		try {
			// The second argument is false here; checkAccess passes true. Any exception is only
			// logged, so a failed authentication surfaces through the null check below as 401.
			clientContext = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		// Without a context nothing else runs, and the body is never read.
		if (clientContext == null) {
			// Not authenticated
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		JsonObject jsInputs = null;
		try {
			// The body must be a single JSON object. An array, empty or malformed body throws, and
			// the context is shut down here because the normal shutdown below is skipped by the
			// early return.
			InputStream json = request.getInputStream();
			jsInputs = Json.createReader(json).readObject();
		} catch (Exception e) {
			try {
				clientContext.shutdown();
			} catch (MatrixException e1) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
			}
			return Response.serverError().entity(e.toString()).build();
		}

		// Return the result
		Response response = getOwnershipVector_internal(clientContext, jsInputs);

		// Shutdown failures are only logged; the already built response is still returned.
		try {
			clientContext.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		return response;
	}

	/**
	 * Returns ownership vector for business objects.
	 * 
	 * @param clientContext
	 * @param jsInputs
	 * @return
	 */
	public Response getOwnershipVector_internal(matrix.db.Context clientContext, JsonObject jsInputs) {
		// Input shape is {"businessObject":[{"objectID":...}, ...]}. Output is
		// {"success":true,"ownershipVector":[{"objectID","ownership":[...]}]}, or success false
		// with an error on the first failing object.
		JsonObjectBuilder jsRoot = Json.createObjectBuilder();

		// Prepare result array
		JsonArrayBuilder jsOwnershipVector = Json.createArrayBuilder();

		// Input iterator
		JsonArray jsBusinessObjects = jsInputs.getJsonArray("businessObject");
		// Objects are handled in input order, and processing stops at the first object that
		// throws.
		for (JsonValue jsValue: jsBusinessObjects) {
			JsonObject jsBusinessObject_ = (JsonObject) jsValue;
			// The string may be a "cid:" identifier or a form that print bus can resolve.
			String objectID = jsBusinessObject_.getString("objectID"); // CAD ID / CID ID / db Id
			try {
				String objectId = null;
				// Only the literal "cid:" prefix is tested; getLogicalAccesses_internal asks
				// contentServices.isCID instead. Other IDs are resolved to the object's "id"
				// selectable with an empty dump separator.
				if (objectID.startsWith("cid:")) { // CID ID
					objectId = objectID;
				} else { // CAD ID / db Id
					// Retrieve Id
					objectId = selectFromBus(clientContext, objectID, SELECT_ID, EMPTY_STRING);
				}

				// The summary list is a MapList of maps keyed by names such as comment, access,
				// name, org, project and inherited*, which buildOwnershipListFromMapList reads.
				MapList mlAccessSummary = DomainAccess.getAccessSummaryList(clientContext, objectId);

				JsonObjectBuilder jsBusinessObject = Json.createObjectBuilder();
				// The caller's own objectID is echoed, not the resolved id, so the client can
				// match answers to requests.
				jsBusinessObject.add("objectID", objectID);
				jsBusinessObject.add("ownership", buildOwnershipListFromMapList(clientContext, mlAccessSummary));

				jsOwnershipVector.add(jsBusinessObject);
			}  catch (FrameworkException e) {
				// Transform exception into JSON
				JsonObjectBuilder error = analyzeException(e);
				// A FrameworkException gives HTTP 200 with success false and the parsed error.
				// Entries already collected for earlier objects are dropped from the answer.
				jsRoot.add("success",  Boolean.FALSE);
				jsRoot.add("error",  error);
	
				try {
					clientContext.shutdown();
				} catch (MatrixException e1) {
					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
				}
	
				// Raise OK status!
				return Response.ok(jsRoot.build().toString()).build();
			} catch (Exception e) {
		        try {
		        	clientContext.shutdown();
				} catch (MatrixException e1) {
					Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
				}

		        // Any other exception, including a jakarta.json NullPointerException for a null
		        // value added to a builder, gives HTTP 500 with the exception text.
		        return Response.serverError().entity(e.toString()).build();
			}
		}

		// Prepare result
		jsRoot.add("success",  Boolean.TRUE);
		// Reached only when every input object produced an entry.
		jsRoot.add("ownershipVector",  jsOwnershipVector);

		// Return response
		return Response.ok(jsRoot.build().toString()).build();
	}

	/**
	 * Select from bus.
	 * 
	 * @param clientContext
	 * @param objectId
	 * @param selectable
	 * @param defaultValue
	 * @return
	 * @throws FrameworkException
	 */
	private String selectFromBus(matrix.db.Context clientContext, String objectId, String selectable, String defaultValue) throws FrameworkException {
		// Retrieve Selectable
		return MqlUtil.mqlCommand(clientContext, PRINT_BUS_CMD, new String[] {objectId, selectable, defaultValue});
	}

	/**
	 * Select from role.
	 * 
	 * @param clientContext
	 * @param role
	 * @param selectable
	 * @param defaultValue
	 * @return
	 * @throws FrameworkException
	 */
	private String selectFromAdm(matrix.db.Context clientContext, String role, String selectable, String defaultValue) throws FrameworkException {
		// Retrieve Selectable
		return MqlUtil.mqlCommand(clientContext, PRINT_ADM_CMD, new String[] {role, selectable, defaultValue});
	}

	/**
	 * Returns group URI and title based on group name.
	 * 
	 * @param clientContext
	 * @param groupName
	 * @return <code>String[]</code>
	 * @throws FrameworkException 
	 */
	private String[] getGroupInfosFromName(matrix.db.Context clientContext, String groupName) throws FrameworkException {
		// Retrieve Group URI and title
		String groupInfos = MqlUtil.mqlCommand(clientContext, "temp query bus $1 $2 $3 select $4 $5 dump", new String[] {"Group Proxy", groupName, DASH, "attribute[Group URI]", "attribute[Title]"});

		// With no separator given, dump uses commas. Each row then holds type, name, revision and
		// the two selected attributes, so fields 3 and 4 are the URI and the title.
		String[] retVal = groupInfos.split(",");
		// Any other field count gives {null, null}: no matching Group Proxy, more than one row, or
		// a comma inside a value. The caller reads this as "not a group".
		if (retVal.length == 5)
			return new String[] {retVal[3], retVal[4]};
		else
			return new String[] {null, null};

	}

	/**
	 * Returns ownership list built from MapList.
	 * 
	 * @param clientContext
	 * @param mlAccessSummary
	 * @return JsonArrayBuilder
	 */
	private JsonArrayBuilder buildOwnershipListFromMapList(matrix.db.Context clientContext, MapList mlAccessSummary) {
		// Prepare JsonArray
		JsonArrayBuilder jsOwnershipList = Json.createArrayBuilder();

		// A null summary yields an empty ownership array rather than an error.
		if (mlAccessSummary == null)
			return jsOwnershipList;

		// Iterate through json array
		for (Iterator<?> iterator = mlAccessSummary.iterator(); iterator.hasNext();) {
			// Entries are expected to be maps; null entries are skipped.
			Map<?, ?> mapOwnership = (Map<?, ?>) iterator.next();

			if (mapOwnership == null)
				continue;

			// Ownership qualifier
			String ownershipQualifier = (String) mapOwnership.get("comment");
			// Entries commented "Primary" are left out of the result entirely, so clients never
			// see the primary ownership here.
			if (ownershipQualifier != null)
				if (ownershipQualifier.equals(PRIMARY))
					continue;

			// These three values are pipe-separated lists of equal length; position i in each
			// describes one object the access is inherited from.
			String ciea_inheritedId = (String) mapOwnership.get("inheritedId");
			String ciea_inheritedName = (String) mapOwnership.get("inheritedName");
			String ciea_inheritedAccess = (String) mapOwnership.get("inheritedAccess");

			JsonObjectBuilder jsLogicalAccessId = Json.createObjectBuilder();
			// A null "access" value would make this add throw NullPointerException, because
			// jakarta.json builders reject null values.
			jsLogicalAccessId.add("logical", (String) mapOwnership.get("access"));

			JsonObjectBuilder jsOwner = Json.createObjectBuilder();
			// The comment is optional and copied only when present.
			if (ownershipQualifier != null)
				jsOwner.add("comment", ownershipQualifier);

			// Name is not null in case of user, group or collab space
			String name = (String) mapOwnership.get("name");
			// Organization is not null in case of organization
			String organization = (String) mapOwnership.get("org");
			// Project is not null in case of collab space
			String project = (String) mapOwnership.get("project");
			
			// Owner can have different types
			// Person = Person
			// Organization = Organization
			// Collab Space = Group Proxy
			// Collab Space = PnOProject
			// Group = Group
			
			if (name != null && !name.isEmpty() && name.endsWith(PRJ_SUFFIX)) { // Person

				// A name ending in "_PRJ" is treated as a person. The name is kept as personID,
				// and the map's "project" value is used as the full name.
				JsonObjectBuilder jsPerson = Json.createObjectBuilder();
				// Owner is a person, add person info and ownership status
				jsPerson.add("personID", name);
				jsPerson.add("personFullName", project);
				
				// The person lookup strips the last "_PRJ": for example "abc_PRJ" becomes "abc". A
				// FrameworkException leaves only personID and personFullName.
				try {
					// Person
					DomainObject domPerson = PersonUtil.getPersonObject(clientContext, name.substring(0, name.lastIndexOf(PRJ_SUFFIX)));
					// First and last names are added only when the person object is found.
					if (domPerson != null) {
						jsPerson.add("personFirstName", domPerson.getInfo(clientContext, SELECT_FIRSTNAME));
						jsPerson.add("personLastName", domPerson.getInfo(clientContext, SELECT_LASTNAME));
					}
				} catch (FrameworkException e) {
					// do nothing, keep resulting object as is
				}

				jsOwner.add("person", jsPerson);
			} else if (organization != null && !organization.isEmpty()) { // Organization or PnOProject

				// The org branch is taken when "org" is non-empty, after the person test. orgTitle
				// comes from the map's "orgTitle" value.
				JsonObjectBuilder jsOrganization = Json.createObjectBuilder();
				// Owner is an organization, add organization and ownership status
				jsOrganization.add("orgID", organization);
				jsOrganization.add("orgTitle", (String) mapOwnership.get("orgTitle"));

				jsOwner.add("organization", jsOrganization);

				// A non-empty project alongside the organization adds a nested collabSpace block
				// to the same owner.
				if (project != null && !project.isEmpty()) {
					// Collaboration space
					JsonObjectBuilder jsCollabSpace = Json.createObjectBuilder();
					// Owner is a collab space, add collab space and ownership status
					jsCollabSpace.add("collabSpaceID", project);
					jsCollabSpace.add("collabSpaceTitle", (String) mapOwnership.get("projectTitle"));

					jsOwner.add("collabSpace", jsCollabSpace);
				}
			} else if (name != null && !name.isEmpty()) { // Group Proxy or PnO Project
				
				// Named entries that are neither persons nor organizations are first looked up as
				// Group Proxy objects by name.
				JsonObjectBuilder jsGroup = null;
				try {
					String[] groupInfo = getGroupInfosFromName(clientContext, name);
					String groupUri = groupInfo[0];
					// A null URI means getGroupInfosFromName found no single matching row, so
					// jsGroup stays null.
					if (groupUri != null) {
						String groupTitle = groupInfo[1];
						// Group
						jsGroup = Json.createObjectBuilder();
						jsGroup.add("groupURI", groupUri);
						jsGroup.add("groupTitle", groupTitle);
						
						jsOwner.add("group", jsGroup);
					}
				} catch (FrameworkException e) {
					// A failed group query is printed and treated like "not a group", falling
					// through to the collab space case.
					e.printStackTrace();
				}
				
				// Without a group match, the name itself is reported as the collab space ID,
				// titled by "projectTitle".
				if (jsGroup == null) {

					
					JsonObjectBuilder jsCollabSpace = Json.createObjectBuilder();
					// Owner is a collab space, add collab space and ownership status
					jsCollabSpace.add("collabSpaceID", name);
					jsCollabSpace.add("collabSpaceTitle", (String) mapOwnership.get("projectTitle"));
					
					jsOwner.add("collabSpace", jsCollabSpace);
				}
			}

			// Every kept entry carries owner, access and inheritedPath. An entry with no name or
			// org still has an owner object holding at most the comment.
			JsonObjectBuilder jsOwnership = Json.createObjectBuilder();
			jsOwnership.add("owner", jsOwner);
			jsOwnership.add("access", jsLogicalAccessId);

			// inherited path
			JsonArrayBuilder jaInheritedPath = Json.createArrayBuilder();
			// Any failure here keeps the path entries added before it. Examples are a null
			// inherited list, lists shorter than the id list, or a failed select.
			try {
				StringList slInheritedId = FrameworkUtil.splitString(ciea_inheritedId, PIPE);
				StringList slInheritedName = FrameworkUtil.splitString(ciea_inheritedName, PIPE);
				StringList slInheritedAccess = FrameworkUtil.splitString(ciea_inheritedAccess, PIPE);

				// The id list drives the count. For example, inheritedId "a|b" yields two path
				// steps, pairing the name and access at the same index.
				for (int i = 0 ; i < slInheritedId.size(); i ++) {
					JsonObjectBuilder jsInheritedFrom = Json.createObjectBuilder();
					jsInheritedFrom.add("objectTNR", (String) slInheritedName.get(i));
					// Each inherited object's id is converted to its physicalid for the client.
					String serverId = selectFromBus(clientContext, (String) slInheritedId.get(i), physicalid, EMPTY_STRING);
					jsInheritedFrom.add("objectID", serverId);

					JsonObjectBuilder jsInheritedAccess = Json.createObjectBuilder();
					jsInheritedAccess.add("logical", (String) slInheritedAccess.get(i));

					JsonObjectBuilder jsInheritedPath = Json.createObjectBuilder();
					jsInheritedPath.add("inheritedFrom", jsInheritedFrom);
					jsInheritedPath.add("inheritedAccess", jsInheritedAccess);

					jaInheritedPath.add(jsInheritedPath);
				}
			} catch (Exception e) {
				// do nothing, keep empty array
			}
			jsOwnership.add("inheritedPath", jaInheritedPath);

			// Add ownership to the list
			jsOwnershipList.add(jsOwnership);
		}

		return jsOwnershipList;
	}

	/**
	 * Endpoint POST /ownership/logicalaccess, with the same authentication, body parsing and
	 * shutdown steps as getOwnershipVector.
	 */
	@POST
	@Produces( { "application/ds-json",JSON_MIME_TYPE} )
	@Path("/logicalaccess")
	public Response getLogicalAccesses(@Context HttpServletRequest request) {
		// Get authenticated context from request
		matrix.db.Context clientContext = null;

		try {
			clientContext = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (clientContext == null) {
			// Not authenticated
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		JsonObject jsInputs = null;
		try {
			InputStream json = request.getInputStream();
			jsInputs = Json.createReader(json).readObject();
		} catch (Exception e) {
			try {
				clientContext.shutdown();
			} catch (MatrixException e1) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
			}
			return Response.serverError().entity(e.toString()).build();
		}

		// Return the result
		Response response = getLogicalAccesses_internal(clientContext, jsInputs);

		try {
			clientContext.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		return response;
	}

	/**
	 * Returns objects logical accesses.
	 * 
	 * @param clientContext
	 * @param jsInputs
	 * @return
	 */
	public Response getLogicalAccesses_internal(matrix.db.Context clientContext, JsonObject jsInputs) {
		// Input is {"businessObject":[{"objectID"}]}. Output is
		// {"success":true,"accessList":[{"objectID","access":[{"logical","nls"}]}]}.
		JsonObjectBuilder jsRoot = Json.createObjectBuilder();

		// Prepare result array
		JsonArrayBuilder jsGroupAccessList = Json.createArrayBuilder();

		try {
			// The content services object is fetched once per request and only used to classify
			// IDs. A failure here reaches the outer catch and gives 500.
			MIBContentServicesItf contentServices = MIBContentServicesFactory.getContentServices(clientContext);

			// Input iterator
			JsonArray jsBusinessObjects = jsInputs.getJsonArray("businessObject");
			Iterator<?> iterator = jsBusinessObjects.iterator();

			// Objects are processed in order, and the first failure ends the request.
			while (iterator.hasNext()) {
				JsonValue jsBusinessObject = (JsonValue) iterator.next();
				JsonObject jsBusinessObject_ = (JsonObject) jsBusinessObject;

				JsonObjectBuilder jsGroupAccess = Json.createObjectBuilder();

				String objectID = jsBusinessObject_.getString("objectID"); // CAD ID / CID ID / db Id
				try {
					// Unlike the ownership read, CID detection is delegated to
					// contentServices.isCID. Other IDs are resolved through print bus select id.
					String objectId = null;
					// Support both CID ID or db ID
					if (contentServices.isCID(objectID))
						objectId = objectID;
					else // db Id
						objectId = selectFromBus(clientContext, objectID, SELECT_ID, EMPTY_STRING);
					
					// Retrieve logical accesses
					Map mLogicalAccesses = new HashMap();
					// The returned map goes from logical access key to its display label; this
					// result replaces the empty HashMap just created.
					mLogicalAccesses = DomainAccess.getObjectLogicalAccessRangeNLS(clientContext, objectId);

					jsGroupAccess.add("objectID", objectID);

					JsonArrayBuilder jaNLS = Json.createArrayBuilder();
					// Each map entry becomes one {logical, nls} pair in the map's iteration order.
					// Keys and values are cast to String, so non-string values throw
					// ClassCastException and give 500.
					for (Iterator<?> ii = mLogicalAccesses.entrySet().iterator(); ii.hasNext();) {
						Map.Entry me = (Map.Entry) ii.next();

						//set an object here
						JsonObjectBuilder jsNLS = Json.createObjectBuilder();
						jsNLS.add("logical", (String) me.getKey());
						jsNLS.add("nls", (String) me.getValue());

						jaNLS.add(jsNLS);
					}

					jsGroupAccess.add("access", jaNLS);

				}  catch (FrameworkException e) {
					// Transform exception into JSON
					JsonObjectBuilder error = analyzeException(e);
					// A FrameworkException gives HTTP 200 with success false and drops results
					// gathered for earlier objects.
					jsRoot.add("success",  Boolean.FALSE);
					jsRoot.add("error",  error);

					try {
						clientContext.shutdown();
					} catch (MatrixException e1) {
						Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
					}

					// Raise OK status!
					return Response.ok(jsRoot.build().toString()).build();
				} catch (Exception e) {
			        try {
			        	clientContext.shutdown();
					} catch (MatrixException e1) {
						Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
					}

			        return Response.serverError().entity(e.toString()).build();
				}

				// An object's entry is added only after all of its accesses were read.
				jsGroupAccessList.add(jsGroupAccess);
			}

			// Prepare result
			jsRoot.add("success",  Boolean.TRUE);
			jsRoot.add("accessList",  jsGroupAccessList);
		} catch (Exception e) {
			try {
				clientContext.shutdown();
			} catch (MatrixException e1) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
			}
	        return Response.serverError().entity(e.toString()).build();
		}

		// Return response
		return Response.ok(jsRoot.build().toString()).build();
	}

	/**
	 * Endpoint POST /ownership/update: applies ADD or REMOVE operations to direct ownerships. Each
	 * handled entry is echoed back, with a "result" error when it fails.
	 */
	@POST
	@Consumes( { "application/ds-json",JSON_MIME_TYPE} )
	@Produces( { "application/ds-json",JSON_MIME_TYPE} )
	@Path("/update")
	public Response updateOwnershipVector(@Context HttpServletRequest request) {
		// Get authenticated context from request
		matrix.db.Context clientContext = null;

		try {
			clientContext = getAuthenticatedContext(request, false);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (clientContext == null) {
			// Not authenticated
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Prints the calling user and role to standard output on each call.
		System.out.println(">>>> updateOwnershipVector service called by user " + clientContext.getUser() + " using role " + clientContext.getRole());
		
		JsonObject jsInputs = null;
		// Prepare result array
		JsonObjectBuilder jsRoot = Json.createObjectBuilder();

		try {
			InputStream json = request.getInputStream();
			jsInputs = Json.createReader(json).readObject();
		} catch (Exception e) {
			try {
				clientContext.shutdown();
			} catch (MatrixException e1) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
			}
			return Response.serverError().entity(e.toString()).build();
		}

		// Parallel error flag
		Boolean success = true;

		// JSON ownership vector
		JsonArray jsOwnershipVector = jsInputs.getJsonArray("ownershipVector");
		// Input is
		// {"ownershipVector":[{"objectID","ownership":[{"owner","access","operation","inheritedPath"}]}]}.
		// Each object is echoed with only the entries that were acted on.
		Iterator<?> iterator = jsOwnershipVector.iterator();
		JsonArrayBuilder jsOwnershipVector_ = Json.createArrayBuilder();

		while (iterator.hasNext()) {

			JsonObjectBuilder jsBusinessObject = Json.createObjectBuilder();

			JsonValue jsValue = (JsonValue) iterator.next();
			JsonObject jsObject = (JsonObject) jsValue;
			String objectID = jsObject.getString("objectID");
			jsBusinessObject.add("objectID", objectID);

			JsonArray jsOwnership = jsObject.getJsonArray("ownership");
			Iterator<?> iterator_ = jsOwnership.iterator();
			JsonArrayBuilder jsOwnership_ = Json.createArrayBuilder();

			// Entries without a non-empty operation, or with a non-empty inheritedPath, are
			// skipped and do not appear in the response.
			while (iterator_.hasNext()) {
				JsonValue jsValue_ = (JsonValue) iterator_.next();
				JsonObject jsObject_ = (JsonObject) jsValue_;

				// Update will be performed for direct ownership only (no inherited path)
				// Update will be performed for ownership with an operation
				if (jsObject_.containsKey("operation")
						&& !jsObject_.getString("operation").isEmpty()
						&& (!jsObject_.containsKey("inheritedPath") || jsObject_.getJsonArray("inheritedPath").isEmpty())) {
					// Iterate over ownership object and manage it
					// Solve the ownership path to retrieve organization or user or group

					JsonObject jsOwner = jsObject_.getJsonObject("owner");
					// The owner's comment is required, because getString throws on a missing key.
					// It is passed to DomainAccess as the ownership qualifier.
					String comment = jsOwner.getString("comment");

					// Filter 'Primary' owner
					if (comment != null)
						if (comment.equals(PRIMARY))
							continue;

					String operation = jsObject_.getString("operation");

					JsonObjectBuilder jsOwnership__ = Json.createObjectBuilder();

					// Updated entries are always reported with an empty inheritedPath, because
					// only direct ownership is changed.
					jsOwnership__.add("inheritedPath", Json.createArrayBuilder());

					JsonObjectBuilder jsOwner_ = Json.createObjectBuilder();
					// Add comment (filtered out 'Primary')
					jsOwner_.add("comment", comment);

					String organization = null;
					String user = null;
					String businessObject = null;
					String group = null;
					// The organization, user, businessObject and group locals record which owner
					// kind was given; DomainAccess calls below choose an overload from them.
					// inheritWithCollabSpace marks the cases where user holds a collab space name
					// that must pass the maturity check on ADD.
					boolean inheritWithCollabSpace = false;
					// Person
					if(jsOwner.containsKey("person")) {
						// A person key wins over every other owner key. Its personID is passed to
						// DomainAccess as the user, with a null organization.
						user = jsOwner.getJsonObject("person").getString("personID");

						JsonObjectBuilder jsPerson = Json.createObjectBuilder();
						// Add person
						jsPerson.add("personID", user);
						jsOwner_.add("person", jsPerson);

					// Collab space only
					} else if (!jsOwner.containsKey("organization") && jsOwner.containsKey("collabSpace")) {
						// A collab space without an organization is also passed as user, with
						// organization left null.
						JsonObject jsCollabSpace = jsOwner.getJsonObject("collabSpace");
						user = jsCollabSpace.getString("collabSpaceID");

						JsonObjectBuilder joCS = Json.createObjectBuilder();
						// Add collab space
						joCS.add("collabSpaceID", user);
						if (jsCollabSpace.containsKey("collabSpaceTitle"))
							joCS.add("collabSpaceTitle", jsCollabSpace.getString("collabSpaceTitle"));

						jsOwner_.add("collabSpace", joCS);

						inheritWithCollabSpace = true;
					// Organization only
					} else if(jsOwner.containsKey("organization") && !jsOwner.containsKey("collabSpace")) {
						// An organization alone leaves user null, so DomainAccess gets only the
						// organization.
						JsonObject jsOrganization = jsOwner.getJsonObject("organization");
						organization = jsOrganization.getString("orgID");

						JsonObjectBuilder joOrganization = Json.createObjectBuilder();
						// Add organization (in case it needs to be added
						joOrganization.add("orgID", organization);
						if (jsOrganization.containsKey("orgTitle"))
							joOrganization.add("orgTitle", jsOrganization.getString("orgTitle"));

						jsOwner_.add("organization", joOrganization);

					// Organization with collab space
					} else if (jsOwner.containsKey("organization") && jsOwner.containsKey("collabSpace")) {
						// Organization
						JsonObject jsOrganization = jsOwner.getJsonObject("organization");
						// An organization with a collab space sends both, organization and user,
						// to DomainAccess.
						organization = jsOrganization.getString("orgID");

						JsonObjectBuilder joOrganization = Json.createObjectBuilder();
						// Add organization (in case it needs to be added
						joOrganization.add("orgID", organization);
						if (jsOrganization.containsKey("orgTitle"))
							joOrganization.add("orgTitle", jsOrganization.getString("orgTitle"));

						jsOwner_.add("organization", joOrganization);

						// Collab space
						JsonObject jsCollabSpace = jsOwner.getJsonObject("collabSpace");
						user = jsCollabSpace.getString("collabSpaceID");

						JsonObjectBuilder joCS = Json.createObjectBuilder();
						// Add collab space
						joCS.add("collabSpaceID", user);
						if (jsCollabSpace.containsKey("collabSpaceTitle"))
							joCS.add("collabSpaceTitle", jsCollabSpace.getString("collabSpaceTitle"));

						jsOwner_.add("collabSpace", joCS);

						inheritWithCollabSpace = true;
					// Business object
					} else if(jsOwner.containsKey("businessObject")) {
						// Another business object as owner switches to the business-object
						// overloads of DomainAccess.
						businessObject = jsOwner.getJsonObject("businessObject").getString("objectID");

						JsonObjectBuilder jsBusinessObject_ = Json.createObjectBuilder();
						// Add business object
						jsBusinessObject_.add("objectID", businessObject);
						jsOwner_.add("businessObject", jsBusinessObject_);

					// Group
					} else if (jsOwner.containsKey("group")) {
						// A group is known only by URI here; its name becomes user after the
						// lookup inside the try block.
						group = jsOwner.getJsonObject("group").getString("groupURI");
					} else {
						// Unknown case : ignore
						continue;
					}

					// add(String, JsonObjectBuilder) builds the owner at this point, so later
					// additions to jsOwner_ are not seen until it is added again.
					jsOwnership__.add("owner", jsOwner_);

					JsonObject jsLogicalAccess = jsObject_.getJsonObject("access");
					JsonObjectBuilder jsLogicalAccessId = Json.createObjectBuilder();
					// The logical access name is required and is passed to createObjectOwnership
					// on ADD.
					String logical = jsLogicalAccess.getString("logical");
					jsLogicalAccessId.add("logical", logical);

					jsOwnership__.add("access", jsLogicalAccessId);

					try {
						if (group != null) {
							// Retrieve the group by group URI
							StringList slSelect = new StringList();
							slSelect.add(SELECT_NAME);
							slSelect.add("attribute[Title].value");

							// The group is resolved from its URI to its object name and title. The
							// name then acts as the user for both ADD and REMOVE.
							BusinessObjectWithSelect bows = GroupProxyService.getGroupByURI(clientContext, group, slSelect);
				            user = bows.getSelectData(SELECT_NAME);
				            String title = bows.getSelectData("attribute[Title].value");

							JsonObjectBuilder jsGroup = Json.createObjectBuilder();
							// Add group
							jsGroup.add("groupURI", group);
							jsGroup.add("groupTitle", title);
							jsOwner_.add("group", jsGroup);

							// Re-adding replaces the owner built above, so the response includes
							// the group block.
							jsOwnership__.add("owner", jsOwner_);
						}

						// Only "ADD" and "REMOVE" act. Any other operation is still echoed, with
						// no change and no result.
						if ("ADD".equals(operation)) {
							if (businessObject == null) {
								// Add collab space check against visibility
								if (inheritWithCollabSpace) {
									// Compares the object's project maturity (read through
									// "branch." for "cid:" IDs) with the maturity of the collab
									// space role.
									String projectMaturity = selectFromBus(clientContext, objectID, (objectID.startsWith("cid:") ? "branch." : "") + SELECT_PROJECT_MATURITY, EMPTY_STRING);
									// print role is used because the collab space name is a role
									// name; the empty separator returns the bare value.
									String maturity = selectFromAdm(clientContext, user, SELECT_MATURITY, EMPTY_STRING);
									
									// Reject collab spaces with broader visibility than the object's
									if (maturity.isEmpty() || maturity.compareTo(projectMaturity) > 0)
										throw new Exception(MSG_MATURITY_VIOLATION);
								}
								// Organization or user may be null depending on the owner kind
								// above; the comment is passed as the qualifier.
								DomainAccess.createObjectOwnership(clientContext, objectID, organization, user, logical, comment, true);
							} else {
								// First remove ownership
								boolean hasOwnership = DomainAccess.hasObjectOwnership(clientContext, objectID, businessObject, comment);
								if (hasOwnership)
									DomainAccess.deleteObjectOwnership(clientContext, objectID, businessObject, comment);

								// Then add ownership
								DomainAccess.createObjectOwnership(clientContext, objectID, businessObject, comment, true);
							}
						} else if ("REMOVE".equals(operation)) {
							// REMOVE uses the same owner values as ADD but does no maturity check.
							if (businessObject == null)
								DomainAccess.deleteObjectOwnership(clientContext, objectID, organization, user, comment);
							else
								DomainAccess.deleteObjectOwnership(clientContext, objectID, businessObject, comment);
						}
					} catch (Exception e) {
						// A failure marks only this entry with a "result" error and clears the
						// global flag. Later entries and objects are still processed.
						jsOwnership__.add("result", analyzeException(new MatrixException(e)));

						success = false;
					}

					jsOwnership_.add(jsOwnership__);
				}
			}

			jsBusinessObject.add("ownership", jsOwnership_);

			jsOwnershipVector_.add(jsBusinessObject);
		}

		// Prepare result
		jsRoot.add("success",  success);
		// The reply is always HTTP 200; success is false if any single operation failed.
		jsRoot.add("ownershipVector",  jsOwnershipVector_);

		// The context is shut down here once every object has been processed.
		try {
			clientContext.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		// Return response
		return Response.ok(jsRoot.build().toString()).build();
	}

	/**
	 * Endpoint POST /ownership/checkaccess: reports, for each object and physical access name,
	 * whether the current context holds that access. It passes true to getAuthenticatedContext,
	 * unlike the other endpoints.
	 */
	@POST
	@Produces( { "application/ds-json",JSON_MIME_TYPE} )
	@Path("/checkaccess")
	public Response checkAccess(@Context HttpServletRequest request) {
		// Get authenticated context from request
		matrix.db.Context clientContext = null;

		try {
			clientContext = getAuthenticatedContext(request, true);
		} catch (Exception e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING, MSG_EXCEPTION, e.toString());
		}

		if (clientContext == null) {
			// Not authenticated
			Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		JsonObject jsInputs = null;
		// Prepare result array
		JsonObjectBuilder jsRoot = Json.createObjectBuilder();

		try {
			InputStream json = request.getInputStream();
			jsInputs = Json.createReader(json).readObject();
		} catch (Exception e) {
			try {
				clientContext.shutdown();
			} catch (MatrixException e1) {
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e1);
			}
			return Response.serverError().entity(e.toString()).build();
		}

		// Parallel error flag
		boolean success = true;

		// JSON ownership vector
		JsonArray jsBoAccessRights = jsInputs.getJsonArray("boAccessRights");
		// Input is {"boAccessRights":[{"objectID","accessRight":[{"access":{"physical"}}]}]}. Each
		// answer entry adds "right", plus "error" when false.
		Iterator<?> iterator = jsBoAccessRights.iterator();
		JsonArrayBuilder jsBoAccessRights_ = Json.createArrayBuilder();

		while (iterator.hasNext()) {
			JsonValue jsValue = (JsonValue) iterator.next();

			JsonObjectBuilder jsBoAccessRight = Json.createObjectBuilder();

			try {
				JsonObject jsBoAccessRight_ = (JsonObject) jsValue;
				// Everything per object is inside one try block, so any failure, including
				// getPotentialError's MatrixException, ends the whole request.
				String objectID = jsBoAccessRight_.getString("objectID");
				jsBoAccessRight.add("objectID", objectID);

				// Retrieve potential error
				JsonObject jsPotentialError = getPotentialError(clientContext, objectID).build();

				JsonArray jsAccessRight = jsBoAccessRight_.getJsonArray("accessRight");
				Iterator<?> iterator_ = jsAccessRight.iterator();
				JsonArrayBuilder jsAccessRight_ = Json.createArrayBuilder();

				while (iterator_.hasNext()) {

					JsonValue jsValue_ = (JsonValue) iterator_.next();

					JsonObjectBuilder jsAccessRight__ = Json.createObjectBuilder();

					// Each accessRight element must be an object carrying an "access" object with
					// a string "physical".
					JsonObject jsAccess = jsValue_.asJsonObject().getJsonObject("access");

					JsonObjectBuilder jsPhysical = Json.createObjectBuilder();
					String physical = jsAccess.getString("physical");
					jsPhysical.add("physical", physical);

					jsAccessRight__.add("access", jsPhysical);

					// The name is placed inside access[...] below, so a bracket in it throws. That
					// throw is caught below and stops the request with success false.
					if (physical.indexOf('[') != -1 || physical.indexOf(']') != -1)
						throw new IllegalArgumentException("Invalid access name: " + physical);

					// For example, "cid:..." with physical "read" selects
					// "branch.current.access[read]". A database ID selects "current.access[read]".
					String rightName = (objectID.startsWith("cid:") ? "branch." : "") + "current.access[" + physical + "]";
					// Boolean.parseBoolean is true only for "true" in any letter case; any other
					// dump output counts as no right.
					boolean hasRight = Boolean.parseBoolean(MqlUtil.mqlCommand(clientContext, "print bus $1 select $2 dump", new String[] {objectID, rightName}));

					jsAccessRight__.add("right", hasRight);

					if (!hasRight) {
						// The same precomputed explanation is attached to every denied access of
						// this object.
						jsAccessRight__.add("error", jsPotentialError);
					}

					jsAccessRight_.add(jsAccessRight__);
				}

				jsBoAccessRight.add("accessRight", jsAccessRight_);

			} catch (Exception e) { // In case of any error
				// Log exception
				Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);

				// The first failure adds one top-level error and stops the loop. Because success
				// is false, boAccessRights is then omitted entirely.
				jsRoot.add("error", analyzeException(e));

				success = false;
				break;
			}

			// Add result
			jsBoAccessRights_.add(jsBoAccessRight);
		}

		// Prepare result
		jsRoot.add("success",  success);
		if (success)
			jsRoot.add("boAccessRights",  jsBoAccessRights_);

		try {
			clientContext.shutdown();
		} catch (MatrixException e) {
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, e);
		}

		// Return response
		return Response.ok(jsRoot.build().toString()).build();
	}

	/**
	 * Returns potential error when retrieving object check access
	 * @param clientContext
	 * @param objectId
	 * @return JsonObjectBuilder
	 * @throws MatrixException
	 */
	private JsonObjectBuilder getPotentialError(matrix.db.Context clientContext, String objectId) throws MatrixException {

		// Builds a likely reason for a denied access by comparing the context with the object's
		// owner, organization and project.
		String select_owner = SELECT_OWNER;
		String select_organization = SELECT_ORG;
		String select_project = SELECT_PRJ;
		// Objects addressed by "cid:" are read through their branch, so each selectable gets the
		// "branch." prefix.
		if (objectId.startsWith("cid:")) {
			select_owner = "branch." + SELECT_OWNER;
			select_organization = "branch." + SELECT_ORG;
			select_project = "branch." + SELECT_PRJ;
		}

		// The pipe is only the dump separator; each selectable returns a single value.
		String bo_owner = selectFromBus(clientContext, objectId, select_owner, PIPE);
		String bo_organization = selectFromBus(clientContext, objectId, select_organization, PIPE);
		String bo_project = selectFromBus(clientContext, objectId, select_project, PIPE);

		JsonObjectBuilder jsPotentialError = Json.createObjectBuilder();

		// These defaults remain when both checks pass, so a denial with matching credentials
		// reports code 0000000.
		String code = "0000000";
		String message = "Unexpected error";

		// Reconstruct context
		// 1. checking ctx.person == owner
		if (!clientContext.getUser().equals(bo_owner)) {
			code = "1501601";
			message = "Current user does not match object owner";
		}

		// 2. checking ctx.role == right organization/right project with right person
		if (!clientContext.getRole().endsWith(DOT + bo_organization + DOT + bo_project)) {
			// If both checks fail, code 1501602 joins both messages with a dash; a role mismatch
			// alone gives 1501603.
			if (message.equals("Current user does not match object owner")) {
				code = "1501602";
				message = message + "-Current credentials does not match object ownership";
			} else {
				code = "1501603";
				message = "Current credentials does not match object ownership";
			}
		}

		jsPotentialError.add("code",  code);
		jsPotentialError.add("message",  message);

		return jsPotentialError;
	}

	/**
	 * Converts an exception into {code, message} by recognizing two message layouts. Anything else
	 * stays at code 0000000 with "Unexpected error".
	 */
	private JsonObjectBuilder analyzeException(Throwable e) {
		JsonObjectBuilder error = Json.createObjectBuilder();
		String code = "0000000";
		String message = "Unexpected error";

		// A null message is treated as empty, so it falls through to the defaults.
		String exceptionMessage = e.getMessage();
		if (exceptionMessage == null)
			exceptionMessage = EMPTY_STRING;
		// First layout is "... Message:<text> Severity:<s> ErrorCode:<code>"; 9, 10 and 11 are the
		// lengths of the three markers. For example, "x Message:Denied Severity:2 ErrorCode:42"
		// gives message "Denied" and code "42".
		int posMessage = exceptionMessage.indexOf(" Message:");
		if (posMessage != -1) {
			// Each marker is searched only after the previous one, and all three must be present;
			// otherwise the defaults stay.
			int posSeverity = exceptionMessage.indexOf(" Severity:", (posMessage + 9));
			if (posSeverity != -1) {
				int posErrorCode = exceptionMessage.indexOf(" ErrorCode:", (posSeverity + 10));
				if (posErrorCode != -1) {
					// Error code
					code = exceptionMessage.substring(posErrorCode + 11);
					// Message
					message = exceptionMessage.substring(posMessage + 9, posSeverity);
				}
			}
		} else if (exceptionMessage.indexOf("Error: #") != -1) {
			// Extract error code and message from message
			try {
				// Second layout is "Error: #<code>: <text>"; 8 is the length of "Error: #".
				// MSG_MATURITY_VIOLATION yields code "1501600" and message "objects cannot be
				// added to a Collab Space that has broader visibility than theirs".
				int posError = 0;
				// Split into line
				StringList slMessages = FrameworkUtil.splitString(exceptionMessage, "\n");
				// Take last message as a reference
				if (!slMessages.isEmpty()) {
					// Only the last line is parsed, so the marker must appear on the final line of
					// a multi-line message.
					String lastMessage = (String) slMessages.lastElement();
					posError = lastMessage.indexOf("Error: #");
					if (posError != -1) {
						int posColon = lastMessage.indexOf(": ", posError + 8);
						if (posColon != -1) {
							code = lastMessage.substring(posError + 8, posColon);
							message = lastMessage.substring(posColon + 2);
						}
					}
				}
			} catch (Exception ee) { }
		}

		// Only errors left on the default code are logged, with stack trace; recognized codes go
		// to the client silently.
		if (code.equals("0000000"))
			Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, MSG_UNEXPECTED, e);

		error.add("code",  code);
		error.add("message",  message);

		return error;
	}
}
