/*
 * Fluent builder that gathers roots, selectables and type filters, then renders one CV expand
 * query whose union holds a single expand entry. Each add method appends to its list, keeping
 * order and duplicates, and returns this for chaining. setLevels replaces the iteration depth.
 * build always writes every list, sending empty ones as [], whereas Index omits empty filters.
 * buildStream logs the query and returns its UTF-8 bytes, which is the form
 * Index.expand(MultiCVExpandQueryBuilder) passes to expandMulti.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public class MultiCVExpandQueryBuilder {
  /**
   * Kept as a string because expand_iter is emitted as a JSON string, not a number.
   */
  private String levels = "-1";
  private String synthesis_mode = "occurrence";
  /**
   * Generated once per builder, so every build on the same instance reuses this label.
   */
  private String label = UUID.randomUUID().toString();
  /**
   * Every list starts empty and is only ever appended to; nothing removes entries.
   */
  private List<String> roots = new ArrayList<String>();
  private List<String> selectBO = new ArrayList<>();
  private List<String> selectRel = new ArrayList<>();
  private List<String> computeSelectBO = new ArrayList<>();
  private List<String> noTypeFilterRel = new ArrayList<>();
  private List<String> noTypeFilterBO = new ArrayList<>();
  private List<String> typeFilterRel = new ArrayList<>();
  private List<String> typeFilterBO = new ArrayList<>();
  private ILogger logger = new Logger();

  public MultiCVExpandQueryBuilder addRoots(String[] rootIds) {
    Collections.addAll(roots, rootIds);
    return this;
  }

  public MultiCVExpandQueryBuilder addRoots(List<String> rootIds) {
    roots.addAll(rootIds);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectRel(List<String> selectRelName) {
    selectRel.addAll(selectRelName);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectRel(String[] selectRelNameArr) {
    Collections.addAll(selectRel, selectRelNameArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectRel(String selectRelName) {
    selectRel.add(selectRelName);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectBO(List<String> selectBOName) {
    selectBO.addAll(selectBOName);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectBO(String[] selectBOArr) {
    Collections.addAll(selectBO, selectBOArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addSelectBO(String selectBOName) {
    selectBO.add(selectBOName);
    return this;
  }

  public MultiCVExpandQueryBuilder addComputeSelectBO(List<String> cSelectBOName) {
    computeSelectBO.addAll(cSelectBOName);
    return this;
  }

  public MultiCVExpandQueryBuilder addComputeSelectBO(String[] cSelectBOArr) {
    Collections.addAll(computeSelectBO, cSelectBOArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterRel(String noTypeFilterRelName) {
    noTypeFilterRel.add(noTypeFilterRelName);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterRel(List<String> noTypeFilterRelNameList) {
    noTypeFilterRel.addAll(noTypeFilterRelNameList);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterRel(String[] noTypeFilterRelArr) {
    Collections.addAll(noTypeFilterRel, noTypeFilterRelArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterBO(String[] noTypeFilterBOArr) {
    Collections.addAll(noTypeFilterBO, noTypeFilterBOArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterBO(String noTypeFilterBOName) {
    noTypeFilterBO.add(noTypeFilterBOName);
    return this;
  }

  public MultiCVExpandQueryBuilder addNoTypeFilterBO(List<String> noTypeFilterBOList) {
    noTypeFilterBO.addAll(noTypeFilterBOList);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterBO(String[] typeFilterBOArr) {
    Collections.addAll(typeFilterBO, typeFilterBOArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterBO(String typeFilterBOName) {
    typeFilterBO.add(typeFilterBOName);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterBO(List<String> typeFilterBOList) {
    typeFilterBO.addAll(typeFilterBOList);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterRel(String[] typeFilterRelArr) {
    Collections.addAll(typeFilterRel, typeFilterRelArr);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterRel(String typeFilterRelName) {
    typeFilterRel.add(typeFilterRelName);
    return this;
  }

  public MultiCVExpandQueryBuilder addtypeFilterRel(List<String> typeFilterRelList) {
    typeFilterRel.addAll(typeFilterRelList);
    return this;
  }

  /**
   * Converts the depth to text, for example setLevels(3) writes "expand_iter":"3".
   */
  public MultiCVExpandQueryBuilder setLevels(int levels) {
    this.levels = String.valueOf(levels);
    return this;
  }

  /**
   * Produces a query of the form
   * {"label","synthesis_mode","select_rel","select_bo","compute_select_bo","union":{"expand":[{"expand_iter","multi_root_physicalid",
   * and the four filter arrays}]}}. It can be called repeatedly, because it reads the lists
   * without clearing them.
   */
  public String build() {
    JsonObjectBuilder mainObjBuilder = Json.createObjectBuilder();

    mainObjBuilder.add("label", label);
    mainObjBuilder.add("synthesis_mode", synthesis_mode);
    mainObjBuilder.add("select_rel", createJsonArray(selectRel));
    mainObjBuilder.add("select_bo", createJsonArray(selectBO));
    mainObjBuilder.add("compute_select_bo", createJsonArray(computeSelectBO));

    JsonObjectBuilder unionObjBuilder = Json.createObjectBuilder();

    JsonArrayBuilder expandJsonArrayBuilder = Json.createArrayBuilder();

    JsonObjectBuilder expandObjBuilder = Json.createObjectBuilder();

    expandObjBuilder.add("expand_iter", levels);
    // Roots are always sent as an array, even when there is only one, unlike Index, which switches
    // to root_physicalid for a single root.
    expandObjBuilder.add("multi_root_physicalid", createJsonArray(roots));
    expandObjBuilder.add("no_type_filter_rel", createJsonArray(noTypeFilterRel));
    expandObjBuilder.add("no_type_filter_bo", createJsonArray(noTypeFilterBO));
    expandObjBuilder.add("type_filter_rel", createJsonArray(typeFilterRel));
    expandObjBuilder.add("type_filter_bo", createJsonArray(typeFilterBO));

    // Exactly one expand entry goes into the union array, holding all roots and filters together.
    expandJsonArrayBuilder.add(expandObjBuilder);

    unionObjBuilder.add("expand", expandJsonArrayBuilder);

    mainObjBuilder.add("union", unionObjBuilder);

    return mainObjBuilder.build().toString();
  }

  public InputStream buildStream() {
    String b = build();
    logger.Log("MultiCVExpandQueryBuilder - Query: %s", b);

    // UTF-8 encoding matches the stream that Index produces for the same service.
    return new ByteArrayInputStream(b.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Create a JSON array from a string array
   *
   * @param strings source string array
   * @return Json array
   */
  private static JsonArray createJsonArray(Iterable<String> strings) {
    JsonArrayBuilder jsonBuilder = Json.createArrayBuilder();
    for (String s : strings) {
      jsonBuilder.add(s);
    }
    return jsonBuilder.build();
  }
}
