/*
 * Builds duplication information for a batch of objects: getInfo reads the requested attributes
 * for every input id through the IAttributeService, turns each returned entry into a DupInfo, and
 * can then attach children from two kinds of expansion, design-table parts and specification
 * documents. The pseudo-attributes typeNls, stateNls and type_icon_url are never queried directly;
 * createAttList swaps them for the real attributes they depend on, and addComputedValue appends
 * translated or icon values afterwards. The design-table pass only visits objects whose origin
 * attributes matched during the first pass, so it must run after the attribute read. Translation
 * uses a new TranslationService per call, and icons come from a lazily resolved IIconService.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.SpecifictionDocumentLinksFactory;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.expand.AttributeSelect;
import com.lanvebex.lifecycle.extensibility.implementation.expand.DesignTableExpandProfile;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Lazy;
import com.lanvebex.lifecycle.utils.NullAutoCloseable;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.ReadOnlyTransaction;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Each instance is bound to the Context resolved from its container at construction, and every
 * query in this class runs against that Context.
 */
public class GetDupInfo {
    private SvcContainer container;
    private Context context;
    private IAttributeService attributeService = null;

    /**
     * Resolved only on the first get(), so an instance that never computes type_icon_url never
     * touches the icon service; a factory for a DefaultIconService over this instance's context is
     * passed as the second argument of resolve.
     */
    private Lazy<IIconService> iconService= new Lazy<>(()-> this.container.resolve(IIconService.class, ()-> new DefaultIconService(context) ));


    /**
     * context is assigned before the attribute service is resolved, so the DefaultAttributeService
     * factory, if the container calls it, is built with the Context and not with null.
     */
    public GetDupInfo(SvcContainer container) {
        this.container = container;
        this.context = this.container.resolve(Context.class);
        this.attributeService = this.container.resolve(IAttributeService.class, ()-> new DefaultAttributeService(context) );
    }
    /**
     * Returns one DupInfo per entry in the map returned for input.ids. Children are appended only
     * when getDesignTables or getSpecificationDocs is set, and a failure in either pass propagates
     * as an exception instead of returning a partial list.
     */
    public List<DupInfo> getInfo(dupInfoInput input) throws Exception {
        PCSLogger pcsLogger = new PCSLogger();
        pcsLogger.Start("getInfo");
        ArrayList<DupInfo> dupInfos = new ArrayList();
        List<String> attributesList = Arrays.asList(input.attributes);

        // Ids whose origin attribute marks them for the design-table pass; filled during the
        // attribute loop and read by queryDesignTables.
        Set<EnoviaID> idsWithTables = new HashSet<>();
        if (input.getDesignTables){
            // Arrays.asList gives a fixed-size list, so a mutable copy is made before the two
            // origin attributes are added; adding to the original list would throw
            // UnsupportedOperationException.
            attributesList = new ArrayList(Arrays.asList(input.attributes));
            attributesList.add("attribute[XCADExtension.V_CADOrigin]");
            attributesList.add("attribute[XCADRepExtension.V_CADFileOrigin]");
        }

        Map<String, List<Pair<String, String>>> attributes = getAttributes(Arrays.asList(input.ids), attributesList);

        attributes.forEach((oid, attList) -> {
            EnoviaID id = EnoviaID.parse(oid);
            DupInfo dupInfo = new DupInfo(id);
            attList.forEach(att -> {
                dupInfo.addAttribute(att.first, att.second);
                // An object qualifies when either origin attribute holds the origin value tested
                // below. Both attributes also stay in the DupInfo, so callers receive them even
                // though they did not request them.
                if (input.getDesignTables
                        &&
                   (att.first.equals("attribute[XCADExtension.V_CADOrigin]") || att.first.equals("attribute[XCADRepExtension.V_CADFileOrigin]"))
                        &&
                   att.second.equals("CATIAV5")
                ){
                    idsWithTables.add(id);
                }
            });
            dupInfos.add(dupInfo);
        });

        if(input.getDesignTables){
            pcsLogger.StartSub("getDesignTables");
            // Design-table children are read with childAttributes, not attributes, so child rows
            // can carry a different set of columns from their parents.
            queryDesignTables(dupInfos, idsWithTables, Arrays.asList(input.childAttributes));
            pcsLogger.StopSub("getDesignTables");
        }


        if(input.getSpecificationDocs){
            pcsLogger.StartSub("getSpecificationDocs");
            // Specification documents are looked up for every DupInfo, not only for those in
            // idsWithTables.
            querySpecDocs(dupInfos, idsWithTables, Arrays.asList(input.childAttributes), input.useIndex);
            pcsLogger.StopSub("getSpecificationDocs");
        }
        pcsLogger.Stop();
        return dupInfos;

    }

    /**
     * Expands all parents one level through the specification-document provider in a single call,
     * then walks root, link and document nodes to build DupInfoChild entries. useIndex turns off
     * authoring mode and switches attribute names to their reverse tag mapping.
     */
    private void querySpecDocs(List<DupInfo> dupInfos, Set<EnoviaID> idsWithTables, List<String> childAttributes, boolean useIndex) throws Exception{
        IExpandProvider provider = Loader.getInstance().getExpandProvider(SpecifictionDocumentLinksFactory.id).get();
        ExpandOptions eo = new ExpandOptions();
        eo.expandLevels = 1;
        eo.isAuthoringMode = !useIndex;

        AttributeSelect attributeSelect = new AttributeSelect(OperationType.Duplicate);
        attributeSelect.setBO(new ArrayList<>());

        // In index mode typeNls and stateNls are left out of the select because they are rebuilt
        // later from ds6w:type and ds6w:status. Any other name with a reverse tag mapping is
        // replaced by that mapping, and a name whose lookup returns an empty string is kept as
        // given.
        for (String att : childAttributes) {
            //Special case. We will parse the url later
            if(att.equals("type_icon_url")){
                attributeSelect.appendComputeBO(att);
                continue;
            }
            String attToUse = att;
            if (useIndex){
                if ( att.equals("typeNls") || att.equals("stateNls")){
                    continue;
                }
                String possibleSsr = TagToAttribute.lookrev(att);
                if(!possibleSsr.isEmpty()){
                    attToUse = possibleSsr;
                }
            }
            attributeSelect.appendBO(attToUse);
        }
        // These selects are added whatever the caller asked for; ds6w:status in particular feeds
        // the stateNls value computed below.
        attributeSelect.appendBO("type");
        attributeSelect.appendBO("policy");
        attributeSelect.appendBO("ds6w:label");
        attributeSelect.appendBO("ds6w:status");
        attributeSelect.appendRel("type");

        // dupInfoMap lets each expanded root be matched back to its DupInfo by the same id string
        // that was sent in the request.
        List<String> ids = new ArrayList<>();
        Map<String, DupInfo> dupInfoMap = new HashMap<>();
        for (DupInfo dup : dupInfos) {
            String id = dup.getId().toString();
            ids.add(id);
            dupInfoMap.put(id, dup);
        }

        ExpandResult result = provider.expand(context, ids, eo, attributeSelect, null);
        // A failed expand aborts the whole call, using the provider's message when present and a
        // generic message otherwise.
        if (result.error){
            throw new Exception( result.errorMessage.isPresent() ? result.errorMessage.get() : "Specification Document expand failed");
        }

        // Only root nodes are parents; their children are link nodes, and each link's single child
        // is the document.
        List<IExpandNode> parents = result.nodes.stream().filter( root -> root.isRoot()).collect(Collectors.toList());

        for (IExpandNode parent : parents) {
            List<IExpandNode> children = parent.getChildren();
            for (IExpandNode child1 : children) {
                if (child1.getChildren().size() != 1){
                    //Each link node is expected to hold exactly one document; skip otherwise
                    continue;
                }
                // Roots whose id was not in the request are skipped, so every child is attached to
                // an existing DupInfo.
                DupInfo parentInfo = null;
                String id = parent.getPid();
                if(dupInfoMap.containsKey(id)){
                    parentInfo = dupInfoMap.get(id);
                }else{
                    continue;
                }
                IExpandNode child2 = child1.getChildren().get(0);
                // The child's first id is the document, its second id is the link node, and its
                // type is the link node's type.
                DupInfoChild dupInfoChild = new DupInfoChild(EnoviaID.parse(child2.getPid()), EnoviaID.parse(child1.getPid()),child1.getEnoviaType());
                if(useIndex){
                    // In index mode typeNls and stateNls were not selected, so empty placeholders
                    // are appended here to make the loop below compute them; this changes the
                    // node's own attribute list.
                    child2.getAttributes().add(new AttributeKV("typeNls",""));
                    child2.getAttributes().add(new AttributeKV("stateNls",""));
                }
                for(IAttributeKV att : child2.getAttributes()){
                    if(att.getKey().equals("typeNls")){
                        // The translated type comes from ds6w:type, and from an empty string when
                        // that key is absent.
                        String value = getAttVal(child2.getAttributes(), "ds6w:type");
                        dupInfoChild.addAttribute(att.getKey(), translateType(value));
                    }else if (att.getKey().equals("stateNls")){
                        String value = getAttVal(child2.getAttributes(), "ds6w:status");
                        // For example, a status of pol.IN_WORK splits into policy pol and state
                        // IN_WORK and is translated as that state of that policy; a value without
                        // exactly one dot, including an empty one, is stored untranslated.
                        String[] values = value.split("\\.");
                        if (values.length == 2){
                            dupInfoChild.addAttribute(att.getKey(), translateState(values[1], values[0]));
                        }else{
                            dupInfoChild.addAttribute(att.getKey(), value);
                        }
                    }else{
                        dupInfoChild.addAttribute(att.getKey(), att.getValue());
                    }
                    // ds6w:type is stored twice, under its own key and under type, whichever
                    // branch above ran.
                    if(att.getKey().equals("ds6w:type")){
                        dupInfoChild.addAttribute("type", att.getValue());
                    }
                }
                parentInfo.addChild(dupInfoChild);
            }

        }

    }

    /**
     * Returns the value of the first entry with the key, or an empty string when no entry matches.
     */
    private String getAttVal(List<IAttributeKV> list, String key){
        Optional<IAttributeKV> opt = list.stream().filter(kv -> kv.getKey().equals(key)).findFirst();
        if(opt.isPresent()){
            return opt.get().getValue();
        }
        return "";
    }

    /**
     * For each DupInfo in idsWithTables, expands its design tables and adds one DupInfoChild per
     * part found under each grouping node, with the part's attributes read separately.
     */
    private void queryDesignTables(List<DupInfo> dupInfos, Set<EnoviaID> idsWithTables, List<String> attributesList) throws Exception{
        // One read-only transaction covers every expansion and attribute read below, and
        // try-with-resources closes it even when an expansion throws.
        try(AutoCloseable trans = new ReadOnlyTransaction(context)) {
            for(DupInfo dup : dupInfos){
                if (! idsWithTables.contains(dup.getId())){
                    continue;
                }
                DesignTableExpandProfile prof = new DesignTableExpandProfile();
                // The profile gets a NullAutoCloseable as its transaction, while the outer
                // try-with-resources owns the ReadOnlyTransaction.
                prof.setTransaction(new NullAutoCloseable());

                ProductExpand expand = new ProductExpand(prof);
                ExpandOptions options = new ExpandOptions();
                options.expandLevels = 0;
                ExpandResult result = expand.expand(
                        context,
                        Arrays.asList(dup.getId().toString()),
                        options,
                        new AttributeSelect(OperationType.Duplicate),
                        null);
                // Only the first root is used; its children are grouping nodes and their children
                // are the parts, so each part's second id and type come from its group.
                Optional<? extends IExpandNode> opt = result.nodes.stream().filter( root -> root.isRoot()).findFirst();
                if (opt.isPresent()){
                    for( IExpandNode group : opt.get().getChildren()){
                        for( IExpandNode part : group.getChildren()){
                            DupInfoChild dupInfoChild = new DupInfoChild(EnoviaID.parse(part.getPid()), EnoviaID.parse(group.getPid()), group.getEnoviaType());
                            // Each part's attributes come from a separate service call, with
                            // pseudo-attributes resolved as for parents.
                            getAttributes(part.getPid(), attributesList).forEach(att->{
                                dupInfoChild.addAttribute(att.first, att.second);
                            });
                            dup.addChild(dupInfoChild);
                        }
                    }
                }
            }
        }
    }

    private Map<String, List<Pair<String, String>>> getAttributes(List<String> ids, List<String> attributes) throws MatrixException {
        // We do some special actions on the front side on some values such as type icon and NLS.
        // These are known in the list below as new "attributes"
        // We will build a list of real attributes to capture from MQL and add these sentinel values
        // This list will be used again to convert these new attributes into real values at the end
        // See 'addComputedValue()'
        Pair<Set<String>, Set<String>> pair = createAttList(attributes);
        // The set of real attributes is turned into a list for the service, so the requested order
        // is not kept in the query.
        Map<String, List<Pair<String, String>>> map =  attributeService.getAttributes(ids, pair.first.stream().collect(Collectors.toList()));
        Set<String> computedValues = pair.second;

        // Computed values are appended in place to each object's list after the real ones, which
        // relies on the service returning mutable lists.
        if(!computedValues.isEmpty()){
            map.forEach( (oid, attList) -> {
                addComputedValue(attList, computedValues);
            });
        }
        return map;
    }

    private List<Pair<String, String>> getAttributes(String id, List<String> attributes) throws MatrixException {
        // We do some special actions on the front side on some values such as type icon and NLS.
        // These are known in the list below as new "attributes"
        // We will build a list of real attributes to capture from MQL and add these sentinel values
        // This list will be used again to convert these new attributes into real values at the end
        // See 'addComputedValue()'
        Pair<Set<String>, Set<String>> pair = createAttList(attributes);
        // Single-object variant of the method above, used for design-table parts.
        List<Pair<String, String>> attList = attributeService.getAttributes(id, pair.first.stream().collect(Collectors.toList()));
        Set<String> computedValues = pair.second;

        if(!computedValues.isEmpty()){
            addComputedValue(attList, computedValues);
        }
        return attList;
    }

    /**
     * Appends one pair per pseudo-attribute, reading its inputs from pairs already in the list; a
     * missing input reads as an empty string. Example: with the pair type=Part present, typeNls
     * becomes translateType of Part.
     */
    private void addComputedValue(List<Pair<String, String>> attList, Set<String> computedValues){
        for(String att : computedValues){
            if(att.equals("type_icon_url")){
                attList.add(new Pair(att ,getIcon(attList)));
            } else if(att.equals("typeNls")){
                attList.add(new Pair(att, translateType( getAttValue(attList, "type"))));
            } else if(att.equals("stateNls")){
                String state = getAttValue(attList, "current");
                String policy = getAttValue(attList, "policy");
                attList.add(new Pair(att, translateState(state,policy)));
            }
        }
    }

    /**
     * The result is the single translated state if exactly one came back, otherwise the single
     * translated type, otherwise an empty string; translateState and translateType each send
     * exactly one entry.
     */
    private String translate(i18n in){
        TranslationService translationService = new TranslationService(this.container);
        Translated translated = translationService.translate(in);
        if(translated.states != null && translated.states.length == 1){
            return translated.states[0];
        }else if(translated.types != null && translated.types.length == 1){
            return translated.types[0];
        } else{
            return "";
        }
    }

    /**
     * Wraps one state and policy pair in an i18n request.
     */
    private String translateState(String state, String policy){
        i18n in = new i18n();
        in.states = new i18nState[1];
        in.states[0] = new i18nState();
        in.states[0].state = state;
        in.states[0].policy = policy;
        return translate(in);
    }

    private String translateType(String type){
        i18n in = new i18n();
        in.types = new String[1];
        in.types[0] = type;
        return translate(in);
    }


    /**
     * Returns the first matching value, or an empty string, so a missing input never reaches the
     * translation as null.
     */
    private String getAttValue(List<Pair<String, String>> attList, String name){
        for( Pair<String,String > att : attList){
            if(att.first.equals(name)){
                return att.second;
            }
        }
        return "";
    }

    /**
     * Needs both type and physicalid in the list. createAttList adds only type for type_icon_url,
     * so physicalid must be among the caller's own attributes or the URL is empty. The scan stops
     * as soon as both are non-empty, and any exception from the icon lookup becomes an empty
     * string.
     */
    private String getIcon(List<Pair<String, String>> attList){
        String type = null;
        String phyId = null;

        for( Pair<String,String > att : attList){
            if(att.first.equals("type")){
                type = att.second;
            } else if (att.first.equals("physicalid")){
                phyId = att.second;
            }
            if(!StringUtil.isNullOrEmpty(type) && !StringUtil.isNullOrEmpty(phyId)){
                break;
            }
        }
        try {
            return (StringUtil.isNullOrEmpty(type)||StringUtil.isNullOrEmpty(phyId)) ? "" : getIconRelativeUrl(phyId, type);
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Minimal wrapper that hands the type string to the icon service through the
     * ObjectWrapperAbstract constructor; getAttribute returns null for every name.
     */
    private class TypeIconUrl extends ObjectWrapperAbstract {

        public TypeIconUrl(String s) {
            super(s);
        }

        @Override
        public List<String> getAttribute(String s) {
            return null;
        }
    }

    /**
     * Asks the icon service for a single entry keyed by the physical id and returns the small icon
     * of the result; failures here surface in getIcon, which turns them into an empty string.
     */
    private String getIconRelativeUrl(String id, String type){
        Icon icon = null;
        Map<String, ObjectWrapperAbstract> map = new HashMap<>();
        map.put(id, new TypeIconUrl(type));

        Map<String,Icon> fullIcons = iconService.get().getIcons(map);
        icon = fullIcons.get(id);

        return icon.getSmall();
    }

    /**
     * Example: name, typeNls, stateNls and type_icon_url give real {name, type, current, policy}
     * and computed {typeNls, stateNls, type_icon_url}; a duplicate such as type collapses because
     * both are sets.
     */
    private Pair<Set<String>, Set<String>> createAttList(List<String> attList){
        //Note, no guaranteed ordering
        Set<String> real = new HashSet<>();
        Set<String> notReal = new HashSet<>();

        //Type Icon requires the type, so the type is queried as a real attribute.
        //Some items have nls values. Name them for the front end then fix them later

        attList.forEach(entry -> {
            if (entry.equals("typeNls")){
                real.add("type");
                notReal.add(entry);
            }else if (entry.equals("stateNls")){
                real.add("current");
                real.add("policy");
                notReal.add(entry);
            }else if(entry.equals("type_icon_url")){
                notReal.add(entry);
                real.add("type");
            } else{
                real.add(entry);
            }
        });
        return new Pair<>(real, notReal);
    }


}
