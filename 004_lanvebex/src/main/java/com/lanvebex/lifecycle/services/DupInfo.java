/*
 * Collects an object's id, its attributes as ordered name/value pairs, and its child entries, and
 * serializes them to JSON. The JSON has physicalid, a type taken from the attribute named "type",
 * an attributes array, and a children array built recursively from each child's own toJSON.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DupInfo
{
  private EnoviaID id;
  private List<Pair<String, String>> attributes;
  private List<DupInfoChild> children;

  public DupInfo(EnoviaID id)
  {
    this.id = id;
    attributes = new ArrayList<>();
    children = new ArrayList<>();
  }

  public void addAttribute(String name, String value)
  {
    attributes.add(new Pair<>(name, value));
  }

  public void addChild(DupInfoChild child)
  {
    children.add(child);
  }

  public EnoviaID getId() { return id; }

  public List<Pair<String, String>> getAttributes() { return attributes; }

  public List<DupInfoChild> getChildren() { return children; }

  /**
   * Returns the value of the first pair with a matching name, or "" if there is none. With
   * duplicate names, the array keeps both pairs but the "type" field uses the first one.
   */
  private String getAttributeValue(String attributeName)
  {
    for (Pair<String, String> attribute : attributes) {
      if (attribute.first.equals(attributeName)) {
        return attribute.second;
      }
    }
    return "";
  }

  /**
   * Returns the builder without building it, so that subclasses can add more fields before toJSON
   * builds the object.
   */
  protected JsonObjectBuilder buildJSON()
  {
    JsonArrayBuilder attributeArrayBuilder = Json.createArrayBuilder();
    attributes.forEach(att ->
        attributeArrayBuilder.add(Json.createObjectBuilder().add("name", att.first).add("value", att.second)));

    JsonArrayBuilder childArrayBuilder = Json.createArrayBuilder();
    children.forEach(child -> childArrayBuilder.add(child.toJSON()));

    JsonObjectBuilder builder = Json.createObjectBuilder()
        .add("physicalid", id.toString())
        .add("type", getAttributeValue("type"))
        .add("attributes", attributeArrayBuilder)
        .add("children", childArrayBuilder)
        ;
    return builder;
  }

  public JsonObject toJSON()
  {
    return buildJSON().build();
  }

}
