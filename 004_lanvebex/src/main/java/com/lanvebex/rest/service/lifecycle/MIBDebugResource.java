/*
 * Lists the business objects and relationships found in the iterations of every branch of the
 * module that holds a given object, as JSON. The POST handler authenticates, sets application and
 * locale, and reads the optional DS-Session-Profile header and the JSON body, then delegates to
 * the worker overload, whose result it returns. The worker reads the selected object's module,
 * branch and content URLs, dumps the module's branch, iteration and content tree through MQL into
 * maps keyed by branch, "branch/iteration" and content id, and then queries each content through a
 * temporary tag per iteration. Results are grouped by originated date and emitted in ascending
 * date order, alongside a branch/iteration summary.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Served under /mibdebugws; both JSON media types are accepted and produced, and the authenticated
 * session comes from the inherited getAuthenticatedContext.
 */
@Consumes({"application/json","application/ds-json"})
@Produces({"application/json","application/ds-json"})
@Path("/mibdebugws")
public class MIBDebugResource extends RestService {

    // Returns 200 with the worker's JSON on success; any exception, including a body that is not a
    // JSON object, is turned into a response by LifecycleServices.getResponseFromException instead
    // of propagating.
    @POST
    @Path("/listofthings")
    public Response getListOfThings(@Context HttpServletRequest httpRequest,
                                    @Context HttpServletResponse httpResponse,
                                    String body
                                    ) throws Exception{
        JsonObjectBuilder obj = Json.createObjectBuilder();
        JsonObject r = obj.build();

        Response response;
        try {
            // This single context carries every MQL command and select the worker issues,
            // including the profile and tag switches, and it is shut down once the worker returns.
            final matrix.db.Context context = this.getAuthenticatedContext(httpRequest, true);
            System.out.println("getListOfThings user:"+context.getUser()
                               +" role:"+context.getRole()
                               );
            // The application and locale are set on the context before any query, so all work in
            // the worker runs under them.
            String application = "VPLM";
            context.setApplication(application);

            LifecycleServices.setContextLocaleFromRequest(context, httpRequest);

            // When the header is absent, null reaches the worker, which then leaves the session's
            // profile unchanged.
            String profile = httpRequest.getHeader("DS-Session-Profile");
            if (profile == null)
                System.out.println("@Path(\"mibdebugws/listofthings\") header DS-Session-Profile is missing");
            else
                System.out.println("@Path(\"mibdebugws/listofthings\") header DS-Session-Profile: "+profile);
            // The sandbox header is only logged and is not passed on.
            String sandbox = httpRequest.getHeader("DS-Sandbox");
            if (sandbox != null)
                System.out.println("@Path(\"mibdebug/listofthings\") header DS-Sandbox: "+sandbox);

            // The body must parse as a JSON object; readObject throws on an array or on bad
            // syntax, and the catch below turns that into the error response.
            JsonReader jsonReader = Json.createReader(new StringReader(body));
            JsonObject requestBody = jsonReader.readObject();

            r = getListOfThings(context,CAAWebServicesUtil.get3DSpaceURL(context),requestBody,profile);

            context.shutdown();
        }
        catch(Exception e) {
            System.out.println("getListOfThings failed "+e.toString());
            e.printStackTrace();
            response = LifecycleServices.getResponseFromException(e);
            System.out.println("getListOfThings failed r = "+response.toString());
            return response;
        }
        System.out.println("listIterations OK");
        response = Response.ok(r.toString(),MediaType.APPLICATION_JSON_TYPE).build();
        return response;
    }

    // Builds the response object from the payload's objectId; a null payload or one without
    // objectId leaves the id as "". Order matters: the selected object is read first to learn the
    // module name, the module tree is read next, and only then are the contents queried.
    public JsonObject getListOfThings(final matrix.db.Context context,String _3DSpaceUrl,JsonObject payload,String profile) throws Exception {
        System.out.print("getIterationsGraph for ");
        String objectId = "";
        if (payload!=null && payload.containsKey("objectId"))
            objectId = payload.getString("objectId");
        System.out.println(objectId);
        // Switches the session to the requested profile for the same user before any select, then
        // prints the resulting context for the log; any failure is rethrown to the handler.
        if (profile!=null && !profile.isEmpty()) {
            String user = context.getUser();
            try {
                String comimage = "set context user $1 profile $2";
                MqlUtil.mqlCommand(context, comimage, new String[]{user, profile});
                String rc = MqlUtil.mqlCommand(context, "print context");
                System.out.println("MIBResource print context : " + rc);
            }
            catch(Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        String moduleName = "";
        String selectedBranch = "";
        String selectedContentUrl = "";
        String selectedFullContentUrl = "";
        String selectedPhysicalId = "";
        String selectedBranchIter = "";
        try {
            StringList selects = StringList.create("physicalid","type","contenturl","fullcontenturl","module","branch");
            StringList ids = new StringList();
            ids.add(objectId);
            // Queries one id with six selects; the conversions to arrays only adapt the
            // StringLists to the API signature.
            BusinessObjectWithSelectList select_list = BusinessObject.getSelectBusinessObjectData(context,(String[]) ids.toArray(new String[ids.size()]),new StringList((String[])selects.toArray(new String[selects.size()])));
            Iterator is_it = select_list.iterator();
            // Only the first row is used; if no object matches, every selected value and
            // moduleName stay "".
            if (is_it.hasNext()) {
                BusinessObjectWithSelect bws = (BusinessObjectWithSelect) is_it.next();
                selectedContentUrl = bws.getSelectData("contenturl");
                selectedFullContentUrl = bws.getSelectData("fullcontenturl");
                moduleName = bws.getSelectData("module");
                selectedBranch = bws.getSelectData("branch");
                selectedPhysicalId = bws.getSelectData("physicalid");
                // For a full content URL shaped "x/main/2" the tokens are "x", "main" and "2",
                // giving "main/2"; a URL with fewer than three segments throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle, so it
                // propagates.
                String tokens[] = selectedFullContentUrl.split("/");
                selectedBranchIter = tokens[1]+"/"+tokens[2];
            }
        }
        catch (MatrixException e) {
            e.printStackTrace();
            throw(e);
        }
        // Requires the object to have been found above, since substring(4) on an empty content URL
        // throws.
        String selectedContentId = selectedContentUrl.substring(4); // skip "cid:" at start

        StringList branches = new StringList();
        // Iteration strings for each branch, exactly as they appear in the module dump.
        HashMap<String,StringList> iter_by_branch = new HashMap<String,StringList>();
        // Content id to the business value and content id to the relationship value from the dump;
        // a content id seen in several iterations keeps the last value read.
        HashMap<String,String> businessByContentId = new HashMap<String,String>();
        HashMap<String,String> relationshipByContentId = new HashMap<String,String>();
        // Physical id to the "branch/version" keys of the non-zero iterations containing it; these
        // become boolean flags on each output entry.
        HashMap<String,StringList> refs_by_physicalid = new HashMap<String,StringList>();

        // Parallel lists keyed "branch/iteration": index i of the content id list and index i of
        // the physical id list describe the same content.
        HashMap<String,StringList> contentids_by_branchiter = new HashMap<String,StringList>();
        HashMap<String,StringList> physicalids_by_branchiter = new HashMap<String,StringList>();
        try {
            // The module name is appended directly into the command; dump json makes the output
            // parseable below.
            String comimage =  "print module "+moduleName
                    +" select"
                    +" branch"
                    +" branch.iteration"
                    +" branch.iteration.content"
                    +" branch.iteration.content.*"
                    +" dump json";
            String rc = MqlUtil.mqlCommand(context,true, comimage,true);
            System.out.println("print module "+moduleName+" : "+rc);
            // Empty output becomes an empty array so parsing succeeds and the module simply yields
            // no branches.
            if (rc.isEmpty())
                rc = "[]";
            JsonReader jrc = Json.createReader(new StringReader(rc));
            JsonStructure jsonStructure = jrc.read();
            jrc.close();
            // it could be a JsonArray ([{branch,{},producttemplates:{}}])
            // or a Json Object {branch:{},reference:{},library:{}}
            // the issue is with branch[Perf].iteration since it can be
            // - an array of strings ["1","2",...]
            // - a string "1"
            // - absent
            // so we construct a JsonArray of what we get, whatever the form
            JsonArray arr = Json.createArrayBuilder().build();
            if (jsonStructure.getValueType()==JsonValue.ValueType.ARRAY)
                arr = (JsonArray) jsonStructure;
            else if (jsonStructure.getValueType()==JsonValue.ValueType.OBJECT) {
                JsonObject obj = (JsonObject) jsonStructure;
                JsonArrayBuilder builder = Json.createArrayBuilder();
                builder = builder.add(obj);
                arr = builder.build();
            }
            for (int i=0;i<arr.size();i++) {
                JsonObject obj = arr.getJsonObject(i);
                // Elements without selectdata contribute nothing.
                if (obj.containsKey("selectdata")) {
                    JsonObject selectdata = obj.getJsonObject("selectdata");
                    String inputkey;
                    // A single branch is dumped as a string and several as an array, so both
                    // shapes are read into branches.
                    if (selectdata.containsKey("branch")) {
                        if (selectdata.get("branch").getValueType() == JsonValue.ValueType.STRING)
                            branches.add(selectdata.getString("branch"));
                        else {
                            JsonArray barr = selectdata.getJsonArray("branch");
                            for(int j=0;barr!=null&&j<barr.size();j++)
                                branches.add(barr.getString(j));
                        }
                    }

                    // Walks every branch collected so far, including those added from earlier
                    // elements of the dump array.
                    Iterator<String> itbranches = branches.iterator();
                    while (itbranches.hasNext()) {
                        String branch = itbranches.next();
                        inputkey = "branch[" + branch + "].iteration";
                        StringList iters = new StringList();
                        if (selectdata.containsKey(inputkey)) {
                            if (selectdata.get(inputkey).getValueType() == JsonValue.ValueType.STRING)
                                iters.add(selectdata.getString(inputkey));
                            else {
                                JsonArray iarr = selectdata.getJsonArray(inputkey);
                                for (int j = 0; iarr != null && j < iarr.size(); j++)
                                    iters.add(iarr.getString(j));
                            }
                        }
                        // Stored even when the list is empty, so the summary loop below finds a
                        // list for every branch in branches.
                        iter_by_branch.put(branch, iters);
                        Iterator<String> it_iter = iters.iterator();
                        while (it_iter.hasNext()) {
                            String iter = it_iter.next();
                            // Integer.decode parses the iteration text, so "3" gives 3 and the
                            // next key is "branch[main].iteration[3].content"; text that is not a
                            // decodable integer throws NumberFormatException, rethrown by the
                            // outer catch.
                            Integer ver = Integer.decode(iter);
                            StringList content_ids = new StringList();
                            StringList physical_ids = new StringList();
                            inputkey = "branch[" + branch + "].iteration[" + ver + "].content";
                            if (selectdata.containsKey(inputkey)) {
                                if (selectdata.get(inputkey).getValueType() == JsonValue.ValueType.STRING)
                                    content_ids.add(selectdata.getString(inputkey));
                                else {
                                    JsonArray ridarr = selectdata.getJsonArray(inputkey);
                                    for (int j = 0; ridarr != null && j < ridarr.size(); j++)
                                        content_ids.add(ridarr.getString(j));
                                }
                            }
                            Iterator<String> content_ids_iter = content_ids.iterator();
                            while (content_ids_iter.hasNext()) {
                                String contentid = content_ids_iter.next();
                                inputkey = "branch[" + branch + "].iteration[" + ver + "].content[" + contentid + "].physicalid";
                                // A missing physicalid key leaves null, which is still appended so
                                // the physical id list stays index-aligned with content_ids.
                                String physicalid = null;
                                if (selectdata.containsKey(inputkey)) {
                                    physicalid = selectdata.getString(inputkey);
                                }
                                physical_ids.add(physicalid);
                                // A list is created only from a non-zero iteration, but once it
                                // exists every later hit is appended. With physical id P in main/0
                                // then main/1, only "main/1" is recorded; with main/1 read first
                                // and main/0 after it, both are.
                                if (!refs_by_physicalid.containsKey(physicalid)) {
                                    if (ver!=0)
                                        refs_by_physicalid.put(physicalid,new StringList());
                                }
                                StringList refs_for_physicalid = refs_by_physicalid.get(physicalid);
                                if (refs_for_physicalid!=null)
                                    refs_for_physicalid.add(branch+"/"+ver);

                                inputkey = "branch[" + branch + "].iteration[" + ver + "].content[" + contentid + "].business";
                                // A content is classed by which key is present: business wins,
                                // relationship is checked only when business is absent, and a
                                // content with neither lands in neither map.
                                if (selectdata.containsKey(inputkey)) {
                                    businessByContentId.put(contentid,selectdata.getString(inputkey));
                                } else {
                                    inputkey = "branch[" + branch + "].iteration[" + ver + "].content[" + contentid + "].relationship";
                                    if (selectdata.containsKey(inputkey)) {
                                        relationshipByContentId.put(contentid,selectdata.getString(inputkey));
                                    }
                                }
                            }
                            // These keys use the raw iteration text while the select keys above
                            // used the decoded number, so both forms must agree for lookups to
                            // line up.
                            contentids_by_branchiter.put(branch+"/"+iter,content_ids);
                            physicalids_by_branchiter.put(branch+"/"+iter,physical_ids);
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Produces one {branch, iterations} entry per element of branches, in the order branches
        // were read.
        JsonArrayBuilder branchArrayBuilder = Json.createArrayBuilder();
        Iterator<String> it_branches = branches.iterator();
        while (it_branches.hasNext()) {
            String branch = it_branches.next();
            StringList iterations = iter_by_branch.get(branch);
            JsonObjectBuilder branchObjectBuilder = Json.createObjectBuilder();
            JsonArrayBuilder versionsArrayBuilder = Json.createArrayBuilder();
            Iterator<String> it_iterations = iterations.iterator();
            while (it_iterations.hasNext()) {
                String iter = it_iterations.next();
                versionsArrayBuilder.add(iter);
            }
            branchObjectBuilder.add("branch",branch);
            branchObjectBuilder.add("iterations",versionsArrayBuilder);
            branchArrayBuilder.add(branchObjectBuilder);
        }
        // The same select list is used for business objects and relationships; each branch of the
        // code below reads only the fields it needs.
        StringList selects = new StringList();
        selects.add("type");
        selects.add("name");
        selects.add("originated");
        selects.add("contenturl");
        selects.add("fullcontenturl");
        selects.add("module");
        selects.add("branch");
        selects.add("Title");
        selects.add("attribute[Title]");
        selects.add("attribute[PLMEntity.V_Name]");
        selects.add("attribute[PLMEntity.V_description]");
        selects.add("attribute[PLMInstance.V_Name]");
        selects.add("attribute[PLMInstance.V_description]");

        // Groups output entries by originated date; a HashMap accepts the null key that an
        // unparsable date produces.
        Map<Date,List<JsonObjectBuilder>> josn_by_date = new HashMap<Date,List<JsonObjectBuilder>>();
        // Each physical id is queried once across all iterations. Because the HashMap key order of
        // contentids_by_branchiter is unspecified, which iteration's content id and branch serve a
        // shared physical id is not fixed.
        HashSet<String> all_physicalids = new HashSet<String>();
        try {
            String checkin_user = context.getUser();
            Iterator<String> it_iterations = contentids_by_branchiter.keySet().iterator();
            while (it_iterations.hasNext()) {
                String iterationKey = it_iterations.next();
                // The key "main/2" splits into branch "main" and iteration "2".
                String tokens2[] = iterationKey.split("/");
                String branch = tokens2[0];
                String iteration = tokens2[1];
                if (!physicalids_by_branchiter.containsKey(iterationKey))
                    continue;
                StringList contentids = contentids_by_branchiter.get(iterationKey);
                StringList physicalids = physicalids_by_branchiter.get(iterationKey);
                if (contentids.size() != physicalids.size())
                    continue;
                // Keeps only the first-seen physical ids of this iteration together with their
                // content ids, preserving pairing by index.
                StringList asked_contentids = new StringList();
                StringList asked_physicalids = new StringList();
                for (int i=0;i<physicalids.size();i++) {
                    String physicalid = physicalids.get(i);
                    String contentid  = contentids.get(i);
                    if (!all_physicalids.contains(physicalid)) {
                        all_physicalids.add(physicalid);
                        asked_contentids.add(contentid);
                        asked_physicalids.add(physicalid);
                    }
                }
                // An iteration whose contents were all queried already is skipped before any tag
                // is created.
                if (asked_physicalids.size()==0)
                    continue;
                String checkout_phreference = "";
                String tag = null;
                // The tag name joins user, module, branch, iteration and an uppercased dashless
                // UUID, for example "u1-tmptag-M-main-2-" followed by 32 hex characters, so
                // concurrent requests get distinct tags.
                tag = UUID.randomUUID().toString();
                tag = tag.replaceAll("-","");
                tag = tag.toUpperCase();
                tag = checkin_user+"-tmptag-" + moduleName + "-" + branch + "-" + iteration + "-" + tag;
                // The tag is created with the property "temporary" and is deleted at the end of
                // this iteration.
                MqlUtil.mqlCommand(context,"add tag $1 property $2",new String[]{tag,"temporary"});
                // Points the tag at this iteration by adding the selector
                // "module/branch/iteration" as its element.
                MqlUtil.mqlCommand(context,"modify tag $1 add element selector $2",new String[]{tag,(moduleName + "/" + branch + "/" + iteration)});
                // Switches the session profile to the tag, so the following cid selects run under
                // it; the profile is not switched back afterwards.
                MqlUtil.mqlCommand(context,"set context user $1 profile $2",new String[]{checkin_user,"tag:"+tag});
                if (asked_contentids.size()!=asked_physicalids.size())
                    continue;
                for (int i=0;i<asked_physicalids.size();i++) {
                    String physicalid = asked_physicalids.get(i);
                    String contentid = asked_contentids.get(i);
                    // A physical id seen only in iteration 0 has no refs entry and gets an empty
                    // list, so it carries no branch/version flags.
                    StringList refs_for_physicalid = refs_by_physicalid.containsKey(physicalid) ? refs_by_physicalid.get(physicalid) : new StringList();
                    // The selector addresses the content within the branch, for example
                    // "cid:ABC/main" for content id ABC on branch main.
                    String selector = "cid:" + contentid + "/" + branch;
                    // Contents recorded with a relationship value are read as relationships; every
                    // other content, including one with neither value, is read as a business
                    // object.
                    if (!relationshipByContentId.containsKey(contentid)) {
                        BusinessObjectWithSelectList basesl = BusinessObject.getSelectBusinessObjectData(context, new String[]{selector}, selects);
                        Iterator<BusinessObjectWithSelect> bsw_it = basesl.iterator();
                        while (bsw_it.hasNext()) {
                            BusinessObjectWithSelect bws = bsw_it.next();
                            JsonObjectBuilder bws_json = Json.createObjectBuilder();
                            bws_json.add("id", physicalid);
                            bws_json.add("type", bws.getSelectData("type"));
                            bws_json.add("name", bws.getSelectData("name"));
                            // The title falls back from V_Name to the Title attribute, then the
                            // Title select, then the object name, taking the first non-empty
                            // value.
                            String title = bws.getSelectData("attribute[PLMEntity.V_Name]");
                            if (title.isEmpty())
                                title = bws.getSelectData("attribute[Title]");
                            if (title.isEmpty())
                                title = bws.getSelectData("Title");
                            if (title.isEmpty())
                                title = bws.getSelectData("name");
                            bws_json.add("Title", title);
                            bws_json.add("description", bws.getSelectData("attribute[PLMEntity.V_description]"));
                            bws_json.add("physicalid", physicalid);
                            String originated = bws.getSelectData("originated");
                            Date date = null;
                            // An originated value that fails to parse is logged and leaves date
                            // null, so the entry is grouped under the null key.
                            try {
                                date = eMatrixDateFormat.getJavaDate(originated);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Adds one boolean true property per "branch/version" containing this
                            // physical id, such as "main/1": true.
                            Iterator<String> it_versions = refs_for_physicalid.iterator();
                            while (it_versions.hasNext()) {
                                String branchiter = it_versions.next();
                                bws_json.add(branchiter,true);
                            }
                            bws_json.add("contentid",contentid);
                            // These flags mark the entry that matches the object requested in the
                            // payload, by content id and by physical id separately.
                            if (selectedContentId.equals(contentid))
                                bws_json.add("selected_contentid",true);
                            if (selectedPhysicalId.equals(physicalid))
                                bws_json.add("selected_physicalid",true);
                            if (businessByContentId.containsKey(contentid)) {
                                bws_json.add("business",businessByContentId.get(contentid));
                            }
                            if (!josn_by_date.containsKey(date))
                                josn_by_date.put(date,new ArrayList<JsonObjectBuilder>());
                            List<JsonObjectBuilder> objs_at_date = josn_by_date.get(date);
                            objs_at_date.add(bws_json);
                        }
                    } else {
                        // The relationship path mirrors the business path but takes Title and
                        // description from the PLMInstance attributes with no title fallback.
                        RelationshipWithSelectList basesl = Relationship.getSelectRelationshipData(context, new String[]{selector}, selects);
                        Iterator<RelationshipWithSelect> bsw_it = basesl.iterator();
                        while (bsw_it.hasNext()) {
                            RelationshipWithSelect rws = bsw_it.next();
                            JsonObjectBuilder rws_json = Json.createObjectBuilder();
                            rws_json.add("id", physicalid);
                            rws_json.add("type", rws.getSelectData("type"));
                            rws_json.add("name", rws.getSelectData("name"));
                            rws_json.add("Title", rws.getSelectData("attribute[PLMInstance.V_Name]"));
                            rws_json.add("description", rws.getSelectData("attribute[PLMInstance.V_description]"));
                            rws_json.add("physicalid", physicalid);
                            String originated = rws.getSelectData("originated");
                            Date date = null;
                            try {
                                date = eMatrixDateFormat.getJavaDate(originated);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Iterator<String> it_versions = refs_for_physicalid.iterator();
                            while (it_versions.hasNext()) {
                                String branchiter = it_versions.next();
                                rws_json.add(branchiter,true);
                            }
                            rws_json.add("contentid",contentid);
                            if (selectedContentId.equals(contentid))
                                rws_json.add("selected_contentid",true);
                            if (selectedPhysicalId.equals(physicalid))
                                rws_json.add("selected_physicalid",true);
                            if (relationshipByContentId.containsKey(contentid)) {
                                rws_json.add("relationship",relationshipByContentId.get(contentid));
                            }
                            if (!josn_by_date.containsKey(date))
                                josn_by_date.put(date,new ArrayList<JsonObjectBuilder>());
                            List<JsonObjectBuilder> objs_at_date = josn_by_date.get(date);
                            objs_at_date.add(rws_json);
                        }
                    }
                }
                // The tag is removed once this iteration's contents have been queried.
                if (tag!=null)
                    MqlUtil.mqlCommand(context,"delete tag $1",new String[]{tag});
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Dates are sorted ascending; entries sharing a date keep the order in which they were
        // added.
        ArrayList<Date> all_dates = new ArrayList<Date>();
        Iterator<Date> it = josn_by_date.keySet().iterator();
        while (it.hasNext()) {
            all_dates.add(it.next());
        }
        Collections.sort(all_dates);
        JsonArrayBuilder josnArrayBuilder = Json.createArrayBuilder();
        Iterator<Date> sorted_it = all_dates.iterator();
        while (sorted_it.hasNext()) {
            Date date = sorted_it.next();
            List<JsonObjectBuilder> objs_at_date = josn_by_date.get(date);
            Iterator<JsonObjectBuilder> sorted_objs_at_date_it = objs_at_date.iterator();
            while (sorted_objs_at_date_it.hasNext()) {
                josnArrayBuilder.add(sorted_objs_at_date_it.next());
            }

        }
        // selected_object and selected_fullcontenturl both carry the full content URL, and
        // selected_module and module both carry the module name.
        JsonObjectBuilder panObjectBuilder = Json.createObjectBuilder();
        panObjectBuilder.add("selected_object",selectedFullContentUrl);
        panObjectBuilder.add("selected_module",moduleName);
        panObjectBuilder.add("selected_branch",selectedBranch);
        panObjectBuilder.add("selected_fullcontenturl",selectedFullContentUrl);
        panObjectBuilder.add("selected_branchiter",selectedBranchIter);
        panObjectBuilder.add("module",moduleName);
        panObjectBuilder.add("branches",branchArrayBuilder);
        panObjectBuilder.add("list_of_things",josnArrayBuilder);
        panObjectBuilder.add("status", "success");
        return panObjectBuilder.build();

    }
}
