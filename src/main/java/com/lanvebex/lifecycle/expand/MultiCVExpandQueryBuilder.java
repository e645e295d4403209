/*
 * Collects roots, select attributes and type filters through chained add methods, then serializes
 * them as a multi-root CV expand query. Every adder appends to its list and returns the same
 * builder, so calls can be chained in any order and duplicates are kept. build places the selects
 * at the top level and nests the roots, depth and all four type filters in a single item of
 * union.expand. buildStream logs that text and wraps it as UTF-8 bytes for
 * Index.expand(MultiCVExpandQueryBuilder).
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MultiCVExpandQueryBuilder {

    /**
     * Sent as expand_iter; it stays -1 unless setLevels replaces it.
     */
    private String levels = "-1";
    private String synthesis_mode = "occurrence";
    /**
     * Generated once per builder, so repeated build calls on one instance emit the same label.
     */
    private String label = UUID.randomUUID().toString();
    /**
     * Each list keeps insertion order and duplicates and becomes a JSON array in that order.
     */
    private List<String> roots = new ArrayList<String>();
    private List<String> selectBO = new ArrayList<String>();
    private List<String> selectRel = new ArrayList<String>();
    private List<String> computeSelectBO = new ArrayList<String>();

    private List<String> noTypeFilterRel = new ArrayList<String>();
    private List<String> noTypeFilterBO = new ArrayList<String>();
    private List<String> typeFilterRel = new ArrayList<String>();
    private List<String> typeFilterBO = new ArrayList<String>();

	private ILogger logger = new Logger();

    /**
     * Merge the given array of Strings into the roots list.
     * @param roots
     * @return this builder
     */
    public MultiCVExpandQueryBuilder addRoots(String[] roots)
    {
        // A null array makes Collections.addAll throw NullPointerException.
        Collections.addAll(this.roots,roots);
        return this;
    }

    /**
     * Merge the given list of Strings into the roots list.
     * @param roots
     * @return this builder
     */
    public MultiCVExpandQueryBuilder addRoots(List<String> roots)
    {
    	// A null list makes addAll throw NullPointerException; the elements are copied in, so
    	// later changes to the caller's list do not reach the builder.
    	this.roots.addAll(roots);
        return this;
    }

    public MultiCVExpandQueryBuilder addSelectRel(List<String> relationships)
    {
        this.selectRel.addAll(relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder addSelectRel(String[] relationships)
    {
        Collections.addAll(this.selectRel, relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder addSelectRel(String relationship)
    {
    	// A null element is accepted here but rejected later, when build adds it to a
    	// JsonArrayBuilder and a NullPointerException is thrown.
    	selectRel.add(relationship);
        return this;
    }

    public MultiCVExpandQueryBuilder addSelectBO(List<String> busObjects)
    {
        this.selectBO.addAll(busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addSelectBO(String[] busObjects)
    {
    	Collections.addAll(this.selectBO, busObjects);
    	return this;
    }

    public MultiCVExpandQueryBuilder addSelectBO(String busObjects)
    {
    	selectBO.add(busObjects);
    	return this;
    }

    public MultiCVExpandQueryBuilder addComputeSelectBO(List<String> busObjects)
    {
    	this.computeSelectBO.addAll(busObjects);
    	return this;
    }

    public MultiCVExpandQueryBuilder addComputeSelectBO(String[] busObjects)
    {
        Collections.addAll(this.computeSelectBO, busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterRel(String object)
    {
        noTypeFilterRel.add(object);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterRel(List<String> relationships)
    {
        this.noTypeFilterRel.addAll(relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterRel(String[] relationships)
    {
        Collections.addAll(this.noTypeFilterRel, relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterBO(String[] busObjects)
    {
     Collections.addAll(this.noTypeFilterBO, busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterBO(String busObjects)
    {
        this.noTypeFilterBO.add(busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addNoTypeFilterBO(List<String> busObjects)
    {
        this.noTypeFilterBO.addAll(busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterBO(String[] busObjects)
    {
        Collections.addAll(this.typeFilterBO, busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterBO(String busObjects)
    {
        this.typeFilterBO.add(busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterBO(List<String> busObjects)
    {
        this.typeFilterBO.addAll(busObjects);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterRel(String[] relationships)
    {
        Collections.addAll(this.typeFilterRel, relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterRel(String relationship)
    {
        this.typeFilterRel.add(relationship);
        return this;
    }

    public MultiCVExpandQueryBuilder addtypeFilterRel(List<String> relationships)
    {
        this.typeFilterRel.addAll(relationships);
        return this;
    }

    public MultiCVExpandQueryBuilder setLevels(int levels)
    {
        // Stored as text: setLevels(3) sends the string "3" as expand_iter, not the number 3.
        this.levels = String.valueOf(levels);
        return this;
    }

    public String build() {
        JsonObjectBuilder result = Json.createObjectBuilder();
        result.add("label",label);
        // synthesis_mode is fixed to occurrence, and no setter changes it.
        result.add("synthesis_mode",synthesis_mode);

        var Sr = createJsonArray(selectRel);
        result.add("select_rel",Sr);

        var Sb = createJsonArray(selectBO);
        result.add("select_bo",Sb);

   		var Scb = createJsonArray(computeSelectBO);
        result.add("compute_select_bo",Scb);

        // Union
        var union = Json.createObjectBuilder();
        // The expand array always holds exactly one item, so all roots share one depth and one set
        // of type filters.
        var expand = Json.createArrayBuilder();
        var item = Json.createObjectBuilder();
        item.add("expand_iter",levels);

        var multeRoot = createJsonArray(roots);
        item.add("multi_root_physicalid", multeRoot);

        // All four type filter arrays are written even when empty, unlike Index, which omits empty
        // ones.
        var noTypeFilterRelItem = createJsonArray(noTypeFilterRel);
        item.add("no_type_filter_rel", noTypeFilterRelItem);

        var noTypeFilterBOItem = createJsonArray(noTypeFilterBO);
        item.add("no_type_filter_bo", noTypeFilterBOItem);

        var typeFilterRelItem = createJsonArray(typeFilterRel);
        item.add("type_filter_rel", typeFilterRelItem);

        var typeFilterBOItem = createJsonArray(typeFilterBO);
        item.add("type_filter_bo",typeFilterBOItem);

        expand.add(item);
        union.add("expand",expand);

        // add union to the query
        result.add("union",union);

        // Nothing is reset, so build can be called again and further adds extend the next query.
        return result.build().toString();
    }

    /**
     * Calls build each time, so the stream reflects the lists as they are now, and every call
     * returns a fresh stream.
     */
    public InputStream buildStream() {
    	String queryValue = build();
    	logger.Log("MultiCVExpandQueryBuilder - Query: %s", queryValue);
    	return new ByteArrayInputStream(queryValue.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps iteration order; an empty list gives [].
     */
    private static JsonArray createJsonArray(Iterable<String> strings) {
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for(String str : strings)
		{
			arrayBuilder.add(str);
		}
		return arrayBuilder.build();
	}
}
