/*
 * Runs duplication requests and option lookups, choosing between routing through extension
 * providers and per-type legacy implementations. getOptions splits the incoming ids by whether the
 * Router has Duplicate providers for their type. Ids without providers are answered by legacy
 * implementations from the implementation factory, and the others are listed under
 * "hasExtProviders". executeDuplicate checks whether the Router is enabled: if so, the payload is
 * parsed into DuplicationInput, validated and passed to LifecycleServices_Duplicate_Base_IRPC; if
 * not, each legacy implementation duplicates its share of the objects, the results are joined, and
 * a successful result can be attached to a folder. A shared SvcContainer supplies the factory,
 * logger and other services to both paths.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.asyncOperation.AsyncOperation;
import com.lanvebex.lifecycle.asyncOperation.AsyncOperationResult;
import com.lanvebex.lifecycle.asyncOperation.ProgressCleaner;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.lanvebex.lifecycle.extensibility.IObject;
import com.lanvebex.lifecycle.extensibility.ObjectImpl;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ValidationFailure;
import com.lanvebex.lifecycle.extensibility.ValidationResult;
import com.lanvebex.lifecycle.extensibility.ValidationType;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.extensibility.util.Capabilites;
import com.lanvebex.lifecycle.extensibility.util.Validation;
import com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_Base_IRPC;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IImplementationFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultErrorItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemType;
import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateItf;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.CachedAttributeService;
import com.lanvebex.lifecycle.services.ChangeAction;
import com.lanvebex.lifecycle.services.DefaultAttributeService;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.IAttributeService;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.IContext;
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
import com.lanvebex.rest.service.lifecycle.payload.idAndTypeDataArray;
import com.lanvebex.rest.service.lifecycle.payload.pidAndTypeArray;
import com.lanvebex.rest.service.response.GetCapabilitesResponse;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DuplicateService {

	/**
	 * Comes from the caller's container when one is given and it resolves ILogger, otherwise a new
	 * Logger; initSvcContainer registers it into the container if none is registered.
	 */
	private ILogger logger;

	/**
	 * Splits a request JSON into pairs of (legacy implementation, sub-request listing the objects
	 * that implementation handles).
	 */
	private IImplementationFactory implementationFactory = null;

	/**
	 * Passed as the third argument to IDuplicate.Duplicate on the legacy path; stays empty unless
	 * a constructor supplies it.
	 */
	private String origin = "";
	/**
	 * Null until a constructor either stores a caller container or initSvcContainer fills it from
	 * the application Container.
	 */
	private SvcContainer svcContainer = null;
	/**
	 * Copied into every legacy payload under "limit"; -1 unless setLimit has been called.
	 */
	private int _limit = -1;
	

	public DuplicateService() {
		implementationFactory = new ImplementationFactory();
		logger = new Logger();
		initSvcContainer();
	}

	public DuplicateService(String _origin) {
		origin = _origin;
		implementationFactory = new ImplementationFactory();
		logger = new Logger();
		initSvcContainer();
	}

	public DuplicateService(IImplementationFactory factory, String _origin) {
		origin = _origin;
		implementationFactory = factory;
		logger = new Logger();
		initSvcContainer();
	}

	/**
	 * Takes the factory and logger from the given container, falling back to new defaults, and
	 * keeps that container itself as the service container.
	 */
	public DuplicateService(SvcContainer _svcContainer) {
		implementationFactory = _svcContainer.resolve(IImplementationFactory.class, () -> {
			return new ImplementationFactory();
		});
		logger = _svcContainer.resolve(ILogger.class, () -> {
			return new Logger();
		});
		svcContainer = _svcContainer;
		initSvcContainer();

	}

	public DuplicateService(SvcContainer _svcContainer, String _origin) {

		origin = _origin;
		implementationFactory = _svcContainer.resolve(IImplementationFactory.class, () -> {
			return new ImplementationFactory();
		});
		logger = _svcContainer.resolve(ILogger.class, () -> {
			return new Logger();
		});
		svcContainer = _svcContainer;
		initSvcContainer();
	}

	/**
	 * Must run after implementationFactory and logger are assigned, because it registers those
	 * instances wherever the container has no entry yet; registrations already present in a caller
	 * container are kept.
	 */
	private void initSvcContainer() {
		if (svcContainer == null) {
			// Without a caller container, starts from a clone of the application container
			// instance.
			svcContainer = Container.getInstance().clone();
		}

		if (!svcContainer.isRegistered(IImplementationFactory.class)) {
			svcContainer.registerInstance(IImplementationFactory.class, implementationFactory);
		}
		if (!svcContainer.isRegistered(ILogger.class)) {
			svcContainer.registerInstance(ILogger.class, logger);
		}
	}

	/**
	 * Maps the raw JSON string onto the getOptions payload through JSONPathParser and wraps the
	 * platform Context in a DefaultContext.
	 */
	public JSONObject getOptions(Context ctx, String data) throws Exception {
		getOptions go = JSONPathParser.parse(data, getOptions.class);

		return getOptions(new DefaultContext(ctx), go);
	}

	/**
	 * Asks the factory to split the request per implementation and copies each implementation's
	 * "options" array into its child request. A child with no implementation goes to "report" and
	 * sets status to "failure", but the loop goes on. For example, with ids of two types where one
	 * type has no implementation, "results" holds one child with options, "report" holds the
	 * other, and status is "failure".
	 */
	private JSONObject getLegacyOptions(IContext ctx, List<getOptsArray> data, String cmd) throws Exception {

		getOptions request = new getOptions();
		request.command = cmd;
		// We cant use data.toArray() because generics are erased in the conversion so
		// it reverts to toArray(Object[]) and then ClassCastException
		request.ids = data.stream().toArray(getOptsArray[]::new);

		// The request passed to the factory holds only a "data" array of {physicalid} entries and
		// the "command"; types are not included.
		JSONObject requestObj = new JSONObject(optionsJSONfromPOJO(request)); // The methods called on imp (Duplicate)
																				// need a JSONObject

		JSONObject root = new JSONObject();
		String state = "success";

		JSONArray result_array = new JSONArray();
		JSONArray error_array = new JSONArray();
		// The first element of each pair may be null; the second describes the objects that
		// implementation covers.
		for (Pair<Object, JSONObject> child : implementationFactory.get(ctx.get(), requestObj)) {
			ENOLifecycleDuplicateItf imp = (ENOLifecycleDuplicateItf) child.first;
			JSONObject child_request = (JSONObject) child.second;

			if (imp == null) {
				System.out.println("getOptions for Duplicate / imp is null");
				error_array.put(child_request);
				state = "failure";
				continue; // we want to tell all the ids that cant be processed
			}
			System.out.println("getOptions for Duplicate / imp is " + imp.getClass().getSimpleName());

			JSONObject child_response = null;
			// IDuplicate implementations receive the whole request string, including every id and
			// not only this child's, while other implementations receive only the context.
			if (imp instanceof IDuplicate) {
				child_response = ((IDuplicate) imp).GetOptions(ctx.get(), requestObj.toString());
			} else {
				child_response = imp.GetOptions(ctx.get());
			}

			// The implementation's response must carry an "options" entry that casts to a
			// JSONArray.
			child_request.put("options", (JSONArray) child_response.get("options"));
			result_array.put(child_request);
		}

		root.put("status", state);
		root.put("results", result_array);
		root.put("report", error_array);

		return root;
	}

	/**
	 * Fills in a missing type through IBOServices.getType, then caches per type whether the Router
	 * has Duplicate providers, so each distinct type is queried once. For example, ids A and B of
	 * type T1 (with providers) and C of type T2 (without) lead to two Router calls, with A and B
	 * in hasProviders and C in noProviders.
	 */
	public JSONObject getOptions(IContext ctx, com.lanvebex.rest.service.lifecycle.payload.getOptions options)
			throws Exception {

		// Takes IBOServices from the service container, or builds BOServices on the current
		// context when none is registered.
		IBOServices bos = this.svcContainer.resolve(IBOServices.class, () -> {
			return new BOServices(ctx.get());
		});

		List<getOptsArray> noProviders = new ArrayList<getOptsArray>();
		List<getOptsArray> hasProviders = new ArrayList<getOptsArray>();
		Map<String, Boolean> providersByType = new HashMap<String, Boolean>();
		Router router = new Router(ctx.get());
		logger.Log("GetOptions: filter by providers");
		for (getOptsArray idToType : options.ids) {
			if (StringUtil.isNullOrEmpty(idToType.type)) {
				idToType.type = bos.getType(idToType.id);
			}
			if (providersByType.containsKey(idToType.type)) {
				// A repeated type reuses the cached flag and does not query the Router again.
				logger.Log("Already processed type:%s", idToType.type);
			}
			else {
				List<?> providers = router.getProviders(OperationType.Duplicate, idToType.type);
				providersByType.put(idToType.type, !providers.isEmpty() /* hasProvider */); // cache providers
				logger.Log("New type:\"%s\" have %d provider(s)", idToType.type, providers.size());
			}
			if (Boolean.TRUE.equals(providersByType.get(idToType.type))) 
					hasProviders.add(idToType);
			else noProviders.add(idToType);
		}
		logger.Log("GetOptions: num obj:%d\r\n,with provider:%d\r\nwithout provider:%d", 
				options.ids.length, hasProviders.size(), noProviders.size());

		// The legacy response built from the ids without providers forms the body, and the ids
		// with providers are then appended to it.
		return addObjectsWithProviders(getLegacyOptions(ctx, noProviders, options.command), hasProviders);
	}
	/**
	 * Adds "hasExtProviders" as an array of {physicalid} objects; the array is empty when no id
	 * has a provider.
	 */
	private JSONObject addObjectsWithProviders(JSONObject payload, List<getOptsArray> hasProviders) throws MatrixException {
		JSONArray arrResult = new JSONArray();
		for (getOptsArray obj  : hasProviders) {
			JSONObject defaultIdType = new JSONObject();
			defaultIdType.put("physicalid", obj.id.toString());
			arrResult.put(defaultIdType);
		}
		payload.put("hasExtProviders", arrResult);
		return payload;
	}

	/**
	 * Serializes with jakarta.json and turns a null command into an empty string. For example, ids
	 * x and y with a null command give
	 * {"data":[{"physicalid":"x"},{"physicalid":"y"}],"command":""}.
	 */
	public static String optionsJSONfromPOJO(getOptions g) throws Exception {
		JsonObjectBuilder pojoJSON = Json.createObjectBuilder();
		JsonArrayBuilder arrJSON = Json.createArrayBuilder();

		for (getOptsArray g_row : g.ids) {
			JsonObjectBuilder arrElemJSON = Json.createObjectBuilder();
			arrElemJSON.add("physicalid", g_row.id.toString());
			arrJSON.add(arrElemJSON);
		}

		pojoJSON.add("data", arrJSON);
		pojoJSON.add("command", g.command != null ? g.command : "");

		return pojoJSON.build().toString();

	}

	/**
	 * Delegates to Capabilites, using this service's container.
	 */
	public GetCapabilitesResponse GetCapabilites(IContext ctx, getCaps data) throws CloneNotSupportedException {

		logger.Log("GetCapabilites");
		return new Capabilites(svcContainer).GetCapabilites(ctx, data);
	}

	/**
	 * Starts an AsyncOperation whose worker is the static executeDuplicateAsync below and returns
	 * the string that start produces.
	 */
	public String executeDuplicateAsync(IContext ctx, String in) throws Exception {

		AsyncOperation async = new AsyncOperation(svcContainer);

		return async.start(ctx, in, DuplicateService::executeDuplicateAsync);
	}
	/**
	 * Used by executeDuplicate async call
	 */
	public static AsyncOperationResult executeDuplicateAsync(IContext ctx, String in, IProgress progress) {

		// Runs as the async worker with no instance state, so it builds its own logger and a new
		// DuplicateService, whose origin is empty and limit is -1.
		ILogger logger = new Logger();

		logger.Log(String.format("executeDuplicateAsync - starting: (%s / %s)", ctx.getUser(), ctx.getRole()));

		// Trigger the cleaning of the progress objects (if needed)
		ProgressCleaner progress_cleaner = ProgressCleaner.getInstance();
		// Cleaning runs only when the cleaner asks for it; a failure to update the progress
		// message is logged and cleaning still goes ahead.
		if (progress_cleaner.shouldClean()) {
			try {
				progress.updateMessage("Cleaning stale progress");
			} catch (FrameworkException e) {
				logger.catching(e);
			}
			progress_cleaner.clean(ctx);
		}

		DuplicateService svc = new DuplicateService();


		// Holds only the progress object and is handed on as the strategies container, so
		// implementations can report progress.
		SvcContainer svcs = new SvcContainer();
		svcs.registerInstance(IProgress.class, progress);

		String errorString = "";
		try {
			IOperationResult result = svc.executeDuplicate(ctx, in, svcs);

			// A success returns the result JSON. Otherwise every error message is joined with
			// CRLF, and an exception replaces that text with its toString.
			if (result.getState() == OperationState.success) {
				logger.Log("Operation completed sucessfully");
				return new AsyncOperationResult(true, result.toJson());
			}
			logger.Log("Operation failed");
			for (ResultErrorItem item : result.getErrors()) {
				logger.Log("Error: %s", item.errorMessage);
				errorString += item.errorMessage + "\r\n";
			}
		} catch (Exception e) {
			logger.catching(e);
			errorString = e.toString();
		}

		return new AsyncOperationResult(false, errorString);

	}

	/**
	 * Runs without a strategies container.
	 */
	public IOperationResult executeDuplicate(IContext ctx, String in) throws Exception {
		return this.executeDuplicate(ctx, in, null);
	}

	public IOperationResult executeDuplicate(IContext ctx, String in, SvcContainer svcs) throws Exception {

		// When the Router is disabled, the raw string and the possibly null svcs go to the legacy
		// path.
		if (!new Router(ctx.get()).isEnabled())
			return executeDuplicateLegacy(ctx, in, svcs);

		DuplicationInput input = JSONPathParser.parse(in,
				com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput.class);

		// A null svcs is replaced by an empty container on the routed path.
		return executeDuplicate(ctx, (svcs != null ? svcs : new SvcContainer()), input);
	}

	/**
	 * Builds an IObject for each input object and validates the whole set for Execution. On
	 * failure it returns the validation result and nothing is duplicated.
	 */
	public IOperationResult executeDuplicate(IContext ctx, SvcContainer svcs, DuplicationInput input) throws Exception {

		logger.Log(String.format("executeDuplicate: (%s / %s)", ctx.getUser(), ctx.getRole()));

		// Reuses a registered attribute service, or wraps a default one in a cache.
		IAttributeService attrSvc = svcContainer.resolve(IAttributeService.class,
				() -> new CachedAttributeService(new DefaultAttributeService(ctx.get())));

		List<IObject> objectArray = new ArrayList<IObject>();

		for (DuplicationObject incomign_object : input.objects) {
			objectArray.add(new ObjectImpl(incomign_object.physicalid.toString(), incomign_object.type, attrSvc));
		}

		IOperationResult vr = this.validateExecution(ctx, objectArray);
		if (vr.getState() == OperationState.failure) {
			return vr;
		}

		// The per-operation clone carries both the IContext and the platform Context, so the
		// provider can resolve either one.
		SvcContainer operationContainer = svcContainer.clone();
		operationContainer.registerInstance(IContext.class, ctx);
		operationContainer.registerInstance(Context.class, ctx.get());

		LifecycleServices_Duplicate_Base_IRPC DupProvider = new LifecycleServices_Duplicate_Base_IRPC(operationContainer);

		
		// Passes the caller's strategies (for example, progress) to the provider before
		// duplicating.
		DupProvider.setStrategies(svcs);
		return DupProvider.duplicate(ctx.get(), input);
	}

	/**
	 * Builds a new payload with the given objects under "data" and copies the options and flags,
	 * using these defaults when a flag is absent: includeDrawings, includeDesignTables and
	 * keepConfig false, checkReusable and authored true. excludeComposeeTypes is copied only when
	 * present.
	 */
	public static JSONObject copyPayload(JSONObject legacyPayload, JSONArray objects) throws MatrixException {
		JSONObject ret = new JSONObject();

		ret.put("data", objects);
		ret.put("options", JSONHelpers.getJSONOptions(legacyPayload));
		ret.put("includeDrawings", JSONHelpers.getJSONObject(legacyPayload, "includeDrawings", false));
		ret.put("includeDesignTables", JSONHelpers.getJSONObject(legacyPayload, "includeDesignTables", false));
		ret.put("keepConfig", JSONHelpers.getJSONObject(legacyPayload, "keepConfig", false));
		ret.put("checkReusable", JSONHelpers.getJSONObject(legacyPayload, "checkReusable", true));
		ret.put("authored", JSONHelpers.getJSONObject(legacyPayload, "authored", true));
		Object excludedTypes = JSONHelpers.getJSONObject(legacyPayload, "excludeComposeeTypes", null);
		if (excludedTypes != null)
			ret.put("excludeComposeeTypes", excludedTypes);
		return ret;
	}

	private IOperationResult executeDuplicateLegacy(IContext ctx, String in, SvcContainer svcs) throws Exception {
        logger.Log(String.format("executeDuplicate: (%s / %s)", ctx.getUser(), ctx.getRole()));

        JSONObject executionRequest = new JSONObject(in);
        // "folderid" is optional; a null or empty value skips attaching to a folder.
        String attachDest = (String) JSONHelpers.getJSONObject(executionRequest, "folderid", null);
        boolean usingAdvancedDuplicate = false;

        // If reading the option throws, the error is printed and the flag stays false; here the
        // flag is only printed.
        try {
            usingAdvancedDuplicate = (boolean) JSONHelpers.getJSONOption(executionRequest,"advanced", "usingAdvancedDuplicate", false);
        }catch(Exception e ){
            System.out.println("executeDuplicate getJSONOption " + e.toString());
        }


        System.out.println("executeDuplicate / usingAdvancedDuplicate : " + usingAdvancedDuplicate);
        
        // The old duplicate processes each "type" of object differently so if we have
        // different types we must call different implementations
        List<Pair<Object, JSONObject>> imps = implementationFactory.get(ctx.get(),
                executionRequest,
                (c,t,n,r,d)-> "com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_PLMReference_default");
        
        OperationState state = OperationState.success;
        
        IAttributeService attrSvc = svcContainer.resolve(IAttributeService.class,
                () -> new CachedAttributeService(new DefaultAttributeService(ctx.get())));


        // Validation runs before any implementation is used; a failure returns at once with its
        // messages.
        IOperationResult result = this.validatePayload(ctx, attrSvc, executionRequest);
        if (result.getState() == OperationState.failure) {
            return result;
        }
        // With no implementations found, the result is marked failed with a message.
        if (imps == null || imps.isEmpty()) {
            result.setPartialFailureMessage("No implementation found");
            result.setState(OperationState.failure);
            return result;
        }
        

        for (Pair<Object, JSONObject> child : imps) {
            ENOLifecycleDuplicateItf imp = (ENOLifecycleDuplicateItf) child.first;
            JSONObject child_request = (JSONObject) child.second;

            // Once the cumulative result is in failure, the remaining children are skipped.
            if (result.getState() == OperationState.failure)
                continue;
            if (imp == null) {
                System.out.println("executeDuplicate / imp is null");
                state = OperationState.failure;
                result.setState(state);
                continue;
            }
            System.out.println("executeDuplicate / imp is " + imp.getClass().getSimpleName());

            JSONObject child_response = null;
            IOperationResult imp_result = null;
            
            
            
            // copy the payload options, replace data with the objects handled by this
            // implementation
            JSONObject payload = copyPayload(executionRequest, child_request.getJSONArray("objects"));
            // Each child payload carries this service's limit, which is -1 unless setLimit was
            // called.
            payload.put("limit", this._limit);
            if (imp instanceof IDuplicate) {

                // Strategies are passed only to IDuplicate implementations, and only when a
                // container was supplied.
                if(svcs!=null) ((IDuplicate)imp).setStrategies(svcs);
                
                
                
                IDuplicate castImp = (IDuplicate) imp;
                
                imp_result = castImp.Duplicate(ctx.get(), payload, this.origin);
                
            } else {
                
                child_response = imp.Duplicate(ctx.get(), payload);
                
                // The raw JSON response of a non-IDuplicate implementation is wrapped into an
                // OperationResult so it can be joined.
                imp_result = new OperationResult(
                        new DefaultNLSService(ctx.get()),
                        child_response);
                
            }

            // Merges this child's outcome into the cumulative result that is returned at the end.
            result.join(imp_result);
            
            // The attach list is built from the cumulative result after each child, and only while
            // that result is successful.
            if (attachDest != null && attachDest.length() > 0) {
                
                if (result.getState() == OperationState.success) {
                    
                    try{
                        IAttachToFolder attach = new AttachToFolder(ctx.get());
                        Result res = attachToFolder(attach, Util.createAttachListFromOperationResult(attachDest, result), this.logger);
                        // Objects that fail to attach add a partial-failure message but leave the
                        // state unchanged, whereas an AttachToFolderException sets the state to
                        // failure.
                        if (res.failed.size() != 0)
                            result.setPartialFailureMessage(NLSHelper.getNLSStringS("snapshot.error.folderattach", ctx.get()));
                    }catch(AttachToFolderException ex){
                        String error = "";
                        if(ex.getLocalizedError().isPresent()) {
                            error = String.format("%s: %s",
                                    NLSHelper.getNLSStringS("snapshot.error.folderattach", ctx.get()),
                                    ex.getLocalizedError().get()
                            );
                        }else{
                            error = NLSHelper.getNLSStringS("snapshot.error.folderattach", ctx.get());
                        }
                        result.setPartialFailureMessage(error);
                        result.setState(OperationState.failure);
                        //attach failure is an error
                    }
                }
            }
            
        }
		return result;
	}

	/**
	 * Maps the legacy payload onto id-and-type pairs through JSONPathParser and runs the same
	 * execution validation as the routed path.
	 */
	private IOperationResult validatePayload(IContext ctx, IAttributeService attrSvc, JSONObject payload)
			throws InstantiationException, IllegalAccessException, MatrixException, CloneNotSupportedException {

		idAndTypeDataArray payloadAsPOJO = JSONPathParser.parse(payload, idAndTypeDataArray.class);

		List<IObject> objectArray = new ArrayList<IObject>();

		for (pidAndTypeArray idAndType : payloadAsPOJO.idAndType) {
			objectArray.add(new ObjectImpl(idAndType.id.toString(), idAndType.type, attrSvc));
		}

		return this.validateExecution(ctx, objectArray);
	}

	/**
	 * Runs the Duplicate/Execution validation with the simultaneous flag set. Every failure
	 * message is added to the result, and any failure sets the state to failure.
	 */
	private IOperationResult validateExecution(IContext ctx, List<IObject> iObjects) throws CloneNotSupportedException {
		IOperationResult rv = new OperationResult(new DefaultNLSService(ctx.get()));

		ValidationResult localVR = new Validation(svcContainer).ValidateData(ctx, OperationType.Duplicate,
				ValidationType.Execution, true /* simultaneous */, iObjects);

		if (!localVR.failures.isEmpty()) {
			for (ValidationFailure fail : localVR.failures) {
				rv.setPartialFailureMessage(fail.errorMessage);
			}
			rv.setState(OperationState.failure);
		}

		return rv;
	}

	/**
	 * Logs and delegates to the attach service, so any exception it throws reaches the caller.
	 */
	private Result attachToFolder(IAttachToFolder attach, List<AttachData> data, ILogger logger) throws Exception {
		logger.Log("attachToFolder");
        return attach.Attach(data);

	}

	/**
	 * Walks from the type up through its dictionary parents and lets the first non-empty property
	 * value decide: "NONE" or "EVOLUTION" gives false, and any other value gives true. If no type
	 * on the chain has the property, the result is false.
	 */
	public static boolean isNLVEnabledForType(Context ctx, String type) throws MatrixException {
		
	
		IPLMDictionaryCoreEntityItf iplmType = new IPLMDictionaryCoreFactory().getDictionary().getClass(ctx, type);
		
		while (iplmType != null) {
			
			// Reads one property of the type's schema definition through MQL, with "|" as the dump
			// separator.
			String shadowPolicy = MqlUtil
					.mqlCommand(ctx, true, "print type \"" + iplmType.getName() + "\" select property[IPML.NonLinearVersioningAvailability].value dump |", true);
			if (shadowPolicy != null && !shadowPolicy.isEmpty()) {
				if(shadowPolicy.equals("NONE")) return false;
				else if (shadowPolicy.equals("EVOLUTION")) return false;
				else return true;
			}
			
			
			
			iplmType = iplmType.getParent(ctx);
		}

		return false;
	}


	/**
	 * Returns at once when the context is null or change actions are inactive. Otherwise it logs a
	 * source-to-target duplicate for each BO result item inside one transaction. An error while
	 * logging aborts the transaction; that error, and any from opening or closing the transaction,
	 * is logged and not rethrown.
	 */
	private void logChangeAction(Context ctx, IOperationResult result) {
		if (ctx == null) {
			return;
		}
	
		if (!ChangeAction.IsActive(ctx)) { // Speed up optimization
			return;
		}
	
		try (Transaction transaction = new Transaction(ctx, true)) // Wrap everything inside a transaction
		{
	
			try {
				
				
	
				for (IResultItem item : result.getResult()) {
	
					if (item.getType() != ResultItemType.BO) {
						continue;
					}
	
					ChangeAction.LogDuplicate(ctx, item.getSourceID(), item.getTargetID());
	
				}

			} catch (Exception ex) {
				transaction.Abort();
				logger.catching(ex);
			}
		} catch (Exception ex) {
			logger.catching(ex);
		}

	}
	
	/**
	 * Treats each entry as an object id and returns the first non-empty root type. An entry that
	 * throws has its stack trace printed and is skipped, and the method returns null when no entry
	 * yields a root.
	 */
	public String getRootType(Context context, Collection<String> types) {

		for (String t : types) {

			String typ = null;
			try {
				typ = getRootType(context, t);
			}catch (Exception ex) {
				ex.printStackTrace();
			}

			if (StringUtil.isNullOrEmpty(typ) == false) return typ;
		}

		return null;
	}

	/**
	 * Opens the object and walks its dictionary class chain. VPMReference returns itself,
	 * VPMRepReference maps to "VPMReference", and a chain with neither yields null; for example, a
	 * type derived from VPMRepReference gives "VPMReference".
	 */
	private String getRootType(Context context, String objectId) throws Exception {

		DomainObject domObj = new DomainObject(objectId);
		domObj.open(context);

		String objectType = domObj.getTypeName();
		IPLMDictionaryCoreEntityItf businessClass = new IPLMDictionaryCoreFactory().getDictionary().getClass(context,
				objectType);

		while (businessClass != null) {

			String currentType = businessClass.getName();
			if (currentType.equals("VPMReference"))
				return currentType;

			if (currentType.equals("VPMRepReference"))
				return "VPMReference";

			businessClass = businessClass.getParent(context);

		}

		return null;
	}

	public void setLimit(int iDupLimit) {
		this._limit = iDupLimit;		
	}
	
	public int getLimit() {
		return this._limit;		
	}
	
	public static String ODTReplayTest() {
		return "43";
	}

}
