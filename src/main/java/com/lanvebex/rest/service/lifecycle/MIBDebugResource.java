/*
 * Serves POST /mibdebugws/listofthings, which lists every content item across all branches and
 * iterations of the module that holds one chosen object. The handler authenticates, reads the JSON
 * body and the profile header, and passes them to the worker overload. The worker first reads the
 * chosen object's module, branch and content ids. It then dumps the module through MQL into local
 * maps keyed by "branch/iteration" and by content id. For each iteration it creates a temporary
 * tag, switches the user profile to it, reads each content as a business object or relationship,
 * and deletes the tag. Results come back sorted by originated date.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

@Path("/mibdebugws")
public class MIBDebugResource extends RestService
{

    @POST
    @Path("/listofthings")
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getListOfThings(@Context HttpServletRequest request, @Context HttpServletResponse response, String inputString)
            throws Exception
    {
        Json.createObjectBuilder().build();
        // Try-with-resources closes the context when the request ends, on success and on failure
        // alike.
        try (final matrix.db.Context context = getAuthenticatedContext(request, false))
        {
            System.out.println("getListOfThings user:" + context.getUser() + " role:" + context.getRole());
            context.setApplication("VPLM");
            // The locale is copied from the request before any query, so the reads run with the
            // caller's locale.
            LifecycleServices.setContextLocaleFromRequest(context, request);

            String profile = null;
            // A DS-Session-Profile header is optional; when present it is passed on, and the
            // worker switches the context to that profile before reading anything.
            String headerValue = request.getHeader("DS-Session-Profile");
            if (headerValue == null)
            {
                System.out.println("@Path(\"mibdebugws/listofthings\") header DS-Session-Profile is missing");
            }
            else
            {
                System.out.println("@Path(\"mibdebugws/listofthings\") header DS-Session-Profile: " + headerValue);
                profile = headerValue;
            }

            headerValue = request.getHeader("DS-Sandbox");
            if (headerValue != null)
            {
                System.out.println("@Path(\"mibdebug/listofthings\") header DS-Sandbox: " + headerValue);
            }

            // The body must be a JSON object; a parse failure is caught below and turned into an
            // error response by getResponseFromException.
            final JsonObject object = Json.createReader(new StringReader(inputString)).readObject();

            JsonObject jsonRes = getListOfThings(context, CAAWebServicesUtil.get3DSpaceURL(context), object, profile);

            System.out.println("listIterations OK");
            final Response output = Response.ok(jsonRes.toString(), MediaType.APPLICATION_JSON_TYPE).build();
            return output;
        }
        catch (Exception e)
        {
            System.out.println("getListOfThings failed " + e.toString());
            e.printStackTrace();
            final Response r = LifecycleServices.getResponseFromException(e);
            System.out.println("getListOfThings failed r = " + r.toString());
            return r;
        }
    }

    /**
     * Builds the result object for one objectId. A missing input or key leaves objectId empty, and
     * all selected_* fields then stay empty strings. Phases run in a fixed order: profile switch,
     * lookup of the chosen object, module dump into maps, per-iteration reads under temporary
     * tags, then date sorting. Each later phase reads maps that an earlier one filled.
     */
    public JsonObject getListOfThings(matrix.db.Context context, String uriPrefix, JsonObject input, String profile) throws Exception
    {
        System.out.print("getIterationsGraph for ");
        String objectId = "";

        if (input != null)
        {
            if (input.containsKey("objectId"))
            {
                objectId = input.getString("objectId");
            }
        }
        System.out.println(objectId);
        // The profile switch must come before the selects below so they run under the requested
        // profile. A failure is printed and rethrown, which aborts the request.
        if (profile != null && !profile.isEmpty())
        {
            String user = context.getUser();

            try
            {
                MqlUtil.mqlCommand(context, "set context user $1 profile $2", new String[]
                        {user, profile});
                System.out.println("MIBResource print context : " + MqlUtil.mqlCommand(context, "print context"));
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                throw e1;
            }
        }

        String module = "";
        String branch = "";
        String branchUuid = "";
        String contentId = "";
        String fullContentId = "";
        String selectedPhysicalId = "";
        String branchId = "";

        try
        {

            StringList objectSelects = new StringList();
            objectSelects.clear();
            objectSelects.add("physicalid");
            objectSelects.add("type");
            objectSelects.add("contenturl");
            objectSelects.add("fullcontenturl");
            objectSelects.add("module");
            objectSelects.add("branch");
            objectSelects.add("branch.uuid");
            StringList objectIds = new StringList();
            objectIds.add(objectId);
            // Only the first returned row is used. If the id matches nothing, module, branch and
            // the content ids remain empty strings.
            BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context,
                    (String[]) objectIds.toArray(new String[objectIds.size()]), new StringList((String[]) objectSelects.toArray(new String[objectSelects.size()])));
            Iterator itr = objList.iterator();
            if (itr.hasNext())
            {
                BusinessObjectWithSelect busSelect = (BusinessObjectWithSelect) itr.next();
                contentId = busSelect.getSelectData("contenturl"); // managed server main contentid
                fullContentId = busSelect.getSelectData("fullcontenturl");
                module = busSelect.getSelectData("module");
                branch = busSelect.getSelectData("branch");
                branchUuid = busSelect.getSelectData("branch.uuid");
                selectedPhysicalId = busSelect.getSelectData("physicalid");

                // get branch [refresh/iteration]
                String[] parts = fullContentId.split("/");
                // For example, a fullcontenturl of "x/B1/3/y" splits into "x", "B1", "3", "y", so
                // branchId becomes "B1/3".
                branchId = parts[1] + "/" + parts[2];
            }
        }
        catch (MatrixException e1)
        {
            e1.printStackTrace();
            throw e1;
        }

        // managed server contenturl
        contentId = contentId.substring(4);

        StringList branchList = new StringList();
        HashMap<String, StringList> branchiterations = new HashMap<String, StringList>();
        HashMap<String, String> branchuuids = new HashMap<String, String>();
        HashMap<String, String> businessbycontentid = new HashMap<String, String>();
        HashMap<String, String> relationshipbycontentid = new HashMap<String, String>();
        HashMap<String, StringList> physicaltoiterations = new HashMap<String, StringList>();

        // branch/iteration ==> list of contentid
        HashMap<String, StringList> contentids = new HashMap<String, StringList>();

        // branch/iteration ==> list of physicalid
        HashMap<String, StringList> physicalids = new HashMap<String, StringList>();

        try
        {
            // The dump returns select keys such as "branch[B1].iteration" and
            // "branch[B1].iteration[3].content[C7].physicalid". The loops below rebuild these key
            // strings to look values up.
            String mql = "print module $1 select branch branch.uuid branch.iteration branch.iteration.content branch.iteration.content.* dump json";
            String output = MqlUtil.mqlCommand(context, mql, new String[]
                    {module});
            System.out.println(mql + " : " + output);

            // An empty MQL result is treated as an empty array, so the maps stay empty and the
            // reply has no branches or items.
            if (output.isEmpty())
                output = "[]";

            JsonReader jsonReader = Json.createReader(new StringReader(output));
            JsonStructure jsonst = jsonReader.read();
            jsonReader.close();

            JsonArray jsonArray = Json.createArrayBuilder().build();

            // The dump may be one object or an array of them; a single object is wrapped so the
            // loop handles both shapes the same way.
            if (jsonst.getValueType() == JsonValue.ValueType.ARRAY)
            {
                jsonArray = (JsonArray) jsonst;
            }
            else if (jsonst.getValueType() == JsonValue.ValueType.OBJECT)
            {
                JsonObject object = (JsonObject) jsonst;
                JsonArrayBuilder builder = Json.createArrayBuilder();
                builder.add(object);
                jsonArray = builder.build();
            }

            for (int eltNb = 0; eltNb < jsonArray.size(); ++eltNb)
            {
                JsonObject obj = jsonArray.getJsonObject(eltNb);
                if (obj.containsKey("selectdata"))
                {
                    JsonObject selectdata = obj.getJsonObject("selectdata");
                    // A select with one value comes back as a string and one with several comes
                    // back as an array, so each select is read in both forms. The iteration and
                    // content selects below follow the same pattern.
                    if (selectdata.containsKey("branch")
                            && selectdata.get("branch").getValueType() == JsonValue.ValueType.STRING)
                    {
                        branchList.add(selectdata.getString("branch"));
                    }
                    else if (selectdata.containsKey("branch"))
                    {
                        JsonArray br = selectdata.getJsonArray("branch");
                        for (int b = 0; br != null && b < br.size(); ++b)
                            branchList.add(br.getString(b));
                    }

                    // branchList grows across all dump elements and is also used after this loop
                    // to build the "branches" output.
                    for (Iterator branchit = branchList.iterator(); branchit.hasNext();)
                    {
                        String branchitvalue = (String) branchit.next();
                        String branchuuid = "";
                        String selectbranchuuid = "branch" + "[" + branchitvalue + "].uuid";
                        if (selectdata.containsKey(selectbranchuuid))
                        {
                            branchuuid = selectdata.getString(selectbranchuuid);
                        }

                        String iterationselect = "branch" + "[" + branchitvalue + "]" + ".iteration";
                        StringList iterationList = new StringList();
                        iterationList.clear();
                        if (selectdata.containsKey(iterationselect)
                                && selectdata.get(iterationselect).getValueType() == JsonValue.ValueType.STRING)
                        {
                            iterationList.add(selectdata.getString(iterationselect));
                        }
                        else if (selectdata.containsKey(iterationselect))
                        {
                            JsonArray iter = selectdata.getJsonArray(iterationselect);
                            for (int b = 0; iter != null && b < iter.size(); ++b)
                                iterationList.add(iter.getString(b));
                        }
                        // Every branch gets an entry even when its uuid select is absent; the uuid
                        // is then stored as an empty string.
                        branchuuids.put(branchitvalue, branchuuid);
                        branchiterations.put(branchitvalue, iterationList);

                        for (Iterator iterit = iterationList.iterator(); iterit.hasNext();)
                        {
                            String iteravalue = (String) iterit.next();
                            // Integer.decode also accepts hex and octal forms. The decoded number
                            // builds the content select keys, while the map keys at the end of
                            // this loop use the raw iteration text.
                            Integer iterationnumber = Integer.decode(iteravalue);
                            StringList listcontentid = new StringList();
                            StringList listphysicalid = new StringList();

                            String contentidselect = "branch[" + branchitvalue + "].iteration[" + iterationnumber + "].content";

                            if (selectdata.containsKey(contentidselect)
                                    && selectdata.get(contentidselect).getValueType() == JsonValue.ValueType.STRING)
                            {
                                listcontentid.add(selectdata.getString(contentidselect));
                            }
                            else
                            {
                                // When the content key is absent, getJsonArray returns null and
                                // the guarded loop leaves listcontentid empty for that iteration.
                                JsonArray cont = selectdata.getJsonArray(contentidselect);
                                for (int b = 0; cont != null && b < cont.size(); ++b)
                                    listcontentid.add(cont.getString(b));
                            }

                            for (Iterator contentidit = listcontentid.iterator(); contentidit.hasNext();)
                            {
                                String contentitvalue = (String) contentidit.next();

                                String physicalidslct = "branch[" + branchitvalue + "].iteration[" + iterationnumber
                                        + "].content[" + contentitvalue + "].physicalid";
                                String currentphysicalid = null;
                                if (selectdata.containsKey(physicalidslct))
                                {
                                    currentphysicalid = selectdata.getString(physicalidslct);
                                }
                                // A null id is still added so listphysicalid stays index-aligned
                                // with listcontentid; the pairing is checked later by comparing
                                // sizes.
                                listphysicalid.add(currentphysicalid);

                                // A physical id starts a list only when it is met in a non-zero
                                // iteration. An iteration-0 occurrence is recorded only if the id
                                // already has a list, for example when "B1/2" was seen before
                                // "B1/0".
                                if (!physicaltoiterations.containsKey(currentphysicalid) && iterationnumber != 0)
                                {
                                    physicaltoiterations.put(currentphysicalid, new StringList());
                                }

                                StringList iterationsid = physicaltoiterations.get(currentphysicalid);
                                if (iterationsid != null)
                                    iterationsid.add(branchitvalue + "/" + iterationnumber);

                                String bussinesstype = "branch[" + branchitvalue + "].iteration[" + iterationnumber
                                        + "].content[" + contentitvalue + "].business";
                                String relationshiptype = "branch[" + branchitvalue + "].iteration[" + iterationnumber
                                        + "].content[" + contentitvalue + "].relationship";

                                // Each content is classed as a business object or a relationship.
                                // That class decides which read is used later and which extra key
                                // ("business" or "relationship") its entry gets.
                                if (selectdata.containsKey(bussinesstype))
                                {
                                    String type = selectdata.getString(bussinesstype);
                                    businessbycontentid.put(contentitvalue, type);
                                }
                                else if (selectdata.containsKey(relationshiptype))
                                {
                                    String type = selectdata.getString(relationshiptype);
                                    relationshipbycontentid.put(contentitvalue, type);
                                }
                            }
                            // Keys have the form "branch/iteration", for example "B1/3", with
                            // content ids and physical ids stored index-paired under the same key.
                            contentids.put(branchitvalue + "/" + iteravalue, listcontentid);
                            physicalids.put(branchitvalue + "/" + iteravalue, listphysicalid);
                        }
                    }
                }
            }

        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            throw e1;
        }

        // Each branch becomes an object with its name, its uuid and its raw iteration strings, in
        // the order branchList collected them.
        JsonArrayBuilder jsbbranches = Json.createArrayBuilder();
        for (Iterator branchesit = branchList.iterator(); branchesit.hasNext();)
        {
            String branchvalue = (String) branchesit.next();
            StringList iterations = branchiterations.get(branchvalue);
            JsonObjectBuilder objbranch = Json.createObjectBuilder();

            JsonArrayBuilder jsbiterations = Json.createArrayBuilder();
            for (Iterator iterationit = iterations.iterator(); iterationit.hasNext();)
            {
                String itervalue = (String) iterationit.next();
                jsbiterations.add(itervalue);
            }

            objbranch.add("branch", branchvalue);
            objbranch.add("branch.uuid", branchuuids.get(branchvalue));
            objbranch.add("iterations", jsbiterations);
            jsbbranches.add(objbranch);
        }

        // The same select list serves both business-object and relationship reads; the title and
        // description keys then differ by kind.
        StringList list_to_print = new StringList();
        list_to_print.add("type");
        list_to_print.add("name");
        list_to_print.add("originated");
        list_to_print.add("contenturl");
        list_to_print.add("fullcontenturl");
        list_to_print.add("module");
        list_to_print.add("branch");
        list_to_print.add("Title");

        list_to_print.add("attribute[Title]");
        list_to_print.add("attribute[PLMEntity.V_Name]");
        list_to_print.add("attribute[PLMEntity.V_description]");
        list_to_print.add("attribute[PLMInstance.V_Name]");
        list_to_print.add("attribute[PLMInstance.V_description]");

        // date/builder
        HashMap<Date, List<JsonObjectBuilder>> map = new HashMap<Date, List<JsonObjectBuilder>>();

        // already processed
        HashSet<String> processed = new HashSet<String>();

        try
        {
            String userName = context.getUser();

            for (Iterator iter = contentids.keySet().iterator(); iter.hasNext();)
            {
                String iter_str = (String) iter.next();

                // For example, the key "B1/3" gives branch "B1" and iteration "3"; the branch uuid
                // then comes from the map filled during the dump.
                String iter_branch_str[] = iter_str.split("/");
                String branch_str = iter_branch_str[0];
                String iter_nbr_str = iter_branch_str[1];
                String branch_uuid_str = branchuuids.get(branch_str);

                if (!physicalids.containsKey(iter_str))
                {
                    continue;
                }

                StringList contentidbis = contentids.get(iter_str);
                StringList physicalidbis = physicalids.get(iter_str);

                // The two lists are paired by index, so an iteration whose lists differ in length
                // is skipped entirely.
                if (contentidbis.size() != physicalidbis.size())
                {
                    continue;
                }

                StringList contentids2 = new StringList();
                StringList physicalids2 = new StringList();

                for (int i = 0; i < physicalidbis.size(); ++i)
                {
                    String physicalid_str = (String) physicalidbis.get(i);
                    String contentid_str = (String) contentidbis.get(i);

                    if (processed.contains(physicalid_str))
                        continue;
                    processed.add(physicalid_str);

                    contentids2.add(contentid_str);
                    physicalids2.add(physicalid_str);
                }

                // Iterations whose physical ids were all claimed earlier are skipped before any
                // tag is created.
                if (physicalids2.size() == 0)
                    continue;

                String temp_tagname = "";

                temp_tagname = "";

                // With user "u1", branch uuid "U" and iteration "3", the name becomes
                // "u1-tmptag-U-3-" followed by a 32-character uppercase hex string from a random
                // UUID, so concurrent calls do not collide.
                temp_tagname = userName + "-tmptag-" + branch_uuid_str + "-" + iter_nbr_str;

                temp_tagname += "-" + UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();

                String mql;

                // Build tag and temp profile

                String moduleSelector = "";
                // The selector module/branchuuid/iteration, e.g. "M/U/3", is added to the new tag.
                // The user's profile is then set to that tag so the per-content reads below run
                // under it.
                moduleSelector = module + "/" + branch_uuid_str + "/" + iter_nbr_str;
                mql = "add tag $1 property $2";
                mql = MqlUtil.mqlCommand(context, mql, new String[]
                        {temp_tagname, "temporary"});
                mql = "modify tag $1 add element selector $2";
                mql = MqlUtil.mqlCommand(context, mql, new String[]
                        {temp_tagname, moduleSelector});
                mql = "set context user $1 profile $2";
                mql = MqlUtil.mqlCommand(context, mql, new String[]
                        {userName, "tag:" + temp_tagname});

                if (contentids2.size() != physicalids2.size())
                    continue;

                for (int i = 0; i < physicalids2.size(); ++i)
                {
                    String physicalid_str = (String) physicalids2.get(i);
                    String contentid_str = (String) contentids2.get(i);

                    StringList iterations = physicaltoiterations.getOrDefault(physicalid_str, new StringList());
                    // With content "C7" and branch uuid "U", the id read is "cid:C7/U".
                    String fullInstanceContentId = "cid:" + contentid_str + "/" + branch_uuid_str;

                    // Contents recorded as relationships during the dump are read with
                    // getSelectRelationshipData. All others, including contents with neither
                    // business nor relationship recorded, are read as business objects.
                    if (!relationshipbycontentid.containsKey(contentid_str))
                    {
                        BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(context, new String[]
                                {fullInstanceContentId}, list_to_print);
                        Iterator bo_it = objList.iterator();
                        while (bo_it.hasNext())
                        {

                            BusinessObjectWithSelect this_bows = (BusinessObjectWithSelect) bo_it.next();

                            JsonObjectBuilder objbuilder = Json.createObjectBuilder();
                            objbuilder.add("id", physicalid_str);
                            objbuilder.add("type", this_bows.getSelectData("type"));
                            objbuilder.add("name", this_bows.getSelectData("name"));

                            // The title falls back from V_Name to the Title attribute, then to the
                            // Title select, and finally to the object name, taking the first that
                            // is not empty.
                            String title = this_bows.getSelectData("attribute[PLMEntity.V_Name]");
                            if (title.isEmpty())
                                title = this_bows.getSelectData("attribute[Title]");
                            if (title.isEmpty())
                                title = this_bows.getSelectData("Title");
                            if (title.isEmpty())
                                title = this_bows.getSelectData("name");

                            objbuilder.add("Title", title);
                            objbuilder.add("description", this_bows.getSelectData("attribute[PLMEntity.V_description]"));
                            objbuilder.add("physicalid", physicalid_str);

                            String adate = this_bows.getSelectData("originated");
                            Date date_originated = null;
                            try
                            {
                                // When the date cannot be parsed, the stack trace is printed and
                                // date_originated stays null.
                                date_originated = eMatrixDateFormat.getJavaDate(adate);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            for (Iterator iterationsIt = iterations.iterator(); iterationsIt.hasNext();)
                            {
                                String iter_value = (String) iterationsIt.next();
                                // Each "branch/iteration" in which this physical id occurs becomes
                                // a key set to true, for example "B1/3": true.
                                objbuilder.add(iter_value, true);
                            }
                            objbuilder.add("contentid", contentid_str);
                            objbuilder.add("branchid", branch_uuid_str);
                            objbuilder.add("iter", iter_nbr_str);

                            // contentId is the trimmed contenturl of the requested object, so this
                            // flags the entry that matches the requested content.
                            if (contentId.equals(contentid_str))
                            {
                                objbuilder.add("selected_contentid", true);
                            }

                            if (selectedPhysicalId.equals(physicalid_str))
                            {
                                objbuilder.add("selected_physicalid", true);
                            }

                            if (businessbycontentid.containsKey(contentid_str))
                            {
                                objbuilder.add("business", businessbycontentid.get(contentid_str));
                            }

                            if (!map.containsKey(date_originated))
                            {
                                List<JsonObjectBuilder> r = new ArrayList<JsonObjectBuilder>();
                                map.put(date_originated, r);
                            }

                            List<JsonObjectBuilder> builders = map.get(date_originated);
                            builders.add(objbuilder);
                        }
                    }
                    else
                    {
                        RelationshipWithSelectList selectList = Relationship.getSelectRelationshipData(context, new String[]
                                {fullInstanceContentId}, list_to_print);
                        Iterator bo_it = selectList.iterator();
                        while (bo_it.hasNext())
                        {

                            RelationshipWithSelect this_bows = (RelationshipWithSelect) bo_it.next();

                            JsonObjectBuilder objbuilder = Json.createObjectBuilder();
                            objbuilder.add("id", physicalid_str);
                            objbuilder.add("type", this_bows.getSelectData("type"));
                            objbuilder.add("name", this_bows.getSelectData("name"));

                            // Relationship entries take their title and description from the
                            // PLMInstance attributes only, with no fallback chain.
                            String title = this_bows.getSelectData("attribute[PLMInstance.V_Name]");
                            objbuilder.add("Title", title);

                            objbuilder.add("description", this_bows.getSelectData("attribute[PLMInstance.V_description]"));
                            objbuilder.add("physicalid", physicalid_str);

                            String adate = this_bows.getSelectData("originated");
                            Date date_originated = null;
                            try
                            {
                                date_originated = eMatrixDateFormat.getJavaDate(adate);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            for (Iterator iterationsIt = iterations.iterator(); iterationsIt.hasNext();)
                            {
                                String iter_value = (String) iterationsIt.next();
                                objbuilder.add(iter_value, true);
                            }
                            objbuilder.add("contentid", contentid_str);
                            objbuilder.add("branchid", branch_uuid_str);
                            objbuilder.add("iter", iter_nbr_str);

                            if (contentId.equals(contentid_str))
                            {
                                objbuilder.add("selected_contentid", true);
                            }

                            if (selectedPhysicalId.equals(physicalid_str))
                            {
                                objbuilder.add("selected_physicalid", true);
                            }

                            if (relationshipbycontentid.containsKey(contentid_str))
                            {
                                objbuilder.add("relationship", relationshipbycontentid.get(contentid_str));
                            }

                            if (!map.containsKey(date_originated))
                            {
                                List<JsonObjectBuilder> r = new ArrayList<JsonObjectBuilder>();
                                map.put(date_originated, r);
                            }

                            List<JsonObjectBuilder> builders = map.get(date_originated);
                            builders.add(objbuilder);
                        }
                    }
                }

                if (temp_tagname != null)
                { //Delete TEMP tag here

                    mql = "delete tag $1";
                    // The temporary tag is deleted after all reads for this iteration, and the MQL
                    // output replaces the tag name.
                    temp_tagname = MqlUtil.mqlCommand(context, mql, new String[]
                            {temp_tagname});
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        ArrayList<Date> ttt = new ArrayList<Date>();
        for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
        {
            Date d = (Date) iter.next();
            ttt.add(d);
        }

        // Dates are sorted ascending, and entries with the same date keep the order in which they
        // were added.
        Collections.sort(ttt);
        JsonArrayBuilder arraybuilder = Json.createArrayBuilder();
        for (Iterator iter = ttt.iterator(); iter.hasNext();)
        {
            Date d = (Date) iter.next();
            List<JsonObjectBuilder> l = map.get(d);
            for (Iterator iteration_ = l.iterator(); iteration_.hasNext();)
            {
                JsonObjectBuilder r = (JsonObjectBuilder) iteration_.next();
                arraybuilder.add(r);
            }
        }

        JsonObjectBuilder output = Json.createObjectBuilder();
        // "selected_object" and "selected_fullcontenturl" both carry the requested object's full
        // content url. "selected_branchiter" is the "branch/iteration" pair taken from it.
        output.add("selected_object", fullContentId);
        output.add("selected_module", module);
        output.add("selected_branch", branch);
        output.add("selected_branchuuid", branchUuid);
        output.add("selected_fullcontenturl", fullContentId);
		output.add("selected_branchiter", branchId);
        output.add("module", module);
        output.add("branches", jsbbranches);
        output.add("list_of_things", arraybuilder);
        output.add("status", "success");
        return output.build();
    }
}
