/*
 * Serves two JSON POST endpoints under /sharing that read or change who each listed object is
 * shared with. Both go through implementSharing, which authenticates the request, checks a product
 * license, validates the payload with buildPayloadObject and validateInput, and then dispatches to
 * implementGetSharing or implementSetSharing. The get path reads each object's access summary and
 * sorts every entry into users, collab spaces or user groups, with external access labels. The set
 * path applies each entry through the inner Sharing class inside one transaction that commits or
 * aborts as a whole. The field _useObjectReference is reset by each endpoint and may be switched
 * on during validation, so validation must run before the get or set code reads it.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.enovia.e6wv2.foundation.db.ContextUtil;
import com.lanvebex.enovia.e6wv2.foundation.jaxb.CSRFToken;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObjectWithSelect;
import matrix.util.LicenseUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/sharing")
public class SharingCAAWebServices extends RestService
{
	private static final XLogger _log = XLoggerFactory.getXLogger("LifecycleCAAWebservices");
	/**
	 * Prefix passed with an error code to CAAWebServicesUtil.getErrorMessage to look up the
	 * message text for that code.
	 */
	private static final String NLS_KEY_BASE = "lifecycle.CAASharing.error.";
	
	// JSON keys
	private static final String _DATA			= "data";
	private static final String _IDENTIFIER		= "identifier";
	private static final String _COLLABSPACEID	= "collabSpaceID";
	private static final String _ORGID			= "orgID";
	private static final String _USERGROUPID	= "userGroupID";
	private static final String _SHARINGS		= "sharings";
	private static final String _USERGROUPS		= "userGroups";
	private static final String _USERS			= "users";
	private static final String _ACCESS			= "access";
	private static final String _USERID			= "userID";
	private static final String _COLLABSPACES	= "collabSpaces";
	private static final String _OBJECTID		= "objectID";
	/**
	 * buildPayloadObject checks only the payload's top-level keys against these sets: a set
	 * request accepts any of these eight keys, a get request only data and objectID. Keys inside
	 * each data item are checked separately in validateInput.
	 */
	private static final String KEYS_SET[] = { _DATA, _SHARINGS, _USERGROUPS, _USERS, _ACCESS, _USERID, _COLLABSPACES, _OBJECTID };
	private static final String KEYS_GET[] = { _DATA, _OBJECTID };
	private static final Set<String> keysGet = new HashSet<String>(Arrays.asList(KEYS_GET));
    private static final Set<String> keysSet = new HashSet<String>(Arrays.asList(KEYS_SET));
	/**
	 * Per-instance flag that selects which item key holds the object id: false means objectID,
	 * true means identifier. validateInput sets it to true when any data item carries identifier,
	 * and from then on it applies to every item of that request.
	 */
	boolean _useObjectReference = false;

    /**
     * Marks client input errors; implementSharing turns these into 400 responses, while any other
     * exception becomes a 500.
     */
    class SharingCAABadRequestException extends Exception
    {
        public SharingCAABadRequestException(String aMsg)
        {
            super(aMsg);
        }
    }
    
	@POST @Consumes({"application/json", "application/ds-json"}) @Produces({"application/json", "application/ds-json"}) @Path("/getSharing")
	/**
	 * Returns the sharings for the list of objects in input
	 * payload is a JSON string with the array of objects 
	 */
	public Response getSharing(@Context HttpServletRequest request, String payload) throws Exception
	{
		// Reset before validation so that a value left by an earlier call on this instance does
		// not carry over into this request.
		_useObjectReference = false;
		return implementSharing(request, payload, false);
	}

	@POST @Consumes({"application/json", "application/ds-json"}) @Produces({"application/json", "application/ds-json"}) @Path("/setSharing")
	/**
	 * Sets the sharings for the list of objects in input
	 * payload is a JSON string with the array of objects and their sharings 
	 */
	public Response setSharing(@Context HttpServletRequest request, String payload) throws Exception
	{
		_useObjectReference = false;
		return implementSharing(request, payload, true);
	}

	private Response implementSharing(HttpServletRequest request, String payload, boolean isSet) throws Exception
	{
		matrix.db.Context context = null;
		// getContext returns null both when authentication fails and when CSRF validation fails,
		// so both cases produce the same 401 response.
		context = getContext(request);
		if (context == null)
			return buildErrorResponse(Response.Status.UNAUTHORIZED, "Unauthorized or forbidden");
		else
		{
			// validateProducts returns one result per requested product name; only the first, and
			// only, entry is compared with the string "true".
			if (!LicenseUtil.validateProducts(context, new String[] { "CSV" })[0].equals("true"))
			{
				return buildErrorResponse(Response.Status.UNAUTHORIZED, "CSV license is required for this API");
			}
		}

		JSONObject jsonInputObject = null;
		try
		{
			// buildPayloadObject always returns an object. Failure is signalled only by an added
			// "errorReport" key, and the top-level key check keeps a client from sending that key
			// itself.
			jsonInputObject = buildPayloadObject(context, payload, isSet); 
			if (jsonInputObject.contains("errorReport"))
				return CAAWebServicesUtil.buildErrorReturnResponse(jsonInputObject);
			
			String resp= "";
			if (isSet)
			{
				// Opens a write transaction so that the ownership changes for all objects in the
				// payload commit together. A false result from commitWithCheck is turned into an
				// exception, which the generic catch below handles by aborting.
				context.start(true);
				resp = implementSetSharing(context, payload);
				if ( !context.commitWithCheck() )
					throw new Exception("Commit failed");
			}
			else
				resp = implementGetSharing(context, payload); 
			
			return Response.ok(resp).build();
		}
        catch (final SharingCAABadRequestException badException)
        {
    		// The get path never opens a transaction, so this check limits the abort to the set
    		// path.
    		if (context.isTransactionActive())
    		{
    			context.abort();
    		}
            return buildErrorResponse(Response.Status.BAD_REQUEST, badException.getMessage());
        }
		catch(Exception e)
		{
			e.printStackTrace();
    		if (context.isTransactionActive())
    		{
    			context.abort();
    		}
	    	return buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        finally
        {
        	// Runs on every outcome, after the success response and after both error responses.
        	context.shutdown();
        }
	}
	
	/**
	 * Builds the body {"errorCode": "1", "errorMessage": ...}. Backslashes are doubled before
	 * quotes are escaped, so the added backslashes are not doubled again: a"b becomes a\"b. A null
	 * message is written as the text null inside the quotes.
	 */
	Response buildErrorResponse(Response.Status aERROR, String aMsg)
	{
        // escape the message so it cannot break out of the JSON string
        String safeMsg = (aMsg == null) ? null : aMsg.replace("\\", "\\\\").replace("\"", "\\\"");
        String errorReport = "{ \"errorCode\": \"1\", \"errorMessage\": \"" + safeMsg + "\" }";
        Response.ResponseBuilder builderError = Response.status(aERROR).entity(errorReport);
        return builderError.build();
	}
	
	/**
	 * Produces
	 * {"results":[{"objectID":id,"sharings":{"users":[],"collabSpaces":[],"userGroups":[]}}]} with
	 * one result per data item, in input order. The id is always written under objectID, even when
	 * it was read from identifier.
	 */
	private String implementGetSharing(matrix.db.Context context, String payload) throws Exception
	{
		JSONObject output = new JSONObject();
		JSONArray results = new JSONArray();
		output.put("results", results);
		JSONObject inputObj = new JSONObject(payload);
		JSONArray dataArray = inputObj.getJSONArray(_DATA);
		int dataLength = dataArray.length();
		for (int i = 0 ; i < dataLength ; ++i)
		{
			JSONObject dataItem = dataArray.getJSONObject(i);
			String id;
			if (_useObjectReference)
				id = dataItem.getString(_IDENTIFIER);
			else
				id = dataItem.getString(_OBJECTID);
			
			JSONObject sharingItem = new JSONObject();
			JSONObject sharingsObj = new JSONObject();
			JSONArray usersArray = new JSONArray();
			JSONArray collabArray = new JSONArray();
			JSONArray userGroupsArray = new JSONArray();
			
			results.put(sharingItem);
			sharingItem.put(_OBJECTID, id);
			sharingItem.put(_SHARINGS, sharingsObj);
			sharingsObj.put(_USERS, usersArray);
			sharingsObj.put(_COLLABSPACES, collabArray);
			sharingsObj.put(_USERGROUPS, userGroupsArray);

			DomainObject domainObject = new DomainObject(id);
			// Each map holds one access entry, from which name, org, project, access and comment
			// are read below.
			MapList list = DomainAccess.getAccessSummaryList(context, domainObject.getId());
			for (Iterator iterator = list.iterator(); iterator.hasNext();)
			{
				Map map = (Map) iterator.next();
				String comments = (String)map.get("comment");
				// Entries whose comment is "Primary" are left out, so only the other access
				// entries are reported.
				if (comments != null && comments.equals("Primary"))
				{
					continue;
				}
				
				String name = (String)map.get("name");
				String org = (String)map.get("org");
				String project = (String)map.get("project");
				String access = (String)map.get("access");
					
				String userID;
				// Entries are classified in this order. A name ending in _PRJ is a user, reported
				// without the suffix, so "abc_PRJ" becomes "abc". Otherwise, non-empty org and
				// project make a collab space keyed by project. Otherwise, a non-empty name is
				// tried as a user group and then as a collab space. An entry with an empty name
				// and no org/project pair is skipped.
				if (name != null && (!name.isEmpty()) && name.endsWith("_PRJ"))
				{
					userID = name.substring(0, name.length() - "_PRJ".length());
					JSONObject userItem = new JSONObject();
					userItem.put(_USERID, userID);
					userItem.put(_ACCESS, getAccessExternalName(access));
					usersArray.put(userItem);
				}
				else
				{
					if ( (org != null) && (!org.isEmpty()) && (project != null) && (!project.isEmpty()))
					{
						JSONObject collabItem = new JSONObject();
						collabItem.put(_COLLABSPACEID, project);
						collabItem.put(_ORGID, org);
						collabItem.put(_ACCESS, getAccessExternalName(access));
						collabArray.put(collabItem);
					}
					else
					{
						if ( (name != null) && (!name.isEmpty()) )
						{ //could be a group
							JSONObject groupItem = null;
							try
							{
								// Any failure of the group lookup is swallowed, and so is a null
								// group URI; in both cases the entry falls through to the collab
								// space handling below.
								String groupID = getGroupInfosFromName(context, name)[0];
								if (groupID != null)
								{
									groupItem = new JSONObject();
									groupItem.put(_USERGROUPID, groupID);
									groupItem.put(_ACCESS, getAccessExternalName(access));
									userGroupsArray.put(groupItem);
								}
							}
							catch(Exception e)
							{
							}
							// A recognised group must not also be reported as a collab space.
							if (groupItem != null)
								continue;
							
							//otherwise it should be a collab space
							if ((org != null) && ( ! org.isEmpty()))
							{
								JSONObject collabItem = new JSONObject();
								collabItem.put(_COLLABSPACEID, name);
								collabItem.put(_ORGID, org);
								collabItem.put(_ACCESS, getAccessExternalName(access));
								collabArray.put(collabItem);
							}
							else
								throw new Exception("Organization is missing in access for collab space " + name);
						}
					}
				}
			}
		}
		return output.toString();
	}
	
	/**
	 * Queries Group Proxy business objects with this name at any revision and dumps them
	 * comma-separated. One match yields the three identifying columns plus the two selected
	 * attributes, five fields in all, and the method returns [Group URI, Title]. No match, several
	 * matches or a comma inside a value gives a different field count and therefore [null, null].
	 * The caller uses only the first element.
	 */
	private String[] getGroupInfosFromName(matrix.db.Context context, String name) throws Exception
	{
		String cmd = "temp query bus $1 $2 $3 select $4 $5 dump";
        String res = MqlUtil.mqlCommand(context, cmd, "Group Proxy", name, "-", "attribute[Group URI]", "attribute[Title]");
        String[] results = res.split(",");
        if (results.length == 5)
        	return new String[] {results[3], results[4]};
        else
        	return new String[] {null, null};
	}
	
	/**
	 * Inverse of Sharing.getAccessInternalName. An access name outside this list throws a plain
	 * Exception, so a whole get request fails with a 500.
	 */
	private String getAccessExternalName(String internalName) throws Exception
	{
		if ( internalName.equals("None"))
			return "None";
		else
		if ( internalName.equals("Reader") )
			return "Can Read";
		else
		if ( internalName.equals("Author") )
			return "Can Edit";
		else
		if ( internalName.equals("Viewer") )
			return "Can View";
		else
		if ( internalName.equals("Owner") )
			return "Can Manage";
		else
		if ( internalName.equals("CanAddRemoveAttachments") )
			return "Can Add / Remove Attachments";
		else
		if ( internalName.equals("Leader") )
			return "Leader";
		else
		if ( internalName.equals("Project Lead") )
			return "Project Lead";
		else
		if ( internalName.equals("Project Member") )
			return "Project Member";
		else
		{
			throw new Exception("Unknown access: " + internalName);
		}
	}

	/**
	 * Binds one object id to the request context. Each add method grants the given access on that
	 * object, or removes the entry when the access is "None". The calls run inside the transaction
	 * opened by implementSharing.
	 */
	class Sharing 
	{
		String physicalid = "";
		matrix.db.Context context = null;
		
		public Sharing(matrix.db.Context context, String id)
		{
			physicalid = id;
			this.context = context;
		}
		
		public void addUser(String userID, String sharingAccess) throws Exception
		{
			if (userID.isEmpty())
				throw new SharingCAABadRequestException("userID is missing in input for " + physicalid);
			// Users are stored as a project named after the user plus _PRJ, the same suffix that
			// implementGetSharing strips when reading.
			String project = userID + "_PRJ";
			// "None" is tested on the external name before mapping, and it deletes the ownership
			// instead of granting it.
			if (sharingAccess.equals("None"))
				DomainAccess.deleteObjectOwnership(context, physicalid, null/*organization*/, project, "-");
			else
				DomainAccess.createObjectOwnership(context, physicalid, null/*organization*/, project, getAccessInternalName(sharingAccess), "-", true);
		}
		
		public void addCollabSpaceOrg(String project, String organisation, String sharingAccess) throws Exception
		{
			if ( project.isEmpty() )
				throw new SharingCAABadRequestException("collabSpaceID is missing in input for " + physicalid);
			if ( organisation.isEmpty() )
				throw new SharingCAABadRequestException("orgID is missing in input for " + physicalid);

			if (sharingAccess.equals("None"))
				DomainAccess.deleteObjectOwnership(context, physicalid, organisation, project, "-");
			else
			{
				// Reads the object's project maturity and the target role's maturity as strings.
				// The grant is refused when the role has no maturity or when its value sorts after
				// the object's in String order; for example, role "B" against object "A" compares
				// positive and is refused. This error is a plain Exception, so it yields a 500,
				// not a 400.
				String getMaturityObjCmd = "print bus $1 select $2 dump $3";
				String maturityObj = MqlUtil.mqlCommand(context, getMaturityObjCmd, physicalid, "project.maturity", "");
				
				String getMaturityRoleCmd = "print role $1 select $2 dump $3";
				String maturityRole = MqlUtil.mqlCommand(context, getMaturityRoleCmd, project, "maturity", "");
				if (maturityRole.isEmpty() || (maturityRole.compareTo(maturityObj) > 0))
				{
					throw new Exception("Error: #1501600: objects cannot be added to a Collab Space that has broader visibility than theirs");
				}

				DomainAccess.createObjectOwnership(context, physicalid, organisation, project, getAccessInternalName(sharingAccess), "-", true);
			}
		}
		
		public void addUserGroup(String groupID, String sharingAccess) throws Exception
		{
			if (groupID.isEmpty())
				throw new SharingCAABadRequestException("userGroupID is missing in input for " + physicalid);
			String groupName = null;
			StringList slRequested = new StringList();
			slRequested.add("name");
			BusinessObjectWithSelect bows = null;
			try
			{
				// GroupProxyService is loaded by reflection, and getGroupByURI is invoked with a
				// null receiver, so it must be static. Any failure, including a missing class or a
				// null result that fails at getSelectData, is reported as an invalid group id with
				// status 400.
				Class clazz = Class.forName("com.lanvebex.i3dx.pno.group.GroupProxyService");
				java.lang.reflect.Method meth = clazz.getMethod("getGroupByURI", new Class[]{matrix.db.Context.class, String.class, StringList.class});
				bows = (BusinessObjectWithSelect) meth.invoke(null, context, groupID, slRequested); 
				groupName = bows.getSelectData("name");
			}
			catch (Exception e)
			{
				throw new SharingCAABadRequestException("Invalid User Group ID: " + groupID);
			}
			
			// Both removal and grant use the group name resolved from the URI, not the URI itself.
			if (sharingAccess.equals("None"))
				DomainAccess.deleteObjectOwnership(context, physicalid, null/*organization*/, groupName, "-");
			else
			{
				DomainAccess.createObjectOwnership(context, physicalid, null/*organization*/, groupName, getAccessInternalName(sharingAccess), "-", true);
			}
		}
		
		/**
		 * An unknown label raises the bad-request exception, so a set request with an invalid
		 * access gets a 400, unlike the 500 thrown by the read-side mapping.
		 */
		private String getAccessInternalName(String externalName) throws Exception
		{
			if (externalName.equals("None"))
				return "None";
			else
			if (externalName.equals("Can Read"))
				return "Reader";
			else
			if (externalName.equals("Can Edit"))
				return "Author";
			else
			if (externalName.equals("Can View"))
				return "Viewer";
			else
			if (externalName.equals("Can Manage"))
				return "Owner";
			else
			if (externalName.equals("Can Add / Remove Attachments"))
				return "CanAddRemoveAttachments";
			else
			if (externalName.equals("Leader"))
				return "Leader";
			else
			if (externalName.equals("Project Lead"))
				return "Project Lead";
			else
			if (externalName.equals("Project Member"))
				return "Project Member";
			else
			{
				throw new SharingCAABadRequestException("Invalid access: " + externalName);
			}
		}
	}
	
	/**
	 * For each object, user groups are processed first, then users, then collab spaces. The first
	 * failing entry throws out of the loop, and the caller aborts the transaction, so earlier
	 * changes in the same request are not committed. getJSONArray expects all three arrays, which
	 * validateInput has already required for set requests.
	 */
	private String implementSetSharing(matrix.db.Context context, String payload) throws Exception
	{
		JSONObject inputObj = new JSONObject(payload);
		JSONArray dataArray = inputObj.getJSONArray(_DATA);
		int dataLength = dataArray.length();
		for (int i = 0 ; i < dataLength ; ++i)
		{
			JSONObject dataItem = dataArray.getJSONObject(i);
			String id;
			if (_useObjectReference)
				id = dataItem.getString(_IDENTIFIER);
			else
				id = dataItem.getString(_OBJECTID);
			Sharing sharingItem = new Sharing(context, id);
			JSONObject sharingsObj = dataItem.getJSONObject(_SHARINGS);
			JSONArray userGroups = sharingsObj.getJSONArray(_USERGROUPS);
			JSONArray usersArray = sharingsObj.getJSONArray(_USERS);
			JSONArray collabArray = sharingsObj.getJSONArray(_COLLABSPACES);

			for (int j = 0 ; j < userGroups.length() ; ++j)
			{
				JSONObject inputUserGroup = userGroups.getJSONObject(j);
				String sharingAccess = inputUserGroup.getString(_ACCESS);
				sharingItem.addUserGroup(inputUserGroup.getString(_USERGROUPID), sharingAccess);
			}
			for (int j = 0 ; j < usersArray.length() ; ++j)
			{
				JSONObject inputUser = usersArray.getJSONObject(j);
				String sharingAccess = inputUser.getString(_ACCESS);
				sharingItem.addUser(inputUser.getString(_USERID), sharingAccess);
			}
			for (int j = 0 ; j < collabArray.length() ; ++j)
			{
				JSONObject inputCollab = collabArray.getJSONObject(j);
				String sharingAccess = inputCollab.getString(_ACCESS);
				sharingItem.addCollabSpaceOrg(inputCollab.getString(_COLLABSPACEID), inputCollab.getString(_ORGID), sharingAccess);
			}
		}
		// Fixed success body returned once every entry of every object has been applied.
		return "{\"errorCode\":\"0\",\"errorMessage\":\"Success\"}";
	}

	/**
	 * Authenticates the request. Outside ODT it also validates the ENO_CSRF_TOKEN header against
	 * the context. Any exception from either step makes the method return null.
	 */
	private matrix.db.Context getContext(HttpServletRequest request)
	{
        matrix.db.Context context = null;
		try
		{
			context = getAuthenticatedContext(request, true);
			
			if (LifecycleServices.isODT() == false)
			{
				CSRFToken csrfToken = new CSRFToken();
				csrfToken.setName("ENO_CSRF_TOKEN");
				csrfToken.setValue(request.getHeader("ENO_CSRF_TOKEN"));
				ContextUtil.validateCSRFKey(context, request, csrfToken);
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return context;
	}
	
	/**
	 * Parses and validates the payload.
	 * 
	 * @param context
	 *            user's context
	 * @param inputData
	 *            JSON payload
	 * @param isSet
	 *            true for a set request, false for a get request
	 * @return the parsed JSON, or a JSON holding an errorReport when the payload is invalid.
	 * @throws MatrixException
	 */
	private JSONObject buildPayloadObject(matrix.db.Context context, String inputData, boolean isSet) throws MatrixException
	{
		_log.entry(inputData);
		JSONObject object = null;
        JSONArray errors = new JSONArray();
		
		try
		{
			String errorStatus = "LCOK"; // Valid return call
			object = new JSONObject(inputData);
			// validate the payload contains only valid ingredients
			Iterator<?> it = object.keys();

			while (it.hasNext())
			{
				String _key = (String) it.next();
				// The scan stops at the first top-level key that is not allowed for this request
				// kind, and LCERROR400001 is reported.
				if ((isSet && (!keysSet.contains(_key))) || ((!isSet && (!keysGet.contains(_key)))))
				{
					errorStatus = "LCERROR400001";
					break;
				}
			}
			
			if (errorStatus.equals("LCOK"))
			{
				// validateInput returns LCOK, an error code, or the message of an exception it
				// caught.
				errorStatus = validateInput(context, object, isSet);
				if (errorStatus.equals("LCOK"))
				{
					return(object);
				}
			}
			// Here the validation helper is expected to have stored a map from error code to a
			// list of offending ids under "errorReport". Each code with ids becomes one error
			// entry, and codes with empty lists are skipped. An empty list for LCERROR400008 marks
			// the error type as Not Found.
			if (errorStatus.equals("LCERROR"))
			{
				HashMap<String,ArrayList<String>> errs = (HashMap<String,ArrayList<String>>)object.get("errorReport");
		
				String errorType = "Bad Request";
				Set<String> keys = errs.keySet();
				for(String key: keys)
				{
					JSONObject err = new JSONObject();
					ArrayList<String> val = errs.get(key);
					
					if (val.size() < 1) {
						if (key == "LCERROR400008") {
							errorType = "Not Found";
						}
						continue;
					}
					err.put("errorCode", key);
					err.put("errorMessage", CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, key));
					err.put("id", val);
					errors.put(err);
				} // for keys
				object.put("errorType", errorType);
			} // errorStatus = LCERROR
			//methode validateInput returns error code. That is why that error branch is addded LCERROR400001
			else
			{
				String errorKey = "LCERROR400001";
				JSONObject err = new JSONObject();
				String errorMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorKey);
				err.put("errorCode", errorKey);
				err.put("errorMessage", errorMessage);
				errors.put(err);
				object.put("errorType", "Bad Request");
			}	
		}
		catch (FrameworkException mxException)
		{
			_log.catching(mxException);
			String errorStatus = "LCERROR500002";
			object = new JSONObject();
			JSONObject err = new JSONObject();
			String errorType = "Internal";
			String errorMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorStatus) + " " + mxException.getMessage();
			if( mxException.getMessage().contains("4000036")){
				errorStatus = "LCERROR404000";
				errorType = "Not Found";
				errorMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorStatus) + " " + mxException.getMessage();
			}
			
			err.put("errorCode", errorStatus);
			err.put("errorMessage", errorMessage);
			errors.put(err);
			object.put("errorType", errorType);
		}
		catch (Exception e)
		{
			_log.catching(e);
			object = new JSONObject();
			JSONObject err = new JSONObject();
			String errorStatus = "LCERROR400001";
			String errorMessage = CAAWebServicesUtil.getErrorMessage(context, NLS_KEY_BASE, errorStatus);
			err.put("errorCode", errorStatus);
			err.put("errorMessage", errorMessage);
			errors.put(err);
			object.put("errorType", "Bad Request");
		}

		// Every failure path reaches this point; only the success path returned earlier, without
		// an errorReport.
		object.put("errorReport", errors);
		_log.exit(object);
		return object;
	}

	/**
	 * Returns an error code as soon as one item is invalid. A failing getString or getJSONObject,
	 * or the empty-sharings check, is caught and its message returned. When all items pass, the
	 * result comes from CAAWebServicesUtil.validateInputTypesFromIDs over the collected ids.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private String validateInput(matrix.db.Context context, JSONObject inputData, boolean isSet) throws Exception
	{
		_log.entry(inputData);
		JSONArray data = null;
		try
		{
			// A missing or non-array data key returns LCERROR400002.
			data = inputData.getJSONArray("data");
		}
		catch (Exception e)
		{
			return "LCERROR400002";
		}

		List<String> objectIDList = new ArrayList<String>();
		try
		{
			for (int i = 0 ; i < data.length() ; ++i)
			{
				JSONObject jsonObj = data.getJSONObject(i);
				boolean idInData = false;
				String objectID = null;

				// objectID is read only while identifier mode is off. An identifier key turns that
				// mode on and also records it in inputData for the later type check. At item
				// level, set requests also accept sharings, users, collabSpaces and userGroups,
				// while source, type and relativePath are accepted for both request kinds. Any
				// other key returns LCERROR400001.
				Iterator<String> it = jsonObj.keys();
				while (it.hasNext())
				{
					String currentKey = it.next();
					if (currentKey.equals("objectID"))
					{
						if (_useObjectReference == false)
						{
							objectID = jsonObj.getString("objectID");
							idInData = true;
						}
					}
					else if (  currentKey.equals("identifier"))
					{
						objectID = jsonObj.getString("identifier");
						_useObjectReference = true;
						inputData.put("_useObjectReference", _useObjectReference);
						idInData = true;
					}
					else if (    (!isSet || !currentKey.equals("sharings"))
							&& (!isSet || !currentKey.equals("users"))
							&& (!isSet || !currentKey.equals("collabSpaces"))
							&& (!isSet || !currentKey.equals("userGroups"))
							&& !currentKey.equals("source")
							&& !currentKey.equals("type")
							&& !currentKey.equals("relativePath")
							)
					{
						return "LCERROR400001";
					}
				}
				
				//check that the users, collabSpaces and userGroups entries have their mandatory fields
				if (isSet)
				{
					JSONObject sharingsObj = jsonObj.getJSONObject("sharings");
					JSONArray usersArray = sharingsObj.getJSONArray(_USERS);
					JSONArray collabArray = sharingsObj.getJSONArray(_COLLABSPACES);
					JSONArray userGroupsArray = sharingsObj.getJSONArray(_USERGROUPS);
		            int usersNumber = usersArray.length();
		            int collabsNumber = collabArray.length();
		            int groupsNumber = userGroupsArray.length();
		            if (usersNumber == 0 && collabsNumber == 0 && groupsNumber == 0)
		            	throw new Exception( "The users, collabSpaces and userGroups are all empty for object " + objectID );
					for (int j = 0 ; j < usersNumber ; ++j)
					{						
						JSONObject userObject = usersArray.getJSONObject(j);
						String userID = userObject.getString(_USERID);
						String access = userObject.getString(_ACCESS);
					}
					for (int j = 0 ; j < collabsNumber ; ++j)
					{
						JSONObject collabObject = collabArray.getJSONObject(j);
						String collabSpaceID = collabObject.getString(_COLLABSPACEID);
						String orgID = collabObject.getString(_ORGID);
						String access = collabObject.getString(_ACCESS);
					}
					for (int j = 0 ; j < groupsNumber ; ++j)
					{
						JSONObject userGroupObject = userGroupsArray.getJSONObject(j);
						String userGroupID = userGroupObject.getString(_USERGROUPID);
						String access = userGroupObject.getString(_ACCESS);
					}
				}
				
                // An item with neither objectID nor identifier, or one holding objectID while
                // identifier mode is on, returns LCERROR400006.
                if (idInData == false)
                {
                    return "LCERROR400006";
                }

				// A null or blank id returns LCERROR400003.
				if ((objectID == null) || (objectID.trim().length() == 0))
                {
                    return "LCERROR400003";
                }

                objectIDList.add(objectID);
			} // end for
		} // end try
		catch (Exception e)
		{
			return e.getLocalizedMessage();

		} // end catch

		int size = objectIDList.size();
		// This exception is thrown outside the try block, so it leaves validateInput and is caught
		// by buildPayloadObject's generic catch as a bad request.
		int maxsize = CAAWebServicesUtil.getInputLimit(context, "SharingCAAWebservices");
		if (size > maxsize)
		{
			throw new Exception("Too many input objects. The max limit is " + Integer.toString(maxsize));
		}

		// inputData may carry the _useObjectReference entry added above, so that the type check
		// sees which kind of ids were supplied.
		return (CAAWebServicesUtil.validateInputTypesFromIDs(context, objectIDList, inputData));
	} // validateInput
}
