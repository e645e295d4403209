/*
 * Serializes duplicate inputs into the JSON request string passed to the duplicate service. Both
 * overloads write one data entry per id and the same two options: a text prefix and an unchecked
 * whole-structure checkbox. They differ only in one optional top-level field, rootType for the
 * prefix form and checkReusable for the options form. createOption formats each option entry.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.API.DuplicateOptions;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.StringUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Collection;

/**
 * Creates the Json payload of a duplicate request from its inputs
 */
public class CreateDupPayload {
   /**
    * create json payload
    * @param physicalIds inputs
    * @param prefix prefix
    * @return json payload
    * @throws Exception exception
    */
   public static String createPayload(Collection<String> physicalIds, String prefix, IBOServices services, String rootType)
         throws Exception {
      // Each id is written as rendered by EnoviaID.parse. When services is given and reports the
      // id as a PLM entity, the entry also gets typeoverride VPMReference. Example: ids [a] with
      // prefix Copy_ and no services give data [{physicalid: a}] and a Prefix option valued Copy_.
      JsonArrayBuilder data = Json.createArrayBuilder();
      for (String id : physicalIds) {
         JsonObjectBuilder d = Json.createObjectBuilder();
         d.add("physicalid", EnoviaID.parse(id).toString());

         if (services != null && services.isPLMEntity(EnoviaID.parse(id))) {
            d.add("typeoverride", "VPMReference");
         }
         data.add(d);
      }

      JsonArrayBuilder options = Json.createArrayBuilder();
      // A null prefix is sent as an empty string, because createOption calls toString on any
      // non-Boolean value.
      options.add(createOption("Prefix", "text", prefix == null ? "" : prefix, "prefix"));
      options.add(createOption("Whole Structure", "checkbox", false, "wholeStructure"));

      JsonObjectBuilder b = Json.createObjectBuilder()
            .add("data", data.build())
            .add("options", options);
      // rootType is added only when it is non-null and non-empty, so callers passing null, as
      // DuplicateAPI does, send no rootType.
      if( !StringUtil.isNullOrEmpty( rootType )){
         b.add( "rootType", rootType );
      }
      return b.build()
            .toString();
   }

   /**
    * create json payload
    * @param physicalIds inputs
    * @param options options
    * @return json payload
    * @throws Exception exception
    */
   public static String createPayload(Collection<String> physicalIds, IBOServices services, DuplicateOptions options)
         throws Exception {
      JsonArrayBuilder data = Json.createArrayBuilder();
      for (String id : physicalIds) {
         JsonObjectBuilder d = Json.createObjectBuilder();
         d.add("physicalid", EnoviaID.parse(id).toString());

         if (services != null && services.isPLMEntity(EnoviaID.parse(id))) {
            d.add("typeoverride", "VPMReference");
         }
         data.add(d);
      }

      JsonArrayBuilder joptions = Json.createArrayBuilder();
      String sPrefix = options.getPrefix();
      joptions.add(createOption("Prefix", "text", (sPrefix == null) ? "" : sPrefix, "prefix"));
      joptions.add(createOption("Whole Structure", "checkbox", false, "wholeStructure"));

      JsonObjectBuilder b = Json.createObjectBuilder()
            .add("data", data.build())
            .add("options", joptions);
      // checkReusable false is sent only when propagation is disabled; otherwise the key is left
      // out.
      if( !options.withPropagationBL()){
         b.add( "checkReusable", false );
      }
      return b.build()
            .toString();
   }

   /**
    * Boolean values are written as JSON booleans and anything else as its string form, so the
    * checkbox option carries the boolean false, not the text false.
    */
   private static JsonValue createOption(String nlsKey, String type, Object value, String key) {
      if (value instanceof Boolean) {
         return Json.createObjectBuilder()
               .add("nlsKey", nlsKey)
               .add("type", type)
               .add("value", ((Boolean) value).booleanValue())
               .add("key", key)
               .build();
      } else {
         return Json.createObjectBuilder()
               .add("nlsKey", nlsKey)
               .add("type", type)
               .add("value", value.toString())
               .add("key", key)
               .build();
      }
   }
}
