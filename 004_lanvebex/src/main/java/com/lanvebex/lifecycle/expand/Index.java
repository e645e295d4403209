/*
 * Turns root ids and optional selectables into a JSON request for a CV expand service and returns
 * the service's response string. The list-based expand asks ExpandNavAdapter to group the
 * selectables and accepts exactly one group, which createExpandParams turns into the request. The
 * filter field set through setFilter decides both the request shape and whether cvExpand.expand or
 * expandMulti is called, so it must be set before expanding. The MultiCVExpandQueryBuilder
 * overload skips grouping and sends a query that is already built.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

import matrix.db.Context;

public class Index {
    private Context _context;
    private ICVExpand cvExpand = null;
    private String filter = null;
    private ILogger logger = new Logger();

    public Index(Context context) {
        this._context = context;
        this.cvExpand = new DefaultCVExpand(context);
    }

    public Index(SvcContainer testContainer) {
        // The test container must resolve both Context and ICVExpand; whatever it returns is cast
        // without checks.
        this._context = (Context) testContainer.resolve(Context.class);
        this.cvExpand = (ICVExpand) testContainer.resolve(ICVExpand.class);
    }

    /*****************************************************
     * Expand a list of input into an index
     *
     * @param roots root objects to expand
     * @return JSON string containing collected data
     *****************************************************/
    public String expand(List<EnoviaID> roots) throws Exception {
        // The cast selects the List overload, because a bare null would be ambiguous between the
        // String[] and List<String> signatures.
        return expand(roots, (List<String>)null, null);
    }

    public String expand(List<EnoviaID> roots, String[] selectBO, String[] selectRel)
            throws Exception {
        // Null arrays stay null rather than becoming empty lists, leaving ExpandNavAdapter to
        // decide what a missing selection means.
        return expand(roots, selectBO != null ? Arrays.asList(selectBO) : null,
                selectRel != null ? Arrays.asList(selectRel) : null);
    }

    public String expand(List<EnoviaID> roots, List<String> selectBO, List<String> selectRel)
            throws Exception {
        ExpandNavAdapter expandNav = new ExpandNavAdapter(_context);
        List<ExpandSelectClauseGroup> groups =
                expandNav.getIndexSelectClause(roots, selectBO, selectRel);

        // Any other group count, zero or several, falls through to the exception below.
        if (groups.size() == 1)
            return expand(groups.get(0));

        throw new Exception("invalid expand case");
    }

    public String expand(ExpandSelectClauseGroup expandSelectClauses) throws Exception {
        // With no filter, the request carries its own roots and iterative filters and goes to
        // expand. With a filter, it relies on the union copied by addFilter and goes to
        // expandMulti.
        if (StringUtil.isNullOrEmpty(this.filter))
            return cvExpand.expand(createExpandParams(expandSelectClauses));
        else
            return cvExpand.expandMulti(createExpandParams(expandSelectClauses));
    }

    public String expand(MultiCVExpandQueryBuilder multiCVQueryBuilder) throws Exception {
        return cvExpand.expandMulti(multiCVQueryBuilder.buildStream());
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Returns a new mutable empty list for null input, so callers may add to the result either
     * way.
     */
    public static List<String> valOrEmptyList(List<String> list) {
        return (list != null) ? list : new ArrayList<String>();
    }

    /*****************************************************
     * Create the expand parameters for collect data through CVExpand Service
     *
     * @param expandSelectClauses roots, selectables and type filters of the expand
     * @return Expand parameters encoded into a JSON object
     *****************************************************/
    private InputStream createExpandParams(ExpandSelectClauseGroup expandSelectClauses) {
        // Generate iterative expand
        Set<String> dataSelectBO = expandSelectClauses.selectBO;
        // icon and thumbnail_2d are always requested as computed selectables, alongside whatever
        // data selectables the group carries.
        List<String> iconSelectBO = Stream.of("icon", "thumbnail_2d").collect(Collectors.toList());
        Set<String> selectRel = expandSelectClauses.selectRel;
        Set<String> typeFilterBO = expandSelectClauses.typeFilterBO;
        Set<String> typeFilterRel = expandSelectClauses.typeFilterRel;
        Set<String> noTypeFilterBO = expandSelectClauses.noTypeFilterBO;
        Set<String> noTypeFilterRel = expandSelectClauses.noTypeFilterRel;
        String filterBO = null;
        // The business-object filter is optional and is written only when the group supplies it.
        if (expandSelectClauses.otherExpandParameters.containsKey("iterative_filter_query_bo")) {
            filterBO = expandSelectClauses.otherExpandParameters.get("iterative_filter_query_bo");
        }
        // filter out "deleted" items
        String filterRel = "NOT [ds6w:deleted]:\"deleted\"";

        // Start generating JSON query
        JsonObjectBuilder expandParamBuilder = Json.createObjectBuilder();
        // A random UUID gives each request its own label, so two calls never share one.
        expandParamBuilder.add("label", "LCM-" + UUID.randomUUID().toString());
        expandParamBuilder.add("select_bo", createJsonArray(dataSelectBO));
        expandParamBuilder.add("compute_select_bo", createJsonArray(iconSelectBO));
        expandParamBuilder.add("select_rel", createJsonArray(selectRel));
        // When a filter is set, no roots, type filters or iteration depth are written here; the
        // request is completed only by the union that addFilter adds.
        if (StringUtil.isNullOrEmpty(this.filter)) {
            // One root is sent as a plain string under root_physicalid. Two roots are sent as an
            // array under multi_root_physicalid, for example ["a","b"].
            if (expandSelectClauses.roots.size() == 1)
                expandParamBuilder.add("root_physicalid",
                        expandSelectClauses.roots.iterator().next().toString());
            else
                expandParamBuilder.add("multi_root_physicalid",
                        createJsonArrayFromIds(expandSelectClauses.roots));
            if (filterBO != null)
                expandParamBuilder.add("q.iterative_filter_query_bo", filterBO);
            expandParamBuilder.add("q.iterative_filter_query_rel", filterRel);
            // Empty filter sets are omitted rather than sent as empty arrays.
            if (typeFilterBO.size() > 0)
                expandParamBuilder.add("type_filter_bo", createJsonArray(typeFilterBO));
            if (typeFilterRel.size() > 0)
                expandParamBuilder.add("type_filter_rel", createJsonArray(typeFilterRel));
            if (noTypeFilterBO.size() > 0)
                expandParamBuilder.add("no_type_filter_bo", createJsonArray(noTypeFilterBO));
            if (noTypeFilterRel.size() > 0)
                expandParamBuilder.add("no_type_filter_rel", createJsonArray(noTypeFilterRel));
            expandParamBuilder.add("expand_iter", "-1");
        }

        addFilter(expandParamBuilder);

        // Return completed CV expand parameter object
        String payload = expandParamBuilder.build().toString();
        System.out.println("ExpandParams \n" + payload);
        logger.Log(String.format("CV input: %s", payload));
        // The payload is encoded as UTF-8 so that non-ASCII selectables or ids survive the byte
        // stream.
        return new ByteArrayInputStream(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Parses the filter as a JSON object and copies only its CVQuery.union member into the
     * request. A missing CVQuery or union leaves the request unchanged. Text that is not a JSON
     * object makes readObject throw, and that exception propagates out of expand.
     */
    private void addFilter(JsonObjectBuilder expandParamBuilder) {
        if (StringUtil.isNullOrEmpty(filter))
            return;

        JsonReader jr = Json.createReader(new StringReader(filter));
        JsonObject jfObj = jr.readObject();
        // The reader is closed only after readObject succeeds; a parse failure skips this line.
        jr.close();
        JsonObject cvQuery = jfObj.getJsonObject("CVQuery");
        if (cvQuery == null)
            return;

        JsonObject union = cvQuery.getJsonObject("union");
        if (union == null)
            return;
        expandParamBuilder.add("union", union);
    }

    /*****************************************************
     * Create a JSON array from a set of ids
     *
     * @param ids source ids
     * @return Json array
     *****************************************************/
    private static JsonArray createJsonArrayFromIds(Set<EnoviaID> ids) {
        // Ids are rendered with toString in the iteration order of the given set.
        JsonArrayBuilder jsonBuilder = Json.createArrayBuilder();
        for (EnoviaID id : ids) {
            jsonBuilder.add(id.toString());
        }
        return jsonBuilder.build();
    }

    /*****************************************************
     * Create a JSON array from a string array
     *
     * @param strings source string array
     * @return Json array
     *****************************************************/
    private static JsonArray createJsonArray(Iterable<String> strings) {
        JsonArrayBuilder jsonBuilder = Json.createArrayBuilder();
        for (String s : strings) {
            jsonBuilder.add(s);
        }
        return jsonBuilder.build();
    }
}
