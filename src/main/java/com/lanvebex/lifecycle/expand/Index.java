/*
 * Builds the JSON parameter body for a CV expand and hands it to an ICVExpand service, returning
 * that service's string result. Callers pass roots plus optional BO and relationship selects. An
 * ExpandNavAdapter turns them into select clause groups, and exactly one group is turned into
 * parameters by createExpandParams. The filter field is shared state read in three places: it
 * picks expand or expandMulti, decides whether roots and type filters are written, and supplies a
 * union block through addFilter, so setFilter must run before expand to take effect. A prebuilt
 * MultiCVExpandQueryBuilder skips the group path and always goes to expandMulti.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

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

import matrix.db.Context;

public class Index
{
	private Context _context = null;
	private ICVExpand cvExpand = null;
	/**
	 * Raw JSON text; when non-empty, its CVQuery.union object is sent instead of the root,
	 * iterative filter, type filter and depth keys, and null or empty means a plain single expand.
	 */
	private String filter = null;
	private ILogger logger = new Logger();

    public Index(Context context)
    {
    	_context = context;
    	cvExpand = new DefaultCVExpand(context);
    }

    /**
     * Both collaborators come from the container, so whatever ICVExpand it registers is used in
     * place of DefaultCVExpand.
     */
    public Index(SvcContainer container) {
    	_context = container.resolve(Context.class);
    	cvExpand = container.resolve (ICVExpand.class);

	}

	public String expand(List<EnoviaID> roots) throws Exception
    {
    	// The cast to List<String> makes this all-null call resolve to the List overload rather
    	// than the String[] one.
    	return expand(roots, (List<String>)null, null);
    }

	public String expand(List<EnoviaID> roots, String[] selectBo, String[] selectRel) throws Exception
	{
		// Null arrays stay null rather than becoming empty lists; non-null arrays are wrapped by
		// Arrays.asList as fixed-size views, not copied.
		return expand(roots, selectBo!=null?Arrays.asList(selectBo):null, selectRel!=null? Arrays.asList(selectRel):null);
	}

	public String expand(List<EnoviaID> roots, List<String> selectBo, List<String> selectRel) throws Exception
    {
        ExpandNavAdapter adapter = new ExpandNavAdapter(_context);
        var selectClause = adapter.getIndexSelectClause(roots, selectBo, selectRel);

    	// only a single select clause group is supported here
         if (selectClause.size() == 1) {
            return expand(selectClause.get(0));
        }
        // Reached when the adapter yields zero groups or more than one; for example, two groups
        // throw here.
        throw new Exception("invalid expand case");
    }

	public String expand(ExpandSelectClauseGroup group) throws Exception {
		// Same filter test as createExpandParams: with an empty filter the single-expand
		// parameters go to expand, otherwise the union-based parameters go to expandMulti.
		if (StringUtil.isNullOrEmpty(filter)) {
    		return cvExpand.expand(createExpandParams(group));
    	}
    	return cvExpand.expandMulti(createExpandParams(group));
	}

	public String expand(MultiCVExpandQueryBuilder builder) throws Exception {
		return cvExpand.expandMulti(builder.buildStream());
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Returns the given list itself when non-null, with no copy, or a fresh mutable empty list for
	 * null.
	 */
	public static List<String> valOrEmptyList(List<String> str) {
		return str != null ? str : new ArrayList<String>();
	}

    private InputStream createExpandParams(ExpandSelectClauseGroup group)
    {
    	Set<String> selectBO = group.selectBO;
    	// those fields are needed for a minimal indexing (icon and thumbnail)
		List<String> computeSelectBO = Stream.of("icon","thumbnail_2d").collect(Collectors.toList());
    	Set<String> selectRel = group.selectRel;
    	Set<String> typeFilterBO = group.typeFilterBO;
    	Set<String> typeFilterRel = group.typeFilterRel;
    	Set<String> noTypeFilterBO = group.noTypeFilterBO;
    	Set<String> noTypeFilterRel = group.noTypeFilterRel;

		String iterativeFilterBo = null;
		// Only this one key of otherExpandParameters is read; when it is absent, no BO iterative
		// filter is sent.
		if (group.otherExpandParameters.containsKey("iterative_filter_query_bo")) {
			iterativeFilterBo = group.otherExpandParameters.get("iterative_filter_query_bo");
		}

		// default filter for relations: skip deleted ones
    	String iterativeFilterQueryRel = "NOT [ds6w:deleted]:\"deleted\"";

		var q = Json.createObjectBuilder();
		// unique label identifying this expand
		var label = "LCM-" + UUID.randomUUID().toString();
		q.add("label",label);

		var Sb = Json.createArrayBuilder();
		for (String att : selectBO) Sb.add(att);
		q.add("select_bo",Sb);

		var Scb = Json.createArrayBuilder();
		for (String att : computeSelectBO) Scb.add(att);
		q.add("compute_select_bo",Scb);

		var Sr = Json.createArrayBuilder();
		for(String att : selectRel) Sr.add(att);
		q.add("select_rel",Sr);

		// With a filter set, none of these keys are written, and the only addition after the
		// select arrays is the union from addFilter.
		if(StringUtil.isNullOrEmpty(filter)) {
			// One root goes under root_physicalid as a plain string; any other count, including
			// zero, becomes the multi_root_physicalid array, so two roots give a two-element
			// array.
			if(group.roots.size() == 1) {
				q.add("root_physicalid", group.roots.iterator().next().toString());
			}else {
				q.add("multi_root_physicalid", createJsonArrayFromIds(group.roots));
			}
			if(iterativeFilterBo != null) q.add("q.iterative_filter_query_bo",iterativeFilterBo);
			q.add("q.iterative_filter_query_rel",iterativeFilterQueryRel);
			// Empty type filter sets are left out of the JSON entirely instead of being sent as
			// empty arrays.
			if (typeFilterBO.size() > 0) {
				var Tfbo = Json.createArrayBuilder();
				for(String t : typeFilterBO) Tfbo.add(t);
				q.add("type_filter_bo",Tfbo);
			}
			if (typeFilterRel.size() > 0) {
				var Tfr = Json.createArrayBuilder();
				for(String t : typeFilterRel) Tfr.add(t);
				q.add("type_filter_rel",Tfr);
			}
			if (noTypeFilterBO.size() > 0) {
				var NoTfbo = Json.createArrayBuilder();
				for(String t : noTypeFilterBO)  NoTfbo.add(t);
				q.add("no_type_filter_bo",NoTfbo);
			}
			if (noTypeFilterRel.size() > 0) {
				var NoTfr = Json.createArrayBuilder();
				for(String t : noTypeFilterRel)  NoTfr.add(t);
				q.add("no_type_filter_rel",NoTfr);
			}
			q.add("expand_iter","-1"); // fully expand
		}

		addFilter(q);

		String json = q.build().toString();
		// The full parameter JSON goes both to standard output and to the logger.
		System.out.println("ExpandParams \n" + json);
		logger.Log(String.format("CV input: %s", json));
		InputStream input = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
		return input;
    }

	private void addFilter(JsonObjectBuilder q) {
		// The filter text must parse as a JSON object, or readObject throws; a missing CVQuery or
		// union object leaves q unchanged.
		if(StringUtil.isNullOrEmpty(filter)) return;
		JsonReader jsonReader = Json.createReader(new StringReader(filter));
        JsonObject filterObject = jsonReader.readObject();
        jsonReader.close();

        JsonObject cvQuery = filterObject.getJsonObject("CVQuery");
        if (cvQuery == null) return;

        JsonObject union = cvQuery.getJsonObject("union");
        if (union == null) return;

        q.add("union", union);
	}

	private static JsonArray createJsonArrayFromIds(Set<EnoviaID> ids) {
		var arrayBuilder = Json.createArrayBuilder();
		for(EnoviaID enoviaId : ids)
		{
			arrayBuilder.add(enoviaId.toString());
		}
		return arrayBuilder.build();
	}

	private static JsonArray createJsonArray(Iterable<String> strings) {
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for(String str : strings)
		{
			arrayBuilder.add(str);
		}
		return arrayBuilder.build();
	}
}
