/*
 * Collects root ids, selection names, graph conditions, an optional filter and a depth limit
 * through chained calls, then build() fills text templates to produce one JSON request string.
 * Each root becomes its own entry in the "batch" "expands" array, and all entries share the same
 * graph conditions, filter and truncation depth. The object, relation and precomputed selections
 * appear once, in the "outputs" block. build() reads the fields without clearing them, so it can
 * be called repeatedly and later additions show up in later results.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.StringUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ExpandV2QueryBuilder {
	private ILogger logger = new Logger();
	
	/**
	 * Each id yields one expand entry; HashSet iteration order, not order of addition, decides the
	 * order of entries in the output.
	 */
	Set<EnoviaID> roots = new HashSet<EnoviaID>();
	
	/**
	 * Case-insensitive TreeSets keep the first spelling of a name and drop later ones equal
	 * ignoring case, and build emits them in that sorted order.
	 */
	Set<String> selObj = new TreeSet <String>(String.CASE_INSENSITIVE_ORDER);
	Set<String> selRel = new TreeSet <String>(String.CASE_INSENSITIVE_ORDER);
	Set<String> preComputed = new TreeSet <String>(String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * Each pair is a field and a value; per scope (graph, object, relation) the AND list is joined
	 * first and the OR list is appended after it, giving one uql string.
	 */
	List<Pair<String,Object>> graphCondAND = new ArrayList<Pair<String,Object>>();
	List<Pair<String,Object>> graphCondOR = new ArrayList<Pair<String,Object>>();
	List<Pair<String,Object>> graphObjCondAND = new ArrayList<Pair<String,Object>>();
	List<Pair<String,Object>> graphObjCondOR = new ArrayList<Pair<String,Object>>();
	List<Pair<String,Object>> graphRelCondAND = new ArrayList<Pair<String,Object>>();
	List<Pair<String,Object>> graphRelCondOR = new ArrayList<Pair<String,Object>>();
	/**
	 * Null makes build use the default {"all": 1} filter; otherwise it holds the parsed filter's
	 * top-level members without braces.
	 */
	String externalFilter = null;
	/**
	 * -1 means no truncation; any other value adds a truncate processor with this distance to each
	 * entry.
	 */
	private int expandLevels = -1;

	public ExpandV2QueryBuilder addRootPid(String pid) {
		roots.add( EnoviaID.parse(pid) );
		return this;
	}

	public ExpandV2QueryBuilder addRootPids(List<String> pids) {
		for(String pid : pids)
			roots.add( EnoviaID.parse(pid) );
		return this;
	}
	
	public ExpandV2QueryBuilder addAttributes(IAttributeSelect select) {
		addSelObj(select.selectBO());
		addSelRel(select.selectRel());
		addPreComputed(select.computeSelectBO());
		return this;
	}
	
	/**
	 * Only the exact lowercase "icon" becomes "icons"; other names pass unchanged, and a null list
	 * is ignored.
	 */
	public ExpandV2QueryBuilder addPreComputed(List<String> names) {
		Map<String,String> iconAliases = Map.of(
			"icon","icons"
		);
		if (names != null)
			preComputed.addAll(names.stream().map(name -> iconAliases.containsKey(name) ? iconAliases.get(name) : name ).collect(Collectors.toList()) );
		return this;
	}
	public Set<String> getPreComputed() { return preComputed; }
	
	
	public ExpandV2QueryBuilder addSelRel(List<String> names) {
		if (names != null)
			selRel.addAll(names) ;
		return this;
	}	
	public ExpandV2QueryBuilder addSelObj(List<String> names) {
		if (names != null)
			selObj.addAll(names);
		return this;
	}
	
	public ExpandV2QueryBuilder addSelObj(String name) {
		selObj.add(name);
		return this;
	}
	
	public ExpandV2QueryBuilder addSelRel(String name) {
		selRel.add(name);
		return this;
	}
	
	/**
	 * Stores the object's top-level members as comma-joined "key":value text, e.g.
	 * {"a":1,"b":{"c":2}} becomes "a":1,"b":{"c":2}. Null, empty or unparsable input keeps the
	 * previous filter; a successful parse replaces it.
	 */
	public ExpandV2QueryBuilder addFilter(String filter) {
		String filterRead = null;
		if( StringUtil.isNullOrEmpty(filter) )
			return this;
		
		JsonReader filterReader = Json.createReader(new StringReader(filter));
		JsonObject filterObj;
		try {
			filterObj = filterReader.readObject();
		} catch (Exception e) {
			logger.Log(String.format("Error reading v2 filter:\r\nFilter \"%s\"",filter)); 
			logger.Log(String.format("Exception \"%s\"",e));
			return this;
		} finally {
			// Runs on both paths, so the reader is closed after a parse error too.
			filterReader.close();
		}
		

		// An empty object leaves filterRead null, which resets externalFilter to the default
		// filter.
		for ( Map.Entry<String,JsonValue> entry : filterObj.entrySet() ) {
			String prefix = (filterRead!=null) ? filterRead + "," : "";
			prefix += String.format("\"%s\"",entry.getKey() );
			prefix += ":";
			prefix += entry.getValue();
			filterRead = prefix;
		}
		
		externalFilter = filterRead;
		return this;
	}
	
	public ExpandV2QueryBuilder addGraphConditionAND(String cond,Object value) {
		graphCondAND.add(new Pair<String,Object>(cond,value));
		return this;
	}
	public ExpandV2QueryBuilder addGraphConditionOR(String cond,Object value) {
		graphCondOR.add(new Pair<String,Object>(cond,value));
		return this;
	}
	
	public ExpandV2QueryBuilder addGraphObjConditionAND(String cond,Object value) {
		graphObjCondAND.add(new Pair<String,Object>(cond,value));
		return this;
	}
	public ExpandV2QueryBuilder addGraphObjConditionOR(String cond,Object value) {
		graphObjCondOR.add(new Pair<String,Object>(cond,value));
		return this;
	}
	
	public ExpandV2QueryBuilder addGraphRelConditionAND(String cond,Object value) {
		graphRelCondAND.add(new Pair<String,Object>(cond,value));
		return this;
	}
	public ExpandV2QueryBuilder addGraphRelConditionOR(String cond,Object value) {
		graphRelCondOR.add(new Pair<String,Object>(cond,value));
		return this;
	}
	
	public ExpandV2QueryBuilder setExpandLevels(int levels) {
		expandLevels = levels;
		return this;
	}
	
	
	
	public String build() {
		String filterRoot = "\"filter\": {\r\n"
				+ "\t\t\t\t\t\"all\": 1\r\n"
				+ "\t\t\t\t\t\r\n"
				+ "\t\t\t\t}\r\n"
				+ "";
		String expandRoot = "{\r\n"
				+ "        \"root\": {\r\n"
				+ "          \"physical_id\": \"%s\"\r\n"
				+ "        },\r\n"
				+ "%s%s%s      }\r\n";
		String expandBatch="\t\"batch\": {\r\n"
				+ "\t\t\"expands\": [%s   ]\r\n"
				+ "  \t}";
		String outputs = "\t\"outputs\": {\r\n"
				+ "    \t\t\"select_object\": [%s],\r\n"
				+ "    \t\t\"select_relation\": [%s],\r\n"
				+ "    \t\t\"hits\": {\r\n"
				+ "      \t\t\"predefined_computation\": [%s]\r\n"
				+ "   \t\t }\r\n"
				+ "  \t}\r\n";
		String expands = "";
		
		for(EnoviaID r:roots) {
			String rootPid = r.toString();
			
			// filterRoot has no format slot, so every root gets the same default. An external
			// filter replaces the whole "filter" member, so its keys sit beside "root".
			String filter = (externalFilter==null)?String.format(filterRoot, rootPid ) : externalFilter;
			String graph = createGraph();
			
			// The graph is always followed by the filter, so a non-empty graph needs a trailing
			// comma; the filter needs one only when aggregation processors follow.
			if (graph.length() > 0) graph += ",\r\n";
			String pref = createAggregationPprocessors(r.toString());
			if (pref.length() > 0) filter += ",\r\n";
			
			String expandItem = String.format(expandRoot, rootPid,graph,filter,pref);
			// Entries after the first get a leading comma; with no roots the array stays empty.
			expands = (StringUtil.isNullOrEmpty(expands)?"":(expands+"\t  ,")) + expandItem;
		}
		String batch = String.format(expandBatch, expands);
		outputs = String.format(
				 outputs
				 ,String.join(",", selObj.stream().map(item -> String.format("\"%s\"",item )).collect(Collectors.toList()))
				 ,String.join(",", selRel.stream().map(item -> String.format("\"%s\"",item )).collect(Collectors.toList()))
				 ,String.join(",", preComputed.stream().map(item -> String.format("\"%s\"",item )).collect(Collectors.toList()))
				 );
		
		
		
		return String.format("{\r\n"
				+ "%s,\r\n"
				+ "%s"
				+ "}\r\n",batch,outputs);
	}
	
	/**
	 * Returns "" when expandLevels is -1; otherwise one truncate processor anchored at this root,
	 * e.g. levels 2 and root P give max_distance_from_prefix 2 with physical_id_path ["P"],
	 * wrapped in "aggregation_processors".
	 */
	private String createAggregationPprocessors(String rootPid) {
		String fileterPrefixTemp="\t{\r\n"
				+ "\t\t\t\t\t\t\"truncate\": {\r\n"
				+ "\t\t\t\t\t\t\t\"max_distance_from_prefix\": %d,\r\n"
				+ "\t\t\t\t\t\t\t\"prefix_filter\": {\r\n"
				+ "\t\t\t\t\t\t\t\t\"prefix_path\": [\r\n"
				+ "\t\t\t\t\t\t\t\t\t{\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\"physical_id_path\": [\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\"%s\"\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t]\r\n"
				+ "\t\t\t\t\t\t\t\t\t}\r\n"
				+ "\t\t\t\t\t\t\t\t]\r\n"
				+ "\t\t\t\t\t\t\t}\r\n"
				+ "\t\t\t\t\t\t}\r\n"
				+ "\t\t\t\t\t}\r\n";
		String aggregationOuterTemp = "\"aggregation_processors\": [%s]";
		
		List<String> aggregationsInner = new ArrayList<String>();
		
		if(expandLevels!=-1)
			aggregationsInner.add( String.format(fileterPrefixTemp,expandLevels,rootPid) );
		
		String joinedAggs = "";
		for( String agg:aggregationsInner )
		    joinedAggs += ( joinedAggs.length()>0 ? "\r\n,": "" ) + agg;
		return (joinedAggs.length()>0)?String.format(aggregationOuterTemp,joinedAggs):"";
	}
	
	/**
	 * Returns "" when all six lists are empty; otherwise a "graph" object with one uql member per
	 * non-empty scope.
	 */
	private String createGraph() {
		if(    graphCondAND.isEmpty() 
			&& graphCondOR.isEmpty()
			&& graphObjCondAND.isEmpty()
			&& graphObjCondOR.isEmpty()
			&& graphRelCondAND.isEmpty()
			&& graphRelCondOR.isEmpty())
			return "";
		
		String gTemplate="\"graph\": {\r\n"
				+ "%s\r\n"
				+ "}"; 
		
		String gCondition="\"descending_condition\": {\r\n"
				+ "\t\t\t\t\t\t\"uql\": \"%s\"\r\n"
				+ "\t\t\t\t\t}";
		String gObjCondition="\"descending_condition_object\": {\r\n"
				+ "\t\t\t\t\t\t\"uql\": \"%s\"\r\n"
				+ "\t\t\t\t\t}";
		String gRelCondition="\"descending_condition_relation\": {\r\n"
				+ "\t\t\t\t\t\t\"uql\": \"%s\"\r\n"
				+ "\t\t\t\t\t}";
		
		List<String> gItems = new ArrayList<String>();
		
		if(!graphCondAND.isEmpty() || !graphCondOR.isEmpty()) {
			// E.g. AND [(type,"Part"),(level,3)] and OR [(owner,"x")] give type:\"Part\" AND
			// level:3 OR owner:\"x\", with no grouping.
			String conds = formatAndOrConds(graphCondAND,"",true);
			conds = formatAndOrConds(graphCondOR,conds,false);
			gItems.add(String.format(gCondition,conds));
		}
		if(!graphObjCondAND.isEmpty() || !graphObjCondOR.isEmpty()) {
			String conds = formatAndOrConds(graphObjCondAND,"",true);
			conds = formatAndOrConds(graphObjCondOR,conds,false);
			gItems.add(String.format(gObjCondition,conds));
		}
		if(!graphRelCondAND.isEmpty() || !graphRelCondOR.isEmpty()) {
			String conds = formatAndOrConds(graphRelCondAND,"",true);
			conds = formatAndOrConds(graphRelCondOR,conds,false);
			gItems.add(String.format(gRelCondition,conds));
		}
		
		return String.format(gTemplate,String.join(",", gItems));
	}
	
	/**
	 * Puts the connective before a pair only when the text so far is non-empty, so OR items after
	 * an empty AND list start bare. String values get backslash-escaped quotes to stay valid
	 * inside the JSON uql string; other values use toString unquoted.
	 */
	private String formatAndOrConds(List<Pair<String,Object>> conds,String orig, boolean isAnd) {
		String ret = orig;
		for( Pair<String,Object>c:conds ) {
			if(ret.length()>0) ret+=isAnd?" AND ":" OR ";
			if( c.second instanceof String )
				ret += String.format("%s:\\\"%s\\\"",c.first, c.second.toString());
			else
				ret += String.format("%s:%s",c.first, c.second.toString());
		}
		return ret;
	}
		
}
