/*
 * Answers a JSON search over MIB-scoped objects through one POST endpoint, /mibws/mibquery2. The
 * endpoint opens an authenticated context, parses the body and hands it to the three-argument
 * mibQuery2. That method passes a "cid:" identifier straight to mibQuery. For any other query it
 * first lists every module and branch, registers them as selectors in a temporary selector list,
 * and runs mibQuery with that list as the context profile. mibQuery turns the query string into
 * object identifiers, fetches type and naming selects for them, and builds a reply holding status,
 * results and report. The profile set by mibQuery stays on the shared context; mibQuery2 pushes a
 * context for the module listing and pops it before the selector list is created.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.QueryParamsBase;
import matrix.util.StringList;

@Path("/mibws")
public class MIBResource extends RestService {


    @POST
    @Path("/mibquery2")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response mibQuery2(@Context HttpServletRequest request, @Context HttpServletResponse response, String bodyJson) {
        JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
        JsonObject results;
        // The context is closed on leaving the try, on success and on error alike; any exception,
        // including a malformed body, is printed and mapped to an error response by
        // getResponseFromException.
        try (matrix.db.Context m10Context = getAuthenticatedContext(request, false)) {
            m10Context.setApplication("VPLM");
            // pass the language code to the context
            LifecycleServices.setContextLocaleFromRequest(m10Context, request);
            String baseUrl = CAAWebServicesUtil.get3DSpaceURL(m10Context);
            JsonReader jsonReader = Json.createReader(new StringReader(bodyJson));
            // readObject needs a JSON object at the top level; a top-level array or invalid JSON
            // throws and ends in the catch below.
            JsonObject input = jsonReader.readObject();
            jsonReader.close();
            // move on to the work
            results = mibQuery2(m10Context, baseUrl, input);
        } catch (Exception e) {
            System.out.println("MIBResource Exception " + e.toString());
            e.printStackTrace();
            return LifecycleServices.getResponseFromException(e);
        }
        // Reached only when no exception occurred, so results is always assigned here.
        return Response.ok(results.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Resolves input.query_string to a list of object identifiers and describes each one. A
     * non-empty workspaceName is first set as the context profile, with projID as sandbox when
     * given, so the MIB query and the attribute lookup below run under that profile; a failing
     * profile command is printed and rethrown. An absent or empty query_string yields no
     * identifiers and therefore a "failure" status.
     */
    public JsonObject mibQuery(matrix.db.Context context, String tenantBaseU, JsonObject input, String workspaceName, String projID) throws Exception {
        String query_string = "";

        if (input.containsKey("query_string")) {
            query_string = input.getString("query_string");
        }

        if (workspaceName != null && !workspaceName.isEmpty()) {
            String tmpUser = context.getUser();
            try {
                if (projID != null && !projID.isEmpty()) {
                    MqlUtil.mqlCommand(context, "set context user $1 sandbox $2 profile $3", new String[]{tmpUser, projID, workspaceName});
                } else {
                    MqlUtil.mqlCommand(context, "set context user $1 profile $2", new String[]{tmpUser, workspaceName});
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        }

        // The printed context is only logged and feeds nothing else.
        String getContext = MqlUtil.mqlCommand(context, "print context");
        System.out.println("MIBResource print context : " + getContext);

        // withDecoratedId is fixed to true and only logged.
        boolean withDecoratedId = true;

        // findObjectByName counts each identifier added to epos and is only logged.
        int findObjectByName = 0;
        StringList epos = new StringList();

        System.out.println("MIBResource withDecoratedId : " + withDecoratedId + " (only possible value)");

        // If decorated ID
        String cQuery = query_string;
        // A query already in "cid:" form is taken verbatim, prefix included, as the single
        // identifier without running any query; "cid:ABC" yields exactly one result entry whose
        // objectId is "cid:ABC".
        if (cQuery != null && cQuery.startsWith("cid:")) {
            findObjectByName++;
            String uuid = query_string;
            epos.add(uuid);
            System.out.println("MIBResource query for id: " + query_string);
        } else if (cQuery != null && !cQuery.isEmpty()) {
            // Selects read from each hit to build its identifier in the loop below.
            StringList pList = new StringList();
            pList.add("contenturl");
            pList.add("branch");
            pList.add("branch.uuid");
            pList.add("physicalid");

            // Type and name are wildcards, so only the where expression and the MIB scope narrow
            // the hits.
            Query mQuery = new Query();
            mQuery.setExpandType(false);
            mQuery.setBusinessObjectName("*");
            mQuery.setQueryScope(QueryParamsBase.QueryScope.MIB);
            mQuery.setBusinessObjectRevision("SCOPE:MIB");
            mQuery.setBusinessObjectType("*");

            boolean isKey = false;

            // a 32-character upper-case key is looked up by content URL, anything else by name
            Pattern pattern = Pattern.compile("^[A-Z0-9]{32}$");
            Matcher matcher = pattern.matcher(cQuery);
            // A lower-case string or one of 31 characters fails this check and goes to the name
            // search instead.
            if (matcher.find()) {
                isKey = true;
            }
            if (!isKey) {
                // quote and backslash characters are matched through the single-character wildcard
                String qPattern = cQuery.replaceAll("['\"\\\\]", "?");
                // For input O'Neil the pattern becomes O?Neil, so each of V_Name, Title and name
                // is tested against '*O?Neil*' and a hit on any one of them is enough.
                mQuery.setWhereExpression("attribute[PLMEntity.V_Name].value ~~ '*" + qPattern + "*' OR attribute[Title].value ~~ '*" + qPattern + "*' OR name ~~ '*" + qPattern + "*'");
            } else {
                // The key is compared with the full prefixed content URL: key K gives contenturl
                // == 'cid:K'.
                mQuery.setWhereExpression("contenturl == 'cid:" + cQuery + "'");
            }
            System.out.println("MIBResource query pattern: " + cQuery);

            // Hits are fetched in pages of 1024 objects, each carrying the four selects above.
            QueryIterator qIt = mQuery.getIterator(context, pList, (short) 1024);

            while (qIt.hasNext()) {
                BusinessObjectWithSelect node = (BusinessObjectWithSelect) qIt.next();
                String ph = node.getSelectData("contenturl");
                String repName = node.getSelectData("branch");
                String uuid = node.getSelectData("branch.uuid");
                // Identifier preference per hit: content URL plus branch UUID, then content URL
                // plus branch name, then physicalid; a hit with none of these is dropped. Content
                // URL cid:K with branch UUID U gives cid:K/U.
                if (ph != null && !ph.isEmpty() && uuid != null && !uuid.isEmpty()) {
                    epos.add(ph + "/" + uuid);
                    findObjectByName++;
                } else if (ph != null && !ph.isEmpty() && repName != null && !repName.isEmpty()) {
                    epos.add(ph + "/" + repName);
                    findObjectByName++;
                } else {
                    String oid = node.getSelectData("physicalid");
                    if (oid != null && !oid.isEmpty()) {
                        epos.add(oid);
                        findObjectByName++;
                    }
                }
            }

            qIt.close();
            mQuery.close(context);
        }

        System.out.println("MIBResource findObjects: " + findObjectByName);

        Set sandboxIds = new HashSet();

        JsonArrayBuilder ja = Json.createArrayBuilder();
        JsonArrayBuilder ja_report = Json.createArrayBuilder();
        // The list starts empty, so every check below passes and all six selects are added in this
        // order.
        StringList pl = new StringList();

        if (!pl.contains("type")) {
            pl.add("type");
        }
        if (!pl.contains("displayType")) {
            pl.add("displayType");
        }
        if (!pl.contains("name")) {
            pl.add("name");
        }
        if (!pl.contains("attribute[PLMEntity.V_Name]")) {
            pl.add("attribute[PLMEntity.V_Name]");
        }
        if (!pl.contains("attribute[Title]")) {
            pl.add("attribute[Title]");
        }
        if (!pl.contains("Title")) {
            pl.add("Title");
        }


        // The loop below reads this map as identifier to a List of Pair, whose first is the select
        // and second its value; an identifier with no entry keeps only objectId in its result.
        Map mpResults = LifecycleAttributes.getAttributes(context, epos, pl);

        // Results follow the order of epos, one entry per identifier.
        Iterator eposIt = epos.iterator();
        while (eposIt.hasNext()) {

            String epo = (String) eposIt.next();
            JsonObjectBuilder job = Json.createObjectBuilder();

            job.add("objectId", epo);

            List lstAttrs = (List) mpResults.get(epo);

            if (lstAttrs != null) {

                String objType = "";
                String displayType = "";

                String title = "";
                String attributeTitle = "";
                String attributeVName = "";
                String name = "";
                Iterator itrAttrs = lstAttrs.iterator();

                while (itrAttrs.hasNext()) {

                    // When a select occurs more than once in the list, its last value wins.
                    Pair p = (Pair) itrAttrs.next();

                    if (((String) p.first).equals("type")) {
                        objType = (String) p.second;
                    }

                    if (((String) p.first).equals("displayType")) {
                        displayType = (String) p.second;
                    }

                    if (((String) p.first).equals("name")) {
                        name = (String) p.second;
                    }

                    if (((String) p.first).equals("attribute[PLMEntity.V_Name]")) {
                        attributeVName = (String) p.second;
                    }
                    if (((String) p.first).equals("Title")) {
                        title = (String) p.second;
                    }
                    if (((String) p.first).equals("attribute[Title]")) {
                        attributeTitle = (String) p.second;
                    }

                }

                job.add("objectType", objType);
                job.add("displayType", displayType);
                // displayName takes Title, then attribute[Title], then V_Name, then name: with
                // empty Title and attribute[Title] but V_Name "Bracket", the entry shows
                // "Bracket"; if all four are empty, no displayName key is written.
                if (!title.isEmpty()) {
                    job.add("displayName", title);
                } else if (!attributeTitle.isEmpty()) {
                    job.add("displayName", attributeTitle);
                } else if (!attributeVName.isEmpty()) {
                    job.add("displayName", attributeVName);
                } else if (!name.isEmpty()) {
                    job.add("displayName", name);
                }

                if (sandboxIds.contains(epo)) {
                    job.add("sandbox", true);
                }

            }

            ja.add(job);

        }

        // Status is "success" once at least one identifier was found, even if none of them had
        // attributes.
        String statusJson = "failure";
        JsonArray jaResults = ja.build();
        if (jaResults.size() > 0) {
            statusJson = "success";
        }

        JsonObjectBuilder resultsJSON = Json.createObjectBuilder();
        resultsJSON.add("status", statusJson);
        resultsJSON.add("results", jaResults);
        resultsJSON.add("report", ja_report);

        return resultsJSON.build();

    }

    /**
     * Entry point for the REST call. A "cid:" query goes straight to mibQuery with no profile; any
     * other query, the empty one included, first collects every module/branch pair as a
     * "name/branch" selector, and if there are none returns a failure reply shaped like mibQuery's
     * without searching.
     */
    public JsonObject mibQuery2(matrix.db.Context context, String tenantBaseU, JsonObject input) throws Exception {

        String query_string = "";

        if (input.containsKey("query_string")) {
            query_string = input.getString("query_string");
        }

        if (query_string != null && query_string.startsWith("cid:")) {
            return mibQuery(context, tenantBaseU, input, null, null);
        }

        // The module listing runs under the pushed context; each way out of the try pops it
        // exactly once, the catch doing so before rethrowing, so the caller's context is in place
        // for the selector list.
        ContextUtil.pushContext(context);
        StringList epos = new StringList();
        try {
            String cmd = "list module select name branch dump json";
            String modulesFile = MqlUtil.mqlCommand(context, true, cmd, true);

            // An empty listing is treated as no modules.
            if (modulesFile.isEmpty()) modulesFile = "[]";

            JsonReader jsonReader = Json.createReader(new StringReader(modulesFile));
            JsonStructure objStruct = jsonReader.read();
            jsonReader.close();

            JsonArray results = Json.createArrayBuilder().build();
            // The dump may be an array of modules or a single object; a lone object is wrapped so
            // the loop handles both, and any other JSON type leaves the array empty.
            if (objStruct.getValueType() == JsonValue.ValueType.ARRAY) {
                results = (JsonArray) objStruct;
            } else if (objStruct.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject result = (JsonObject) objStruct;
                JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
                jsonArrayBuilder.add(result);
                results = jsonArrayBuilder.build();
            }

            for (int i = 0; i < results.size(); i++) {
                JsonObject node = results.getJsonObject(i);
                if (node.containsKey("selectdata")) {
                    JsonObject objectData = node.getJsonObject("selectdata");
                    if (objectData.containsKey("name") && objectData.containsKey("branch")) {
                        String objectName = objectData.getString("name");
                        List<String> branches = new ArrayList<String>();
                        // branch may be a single string or an array; module M with branches [b1,
                        // b2] yields the selectors M/b1 and M/b2.
                        if (objectData.get("branch").getValueType() == JsonValue.ValueType.STRING) {
                            branches.add(objectData.getString("branch"));
                        } else {
                            JsonArray branchesArray = objectData.getJsonArray("branch");
                            for (int j = 0; j < branchesArray.size(); j++) {
                                branches.add(branchesArray.getString(j));
                            }
                        }
                        for (String branch : branches) {
                            epos.add(objectName + "/" + branch);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ContextUtil.popContext(context);
            throw e;
        }

        ContextUtil.popContext(context);

        if (epos.size() == 0) {
            JsonObjectBuilder resultsJSON = Json.createObjectBuilder();
            resultsJSON.add("status", "failure");
            resultsJSON.add("results", Json.createArrayBuilder());
            resultsJSON.add("report", Json.createArrayBuilder());
            return resultsJSON.build();
        }

        // temporary selector list holding every module/branch selector, used as the query profile
        String selectorListName = context.getUser() + "-tmpselectorlist-query2-" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
        MqlUtil.mqlCommand(context, "add selectorlist $1 property $2", new String[]{selectorListName, "temporary"});
        for (String epo : epos) {
            MqlUtil.mqlCommand(context, "modify selectorlist $1 add element selector $2", new String[]{selectorListName, epo});
        }
        // Passing "selectorlist:<name>" as workspaceName makes mibQuery set it as the context
        // profile, so its search covers the listed module branches; projID is null, so no sandbox
        // is set.
        JsonObject query = mibQuery(context, tenantBaseU, input, "selectorlist:" + selectorListName, null);
        // The list is deleted after the search has returned.
        MqlUtil.mqlCommand(context, "delete selectorlist $1", new String[]{selectorListName});

        return query;

    }

}
