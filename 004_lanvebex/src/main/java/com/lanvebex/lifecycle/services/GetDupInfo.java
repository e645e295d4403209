/*
 * Collects attribute values for a list of object ids and, on request, attaches child objects found
 * as design tables or as specification documents. getInfo reads the attributes of every id, builds
 * one DupInfo per returned key, and marks parents whose CAD origin attribute equals CATIAV5.
 * queryDesignTables then adds children only to those marked parents, while querySpecDocs expands
 * every parent one level. The pseudo-attributes typeNls, stateNls and type_icon_url are never read
 * directly: createAttList swaps them for the real attributes they depend on, and addComputedValue
 * fills them in afterwards through the translation and icon services.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.SpecifictionDocumentLinksFactory;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.expand.AttributeSelect;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Lazy;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.dupInfoInput;
import com.lanvebex.rest.service.lifecycle.payload.i18n;
import com.lanvebex.rest.service.lifecycle.payload.i18nState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class GetDupInfo {
    private IAttributeService attributeService = null;
    private SvcContainer container;
    private Context context;
    /**
     * Resolved only on the first icon lookup. The lambda reads container and context, and the
     * constructor sets both before any method can reach get().
     */
    private Lazy<IIconService> iconService = new Lazy<>(() -> container.resolve(IIconService.class, () -> new DefaultIconService(context)));

    public GetDupInfo(SvcContainer container) {
        this.container = container;
        this.context = (Context) container.resolve(Context.class);

        // The supplier builds a DefaultAttributeService on the context resolved just above, so
        // that resolve must come first.
        attributeService = container.resolve(IAttributeService.class, () -> new DefaultAttributeService(context));
    }

    /**
     * The result keeps the order of the attribute service's map, not the order of args.ids. Ids
     * that the service does not return get no entry.
     */
    public List<DupInfo> getInfo(dupInfoInput args) throws Exception {
        PCSLogger logger = new PCSLogger();
        logger.Start("getInfo");
        var dupInfoList = new ArrayList<DupInfo>();
        var attributeNames = Arrays.asList(args.attributes);
        var designTableParents = new HashSet<EnoviaID>();
        if (args.getDesignTables) {
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
            // two origin attributes are appended.
            attributeNames = new ArrayList(Arrays.asList(args.attributes));
            attributeNames.add("attribute[XCADExtension.V_CADOrigin]");
            attributeNames.add("attribute[XCADRepExtension.V_CADFileOrigin]");
        }
        getAttributes(Arrays.asList(args.ids), attributeNames).forEach((key, attributes) -> {
            var parentId = EnoviaID.parse(key);
            var dupInfo = new DupInfo(parentId);
            attributes.forEach((a) -> {
                dupInfo.addAttribute(a.first, a.second);
                // A parent is marked when either origin attribute equals "CATIAV5". Both origin
                // values are also stored on the DupInfo, because they were added to the requested
                // names.
                if (args.getDesignTables && ((a.first.equals("attribute[XCADExtension.V_CADOrigin]") || a.first.equals("attribute[XCADRepExtension.V_CADFileOrigin]")) && a.second.equals("CATIAV5"))) {
                    designTableParents.add(parentId);
                }
            });
            dupInfoList.add(dupInfo);
        });

        if (args.getDesignTables) {
            logger.StartSub("getDesignTables");
            // Design tables need the marked parents collected in the loop above, so this runs
            // after every parent has been built.
            queryDesignTables(dupInfoList, designTableParents, Arrays.asList(args.childAttributes));
            logger.StopSub("getDesignTables");
        }

        if (args.getSpecificationDocs) {
            logger.StartSub("getSpecificationDocs");
            querySpecDocs(dupInfoList, designTableParents, Arrays.asList(args.childAttributes));
            logger.StopSub("getSpecificationDocs");
        }
        logger.Stop();
        return dupInfoList;
    }

    /**
     * Each parent is expanded one level through the specification-document provider, which is
     * looked up by id in the Loader. A failed expand aborts the whole call with the provider's
     * message, or with a generic one when none is given.
     */
    private void querySpecDocs(List<DupInfo> dupInfoList, Set<EnoviaID> ids, List<String> list) throws Exception {
        var factory = (IExpandProvider)Loader.getInstance().getExpandProvider(SpecifictionDocumentLinksFactory.id).get();
        var expandOptions = new ExpandOptions();
        expandOptions.expandLevels = 1;
        expandOptions.isAuthoringMode = true;
        var attSelector = new AttributeSelect();
        attSelector.setBO(new ArrayList<>());
        // type_icon_url is requested as a computed value. Every other name, including typeNls and
        // stateNls, is requested as a plain attribute and rewritten below.
        for (var a : list){
            if( a.equals("type_icon_url")) {
                attSelector.appendComputeBO(a);
            } else {
                attSelector.appendBO(a);
            }
        }
        attSelector.appendBO("type");
        attSelector.appendBO("policy");
        attSelector.appendBO("ds6w:label");
        attSelector.appendBO("ds6w:status");

        for (var parent : dupInfoList) {
            var expandResult = factory.expand(context, Arrays.asList(parent.getId().toString()), expandOptions, attSelector, null);
            if (expandResult.error) {
                if (expandResult.errorMessage.isPresent()) {
                    throw new Exception(expandResult.errorMessage.get());
                } else {
                    throw new Exception("Specification Document expand failed");
                }
            }
            var root = expandResult.nodes.stream().filter(e-> e.isRoot()).findFirst();
            if (! root.isPresent()) {
                continue;
            }
            for (var rel : root.get().getChildren()){
                // Only relationship nodes with exactly one child document are kept. Nodes with
                // none or several are skipped.
                if (rel.getChildren().size() != 1) {
                    continue;
                }
                var document = rel.getChildren().get(0);
                var dupInfoChild = new DupInfoChild(EnoviaID.parse(document.getPid()), EnoviaID.parse(rel.getPid()), rel.getEnoviaType());
                for (var attribute : document.getAttributes()) {
                    if (attribute.getKey().equals("typeNls")) {
                        var typeStr = getAttVal(document.getAttributes(), "ds6w:type");
                        dupInfoChild.addAttribute(attribute.getKey(), translateType(typeStr));
                    } else if (attribute.getKey().equals("stateNls")) {
                        var stateStr = getAttVal(document.getAttributes(), "ds6w:status");
                        // ds6w:status is read as policy.state. For example, "P.S" translates state
                        // "S" under policy "P". A value with no dot, or with more than one, is
                        // stored untranslated.
                        var parts = stateStr.split("\\.");
                        if (parts.length == 2) {
                            dupInfoChild.addAttribute(attribute.getKey(), translateState(parts[1], parts[0]));
                        } else {
                            dupInfoChild.addAttribute(attribute.getKey(), stateStr);
                        }
                    } else {
                        dupInfoChild.addAttribute(attribute.getKey(), attribute.getValue());
                    }
                    if (attribute.getKey().equals("ds6w:type")) {
                        // also expose ds6w:type under the plain key "type"
                        dupInfoChild.addAttribute("type", attribute.getValue());
                    }
                }
                parent.addChild(dupInfoChild);
            }
        }
    }

    /**
     * Returns "" when no attribute has the key, so the translations above receive an empty string
     * rather than null.
     */
    private String getAttVal(List<IAttributeKV> list, String keyToFind) {
        var value = list.stream().filter(e -> e.getKey().equals(keyToFind)).findFirst();
        if (value.isPresent()) {
            return value.get().getValue();
        } else {
            return "";
        }
    }

    /**
     * Children come from the IObjectCompletion service, with DesignTableLocator as the supplier's
     * default. Each child is added with its own attributes, read one id at a time with the same
     * computed-value handling as the parents.
     */
    private void queryDesignTables(List<DupInfo> dupInfoList, Set<EnoviaID> ids, List<String> list) throws Exception {
        var objectCompletionService = container.resolve(IObjectCompletion.class, ()-> new DesignTableLocator(context));
        for (var parent : dupInfoList) {
            if (! ids.contains(parent.getId())) {
                continue;
            }
            var children = objectCompletionService.GetObjects(parent.getId().toString());
            for (var child : children){
                var childInfo = new DupInfoChild(EnoviaID.parse(child.pid), EnoviaID.parse(child.relid), child.relType);
                getAttributes(child.pid, list).forEach((a)-> childInfo.addAttribute(a.first, a.second));
                parent.addChild(childInfo);
            }
        }
    }

    /**
     * Computed values are appended to each list returned by the service, so those lists must be
     * mutable.
     */
    private Map<String,List<Pair<String,String>>> getAttributes(List<String> ids, List<String> attributes) throws MatrixException {
        var attributePair = createAttList(attributes);

        var attributeResults = attributeService.getAttributes(ids, attributePair.first.stream().collect(Collectors.toList()));
        var computedAttributes = attributePair.second;
        if (! computedAttributes.isEmpty()) {
            attributeResults.forEach((id, attList)->{
                addComputedValue(attList, computedAttributes);
            });
        }
        return attributeResults;
    }

    private List<Pair<String,String>> getAttributes(String id, List<String> attributes) throws MatrixException {
        var attributePair = createAttList(attributes);

        var attributeResults = attributeService.getAttributes(id, attributePair.first.stream().collect(Collectors.toList()));
        var computedAttributes = attributePair.second;
        if (! computedAttributes.isEmpty()) {
            addComputedValue(attributeResults, computedAttributes);
        }
        return attributeResults;
    }

    /**
     * Relies on createAttList having added type, current and policy to the query. A missing value
     * comes through as "" from getAttValue.
     */
    private void addComputedValue(List<Pair<String, String>> attList, Set<String> computedAttributes) {
        for(var a : computedAttributes){
            if (a.equals("type_icon_url")) {
                attList.add(new Pair(a, getIcon(attList)));
            } else if (a.equals("typeNls")) {
                attList.add(new Pair(a, translateType(getAttValue(attList, "type"))));
            } else if (a.equals("stateNls")) {
                var state = getAttValue(attList, "current");
                var policy = getAttValue(attList, "policy");
                attList.add(new Pair(a, translateState(state, policy)));
            }
        }
    }

    /**
     * A fresh TranslationService is built on every call. A single translated state wins over a
     * single translated type, and any other shape of reply gives "".
     */
    private String translate(i18n data) {
        var translateInterface = new TranslationService(container);
        var translations = translateInterface.translate(data);
        if (translations.states != null && translations.states.length == 1) {
            return translations.states[0];
        }
        if (translations.types != null && translations.types.length == 1) {
            return translations.types[0];
        }
        return "";
    }

    private String translateState(String state, String policy) {
        var req = new i18n();
        req.states = new i18nState[1];
        req.states[0] = new i18nState();
        req.states[0].state = state;
        req.states[0].policy = policy;
        return translate(req);
    }
    private String translateType(String type) {
        var req = new i18n();
        req.types = new String[1];
        req.types[0] = type;
        return translate(req);
    }

    /**
     * Linear scan that returns the first match, so when a key appears twice, the earlier pair is
     * used.
     */
    private String getAttValue(List<Pair<String,String>> attList, String keyToFind) {
        for (var a: attList) {
            if (a.first.equals(keyToFind)) {
                return a.second;
            }
        }
        return "";
    }

    /**
     * Stops scanning once both type and physicalid are non-empty. If either is missing, or any
     * exception escapes the icon lookup, it returns "".
     */
    private String getIcon(List<Pair<String, String>> attList) {
        String type = null;
        String id = null;
        for (var a: attList) {
            if (a.first.equals("type")) {
                type = a.second;
            } else if (a.first.equals("physicalid")) {
                id = a.second;
            }
            if (! StringUtil.isNullOrEmpty(type) && ! StringUtil.isNullOrEmpty(id)) {
                break;
            }
        }
        try {
            if (StringUtil.isNullOrEmpty(type) || StringUtil.isNullOrEmpty(id)) {
                return "";
            } else {
                return getIconRelativeUrl(id, type);
            }
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Wraps only a type for the icon service. getAttribute answers null for every name.
     */
    private class TypeIconUrl extends ObjectWrapperAbstract {
        public TypeIconUrl(String type){
            super(type);
        }

        @Override
        public List<String> getAttribute(String name){
            return null;
        }
    }

    /**
     * The object is keyed by id in both the request map and the reply map. The small icon of the
     * entry for that id is returned.
     */
    private String getIconRelativeUrl( String id, String type) {
        TypeIconUrl typeIconUrl = null;
        Map<String, ObjectWrapperAbstract> boMap = new HashMap<>();
        boMap.put(id,new TypeIconUrl(type));
        Map<String, Icon> map = iconService.get().getIcons(boMap);
        var icon = map.get(id);
        return icon.getSmall();
    }

    // Splits the requested names into attributes to query and values to compute afterwards
    private Pair<Set<String>, Set<String>> createAttList(List<String> attributes) {
        // HashSet removes duplicate names, so for example ["name","stateNls","typeNls"] gives
        // query {name, current, policy, type} and computed {stateNls, typeNls}, with no fixed
        // order.
        Set<String> attSet = new HashSet<>();
        Set<String> computedValues = new HashSet<>();
        attributes.forEach((String att)->{
            if (att.equals("typeNls")) {
                attSet.add("type");
                computedValues.add(att);
            } else if (att.equals("stateNls")) {
                attSet.add("current");
                attSet.add("policy");
                computedValues.add(att);
            } else if (att.equals("type_icon_url")) {
                computedValues.add(att);
                attSet.add("type");
            } else {
                attSet.add(att);
            }
        });
        return new Pair(attSet, computedValues);
    }

}
