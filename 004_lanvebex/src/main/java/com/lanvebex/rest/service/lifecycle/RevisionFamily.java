/*
 * Serves REST endpoints under "/revision" that collect a business object's revision family and
 * return it as JSON. Each endpoint gets a database context from the request, stores the
 * client-side base URL in baseURL for the inherited attribute helpers, builds the data, closes the
 * context in a finally block and wraps the result in a Response. getRevisionFamilyData resolves
 * the input object and hands it to getJsonData, which picks the revision query by object kind and
 * turns each revision into attribute JSON, optionally nesting minors. getVersionData also adds
 * shape and assembly flags for each revision, read with an MQL query.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.servlet.Framework;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import matrix.db.BusinessObject;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/revision")
public class RevisionFamily extends AttributesHelper {

	/**
	 * Set on each request before any JSON is built, because getBaseURL hands it to the inherited
	 * attribute-building code.
	 */
	private String baseURL;

	/**
	 * Retrieves a revision family (list of major and minor revisions) for a given business object ID.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param physicalId String that defines one for object for which the family will be retrieved
	 * @return Response containing the list of major and minor revisions and their
	 * attributes
	 */
	@GET
	@Path("/family")
	public Response getRevisionFamily(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("physicalid") String physicalId) {
		Response nok = null;
		matrix.db.Context context = null;
		JSONObject output = new JSONObject();

		// If no context can be obtained, the method returns a 500 at once, so the finally block
		// below never calls close on a null context.
		try {
			context = getMatrixContext(request);
		}
		catch (Exception error) {
			// The no-cache headers and an Expires date at the epoch stop clients and proxies from
			// reusing an earlier answer; the same headers follow every response built this way.
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			return rb.build();
		}
		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
			// Full mode: minors are nested and attributes are included. A failed lookup comes back
			// from getRevisionFamilyData as a JSON error object with HTTP 200 rather than reaching
			// this catch.
			output = getRevisionFamilyData(context, physicalId, true, true);
		}
		catch (Exception error) {
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			nok = rb.build();
		} finally {
			context.close();
		}

		// A null nok means no error response was built, so the family JSON is sent with status
		// 200.
		if (null == nok) {
			ResponseBuilder rb = Response.ok(output.toString());
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			nok = rb.build();
		}
		return nok;
	}

	/**
	 * Resolves the id to an object that passes the access check and returns either {"data": [...]}
	 * or {"status": "Error", "errorMessage": ...}. The batch endpoint tells success from failure
	 * by these keys.
	 */
	private JSONObject getRevisionFamilyData(matrix.db.Context context, String physicalId, boolean includeMinors, boolean includeAttributes) throws Exception {
		JSONObject output = new JSONObject();
		DomainObject inputDO = null;
		String inputVersionId = null;
		boolean isPlmEntity = false;
		try {
			BusinessObject inputBO = new BusinessObject(physicalId);
			// An id that does not exist or fails checkAccess leaves inputVersionId null, which is
			// reported as not found rather than thrown.
			if (null != inputBO && inputBO.exists(context) && inputBO.checkAccess(context, (short) 0)) {
				inputDO = new DomainObject(inputBO);
				if (null != inputDO) {
					inputVersionId = inputDO.getInfo(context, "versionid");
					// Kind PLMEntity selects the major/minor structure in getJsonData; any other
					// object uses the versionid-based query.
					isPlmEntity = inputDO.isKindOf(context, "PLMEntity");
				}
			}

			if (inputVersionId != null) {
				JSONArray familyDataJson = getJsonData(context, inputVersionId, inputDO, isPlmEntity, includeMinors, includeAttributes);
				output.put("data", familyDataJson);
			} else {
				output.put("status", "Error");
				output.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
			}
		} catch (Exception e) {
			// Any exception, a malformed id included, becomes the same not-found message, so
			// callers cannot tell the causes apart.
			output.put("status", "Error");
			output.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
		}

		return output;
	}

	@POST
	@Path("/families")
	@Consumes({MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getRevisionFamilies(@Context HttpServletRequest request, @Context HttpServletResponse response, String inputJson) {
		long startTime = System.currentTimeMillis();
		Response nok = null;
		matrix.db.Context context = null;
		JSONObject output = new JSONObject();
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();
		String arrayResult = "success";

		try {
			context = getMatrixContext(request);
		}
		catch (Exception error) {
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			return rb.build();
		}
		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");
			JSONObject input = new JSONObject(inputJson);
			// Without a "data" key, the answer holds only status "success" and has no results or
			// report arrays.
			if (input != null && input.contains("data")) {
				JSONArray idList = input.getJSONArray("data");
				int familyIndex = 0;
				int familyCount = idList.length();
				while( familyIndex < familyCount ) {
					JSONObject familyOutput = new JSONObject();
					String physicalId = idList.getString(familyIndex);
					// A null element is echoed as an empty physicalid, so every report entry still
					// carries that key.
					if (null == physicalId) {
						familyOutput.put("physicalid", "");						
					} else {
						familyOutput.put("physicalid", physicalId);
					}
					if (null != physicalId && !physicalId.trim().isEmpty()) {
						// Light mode: no nested minors and no attributes, unlike the single-family
						// endpoint.
						JSONObject familyJson = getRevisionFamilyData(context, physicalId, false, false); 
						if (familyJson.contains("status") && familyJson.contains("errorMessage")) {
							familyOutput.put("errorMessage", familyJson.getString("errorMessage"));
							report.put(familyOutput);
							// One failed id marks the whole batch as failure, but the remaining
							// ids are still processed.
							arrayResult = "failure";
						} else if (familyJson.contains("data")) {
							familyOutput.put("data", familyJson.getJSONArray("data"));
							results.put(familyOutput);
						} else {
							arrayResult = "failure";
							familyOutput.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
							report.put(familyOutput);
						}
					} else {
						arrayResult = "failure";
						familyOutput.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
						report.put(familyOutput);
					}
					familyIndex++;
				}
				output.put("status", arrayResult);
				output.put("results", results);
				output.put("report", report);
			}
			// Status is written again here so that it is present even when the input had no data
			// key.
			output.put("status", arrayResult);
		}
		catch (Exception error) {
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			nok = rb.build();
		} finally {
			context.close();
		}

		System.out.println("Families elapsed (ms)" + (System.currentTimeMillis() - startTime));
		if (null == nok) {
			// Unlike the other endpoints, this success response carries no no-cache headers.
			nok = Response.ok(output.toString(), MediaType.APPLICATION_JSON_TYPE).build();
		}
		return nok;
	}

	/**
	 * Returns one JSON object per revision, in family order. For a PLMEntity the family is its
	 * list of major revisions, and with includeMinors each one gets a "minors" array built from
	 * its own revision list. For other objects the family is every object sharing the version id.
	 * When the input is an iteration, that id is first read from the object it is VersionOf.
	 */
	private JSONArray getJsonData(matrix.db.Context context, String inputVersionId, DomainObject inputDO, boolean isPlmEntity, boolean includeMinors, boolean includeAttributes) throws Exception {
		JSONArray outputJsonData = new JSONArray();
		MapList mlFamily = null;
		long startTime;

		try {
			// get the list of revisions in the family
			if (isPlmEntity) {
				mlFamily = getIRPCMajorRevisionsFamilyV2(context, inputDO);
			} else {
				// Boolean.valueOf gives true only for "true" in any letter case, so a missing or
				// empty attribute value takes the plain versionid path.
				if (Boolean.valueOf(inputDO.getInfo(context, "attribute[Is Version Object]"))) {
					mlFamily = getERMinorRevisionsFamily(context, getRevisionVersionIdFromIteration(context, inputDO), inputDO);
				} else {
					mlFamily = getERMinorRevisionsFamily(context, inputVersionId, inputDO);
				}
			}

			// Each map must carry "physicalid", which is used both to open the revision and as the
			// id passed to the attribute builder.
			Iterator itr = mlFamily.iterator();
			JSONArray minorJson = new JSONArray();

			while (itr.hasNext()) {
				HashMap mapObject = (HashMap) itr.next();
				String objectId = (String) mapObject.get("physicalid");
				DomainObject boRevisionDO = new DomainObject(objectId);

				// get the list attributes of the revision in JSON format
				startTime = System.currentTimeMillis();
				JSONObject revisionAttributesJson = getAttributeListJSON(context, mapObject, objectId, boRevisionDO, isPlmEntity, includeAttributes);
				System.out.println("Attr JSON build elapsed (ms)" + (System.currentTimeMillis() - startTime));

				if (isPlmEntity && includeMinors) {
					// call a function to get the list of minor revisions under each major revision 
					startTime = System.currentTimeMillis();
					minorJson = getMinorRevisionsJsonData(context, boRevisionDO, isPlmEntity, includeAttributes);
					System.out.println("Minors elapsed (ms)" + (System.currentTimeMillis() - startTime));
				} else if (!isPlmEntity) {
					// A re-parsed copy is added because minorJson is then put into
					// revisionAttributesJson; adding the same object would make it contain itself.
					minorJson.put(new JSONObject(revisionAttributesJson.toString()));
				}
				// add the list of minor revisions to attributes JSON of the major revision
				if (minorJson.length() > 0) {
					revisionAttributesJson.put("minors", minorJson);
				}
				// add the attributes JSON of the revision to output JSON
				outputJsonData.put(revisionAttributesJson);
			}
		} catch (Exception e) {
			// The trace is printed and the exception rethrown, so the calling endpoint chooses the
			// error response.
			e.printStackTrace();
			throw e;
		}

		return outputJsonData;
	}

	/**
	 * Follows VersionOf relationships one level outward (getTo false, getFrom true) from the
	 * iteration, with no where clauses and limit 0. Returns the versionid of the first related
	 * object, or null when there is none.
	 */
	private String getRevisionVersionIdFromIteration(matrix.db.Context context, DomainObject iterationDO) throws Exception {
		String versionId = null;
		StringList busSelects = new StringList();
		busSelects.add("versionid");
		MapList relatedOf = iterationDO.getRelatedObjects(context, "VersionOf", "*", busSelects, DomainConstants.EMPTY_STRINGLIST, false, true, (short) 1, "", "", 0);
		if (relatedOf.iterator().hasNext()) {
			Object record = relatedOf.iterator().next();
			versionId = (String) ((Hashtable) record).get("versionid");
		}
		return versionId;
	}

	/**
	 * Lists the revision sequence of the given major revision with getRevisionsInfo and the
	 * matching select clause, then turns each entry into attribute JSON. The major revision's
	 * DomainObject goes to getAttributeListJSON for every entry, while the map and id come from
	 * the entry itself. An empty result gives an empty array, which getJsonData leaves out of
	 * "minors".
	 */
	private JSONArray getMinorRevisionsJsonData(matrix.db.Context context, DomainObject inputDO, boolean isPlmEntity, boolean includeAttributes) throws Exception {
		JSONArray minorsArray = new JSONArray();
		HashMap mapObject = null;
		String objectId = null;
		MapList revisionInfo = inputDO.getRevisionsInfo(context, getRevisionsSelectClause(isPlmEntity), new StringList());
		if(revisionInfo.size() > 0) {
			Iterator itr = revisionInfo.iterator();
			while(itr.hasNext()){
				mapObject = (HashMap) itr.next();
				objectId = (String) mapObject.get("physicalid");
				JSONObject jsonAttr = getAttributeListJSON(context, mapObject, objectId, inputDO, isPlmEntity, includeAttributes);
				minorsArray.put(jsonAttr);
			}
		}
		return minorsArray;
	}

	/**
	 * Finds every object of the input's type in its vault whose versionid equals inputVersionId.
	 * Sorting minororder as integers puts "10" after "2", where text order would put it first.
	 */
	private MapList getERMinorRevisionsFamily(matrix.db.Context context, String inputVersionId, DomainObject inputDO) throws Exception {
		String whereExpression = "versionid==" + inputVersionId;
		StringList selectables = getRevisionsSelectClause(false);
		MapList mlFamily = DomainObject.findObjects(
				context,
				inputDO.getTypeName(),
				inputDO.getVault(context),
				whereExpression,
				selectables
				);
		mlFamily.addSortKey("minororder", "ascending", "integer");
		mlFamily.sort();
		return mlFamily;
	}

	@Override
	protected String getBaseURL() {
		return baseURL;
	}

	/**
	 * Works like the family endpoint with minors and attributes, then asks the database whether
	 * each top-level entry has a 3D shape and is an assembly, adding "modified3DShape" and
	 * "isAssembly". An id that is missing or fails the access check gets the not-found error
	 * object with 200; exceptions, MQL errors included, give a 500.
	 */
	@GET
	@Path("/versionFamilyData")
	public Response getVersionData(@Context HttpServletRequest request, @Context HttpServletResponse response, @QueryParam("physicalid") String physicalId) {
		Response nok = null;
		matrix.db.Context context = null;
		JSONObject output = new JSONObject();
		JSONArray versionJsonData = new JSONArray();

		try {
			context = getMatrixContext(request);
		}
		catch (Exception error) {
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			return rb.build();
		}

		try {
			baseURL = Framework.getFullClientSideURL(request, response, "");

			BusinessObject inputBO = new BusinessObject(physicalId);
			String inputVersionId = null;
			DomainObject inputDO = null;
			boolean isPLMEntity = false;
			if (null != inputBO && inputBO.exists(context)
					&& inputBO.checkAccess(context, (short) 0)) {
				inputDO = new DomainObject(inputBO);
				// The existence and access checks are repeated on the DomainObject before
				// versionid is read.
				if (null != inputDO 
						&& inputDO.exists(context)
						&& inputDO.checkAccess(context, (short) 0)) {
					inputVersionId = inputDO.getInfo(context, "versionid");
					isPLMEntity = inputDO.isKindOf(context, "PLMEntity");
				}
			}

			if (inputVersionId != null) {
				versionJsonData = getJsonData(context, inputVersionId, inputDO, isPLMEntity, true, true);

				// Only top-level entries are enriched; nested minors keep their attribute JSON as
				// built.
				for (int i = 0; i < versionJsonData.length();i++) {
					JSONObject jsonObject = versionJsonData.getJSONObject(i);
					String id = jsonObject.getString("id");

					MQLCommand mqlCommand = new MQLCommand();
					mqlCommand.open(context);
					// The positional arguments $1 to $5 fill in the id, three selects and the dump
					// separator, so the output is one line of values split by "|".
					String cmd = "print bus $1 select $2 $3 $4 dump $5";
					boolean moreLines = mqlCommand.executeCommand(context, cmd, new String[] {id,
							"from[VPMRepInstance]",
							"from[VPMRepInstance].to.modified",
							"from[VPMInstance]",
							"|"});
					// False from executeCommand means the command failed. The session is closed
					// and its error text thrown, and the outer catch turns it into a 500.
					if (false == moreLines) {
						mqlCommand.close(context);
						String message = mqlCommand.getError().trim();
						throw new MatrixException(message);
					}

					mqlCommand.close(context);
					String mqlResult = mqlCommand.getResult().trim();
					if (mqlResult.length() > 0) {
						// The first field tells whether a VPMRepInstance connection exists. When
						// it is "True", the code reads the second field as the representation's
						// modified date and moves the assembly flag to index 2. Example:
						// "True|d|False" sets modified3DShape from d and isAssembly false, while
						// "False|True" sets only isAssembly true.
						String[] results = mqlResult.split("\\|");
						int numResults = results.length;
						Boolean shape = false;
						Boolean assembly = false;
						String modified = null;
						if (numResults >= 1) {
							shape = results[0].equalsIgnoreCase("True");
							if (shape) {
								// dbDateToUTC converts the database date string before it is
								// stored.
								modified = dbDateToUTC(context, results[1]);
							}
							assembly = results[shape ? 2 : 1].equalsIgnoreCase("True");
						}
						if (modified != null) {
							jsonObject.put("modified3DShape", modified);
						}
						// isAssembly is set whenever the MQL output is non-empty; an empty output
						// leaves the entry without either key.
						jsonObject.put("isAssembly", assembly);
					}
				}

				output.put("data", versionJsonData);
			} else {
				output.put("status", "Error");
				output.put("errorMessage", NLSHelper.getNLSStringS("family.error.notFound", context));
			}
		}
		catch (Exception error) {
			ResponseBuilder rb = Response.serverError().entity(new String("{\"status\":\"error\", \"message\":\""+error.getMessage()+"\"}"));
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			nok = rb.build();
		} finally {
			context.close();
		}
		if (null == nok) {
			ResponseBuilder rb = Response.ok(output.toString());
			rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
			nok = rb.build();
		}
		return nok;
	}
}
