/*
 * Handles duplication of lifecycle objects in three calls: listing the options for a selection,
 * describing the providers' capabilities, and running the duplication itself. getOptions looks up
 * each object's type with the Router. Objects whose type has a primary (non-secondary) Duplicate
 * provider are only listed under "hasExtProviders"; the rest go through the legacy implementations
 * that the implementation factory returns. GetCapabilites gathers the providers for each object id
 * and keeps one per class name, then reports each capability's default and any expand or
 * related-objects provider ids. executeDuplicate runs each factory implementation, merges the
 * results into one IOperationResult and can attach the new objects to a folder. Each instance
 * keeps a service container in which its factory and logger are registered if they are not already
 * there.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.OperationTypeFromString;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ValueType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IImplementationFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemType;
import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateItf;
import com.lanvebex.lifecycle.services.AlwaysTrueMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.ChangeAction;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.services.attachToFolder.AttachData;
import com.lanvebex.lifecycle.services.attachToFolder.AttachToFolder;
import com.lanvebex.lifecycle.services.attachToFolder.AttachToFolderException;
import com.lanvebex.lifecycle.services.attachToFolder.IAttachToFolder;
import com.lanvebex.lifecycle.services.attachToFolder.Result;
import com.lanvebex.lifecycle.services.attachToFolder.Util;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.JSONHelpers;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.lifecycle.utils.Transaction;
import com.lanvebex.rest.service.lifecycle.payload.getCaps;
import com.lanvebex.rest.service.lifecycle.payload.getOptions;
import com.lanvebex.rest.service.lifecycle.payload.getOptsArray;
import com.lanvebex.rest.service.lifecycle.payload.pidAndTypeArray;
import com.lanvebex.rest.service.response.GetCapabilitesResponse;
import com.lanvebex.rest.service.response.ProviderCapabilites;
import com.lanvebex.rest.service.response.ProviderCapabilityWithDefault;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DuplicateService {

    private ILogger logger;
    /**
     * Returns pairs of implementation and info JSON for an options document; both getLegacyOptions
     * and executeDuplicate depend on it.
     */
    private IImplementationFactory implementationFactory = null;
    /**
     * Passed to IDuplicate.Duplicate; it stays empty unless a constructor that takes an origin is
     * used.
     */
    private String origin = "";
    /**
     * Set up by initSvcContainer. GetCapabilites registers its per-request services in a clone of
     * it, not in this field.
     */
    private SvcContainer svcContainer = null;
    
    /**
     * Copied into every duplicate request as "limit"; it stays -1 until setLimit is called.
     */
    private int _limit = -1;

    /**
     * Uses a new factory and logger; initSvcContainer then takes the container from the global
     * Container and registers both.
     */
    public DuplicateService() {
        implementationFactory = new ImplementationFactory();
        logger = new Logger();
        
        initSvcContainer();
    }

    public DuplicateService(String origin) {
        this.origin = origin;
        implementationFactory = new ImplementationFactory();
        logger = new Logger();
        
        initSvcContainer();
    }

    public DuplicateService(IImplementationFactory resolver, String origin) {
        this.origin = origin;
        implementationFactory = resolver;
        logger = new Logger();
        
        initSvcContainer();
    }
    
    /**
     * The container can supply the factory and logger; otherwise the fallback instances are built
     * here, and initSvcContainer registers them only if the container lacks them.
     */
    public DuplicateService(SvcContainer svcContainer) {
        implementationFactory = svcContainer.resolve(IImplementationFactory.class, () -> new ImplementationFactory());
        logger = svcContainer.resolve(ILogger.class, () -> new Logger());
        this.svcContainer = svcContainer;
        
        initSvcContainer();
    }

    public DuplicateService(SvcContainer svcContainer, String origin) {
        this.origin = origin;
        implementationFactory = svcContainer.resolve(IImplementationFactory.class, () -> new ImplementationFactory());
        logger = svcContainer.resolve(ILogger.class, () -> new Logger());
        this.svcContainer = svcContainer;
        
        initSvcContainer();        
    }

    /**
     * Must run after implementationFactory and logger are assigned, because it registers those
     * fields. Registrations already in the container win, and a new one goes into the clone, not
     * into the global Container instance.
     */
    private void initSvcContainer() {
        if(svcContainer == null) {
            svcContainer = Container.getInstance().clone();
        }
        
        if(!svcContainer.isRegistered(IImplementationFactory.class)) {
            svcContainer.registerInstance(IImplementationFactory.class, implementationFactory);
        }

        if(!svcContainer.isRegistered(ILogger.class)) {
            svcContainer.registerInstance(ILogger.class, logger);
        }
    };

    /**
     * Parses the JSON text into the getOptions payload and wraps the raw context in DefaultContext
     * before delegating.
     */
    public JSONObject getOptions(Context context, String JSONOptions) throws Exception {
        getOptions getOpt = JSONPathParser.parse(JSONOptions, getOptions.class);
        return getOptions(new DefaultContext(context), getOpt);
    }
    
    /**
     * Rebuilds an options document of the form {data:[{physicalid}], command} from the given
     * objects and asks the factory for implementations. A null implementation adds its info to
     * "report" and turns status to "failure", but the loop goes on. For example, two pairs with
     * one null give status "failure", one entry in "results" and one in "report".
     */
    private JSONObject getLegacyOptions(IContext context, List<getOptsArray> objs , String command) throws Exception {
        getOptions options = new getOptions();
        options.command = command;
        options.ids = objs.stream().toArray(getOptsArray[]::new);
        
        final JSONObject optionsObject =  new JSONObject(optionsJSONfromPOJO(options));
        
        JSONObject response = new JSONObject();
        JSONArray result = new JSONArray();
        JSONArray report = new JSONArray();

        String final_status = "success";

        List<Pair<ENOLifecycleDuplicateItf, JSONObject>> implementations = implementationFactory.get(context.get(), optionsObject);
        
        for (Pair<ENOLifecycleDuplicateItf, JSONObject> pair : implementations) {
            ENOLifecycleDuplicateItf imp = pair.first;
            JSONObject impInfo = pair.second;

            if (imp == null) {
                System.out.println("getOptions for Duplicate / imp is null");
                report.put(impInfo);
                final_status = "failure";
                continue;
            }

            System.out.println("getOptions for Duplicate / imp is " + imp.getClass().getSimpleName());
            JSONObject opt = null;
            // IDuplicate implementations receive the full options document as text; other
            // implementations get only the context.
            if (imp instanceof IDuplicate)
                opt = ((IDuplicate) imp).GetOptions(context.get(), optionsObject.toString());
            else
                opt =imp.GetOptions(context.get());
            // The "options" value is cast to JSONArray, so a value of another type throws
            // ClassCastException.
            impInfo.put("options",(JSONArray) opt.get("options"));
            result.put(impInfo);
        }
        response.put("status", final_status);
        response.put("results", result);
        response.put("report", report);
        return response;
    }
    
    /**
     * Splits the requested objects by whether their type has a primary Duplicate provider.
     * cacheMap remembers the answer per type, so the Router is asked once per distinct type. For
     * example, with A and B of type X (only secondary providers) and C of type Y (with a primary
     * provider), A and B go to the legacy list and C is reported under "hasExtProviders".
     */
    public JSONObject getOptions(IContext context, getOptions options) throws Exception {
        IBOServices bo = new BOServices(context.get());
        List<getOptsArray> withoutExternalProviders = new ArrayList<>();
        List<getOptsArray> withExternalProviders = new ArrayList<>();
        Map<String, Boolean> cacheMap = new HashMap<>();
        
        Router router = new Router(context.get());
        
        logger.Log("GetOptions: filter by providers");
        
        for(getOptsArray opt : options.ids) {
            // A missing type is looked up by id and written back into the caller's payload object.
            if(StringUtil.isNullOrEmpty(opt.type)) {
                opt.type = bo.getType(opt.id);
            }
            
            if(cacheMap.containsKey(opt.type)) {
                logger.Log("Already processed type:%s", opt.type);
            }
            else {
                List<OperationProvider> providers = router.getProviders(OperationType.Duplicate, opt.type);
                // Secondary providers do not count, so a type served only by secondary providers
                // is still handled by the legacy path.
                List<OperationProvider> primaryProviders = providers.stream().filter(x -> !(x.provider instanceof ISecondaryOperationProvider)).collect(Collectors.toList());
                cacheMap.put(opt.type, !(primaryProviders.isEmpty()));
                logger.Log("New type:\"%s\" have %d primary provider(s)", opt.type, primaryProviders.size());
                logger.Log("New type:\"%s\" have %d provider(s)", opt.type, providers.size());
            }
            
            if(Boolean.TRUE.equals(cacheMap.get(opt.type))) {
                withExternalProviders.add(opt);
            }
            else {
                withoutExternalProviders.add(opt);
            }
        }
        
        logger.Log("GetOptions: num obj:%d\r\n,with provider:%d\r\nwithout provider:%d", options.ids.length, withExternalProviders.size(), withoutExternalProviders.size());
        
        

        // Legacy options are requested even when every object has a provider; the factory then
        // receives an empty data array.
        return addObjectsWithProviders(getLegacyOptions(context, withoutExternalProviders, options.command), withExternalProviders);
    }
    
  //add the list with objects with additional providers
    private JSONObject addObjectsWithProviders(JSONObject object,List<getOptsArray> objectsWithProviders) throws MatrixException {
        JSONArray result = new JSONArray();

        for(getOptsArray o : objectsWithProviders) {
            JSONObject json = new JSONObject();
            json.put("physicalid", o.id.toString());
            result.put(json);
        }

        object.put("hasExtProviders", result);
        return object;
    }

    /**
     * For ids a and b with command "x" this yields
     * {"data":[{"physicalid":"a"},{"physicalid":"b"}],"command":"x"}. A null command becomes "",
     * and every id must be non-null because toString is called on it.
     */
    public static String optionsJSONfromPOJO(getOptions input) throws Exception {
        JsonObjectBuilder obj = Json.createObjectBuilder();

        JsonArrayBuilder ids = Json.createArrayBuilder();

        for(getOptsArray o : input.ids) {
            obj = Json.createObjectBuilder();
            obj.add("physicalid", o.id.toString());

            ids.add(obj);
        }

        JsonObjectBuilder options = Json.createObjectBuilder();
        options.add("data", ids);
        options.add("command", input.command != null ? input.command : "");
        return options.build().toString();
    }

    /**
     * Returns status 201 for a command that does not parse to an operation, and 200 when no
     * provider serves any of the ids. Otherwise it builds one ProviderCapabilites entry per
     * provider class, filed as primary or secondary.
     */
    public GetCapabilitesResponse GetCapabilites(IContext context, getCaps caps) throws CloneNotSupportedException {

        logger.Log("GetCapabilites");

        OperationType operation = OperationTypeFromString.parse(caps.command);
        if(operation == OperationType.Invalid) {
            return new GetCapabilitesResponse(201);
        }

        // The context, and with enableProto the always-true expression reader, are registered only
        // in this clone, so the instance's container is left as it was.
        SvcContainer svcContainer = this.svcContainer.clone();
        svcContainer.registerInstance(IContext.class, context);

        if(Boolean.TRUE.equals(caps.enableProto)) {
            svcContainer.registerInstance(IMQLExpressionValueReader.class, new AlwaysTrueMQLExpressionValueReader());
        }

        // Keyed by provider instance, so each provider collects the ids of all objects it serves.
        Map<Object, List<String>> providerAndObjs = new HashMap<>();
        Router router = new Router(svcContainer);
        List<OperationProvider> unique = new ArrayList<>();

        Set<String> names = new HashSet<>();

        for (pidAndTypeArray ids : caps.ids) {
            List<OperationProvider> providers = router.getProviders(ids.id, operation);
            for (OperationProvider p : providers) {
                if (!providerAndObjs.containsKey(p.provider)) {
                    providerAndObjs.put(p.provider, new ArrayList<>());
                }
                providerAndObjs.get(p.provider).add(ids.id.toString());

                String name = p.provider.getClass().getName();

                // Providers are deduplicated by class name. When two instances share a class, only
                // the first one kept is reported, and it gets only its own ids from
                // providerAndObjs.
                if (!names.contains(name)) {
                    names.add(name);
                    unique.add(p);
                }
            }
        }

        logger.Log("GetCapabilites - found %d providers", unique.size());

        if(unique.isEmpty()) {
            return new GetCapabilitesResponse(200);
        }

        //apriori some capabilites miss
        Map<UUID, DefaultValue> capabilityDefaults = new HashMap<UUID, DefaultValue>() {
            {
                put(CapabilityConstant.IncludeStructrualObjects, new DefaultValue(ValueType.Bool, true));
            }
        };

        GetCapabilitesResponse response = new GetCapabilitesResponse();

        for (OperationProvider op : unique) {
            logger.Log("GetCapabilites - processing provider: %s", op.provider.getClass().getName() );

            List<ProviderCapabilityWithDefault> providerAllCapabilites = new ArrayList<>();
            Set<UUID> capabilites = new HashSet<>(Arrays.asList(op.provider.getCapabilites(operation)));
            // Expand implies IncludeStructrualObjects. A provider reporting only Expand, with no
            // defaults of its own, is listed with Expand (no default) and IncludeStructrualObjects
            // (Bool true).
            if(capabilites.contains(CapabilityConstant.Expand))
                capabilites.add(CapabilityConstant.IncludeStructrualObjects);


            for (UUID capability : capabilites) {
                ProviderCapabilityWithDefault responseCap = new ProviderCapabilityWithDefault();
                responseCap.id = capability.toString();

                //first try to ask provider about default value
                Optional<DefaultValue> defValueOpt = op.provider.getCapabilityDefault(operation,capability);
                //otherwise fall back to the built-in defaults for specific capabilites, if none leave empty
                if(!defValueOpt.isPresent() && capabilityDefaults.containsKey(capability)) {
                    defValueOpt = Optional.of(capabilityDefaults.get(capability));
                }
                if(defValueOpt.isPresent()) {
                    responseCap.haveDefault = true;
                    responseCap.value = defValueOpt.get().getValue();
                    responseCap.valueType = defValueOpt.get().getType();
                }

                providerAllCapabilites.add(responseCap);
            }

            ProviderCapabilites pc = new ProviderCapabilites(op.provider.getClass().getName(), providerAllCapabilites);

            if (op.provider instanceof ISecondaryOperationProvider) {
                response.addSecondaryProvider(pc);
            } else {
                response.addProvider(pc);
            }

            // Adds the ids of the objects this provider instance serves.
            pc.addObjectIds(providerAndObjs.get(op.provider));

            //one of providers for duplacate - Expand provider
            boolean supportExpand = capabilites.contains(CapabilityConstant.Expand);

            logger.Log("GetCapabilites - provider support expand: %b", supportExpand);
            //handle custom options
            if (supportExpand) {
                // The expand UUID and options are set only when the provider names an expand
                // provider id and the Loader can resolve it.
                Optional<UUID> expandUUID = op.provider.getProviderId(operation, ProviderConstants.Expand);

                if(expandUUID.isPresent()) {
                    Optional<IExpandProvider> expandProviderOpt = Loader.getInstance().getExpandProvider(expandUUID.get());
                    if(expandProviderOpt.isPresent()) {
                        pc.setExpandUUID(expandUUID.get());

                        Optional<Map<String, Object>> options = expandProviderOpt.get().getCustomOptions();
                        // A null custom-options Optional is turned into Optional.empty().
                        pc.setExpandOptions(options != null ? options : Optional.empty());
                    }
                }

            }

            boolean supportRelatedObjects = capabilites.contains(CapabilityConstant.RelatedObjects);

            logger.Log("GetCapabilites - provider support related objects: %b", supportRelatedObjects);

            if (supportRelatedObjects) {
                // The related-objects provider id is recorded only when the provider returns one.
                Optional<UUID> externalProvider = op.provider.getProviderId(operation, ProviderConstants.RelatedObjects);

                if(externalProvider.isPresent()){
                    pc.setRelatedObjectsUUID(externalProvider.get());
                }
            }
            logger.Log("GetCapabilites - processing provider end");
        }

        return response;
    }

    /**
     * Without a container, IDuplicate implementations receive no strategies.
     */
    public IOperationResult executeDuplicate(IContext context, String JSONString) throws Exception {
        return executeDuplicate(context, JSONString, null);
    }
    /**
     * The svcContainer parameter hides the field, so only the caller's container is passed to
     * setStrategies. "advanced.usingAdvancedDuplicate" is read and printed only; if reading it
     * throws, it counts as false.
     */
    public IOperationResult executeDuplicate(IContext context, String JSONString, SvcContainer svcContainer) throws Exception {

        logger.Log(String.format("executeDuplicate: (%s / %s)", context.getUser(), context.getRole()));
        
        JSONObject optionsObject = new JSONObject(JSONString);
        
        // A null or empty folderid skips the folder attachment below.
        String folderid = (String) JSONHelpers.getJSONObject(optionsObject, "folderid", null);

        boolean bIsUsingAdvancedDuplicate = false;
        
        try {
            bIsUsingAdvancedDuplicate = (boolean)JSONHelpers.getJSONOption(optionsObject, "advanced", "usingAdvancedDuplicate", false);
        } catch (Exception exc) {
            // ignore, assume false
        	System.out.println("executeDuplicate getJSONOption " + exc.toString());
        }

        System.out.println("executeDuplicate / usingAdvancedDuplicate : " + bIsUsingAdvancedDuplicate);

        List<Pair<ENOLifecycleDuplicateItf, JSONObject>> implementations = implementationFactory.get(
            context.get(),
            optionsObject,

            // Context context, String objType, String policy, String method, int groupNum
            (context_, objType, policy, method, groupNum) -> {

                // identify the implementation

                String familyName=null;
                try {
                    // A MatrixException is printed and familyName stays null.
                    familyName = LifecycleCommandManager.getImplementation(context_, objType, "ALL", method);
                } catch (MatrixException matrixException) {
                    matrixException.printStackTrace();
                }

                System.out.println(String.format("Get impl: %s, %s, %d -> %s", objType, method, groupNum, familyName));

                boolean isSpecificMcadFamily = false;

                if (familyName.contains("MCAD") || familyName.endsWith("CATAnalysis") || familyName.contains("CATIAEmbeddedComponent") ) {
                    isSpecificMcadFamily=true;
                }

                boolean isDrawingObject=false; // TODO: objType=="CATDrawing" || ... // and check groupNum for publi rep instance

                if (familyName.contains("Drawing") && groupNum==1) {
                    isDrawingObject=true;
                }

                if (!isSpecificMcadFamily) {
                    // TODO: possibly check in greater detail for which MCAD objects we should use duplicate3DXSnapshot
                    familyName="com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_PLMReference_default";
                }

                System.out.println(String.format("Get impl: processed impl -> %s",familyName));

                return familyName;

            }
        );

        IOperationResult result_duplicate = new OperationResult(new DefaultNLSService(context.get()));

        // With no implementations at all, the result is failure with a fixed message.
        if(implementations == null || implementations.isEmpty()) {
            
            result_duplicate.setPartialFailureMessage("No implementation found");
            result_duplicate.setState(OperationState.failure);            
           
        }
        else {            
            for (Pair<ENOLifecycleDuplicateItf, JSONObject> pair : implementations) {
                ENOLifecycleDuplicateItf imp = pair.first;
                JSONObject impInfo = pair.second;
                // Once the merged state is failure, the remaining implementations are skipped,
                // including after a null implementation or a failed folder attachment.
                if(result_duplicate.getState() == OperationState.failure) {
                    continue;
                }
                if (imp == null) {
                    System.out.println("executeDuplicate / imp is null");
                    result_duplicate.setState(OperationState.failure);
                    continue;
                }

                System.out.println("executeDuplicate / imp is " + imp.getClass().getSimpleName());

                // The implementation info must hold an "objects" array; those objects are the only
                // data sent to that implementation.
                JSONArray objectsForDuplication = impInfo.getJSONArray("objects");

                //build new json document that could be supported by the provider
                JSONObject options = new JSONObject();
                options.put("data", objectsForDuplication);

                // Defaults when the request omits a flag: includeDrawings, includeDesignTables and
                // keepConfig are false; checkReusable and authored are true.
                options.put("options", JSONHelpers.getJSONOptions(optionsObject));
                options.put("includeDrawings", JSONHelpers.getJSONObject(optionsObject, "includeDrawings", false));
                options.put("includeDesignTables", JSONHelpers.getJSONObject(optionsObject, "includeDesignTables", false));
                options.put("keepConfig", JSONHelpers.getJSONObject(optionsObject, "keepConfig", false));
                options.put("limit", _limit);
                
                options.put("checkReusable", JSONHelpers.getJSONObject(optionsObject, "checkReusable", true));
                options.put("authored", JSONHelpers.getJSONObject(optionsObject, "authored", true));

                IOperationResult result1 = null;

                //call providers for duplicate
                if (imp instanceof IDuplicate) {

                    //set service strategies
                    if(svcContainer != null) {
                        ((IDuplicate) imp).setStrategies(svcContainer);
                    }
                    result1 = ((IDuplicate) imp).Duplicate(context.get(), options, origin);
                } else {
                    JSONObject result = imp.Duplicate(context.get(), options);
                    // A plain JSON result is wrapped so it can be joined like an IDuplicate
                    // result.
                    result1 = new OperationResult(new DefaultNLSService(context.get()), result);
                }
                result_duplicate.join(result1);

                // Runs after each implementation's join while the state is success, and builds the
                // attach list from the merged result so far.
                if (folderid != null && folderid.length() > 0 && result_duplicate.getState() == OperationState.success) {
                    try {
                        // Failed attachments only add a partial-failure message and keep the
                        // state. An AttachToFolderException also sets failure, adding its
                        // localized detail to the message when present.
                        if (attachToFolder(new AttachToFolder(context.get()), Util.createAttachListFromOperationResult(folderid, result_duplicate), logger).failed.size() != 0) {
                            result_duplicate.setPartialFailureMessage(NLSHelper.getNLSStringS("snapshot.error.folderattach", context.get()));
                        }
                    } catch(AttachToFolderException ex) {
                        String failureMessage;
                        if(ex.getLocalizedError().isPresent()){
                            failureMessage = String.format("%s: %s", NLSHelper.getNLSStringS("snapshot.error.folderattach", context.get()), ex.getLocalizedError().get());
                        }
                        else {
                            failureMessage = NLSHelper.getNLSStringS("snapshot.error.folderattach", context.get());
                        }
                        result_duplicate.setPartialFailureMessage(failureMessage);
                        result_duplicate.setState(OperationState.failure);
                    }
                }

            }
        }
             
        return result_duplicate;
    }

    /**
     * Logs the step, then delegates to the given attach service.
     */
    private Result attachToFolder(IAttachToFolder attach, List<AttachData> attachData, ILogger logger) throws Exception {
        logger.Log("attachToFolder");
        return attach.Attach(attachData);
    }

    /**
     * Walks the type and then its ancestors, reading each one's
     * IPML.NonLinearVersioningAvailability property through MQL. The first non-empty value
     * decides: NONE or EVOLUTION give false, anything else gives true. For example, an empty value
     * on the type and EVOLUTION on its parent give false. With no value anywhere in the chain, the
     * result is false.
     */
    public static boolean isNLVEnabledForType(Context context, String objType) throws MatrixException {

        IPLMDictionaryCoreFactory dictionary = new IPLMDictionaryCoreFactory();
        IPLMDictionaryCoreEntityItf type = dictionary.getDictionary().getClass(context,objType);

        while (type != null) {
            final String typeName = type.getName();
            final String nonLinearVersioningAvailability = MqlUtil.mqlCommand(context, true, "print type \"" + typeName + "\" select property[IPML.NonLinearVersioningAvailability].value dump |", true);
            if (nonLinearVersioningAvailability == null || nonLinearVersioningAvailability.isEmpty()) {
                // special case, not set, then ignore and continue with next one in line
            } else if (nonLinearVersioningAvailability.equals("NONE"))
                return false; // NonLinearVersioningAvailability = NONE --> VC without any kind of configurations
            else if (nonLinearVersioningAvailability.equals("EVOLUTION"))
                return false; // NonLinearVersioningAvailability = EVOLUTION --> linear VC
            else
                return true; // otherwise, it is VC with configurations

            type = type.getParent(context);
        }

        // TODO: consider a strategy for how to msg the user about no type customization configured for this item -> indicates schema config issue.

        return false; // no type customization, assume no VC configs.
    }

    /**
     * Returns early for a null context or when change actions are not active. Otherwise it logs a
     * source-to-target pair for each BO result item inside one transaction.
     */
    private void logChangeAction(Context context, IOperationResult result_duplicate) {
        
        if(context == null)
            return;
            
        if(!ChangeAction.IsActive(context)) {
            return;
        }
        try(Transaction tr = new Transaction(context, true)) {
            try {
                for(IResultItem item : result_duplicate.getResult()) { 
                    
                    if(item.getType() != ResultItemType.BO)
                        continue;
                    
                    ChangeAction.LogDuplicate(context, item.getSourceID(), item.getTargetID());
            } 
        }catch(Exception e) {
                tr.Abort();
                logger.catching(e);
            }
        }catch(Exception e) {
        logger.catching(e);
        }
    }
    
    /**
     * Tries the entries in order and returns the first non-empty root type. Entries that throw are
     * printed and skipped; the result is null when none match.
     */
    public String getRootType(Context context, Collection<String> types) {
        
        
        for(String type : types) {
           String rootType = null;
           try {
               rootType = getRootType(context, type);
           } catch (Exception e) {
               e.printStackTrace();
                
           }
           if(StringUtil.isNullOrEmpty(rootType)) {
               continue;
           }
           return rootType;
        }
        return null;

    }
    
    /**
     * Passes the string to the DomainObject constructor and opens it, so it is treated as an
     * object identifier. The type name is then read from the opened object.
     */
    private String getRootType(Context context, String type) throws Exception {

        DomainObject obj = new DomainObject(type);
        obj.open(context);
        String typeName = obj.getTypeName();

        IPLMDictionaryCoreFactory dictionary = new IPLMDictionaryCoreFactory();

        IPLMDictionaryCoreEntityItf linkedType = dictionary.getDictionary().getClass(context, typeName);

        // Climbs the type hierarchy: VPMReference is returned as is, and VPMRepReference maps to
        // VPMReference. For example, a type below VPMRepReference gives "VPMReference"; any other
        // root gives null.
        while (linkedType != null) {
            final String name = linkedType.getName();

            if (name.equals("VPMReference"))
                return name;
            else if (name.equals("VPMRepReference"))
                return "VPMReference";

            linkedType = linkedType.getParent(context);
        }

        return null;
    }

    /**
     * Must be called before executeDuplicate for the value to reach that request's "limit" option.
     */
    public void setLimit(int limit) {
        _limit = limit;
    }

    public int getLimit() {
        return _limit;
    }
    
    /**
     * Returns a fixed string and uses no instance state.
     */
    public static String ODTReplayTest() {
    	return "43";
    }

}
