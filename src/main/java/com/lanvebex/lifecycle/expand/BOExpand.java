/*
 * Expands a root business object along its outgoing relationships and returns a flat list of
 * nodes, with the root first. Relationships and their targets are linked to each other as
 * children. expand reads the root's selected data first, then walks an ExpansionIterator inside a
 * transaction. Caches keyed by relationship physicalid and by object id skip repeated rows and
 * find each relationship's parent node. createSelectList builds the select lists, and createBOAtts
 * and createRelAtts turn each result row into an attribute map through the name and value
 * converters picked from the options.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ObjectType;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public class BOExpand {

  private Context context;
  private ILogger logger;
  /**
   * Times each expand call; it is started on entry and stopped through StopLogLargerThan(10) only
   * when expand returns normally.
   */
  private IPCSLogger pcsLogger;

  public BOExpand(Context context, ILogger logger) {
    pcsLogger = new PCSLogger();
    this.context = context;
    this.logger = logger;
  }

  public BOExpand(Context context) {
    pcsLogger = new PCSLogger();
    logger = new Logger();
    this.context = context;
  }

  /**
   * hasOperationData applies only to the root; every other node is built with false.
   * options.filterPredicate is evaluated for every relationship and for every newly seen target.
   */
  public List<IExpandNode> expand(EnoviaID id, ExpandOptions options, boolean hasOperationData) throws Exception {    
    pcsLogger.Start("BOExpand");
    List<IExpandNode> allBOs = new ArrayList<>();

    final List<String> idealDefaultBusSelects = Arrays.asList("type", "id", "revision", "physicalid");
    final List<String> idealDefaultRelSelects = Arrays.asList("type", "id", "physicalid");
    final String rels = options.createRelTypesString();
    final String objs = options.createBusTypesString();
    final StringList busSelect = createSelectList(options.busValues, options.busAttributes, idealDefaultBusSelects);
    final StringList relSelect = createSelectList(options.relValues, options.relAttributes, idealDefaultRelSelects);
    // Only the from side is expanded, so the walk follows outgoing relationships only.
    final Boolean getTo = false;
    final Boolean getFrom = true;
    final Boolean bcheckHidden = false;
    final Boolean bpreventDuplicates = options.preventDups;
    // A level of -1 is passed to setRecurse as 0, and any other level is passed as given, so a
    // level of 3 gives 3.
    final short recurseToLevel = (short) (options.level == -1 ? 0 : options.level);
    final String objectWhere = options.createBusWhereClause();
    final String relationshipWhere = options.createRelWhereClause();
    final int limit = 0;
    final int pageSize = 0;
    // When tag conversion is off, the Null converters are used. When it is on, a custom converter
    // is used if the options supply one, and the default one otherwise.
    final IAttNameConverter converterName = options.convertAttNamesToTags ? (options.customAttNameConverter==null ? new AttNameConverter() : options.customAttNameConverter) : new NullAttNameConverter();
    final IAttValueConverter converterValue = options.convertAttNamesToTags ? (options.customAttValueConverter==null ? new AttValueConverter() : options.customAttValueConverter) : new NullAttValueConverter();

    Map<String, IStructureObject> objCache = new HashMap<>();
    Map<String, IStructureObject> relCache = new HashMap<>();
    
    // A ReadOnlyTransaction is opened only when the options carry no transaction. Whichever one is
    // used is closed when this block ends.
    try (AutoCloseable res = (options.transaction == null ? new ReadOnlyTransaction(context) : options.transaction)) {

      // Get root Business Object
      DomainObject rootObj = new DomainObject(new BusinessObject(id.toString()));
      // This placeholder has no attributes. It stays as the root when the select query does not
      // return exactly one row.
      DbExpandObject root = new DbExpandObject(id, ObjectType.BO, rootObj.getTypeName(), hasOperationData, options.operationType);
      
      String[] oids = {id.toString()};
      BusinessObjectWithSelectList infoList = BusinessObject.getSelectBusinessObjectData(context, oids, busSelect);
      RelationshipWithSelect relWithSelect = null;
      if (infoList.size() == 1) {
        BusinessObjectWithSelect boWithSelect = (BusinessObjectWithSelect) infoList.get(0);
        String physicalid = boWithSelect.getSelectData("physicalid");
        
        String type = boWithSelect.getSelectData("type");
        Map<String, String> attrs = createBOAtts(busSelect, boWithSelect, type, converterName, converterValue);
        root = new DbExpandObject(id, ObjectType.BO, type, hasOperationData, attrs, options.operationType);
      }
      allBOs.add(root);
      
      // The caches and objIds are keyed by "id" rather than physicalid, because
      // getFrom().getObjectId() and the "id" select are looked up against them.
      String rootId = rootObj.getInfo(context, "id");
      objCache.put(rootId, root);
      
      // Expand all Business Objects attached to the root object
      ExpandParams params = ExpandParams.getParams()
          .setRelPattern(rels)
          .setTypePattern(objs)
          .setBusSelects(busSelect)
          .setRelSelects(relSelect)
          .setGetTo(getTo)
          .setGetFrom(getFrom)
          .setRecurse(recurseToLevel)
          .setObjWhere(objectWhere)
          .setRelWhere(relationshipWhere)
          .setLimit((short) limit)
          .setCheckHidden(bcheckHidden)
          .setPreventDuplicates(bpreventDuplicates)
          .setPageSize((short) pageSize)
          .setDerivedTypes(true);

      ExpansionIterator itr = rootObj.getExpansionIterator(context, params);
      // Holds the ids of objects reached so far. A relationship is kept only when its from-object
      // is in this set, so anything below a rejected object is dropped.
      Set <String> objIds = new HashSet<String>();
      objIds.add(rootId);
      try {
        while (itr.hasNext()) {
          relWithSelect = (RelationshipWithSelect) itr.next();
          BusinessObjectWithSelect boWithSelect = relWithSelect.getTarget();
          if (null == boWithSelect) continue;
          Map<String, String> attrs = createRelAtts(relSelect, relWithSelect, converterName, converterValue);
          String relId = relWithSelect.getSelectData("physicalid");
          // A relationship that was already seen through another path is skipped.
          if (relCache.containsKey(relId)) continue;
          String type = relWithSelect.getSelectData("type");
          IStructureObject cRel = new DbExpandObject(EnoviaID.parse(relId), ObjectType.Rel, type, false, attrs, options.operationType);
          String fromId = relWithSelect.getFrom().getObjectId();
          String toId = relWithSelect.getTo().getObjectId();
          if (!objIds.contains(fromId) || !options.filterPredicate.test(cRel)) continue;
          // The target is marked as reached before its own predicate check; it is removed again
          // below if the check rejects it, so its own children are not expanded.
          objIds.add(toId);
          // When filterRel is set, relationships stay out of the flat list but are still linked as
          // children.
          if (!options.filterRel) {
            allBOs.add(cRel);
          }
          relCache.put(relId, cRel);
          // This relies on the iterator returning a parent before its children, since the parent
          // node must already be cached.
          if (!objCache.containsKey(fromId)) throw new Exception("Parent object missing!");
          IStructureObject fromObj = objCache.get(fromId);
          fromObj.addChild(cRel);
          
          String boId = boWithSelect.getSelectData("id");
          IStructureObject toObj = null;
          // An object reached through several relationships reuses one cached node, so a node can
          // be the child of more than one relationship.
          if (objCache.containsKey(boId)) {
            toObj = objCache.get(boId);
          } else {
            String physicalid = boWithSelect.getSelectData("physicalid");
            String type2 = boWithSelect.getSelectData("type");
            Map<String, String> attrs2 = createBOAtts(busSelect, boWithSelect, type2, converterName, converterValue);
            toObj = new DbExpandObject(EnoviaID.parse(physicalid), ObjectType.BO, type2, false, attrs2, options.operationType);
            if (!options.filterPredicate.test(toObj)) {
              objIds.remove(toId);
              continue;
            }
            objCache.put(boId, toObj);
            allBOs.add(toObj);            
          }
          cRel.addChild(toObj);
        }
      } finally {
        // The iterator is closed even when an exception is thrown, and before the transaction is
        // closed.
        itr.close();
      }
    }
    
    pcsLogger.StopLogLargerThan(10);
    return allBOs;
  }

  /**
   * The policy is supplied as a constant so that the value converter can prefix status values.
   */
  private Map<String, String> createBOAtts(StringList busSelect, BusinessObjectWithSelect boWithSelect, String type, IAttNameConverter converterName, IAttValueConverter converterValue) {
    Map<String, String> ctxMap = new HashMap<>();
    ctxMap.put("policy", boWithSelect.getSelectData("policy"));
    Map<String, String> attMap = new HashMap<>();
    for (String select : busSelect) {
      if (select.equals("id")) continue;
      String value = boWithSelect.getSelectData(select);
      String key = converterName.convert(select, type);
      // keep an already stored value when this one is empty
      if (attMap.containsKey(key) && StringUtil.isNullOrEmpty(value)) continue;
      attMap.put(key, converterValue.convert(key, value, ctxMap));
    }
    return attMap;
  }

  private Map<String, String> createRelAtts(StringList relSelect, RelationshipWithSelect relWithSelect, IAttNameConverter converterName, IAttValueConverter converterValue) {
    Map<String, String> ctxMap = new HashMap<>();
    // Gathers V_matrix_2 to V_matrix_12 as constants that the value converter reads for matrixtxt.
    for (int i = 2; i < 13; i++) {
      ctxMap.put("LPAbstractInstance.V_matrix_" + i, relWithSelect.getSelectData("attribute[LPAbstractInstance.V_matrix_" + i + "]"));      
    }
    
    Map<String, String> attMap = new HashMap<>();
    for (String select : relSelect) {
      if (select.equals("id")) continue;
      String value = relWithSelect.getSelectData(select);
      String key = converterName.convert(select, "");
      attMap.put(key, converterValue.convert(key, value, ctxMap));
      // Attribute and type selects are also stored under their raw select name, so both the
      // converted key and the raw name can be read.
      if (select.startsWith("attribute[")) {
        attMap.put(select, value);
      }
      if (select.equals("type")) {
        attMap.put(select, value);
      }
    }
    return attMap;
  }

  /**
   * Defaults come first unless valueList already holds them, then the wrapped attributes, then the
   * values. For example, values [id, name] with attributes [Weight] give type, revision,
   * physicalid, attribute[Weight], id, name.
   */
  private StringList createSelectList(List<String> valueList, List<String> attrList, List<String> defaultList) {
    StringList slist = new StringList();
    for (String def : defaultList) {
      if (!valueList.contains(def)) slist.add(def);
    }
    for (String att : attrList) slist.add(String.format("attribute[%s]", att)); 
    for (String def : valueList) slist.add(def);
    return slist;
  }
}
