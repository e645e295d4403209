package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.expand.ExpandService;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.IAggregateExpandNode;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandBasicDupNoStructProfile;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandFullStructureProfile;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.implementations.duplicate.CompletionExceptionResult;
import com.lanvebex.lifecycle.implementations.duplicate.DefaultCompletionFactory;
import com.lanvebex.lifecycle.implementations.duplicate.DefaultDuplicateAPIFactory;
import com.lanvebex.lifecycle.implementations.duplicate.DefaultPopulateOperationResultStrategy;
import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.DuplicationObject;
import com.lanvebex.lifecycle.implementations.duplicate.DuplicationRelation;
import com.lanvebex.lifecycle.implementations.duplicate.ExpandNodeIObjectWrapper;
import com.lanvebex.lifecycle.implementations.duplicate.ExtensibilityExpandAdapter;
import com.lanvebex.lifecycle.implementations.duplicate.IRPCNameGenerator;
import com.lanvebex.lifecycle.implementations.duplicate.NLVClone;
import com.lanvebex.lifecycle.implementations.duplicate.NLVCloneBOFactory;
import com.lanvebex.lifecycle.implementations.duplicate.NLVCloneRelFactory;
import com.lanvebex.lifecycle.implementations.duplicate.NullAggObjectCompletion;
import com.lanvebex.lifecycle.implementations.duplicate.NullBusinessLogic;
import com.lanvebex.lifecycle.implementations.duplicate.NullBusinessLogicForReusableObjects;
import com.lanvebex.lifecycle.implementations.duplicate.OperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CloneResultType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAggObjectCompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAutonameGenerator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBOFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneIRPC;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRel;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRelFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletionFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDesignTableLocator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDrawingLocator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDrawingParentLocator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicateAPIFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IExpand;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultItemRel;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.populateOperationResultStrategy;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.AggregatedObjectCompletion;
import com.lanvebex.lifecycle.services.BLInput;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.BusinessLogicForResuableObjects;
import com.lanvebex.lifecycle.services.CompletedObj;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.DefaultMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.DesignTableLocator;
import com.lanvebex.lifecycle.services.DrawingLocator;
import com.lanvebex.lifecycle.services.DrawingParentLocator;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.IBusinessLogic;
import com.lanvebex.lifecycle.services.IBusinessLogicForReusableObjects;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.IObjectCompletion;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.AutonumberExtract;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.federatedExpand;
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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public abstract class LifecycleServices_Duplicate_Base_IRPC extends LifecycleServices_Duplicate_Base {
	
	/**
	 * Marker attached to every message written through _log and to the reuse-filtering info
	 * messages.
	 */
	public final static Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
	/**
	 * Set in both constructors; _log falls back to standard output while it is null.
	 */
	private org.slf4j.ext.XLogger _logger = null;
	
	/**
	 * Reads and writes attributes on cloned objects when their titles are rebuilt after
	 * initialization.
	 */
	protected IBOServices _BOServices = null;
	/**
	 * Resolved again on every Duplicate call, from the container or as an NLVClone; only the
	 * advanced path uses it.
	 */
	private ICloneIRPC _cloneStrategy;
	private ICloneBOFactory _BOFactory;	
	private ICloneRelFactory _RelFactory;
	/**
	 * Produces the autonames handed to each cloned object in populateCloneObjectLists.
	 */
	private IAutonameGenerator _NameGenerator;
	private IBusinessLogic _InitializationBusinessLogic;
	/**
	 * In the container constructor this stays null when the tenant is not on-premise;
	 * filterReusedData then finds no openings and reports nothing as reused.
	 */
	private IBusinessLogicForReusableObjects _ReusableBusinessLogic;
	/**
	 * Aggregated-rep, drawing, drawing-parent and design-table lookups all share the
	 * IObjectCompletion contract and are run through CompleteDuplicationObjects.
	 */
	private IObjectCompletion _AggregatedObjectCompletion;
	private IObjectCompletion _DrawingLocator;
	private IObjectCompletion _DrawingParentLocator;
	private IObjectCompletion _DesignTableLocator;
	/**
	 * Runs the pre- and post-processing completion steps; it also receives the cloud origin when a
	 * request carries one.
	 */
	private ICompletion _Completion = null;
	private IPCSLogger _PCSLogger = null;
	/**
	 * Either supplied by the container and then kept for every call, or built by DuplicateBasic,
	 * in which case _ExpandOwned becomes true and a fresh adapter is built on each basic call with
	 * the profile for that call's wholeStructure flag.
	 */
	private IExpand _Expand = null;
	private boolean _ExpandOwned = false;
	/**
	 * Supplies the predicate that filters basic-duplicate results; setStrategies can replace it.
	 */
	private populateOperationResultStrategy _populateOperationResultStrategy = new DefaultPopulateOperationResultStrategy();
	private IDuplicateAPIFactory _duplicateAPIFactory;
	private ICompletionFactory _completionFactory;
	private IMQLExpressionValueReader _MQLexprReader; 
	/**
	 * Built by init over _SvcContainer; expand asks it whether an object has a federated
	 * Duplicate/Expand provider.
	 */
	private Router router;
	/**
	 * The first constructor uses the clone of the global container, the second uses the caller's
	 * container directly, so in the second case init and registerInstance write into the caller's
	 * container.
	 */
	private SvcContainer _SvcContainer = null;

	/**
	 * Operation values read by populateCloneObjectLists: excluded objects are skipped with their
	 * relations, reused ones keep their relations but are not cloned.
	 */
	private static final String EXCLUDE = "exclude";
	private static final String REUSE = "reuse";
	
	/**
	 * Only objects with one of these two operations are passed to completion services and to the
	 * advanced pre/post-processing filters.
	 */
	protected static final String DUPLICATE = "duplicate";
	protected static final String DUPLICATE2 = "duplicate2";
	
	/**
	 * Resolved on each basic call, from the container or from
	 * _duplicateAPIFactory.createNLVBasic().
	 */
	private IBasicDuplicate basicDupStrategy;
	
	/**
	 * Builds fixed defaults from the context; reusable-object logic, aggregated completion and
	 * initialization logic start as their Null implementations here, and the completion factory is
	 * called with true, whereas the container constructor passes false.
	 */
	public LifecycleServices_Duplicate_Base_IRPC(Context context, NLSHelper nlsHelper) {
		super(context, new DefaultNLSService(context));
		_logger = org.slf4j.ext.XLoggerFactory.getXLogger(this.getClass().getName());
		_NameGenerator 						= new IRPCNameGenerator();
		_ReusableBusinessLogic 				= new NullBusinessLogicForReusableObjects();
		
		// A null context, a blank tenant or the tenant "onpremise" (any case) selects the real
		// reusable-object logic; any other tenant keeps the Null implementation set just above.
		String tenant = context != null ? context.getTenant() : null;
		if (tenant == null || tenant.trim().isEmpty() || tenant.equalsIgnoreCase("onpremise"))
			_ReusableBusinessLogic = new BusinessLogicForResuableObjects(context);
		else
			_log("reusable BL ignored on cloud\n");
		
		_DrawingLocator 					= new DrawingLocator(context);
		_DrawingParentLocator 				= new DrawingParentLocator(context);
		_DesignTableLocator 				= new DesignTableLocator(context);
		_PCSLogger 							= new PCSLogger();
		_BOServices 						= new BOServices(context);
		_NlsService 						= new DefaultNLSService(context);
		_duplicateAPIFactory 				= new DefaultDuplicateAPIFactory(context, new Logger());
		_completionFactory 					= new DefaultCompletionFactory(context);
		_BOFactory 							= new NLVCloneBOFactory(context);
		_RelFactory 						= new NLVCloneRelFactory();
		_InitializationBusinessLogic 		= new NullBusinessLogic();
		_Completion 						= _completionFactory.create(true);
		_AggregatedObjectCompletion 		= new NullAggObjectCompletion(context);
		// The initialization logic is registered into this container so that services resolving
		// IBusinessLogic from it get the same instance.
		_SvcContainer 						= Container.getInstance().clone();
		_SvcContainer.registerInstance(IBusinessLogic.class, _InitializationBusinessLogic);
		
		// Must run after _SvcContainer is assigned, since it registers into it and builds the
		// Router from it.
		init();
	}

	/**
	 * Each collaborator comes from the container when resolve returns non-null and otherwise from
	 * a default built on the container's Context; the expand service is the only one left null
	 * when absent.
	 */
	public LifecycleServices_Duplicate_Base_IRPC(SvcContainer sc) {
		super(sc);
		_logger 							= org.slf4j.ext.XLoggerFactory.getXLogger(this.getClass().getName());
		_SvcContainer 						= sc;
		// The Context comes from the container, so a container without one yields null here and
		// falls into the on-premise branch below.
		Context context 					= (Context)sc.resolve(Context.class);
		_BOFactory 							= sc.resolve(ICloneBOFactory.class) != null ? (ICloneBOFactory)sc.resolve(ICloneBOFactory.class) : new NLVCloneBOFactory(context);
		_RelFactory 						= sc.resolve(ICloneRelFactory.class) != null ? (ICloneRelFactory)sc.resolve(ICloneRelFactory.class) : new NLVCloneRelFactory();
		_NameGenerator 						= sc.resolve(IAutonameGenerator.class) != null ? (IAutonameGenerator)sc.resolve(IAutonameGenerator.class) : new IRPCNameGenerator();
		_InitializationBusinessLogic 		= sc.resolve(IBusinessLogic.class) != null ? (IBusinessLogic)sc.resolve(IBusinessLogic.class) : new com.lanvebex.lifecycle.services.BusinessLogic(context);
		
		String tenant = context != null ? context.getTenant() : null;
		if (tenant == null || tenant.trim().isEmpty() || tenant.equalsIgnoreCase("onpremise"))
			_ReusableBusinessLogic			= sc.resolve(IBusinessLogicForReusableObjects.class) != null ? (IBusinessLogicForReusableObjects)sc.resolve(IBusinessLogicForReusableObjects.class) : new BusinessLogicForResuableObjects(context);
		else
			_log("reusable BL ignored on cloud\n");
		
		// Looked up under the IAggObjectCompletion key but stored as an IObjectCompletion; the
		// default here is the real AggregatedObjectCompletion rather than the Null one used by the
		// other constructor.
		_AggregatedObjectCompletion 		= sc.resolve(IAggObjectCompletion.class) != null ? (IObjectCompletion)sc.resolve(IAggObjectCompletion.class) : new AggregatedObjectCompletion(context);
		_DrawingLocator 					= sc.resolve(IDrawingLocator.class) != null ? (IObjectCompletion)sc.resolve(IDrawingLocator.class) : new DrawingLocator(context);
		_DrawingParentLocator 				= sc.resolve(IDrawingParentLocator.class) != null ? (IObjectCompletion)sc.resolve(IDrawingParentLocator.class) : new DrawingParentLocator(context);
		_DesignTableLocator 				= sc.resolve(IDesignTableLocator.class) != null ? (IObjectCompletion)sc.resolve(IDesignTableLocator.class) : new DesignTableLocator(context);
		_PCSLogger 							= sc.resolve(IPCSLogger.class) != null ? (IPCSLogger)sc.resolve(IPCSLogger.class) : new PCSLogger();
		_BOServices 						= sc.resolve(IBOServices.class) != null ? (IBOServices)sc.resolve(IBOServices.class) : new BOServices(context);
		_Expand 							= sc.resolve(IExpand.class) != null ? (IExpand)sc.resolve(IExpand.class) : null;
		// Unlike its neighbours, this one tests isRegistered instead of checking the resolved
		// value for null.
		_duplicateAPIFactory				= _SvcContainer.isRegistered(IDuplicateAPIFactory.class) ? (IDuplicateAPIFactory)_SvcContainer.resolve(IDuplicateAPIFactory.class) : new DefaultDuplicateAPIFactory(context, new Logger());
		_completionFactory 					= sc.resolve(ICompletionFactory.class) != null ? (ICompletionFactory)sc.resolve(ICompletionFactory.class) : new DefaultCompletionFactory(context);
		_Completion 						= sc.resolve(ICompletion.class) != null ? (ICompletion)sc.resolve(ICompletion.class) : _completionFactory.create(false);
		init();
	}
	
	// Shared by both constructors
	private void init() {
		// Registered into the same container that the Router built next and the MQL reader lookup
		// use.
		_SvcContainer.registerInstance(IContext.class, new DefaultContext(_context));
		router = new Router(_SvcContainer);
		// The supplier runs only when no IMQLExpressionValueReader is registered, creating a
		// default reader on the base-class context.
		_MQLexprReader = _SvcContainer.resolve(IMQLExpressionValueReader.class, ()->new DefaultMQLExpressionValueReader(_context));
	}

	/**
	 * Registrations made before Duplicate affect the per-call lookups of ICloneIRPC and
	 * IBasicDuplicate, but not collaborators already resolved in the constructors.
	 */
	public void registerInstance(Class serviceType, Object instance) {
		_SvcContainer.registerInstance(serviceType, instance);
	}
	
	// Replaces the operation result strategy when the given container registers one
	public void setStrategies(SvcContainer sc) {
		// A null container is ignored; of a non-null one only a registered
		// populateOperationResultStrategy is taken, and it affects only basic-duplicate result
		// filtering.
		if(sc == null) 
			return;
		if(sc.isRegistered(populateOperationResultStrategy.class)) {			
			_populateOperationResultStrategy = (populateOperationResultStrategy)sc.resolve(populateOperationResultStrategy.class);
		}
	}
	

	
    //-------------------------------------------------------------
    // Duplicate Operation
    //-------------------------------------------------------------
    public JSONObject Duplicate(Context context, JSONObject obj) throws Exception {
    	// Passing an empty cloud string means the completion origin is left unchanged.
    	return Duplicate(context, obj, "").getJsonResult();
    }

    // Duplicate Operation
    public IOperationResult Duplicate(Context context, JSONObject obj, String cloud) throws Exception {
    	// The parsed DuplicationInput drives the operation, while the raw JSON is passed along as
    	// well.
    	return Duplicate(context, JSONPathParser.parse(obj, DuplicationInput.class), obj, cloud);
    }
    
    /**
     * Mutates the given objects in place, so in basic whole-structure mode every input object ends
     * up with operation DUPLICATE and no relations before expansion.
     */
    private DuplicationObject[] IncludeDrawingParents(Context context, DuplicationObject[] objects) throws Exception {
    	// Mark all objects as plain duplicates without relations
    	for(DuplicationObject obj : objects) {
    		obj.operation = DUPLICATE;
    		obj.relations = new DuplicationRelation[0];
    	}
    	
    	_log("Including drawing parents\r\n");
    	// The handler sets no flag, so the drawing parents it returns are plain completed objects;
    	// only parents not already in the input are returned.
    	return CompleteDuplicationObjects(objects, _DrawingParentLocator, (obj) -> {return null;});
	}
    
	 protected IOperationResult Duplicate(Context context, DuplicationInput input, JSONObject inxml, String cloud) throws Exception
	 {

        // The origin is set only for a non-empty cloud value and an existing completion service.
        if(!StringUtil.isNullOrEmpty(cloud) && _Completion != null)
            _Completion.SetOrigin(cloud);
        
		// Looked up on every call, so a clone strategy registered through registerInstance takes
		// effect from the next request.
		_cloneStrategy = _SvcContainer.resolve(ICloneIRPC.class)!=null?(ICloneIRPC)_SvcContainer.resolve(ICloneIRPC.class):
			new NLVClone(context);

		try {
	        if(!StringUtil.isNullOrEmpty(cloud) && _Completion != null)
	            _Completion.SetOrigin(cloud);

			// Only a CompletionException is turned into a result object; any other exception
			// propagates to the caller.
			if (input.isAdvancedDup())
				return DuplicateAdvanced(context, input);
			else
				return DuplicateBasic(context, input, inxml);
			
		} catch (CompletionException ce) {
			return new CompletionExceptionResult(_NlsService, ce);
		}
	 }

	/**
	 * Order matters: drawing parents are added before expansion, reused objects are removed before
	 * the limit check, and cloning happens only if the limit passes.
	 */
	private IOperationResult DuplicateBasic(Context context, DuplicationInput input, JSONObject jsonObj) throws Exception {

		String prefix = input.getPrefix();
		boolean wholeStructure = input.getWholeStructure();

		// Use the registered basic duplicate strategy, or the NLV basic one by default
		basicDupStrategy = _SvcContainer.resolve(IBasicDuplicate.class)!=null?(IBasicDuplicate)_SvcContainer.resolve(IBasicDuplicate.class):
			_duplicateAPIFactory.createNLVBasic();
		
		// An expand service supplied by the container is kept; otherwise one is rebuilt here each
		// time with the full-structure or no-structure profile matching this call.
		if(_Expand == null || _ExpandOwned) {
			_ExpandOwned = true;
			_Expand = new ExtensibilityExpandAdapter(context, new ProductExpand( wholeStructure ? new ProductExpandFullStructureProfile() : new ProductExpandBasicDupNoStructProfile() ));
		}

		if (input.getWholeStructure() && !input.isAdvancedDup()) {
			System.out.println("Basic dup - whole structure");
			// run include drawing parent completion here, but add them
			// into the expand result
			DuplicationObject[] drawingParents = IncludeDrawingParents(context, input.objects);
			if (drawingParents != null) {
				final DuplicationObject[] flattenedArray1 = input.objects;
				final DuplicationObject[] flattenedArray2 = drawingParents;
				
				// Drawing parents are appended after the original objects, which keeps the
				// original order first.
				input.objects = Stream.of(flattenedArray1, flattenedArray2)
						.flatMap(Stream::of)
	                    .toArray(DuplicationObject[]::new);
			}
			
		}

		
		// The expanded list may contain the same object more than once, because each input
		// object's expansion is appended in turn without removing repeats.
		List<IObject> iObjectList = expand(input, wholeStructure);

		Set<String> reused = new HashSet<>();
		if (input.checkReusable) {
			// Reuse filtering runs only when the input asks for it; otherwise the set stays empty
			// and nothing is removed.
			reused = filterReusedData(input, iObjectList);
		}
		
		// Reused objects are not cloned
		if(reused.size() > 0) {
			// Compares IDs as strings; for example, expanded [A, B, C] with reused {B} leaves [A,
			// C] to clone.
			List<IObject> iObjectList2 = new ArrayList<IObject>();
			for (IObject object : iObjectList) {
				if (!reused.contains(object.getID().toString()))
					iObjectList2.add(object);
			}
			iObjectList = iObjectList2; 
		}
		
		
		// Check PIDs limit
		if(input.limit > 0 && iObjectList.size() > input.limit) {
			IOperationResult ioPartialResult = new OperationResult(_NlsService);
			ioPartialResult.setPartialFailureMessage("LCERROR500003");
			ioPartialResult.setState(OperationState.failure);
			return ioPartialResult;
		}
    				
		// A fresh completion object for each call, handed to post-processing.
		CompletionObject completion = new CompletionObject();
		
		_PCSLogger.Start("cloneIRPCEntities");
		List<ICloneResult> nlvClones = basicDupStrategy.clone(iObjectList, prefix);
		_PCSLogger.Stop();
		
		// Only BO clones are handed to post-processing, together with input.objects, which may now
		// include drawing parents.
		completionPostProcess(input, wholeStructure, completion, nlvClones.stream().filter(x->x.getType()==CloneResultType.BO).collect(Collectors.<ICloneResult>toList()));
		// Relation and BO clones both pass through the strategy's basic filter; this overload
		// marks no result as a root.
		IOperationResult ioResult = createOperationResult(nlvClones.stream().filter(this._populateOperationResultStrategy.getBasicDupFiltering()).collect(Collectors.<ICloneResult>toList()));
		
		// Return an information message if there are reused objects 
		if(!reused.isEmpty()) {
			// The message is added to a result that is still successful; reused objects simply
			// have no clone in it.
			ioResult.addInformationMessage(NLSHelper.getNLSStringS("lifecycle.command.some_content_is_shared", context));
		}
		
		return ioResult;
	}
	
	/**
	 * Builds a result from only the clones accepted by the given predicate, the same way the basic
	 * path applies its strategy filter.
	 */
	IOperationResult test(List<ICloneResult> all, Predicate<ICloneResult> predicate) throws MatrixException {
		return createOperationResult(all.stream().filter(predicate).collect(Collectors.<ICloneResult>toList()));
	}
	private List<IObject> completionPreProcess(DuplicationInput input, boolean wholeStructure, List<IObject> all, CompletionObject completion) throws MatrixException, Exception {
		return null;
	}
	
	/**
	 * Wraps PostprocessDup in a timing section; the CompletionObject is the one created by the
	 * caller for this request.
	 */
	private void completionPostProcess(DuplicationInput input, boolean wholeStructure, CompletionObject object, List<ICloneResult> dup) throws Exception {
			_PCSLogger.Start("PostprocessDup");   			
			_Completion.PostprocessDup(input.objects, dup, object, wholeStructure);
			_PCSLogger.Stop();
	}
	
	/**
	 * For each input object, a registered federated Duplicate/Expand provider is used only in
	 * whole-structure mode; otherwise the local expand service expands it with the call's
	 * wholeStructure flag.
	 */
	private List<IObject> expand(DuplicationInput input, boolean wholeStructure) throws Exception {
		_PCSLogger.Start("expand");
		ExpandService expandService = new ExpandService(_SvcContainer);
		List<IObject> iObjectList = new ArrayList<>();
		for (DuplicationObject obj : input.objects) {
			if (wholeStructure && router.hasProvider(obj.physicalid, OperationType.Duplicate, Optional.of(CapabilityConstant.Expand))) {
				federatedExpand payload = new federatedExpand();
				payload.authoring = input.authored;
				// The payload asks for one object at a time, with the input's authoring value, an
				// empty filter and the "duplicate" command.
				payload.filter = "";
				payload.command = "duplicate";
				payload.ids = new String[] { obj.physicalid.toString() };
				ExpandFederatedResult federatedResult = expandService.expandFederated(payload);
				_log(String.format("Expand returned %d objects", federatedResult.nodes.size()));
				for (IAggregateExpandNode federatedItem : federatedResult.nodes) {
					// Nodes with no default action are kept; nodes whose default action is present
					// and not 1 are skipped.
					if (federatedItem.getDefaultAction().isPresent() && federatedItem.getDefaultAction().get() != 1) continue;
					iObjectList.add( new ExpandNodeIObjectWrapper(federatedItem));
				}
			} else {
				// The third argument is always true in this path.
				List<IObject> iObjectList2 = _Expand.expand(obj.physicalid, wholeStructure, true);
				_log(String.format("Expand returned %d objects", iObjectList2.size()));
				iObjectList.addAll(iObjectList2);
			}
		}
		_PCSLogger.Stop();
		return iObjectList;
	}
	
	
	/**
	 * Returns the IDs to leave out of cloning: objects whose validation returns false, plus their
	 * whole subtree. When no object has an opening for reusable objects, an empty set is returned
	 * without running validation.
	 */
	private Set<String> filterReusedData(DuplicationInput input, List<IObject> iObjectList) throws Exception{
		_PCSLogger.Start("filterReusedData");
		String[] pids = new String[iObjectList.size()];
		for (int i = 0; i < iObjectList.size(); i++) {
			pids[i] = iObjectList.get(i).getID().toString();
		}
		Set<String> reused = new HashSet<>();
		
		// Objects with openings for reusable objects
		Set<String> toBeIgnored = new HashSet<>();

		if (_ReusableBusinessLogic != null) {
			// Fills toBeIgnored; when the reusable logic is null, nothing runs and the set stays
			// empty, so the block below, which calls it without a null check, is skipped.
			_ReusableBusinessLogic.hasOpeningForReusableObjects(_context, pids, toBeIgnored);
		}
		
		if (!toBeIgnored.isEmpty()) {
			
			Map<String, String> relevantRoots = new HashMap<>();
		Map<String, StringList> objectChildren = new HashMap<>();

		// Counts input.objects after any drawing parents were appended, so a single root that has
		// a drawing parent takes the multi-root branch.
		if (input.objects.length == 1) {
			// If we have exactly one root, one array is enough
			final String rootID = input.objects[0].physicalid.toString();
			// With one root, every expanded object is mapped to that root's ID.
			for (String pid : pids) {
				relevantRoots.put(pid, rootID);
			}
			
			// look for objects children
			for (IObject obj : iObjectList) {
				final String pid = obj.getID().toString();
				StringList sl = new StringList();
				// Objects that are not IExpandNode instances get an empty child list.
				objectChildren.put(pid, sl);
				if (obj instanceof IExpandNode) {
					for (IExpandNode child : (List<IExpandNode>) (List) ((IExpandNode) obj).getChildren()) {
						sl.add(child.getPid());
					}
				}
			}
			
		} else {
			// More than one root: run the complex heuristic to determine relevant roots
			// for each object in the tree
			// Relevant roots are needed by the BL
			_logger.info(lOGGERMARKER, "computing roots before execution of PLMAuthoringDefaultPropagationScope BLs");
			// Fills relevantRoots and objectChildren from the pids, which the single-root branch
			// builds directly.
			_ReusableBusinessLogic.computeRootsForReusableObjects(_context, pids, relevantRoots, objectChildren);
		}
		
		// Run the BL
		_logger.info(lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)", pids.length);
		Map<String, Boolean> validStatusMap = new HashMap<>();
		// Every entry that validates to false is treated as reused below.
		_ReusableBusinessLogic.runValidationForReusableObjects(_context, relevantRoots, "None", validStatusMap);
		// parse the result map to find not valid  
		for (Map.Entry<String, Boolean> entry : validStatusMap.entrySet()) {
			if (!entry.getValue())
				reused.add(entry.getKey());
		}
		
		// now, for any object that is not valid, all its children must be added
		reused = BusinessLogicForResuableObjects.completeSubTreeWithReusableObjects(_context, reused, objectChildren);
		
		} // If some objects can be really reused

		_logger.info(lOGGERMARKER, "execution of PLMAuthoringDefaultPropagationScope BLs returned {} shared objects", reused.size());
		
		_PCSLogger.Stop();
		return reused;
	}
	
	/**
	 * The input's relation lists are extended in place as completion objects are found, while
	 * input.objects itself keeps only the original entries.
	 */
	private IOperationResult DuplicateAdvanced(Context context, DuplicationInput input) throws Exception {
		_log(String.format("Duplicate advanced\r\nINPUT >>>\r\n%s<<< INPUT\r\n", input.toString()));
			
		CompletionObject completion = new CompletionObject();

		List<ICloneResult> nlvClones = completeDuplicationListAndClone(context, input, completion);
		List<ICloneResult> nlvCloneBOs = nlvClones
				.stream()
				.filter(x -> x.getType() == CloneResultType.BO)
				.collect(Collectors.<ICloneResult>toList());
		
		// The BO count excludes relation clones, which is what initialization and post-processing
		// receive.
		_log(String.format("Duplicate complete. Num Total=%d, Num BO=%d", nlvClones.size(), nlvCloneBOs.size()));

		// Call all initializes only on clones
		CallBLinit(nlvCloneBOs);
		
		// Only input objects with operation DUPLICATE or DUPLICATE2 go to PostprocessDupAdv.
		DuplicationObject[] completioninput = advDupCompletionInputFilter(input.objects);
		_PCSLogger.Start("PostprocessDupAdv");
		_Completion.PostprocessDupAdv(completioninput, nlvCloneBOs, completion);
		_PCSLogger.Stop();
		// Keep required objects only

		
		return createOperationResult(nlvClones, _createRootSet(input.objects), result-> {
				if (result.isAggregatedCompletion())
					return true;
				
				if (!result.isPartOfInput()) 
					return true;
				
				return false;
			});
	}
	
	/**
	 * Passes every source/target pair to the initialization logic in one call, then rebuilds
	 * titles for clones that ask for it, so title updates come after initialization.
	 */
	private void CallBLinit(List<ICloneResult> nlvCloneBOs) throws Exception {
		
		// A null initialization logic skips both initialization and the title updates.
		if (_InitializationBusinessLogic == null) return;
		
		ArrayList<ICloneResult> initTitles = new ArrayList<ICloneResult>();
		
		int index = 0;
		BLInput[] bls = new BLInput[nlvCloneBOs.size()];
		for (ICloneResult res : nlvCloneBOs) {
			bls[index++] = new BLInput(res.getSourceID(), res.getTargetID());
			if (res.intializeTitle()) initTitles.add(res);
		}

		_log(String.format("Business logic init. Num =%d", bls.length));		
		// The two middle arguments are always null in this call.
		_InitializationBusinessLogic.initializeClones_2(_context, null, null, bls);
		_log("Business logic init complete");
		
		if (!initTitles.isEmpty()) {
			for (ICloneResult res : initTitles) {
				_setTitleOnServerCompleted(EnoviaID.parse(res.getSourceID()), EnoviaID.parse(res.getTargetID()));
			}
		}
	}

	/**
	 * 
	 * Sets the title of the clone at server level
	 * 
	 * @param source
	 * @param target
	 * @throws Exception
	 */
	private void _setTitleOnServerCompleted(EnoviaID source, EnoviaID target) throws Exception
	{
			// The new title combines the source's PLMEntity.V_Name with the number extracted from
			// the target's name, joined with "-" and bounded by 100 as concatn applies it.
			String srcName = _BOServices.getAttributeValue(source, "PLMEntity.V_Name");
			String aNumber = AutonumberExtract.Extract(_BOServices.getName(target));
			String sResult = StringUtil.concatn(srcName, aNumber, "-", 100);
			
			_BOServices.setAttributeValue(target, "PLMEntity.V_Name",  sResult);
	}
	
	/**
	 * Physical IDs of input objects flagged isRoot; createOperationResult compares these against
	 * each clone's source ID.
	 */
	private Set<String> _createRootSet(DuplicationObject[] objects) {
		Set<String> rootSet = new HashSet<>();
		for(DuplicationObject obj : objects) {
			if (obj.isRoot) rootSet.add(obj.physicalid.toString());
		}
		return rootSet;
	}
	
	/**
	 * Clones of a type other than BO or REL are not added. Targets are read with parse and sources
	 * with tryParse.
	 */
	private IOperationResult createOperationResult(List<ICloneResult> all, Set<String> sharedRootSet, com.lanvebex.lifecycle.utils.Predicate<ICloneResult> skipObject) throws MatrixException {
		OperationResult ioRes = new OperationResult(_NlsService);
		ioRes.setState(OperationState.success);
		for (ICloneResult res : all) {
				if (skipObject != null && skipObject.test(res)) continue; 
				if (res.getType() == CloneResultType.BO)  {
					boolean isRoot = sharedRootSet.contains(res.getSourceID());
					ioRes.addResult(new ResultItemBO(EnoviaID.parse(res.getTargetID()), EnoviaID.tryParse(res.getSourceID()), isRoot));
				}
				else if (res.getType() == CloneResultType.REL) {
					ioRes.addResult(new ResultItemRel(EnoviaID.parse(res.getTargetID()), EnoviaID.tryParse(res.getSourceID())));		
				}
		}
		return ioRes;
	}
	
	/**
	 * Same as the overload above, with no skipping and no root flags.
	 */
	private IOperationResult createOperationResult(List<ICloneResult> all) throws MatrixException {
		OperationResult ioRes = new OperationResult(_NlsService);
		ioRes.setState(OperationState.success);
		for (ICloneResult res : all) {
				if (res.getType() == CloneResultType.BO)  {
					ioRes.addResult(new ResultItemBO(EnoviaID.parse(res.getTargetID()), EnoviaID.tryParse(res.getSourceID()), false));
				}
				else if (res.getType() == CloneResultType.REL) {
					ioRes.addResult(new ResultItemRel(EnoviaID.parse(res.getTargetID()), EnoviaID.tryParse(res.getSourceID())));		
				}
		}
		return ioRes;
	}


	/**
	 * Builds the full object list in a fixed order: input plus drawings, then design tables found
	 * over that combined list, then aggregated reps of everything so far, then add-in completions
	 * with their own aggregated reps. The keepConfig flag must be set on the clone strategy before
	 * Clone runs.
	 */
	private List<ICloneResult> completeDuplicationListAndClone(Context context, DuplicationInput input, CompletionObject completion) throws Exception {
		DuplicationObject[] inObjects 		= input.objects;
		boolean keepConfig 					= input.keepConfig;

		DuplicationObject[] drawingObjects = null;
		drawingObjects 	= includeDrawings(input, inObjects);
		drawingObjects 	= includeDesignTables(input, drawingObjects);
		
		
		_PCSLogger.Start("Searching for agg reps");
		DuplicationObject[] aggobjects = CompleteAggregatedReps(drawingObjects);
		DuplicationObject[] duplicationTrees = Stream.of(drawingObjects, aggobjects)
					                .flatMap(Stream::of)
					                .toArray(DuplicationObject[]::new);
		_PCSLogger.Stop();
		
		DuplicationObject[] sum = advDupPreProcessCompletion(completion, duplicationTrees);
		
		ArrayList<ICloneBO> bos = new ArrayList<>();
		ArrayList<ICloneRel> rels = new ArrayList<>();
		populateCloneObjectLists(sum, bos, rels);
		
		_cloneStrategy.setKeepConfig(keepConfig);
        return _cloneStrategy.Clone(bos, rels);
	}

	private DuplicationObject[] includeDrawings(DuplicationInput input, DuplicationObject[] inObjects) throws Exception {
		Object duplicationTree;
		DuplicationObject[] drawingObjects = null;
		// With includeDrawings set, every object is searched for drawings; otherwise only objects
		// whose operation is DUPLICATE2. Every object must carry a non-null operation for this
		// filter.
		duplicationTree = input.includeDrawings ? inObjects : Arrays.stream(inObjects).filter(x->x.operation.equals(DUPLICATE2)).toArray(DuplicationObject[]::new);
		if(duplicationTree != null && ((DuplicationObject[])duplicationTree).length > 0) {
			_PCSLogger.Start("Searching for drawings");
			drawingObjects = IncludeDrawings((DuplicationObject[])duplicationTree);
			_PCSLogger.Stop();
		}
		// Found drawings are appended after the given objects; with nothing to search, the input
		// array is returned as is.
		if (drawingObjects != null)
			inObjects = Stream.of(inObjects, drawingObjects)
			                .flatMap(Stream::of)
			                .toArray(DuplicationObject[]::new);
		return inObjects;
	}

	private DuplicationObject[] includeDesignTables(DuplicationInput input, DuplicationObject[] inObjects) throws Exception {
		Object duplicationTree;
		DuplicationObject[] drawingObjects = null;
		// With includeDesignTables set, every object is passed on; otherwise only objects whose
		// operation is "duplicateDT".
		duplicationTree = input.includeDesignTables ? inObjects : Arrays.stream(inObjects).filter(x->x.operation.equals("duplicateDT")).toArray(DuplicationObject[]::new);
		if(duplicationTree != null && ((DuplicationObject[])duplicationTree).length > 0) {
			_PCSLogger.Start("Searching for design tables");
			drawingObjects = IncludeDesignTables((DuplicationObject[])duplicationTree);
			_PCSLogger.Stop();
		}
		if (drawingObjects != null)
			inObjects = Stream.of(inObjects, drawingObjects)
			                .flatMap(Stream::of)
			                .toArray(DuplicationObject[]::new);
		return inObjects;
	}

	private void populateCloneObjectLists(DuplicationObject[] inObjects, Collection<ICloneBO> cloneBOs, Collection<ICloneRel> cloneRels) throws Exception {
		int countReal=0;
		// One name is generated per object, but only cloned objects use one. For example,
		// [duplicate A, reuse B, exclude C, duplicate D] generates four names; A takes the first
		// and D the second, and the relations of A, B and D are cloned.
		String[] newAutonames = _NameGenerator.Generate(inObjects.length);
		for (DuplicationObject dupObject : inObjects) {
			// An excluded object contributes neither a clone nor its relations.
			if(dupObject.operation.equals(EXCLUDE)) {
				continue;
			}
			if(!dupObject.operation.equals(REUSE)) {
				cloneBOs.add(_BOFactory.Create(dupObject, newAutonames[countReal++]));
			}
			for (DuplicationRelation rel : dupObject.relations) {
				cloneRels.add(_RelFactory.Create(rel));
			}
		}
	}


	/**
	 * Keeps only objects with operation DUPLICATE or DUPLICATE2, preserving order.
	 */
	private DuplicationObject[] advDupCompletionInputFilter(DuplicationObject[] completioninput) {
		return Arrays.stream(completioninput)
		.filter(x->x.operation.equals(DUPLICATE2) || x.operation.equals(DUPLICATE))
		.toArray(DuplicationObject[]::new);
	}

	private DuplicationObject[] advDupPreProcessCompletion(CompletionObject completion, DuplicationObject[] duplicationTrees) throws Exception {
		_log("Running PreprocessDupAdv");

		// The add-in pre-processing sees only DUPLICATE/DUPLICATE2 objects and records what it
		// adds in the shared completion object.
		DuplicationObject[] completioninput = advDupCompletionInputFilter(duplicationTrees);
		_PCSLogger.Start("PreprocessDupAdv");
		_Completion.PreprocessDupAdv(completioninput, completion);
		_PCSLogger.Stop();
		

		DuplicationObject[] inputCompletion = CreateDupObjectsFromPreCompletion(completion);
		
		_PCSLogger.Start("Completing agg reps for add-in objects");
		DuplicationObject[] completedAggReps = CompleteAggregatedReps(inputCompletion);
		_PCSLogger.Stop();

		_PCSLogger.Start("Merging add-in result to main stream");
		
		// The result order is the original trees, then objects added by add-ins, then the
		// aggregated reps completed for those additions.
		DuplicationObject[] tempInput = Stream.of(duplicationTrees, inputCompletion)
                .flatMap(Stream::of)
                .toArray(DuplicationObject[]::new);
		
		DuplicationObject[] resArray = Stream.of(tempInput, completedAggReps)
                .flatMap(Stream::of)
                .toArray(DuplicationObject[]::new);
		
		_PCSLogger.Stop();
		return resArray;
	}

	private DuplicationObject[] CreateDupObjectsFromPreCompletion(CompletionObject completion) {
		// Each unpacked ID becomes a plain "duplicate" object with no relations, so add-in objects
		// are cloned but not linked by any relation created here.
		ArrayList<String> completionList = LifecycleExtensionServices
				.getInstance()
				.unpackAddedObjectsCompletionTable(completion.getCompletionTable(), completion);
		
		logAdvDupPreCompleted(completionList);

		return completionList
			.stream()
			.map(x->
				{
					DuplicationObject obj = new DuplicationObject();
					obj.physicalid = EnoviaID.parse(x);
					obj.operation = "duplicate";
					obj.relations = new DuplicationRelation[0];
					return obj;
				}).toArray(DuplicationObject[]::new);
	}

	private void logAdvDupPreCompleted(ArrayList<String> completionList) {
		_log(String.format("Number of objects completed by add-ins:%d", completionList.size()));
		
		// The count is always logged; the IDs themselves only when there are 50 or fewer.
		if (completionList.size() > 50) return;
		
		StringBuilder addedIDs = new StringBuilder();
		int index = 0;
		for (String id : completionList) {
			// Comma-separated with no leading comma, for example three IDs a, b and c log as
			// "PIDS:[a,b,c]".
			addedIDs.append(String.format("%s%s", index++ == 0?"":",", id));
		}
		_log(String.format("PIDS:[%s]", addedIDs.toString()));
	}

	private DuplicationObject[] IncludeDrawings(DuplicationObject[] inputObjects) throws Exception {
		_log("Including drawings\r\n");
		
		return CompleteDuplicationObjects(
				inputObjects,
				_DrawingLocator,
				(obj)->{obj.isDrawing = true; return null;});
	}
	
	private DuplicationObject[] IncludeDesignTables(DuplicationObject[] inputObjects) throws Exception {
		_log("Including design tables\r\n");

		return CompleteDuplicationObjects(
				inputObjects,
				_DesignTableLocator,
				(obj)->{obj.isDesignTable = true; return null;});
	}

	private DuplicationObject[] CompleteAggregatedReps(DuplicationObject[] inputObjects) throws Exception {
					_log("Completing aggregated reps\r\n");

		return CompleteDuplicationObjects(
					inputObjects,
					_AggregatedObjectCompletion,
					(obj)->{obj.isCompletedAgg = true; return null;});
	}

	

	/**
	 * Returns only newly found objects; each originating object is changed in place, with
	 * relations to what was found placed ahead of its existing relations.
	 */
	protected DuplicationObject[] CompleteDuplicationObjects(DuplicationObject[] inputObjects, IObjectCompletion completionService, Function<DuplicationObject, Void> postcompletionHandler) throws Exception {


		// Starts with all input IDs and grows as objects are found, so an object reported for
		// several origins is added once, with a relation only from the first origin that reports
		// it.
		Set<String> InputSet = CreateInputSet(inputObjects);
		_log("Completed >>>\r\n");

		List<DuplicationObject> duplicationObjects = new ArrayList<DuplicationObject>();
		for (DuplicationObject originObject : inputObjects) {
			// Only DUPLICATE and DUPLICATE2 objects are queried; other operations never produce
			// completions.
			if(originObject.operation.equals(DUPLICATE) || originObject.operation.equals(DUPLICATE2)) {
				CompletedObj[] completedObjects = completionService.GetObjects(originObject.physicalid.toString());
				_logCompleted(completedObjects);
				// A null or empty answer from the completion service adds nothing for that origin.
				if (completedObjects!= null && completedObjects.length > 0) {
					duplicationObjects.addAll(CreateCompletionDupObjects(originObject, completedObjects, InputSet, postcompletionHandler));
				}
			}
		}

		_log(" <<< Completed\r\n");
		return (DuplicationObject[])duplicationObjects.stream().toArray(DuplicationObject[]::new);
	}
	
	/**
	 * Builds the set of physical IDs, which CreateCompletionDupObjects extends as it adds objects.
	 */
	private Set<String> CreateInputSet(DuplicationObject[] inputObjects) {
	Set<String> InputSet = new HashSet<String>();
		for (DuplicationObject object : inputObjects) {
			InputSet.add(object.physicalid.toString());
		}
		return InputSet;
	}

	private void _logCompleted(CompletedObj[] completedObjects) {
		
		// A completion service may return null, which is simply not logged.
		if (completedObjects == null) return;
		
		for (CompletedObj o : completedObjects) {
			_log(String.format("Object[%s, %s]\r\n", o.pid, o.type));
			_log(String.format("Rel[%s, %s]\r\n", o.relid, o.relType));
		}
	}
	
	/**
	 * Each new object and its relation inherit the origin's operation. For example, origin A with
	 * operation DUPLICATE2 and completed object P reached by relation r yields a DUPLICATE2 object
	 * P, and a DUPLICATE2 relation r is placed at the front of A's relations.
	 */
	private List<DuplicationObject> CreateCompletionDupObjects(DuplicationObject originObject, CompletedObj[] completedObjects, Set<String> InputSet, Function<DuplicationObject, Void> postcompletionHandler) {
		List<DuplicationObject> objects = new ArrayList<DuplicationObject>();
		List<DuplicationRelation> rels = new ArrayList<DuplicationRelation>();
		for(CompletedObj completed : completedObjects) {
			// Objects already in the input or already added are skipped, together with their
			// relation.
			if (!InputSet.contains(completed.pid)) {
				DuplicationRelation dupRel = new DuplicationRelation();
				dupRel.operation = originObject.operation;
				dupRel.physicalid = EnoviaID.parse(completed.relid);
				dupRel.type = completed.relType;
				rels.add(dupRel);
				
				DuplicationObject dupObject = new DuplicationObject();
				// The flags are reset before the handler runs, so the handler's flag (drawing,
				// design table or aggregated) is the only one set besides isCompletedObj.
				dupObject.isRoot = false;
				dupObject.operation = originObject.operation;
				dupObject.physicalid = EnoviaID.parse(completed.pid);
				dupObject.type = completed.type;
				dupObject.isCompletedAgg = false;
				dupObject.isDrawing = false;
				dupObject.isCompletedObj = true;
				dupObject.relations = new DuplicationRelation[0];
				postcompletionHandler.apply(dupObject);

				objects.add(dupObject);
				// Adding the ID here prevents the same object from being added twice across
				// origins.
				InputSet.add(completed.pid);
			}
		}
		rels.addAll(Arrays.asList(originObject.relations));
		// The new relations come first, followed by the origin's existing relations.
		originObject.relations = (DuplicationRelation[])rels.stream().toArray(DuplicationRelation[]::new);
		return objects;
	}
	
	protected void _log(String msg) {
		// Messages go to the class logger under the shared marker, or to standard output when no
		// logger is set.
		if (_logger != null) {
			_logger.info(LifecycleServices_Duplicate_Base_IRPC.lOGGERMARKER, msg);
		} else {
			System.out.println(msg);
		}
	}
}
