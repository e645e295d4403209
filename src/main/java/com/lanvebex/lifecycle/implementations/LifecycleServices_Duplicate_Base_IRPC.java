/*
 * Duplicates business objects from a JSON payload or a parsed DuplicationInput, and returns an
 * IOperationResult listing each clone against its source. Duplicate picks one of two paths. The
 * basic path expands each root, drops objects the reusable business logic marks as shared,
 * enforces the object limit, clones through an IBasicDuplicate and runs completion
 * post-processing. The advanced path adds drawings, design tables, aggregated reps and add-in
 * objects to the input, assigns autonames, clones through an IClone, sets titles and
 * post-processes. Dependencies come from a SvcContainer with built-in defaults, and init must run
 * after the container is set. _Expand, _ExpandOwned and the per-call strategies are instance state
 * shared across calls.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.lanvebex.lifecycle.expand.ExpandService;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.IAggregateExpandNode;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandBasicDupNoStructProfile;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandFullStructureProfile;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.implementations.duplicate.CloneData;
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
import com.lanvebex.lifecycle.implementations.duplicate.NullAggObjectCompletion;
import com.lanvebex.lifecycle.implementations.duplicate.NullBusinessLogicForReusableObjects;
import com.lanvebex.lifecycle.implementations.duplicate.NullProgress;
import com.lanvebex.lifecycle.implementations.duplicate.OperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.XCADBaseDependencyCompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CloneResultType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAggObjectCompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAutonameGenerator;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IClone;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IClone2;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBOFactory;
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
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IXCADBaseDependencyCompletion;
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
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.DesignTableLocator;
import com.lanvebex.lifecycle.services.DrawingLocator;
import com.lanvebex.lifecycle.services.DrawingParentLocator;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.IBusinessLogicForReusableObjects;
import com.lanvebex.lifecycle.services.IContext;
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
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Adds the IRPC duplication pipeline on top of LifecycleServices_Duplicate_Base, which supplies
 * _context and _NlsService.
 */
public class LifecycleServices_Duplicate_Base_IRPC extends LifecycleServices_Duplicate_Base
{

    /**
     * Every _log call and the reuse-filtering info messages carry this marker, so SLF4J output can
     * be filtered on it.
     */
    static public final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

    /**
     * Set by both constructors; _log writes to standard output only while this is still null.
     */
    private XLogger _logger = null;

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////// DEPENDENCIES /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected IBOServices             _BOServices                            = null;
    /**
     * Resolved anew on each Duplicate call rather than in the constructors, and used only by the
     * advanced path.
     */
    private IClone                    _cloneStrategy;
    /**
     * Turns one DuplicationObject plus one autoname into a clone entry in produceCloneData.
     */
    private ICloneBOFactory           _BOFactory;
    /**
     * Asked once per advanced call for as many names as there are entries, including entries that
     * are later skipped.
     */
    private IAutonameGenerator        _NameGenerator;
    /**
     * Consulted by filterReusedData only, and only when the input sets checkReusable.
     */
    private IBusinessLogicForReusableObjects _ReusableBusinessLogic;
    /**
     * Queried by CompleteAggregatedReps; the container constructor casts a registered
     * IAggObjectCompletion to this type, so such an instance must implement both interfaces.
     */
    private IObjectCompletion         _AggregatedObjectCompletion;
    /**
     * Queried for drawings on the advanced path through IncludeDrawings.
     */
    private IObjectCompletion         _DrawingLocator;
    /**
     * Queried for drawing parents on the basic whole-structure path through IncludeDrawingParents.
     */
    private IObjectCompletion         _DrawingParentLocator;
    /**
     * Queried for design tables on the advanced path through IncludeDesignTables.
     */
    private IObjectCompletion         _DesignTableLocator;
    /**
     * Completion plug-in that receives the origin code and the pre- and post-processing calls of
     * both paths.
     */
    private ICompletion               _Completion                          = null;
    /**
     * Timing logger; each phase calls Start before it and Stop after it, and the pairs are not
     * nested.
     */
    private IPCSLogger                _PCSLogger                              = null;
    /**
     * Expand used by the basic path for roots that the router does not serve; it stays null when
     * the container has no IExpand, until DuplicateBasic builds one.
     */
    private IExpand                   _Expand                                 = null;
    /**
     * True once this instance built _Expand itself. Each later basic call then rebuilds it, so
     * that the expand profile follows that call's wholeStructure flag. A container-supplied
     * IExpand is never replaced.
     */
    private boolean                   _ExpandOwned                            = false;
    /**
     * Supplies the predicate that selects which basic-path clone results reach the output;
     * setStrategies can replace it.
     */
    private populateOperationResultStrategy _populateOperationResultStrategy  = new DefaultPopulateOperationResultStrategy();
    private IDuplicateAPIFactory      _duplicateAPIFactory;
    private ICompletionFactory        _completionFactory;
    /**
     * Resolved in init, with XCADBaseDependencyCompletion as the default; it may adjust CloneData
     * just before the advanced clone.
     */
    private IXCADBaseDependencyCompletion completeXCADBaseDependency;

    /**
     * Receives phase messages and the object total; it defaults to NullProgress in init and can be
     * replaced by setStrategies.
     */
    private IProgress                       progress;
    /**
     * Built in init over the service container; expand asks it whether a provider handles the
     * expand for a given root.
     */
    private Router                          router;

    /**
     * In the container constructor this is the caller's container itself, so the IContext
     * registration in init and calls to registerInstance land in it.
     */
    private SvcContainer _SvcContainer = null;

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////// CONSTANTS /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private static final String EXCLUDE = "exclude";
    /**
     * Objects whose operation is EXCLUDE or REUSE get no clone entry in produceCloneData;
     * relations marked EXCLUDE are collected into excludedRels.
     */
    private static final String REUSE = "reuse";
    /**
     * DUPLICATE and DUPLICATE2 are the only operations that CompleteDuplicationObjects completes
     * and advDupCompletionInputFilter keeps. When includeDrawings is off, DUPLICATE2 also selects
     * the objects searched for drawings.
     */
    protected static final String DUPLICATE = "duplicate";
    protected static final String DUPLICATE2 = "duplicate2";

    /**
     * Resolved on each basic call, falling back to the factory's NLV basic strategy.
     */
    private IBasicDuplicate basicDupStrategy;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// CONSTRUCTORS ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public  LifecycleServices_Duplicate_Base_IRPC(Context context, NLSHelper nls)
    {
        super(context, new DefaultNLSService(context));

        // The logger is named after the runtime class, so subclasses log under their own name.
        _logger = XLoggerFactory.getXLogger(this.getClass().getName());
        _NameGenerator = new IRPCNameGenerator();
        _ReusableBusinessLogic = new NullBusinessLogicForReusableObjects();
        _ReusableBusinessLogic = new BusinessLogicForResuableObjects(context);
        _DrawingLocator = new DrawingLocator(context);
        _DrawingParentLocator = new DrawingParentLocator(context);
        _DesignTableLocator = new DesignTableLocator(context);
        _PCSLogger = new PCSLogger();
        _BOServices = new BOServices(context);
        this._NlsService  = new DefaultNLSService(context);
        this._duplicateAPIFactory = new DefaultDuplicateAPIFactory(context, new Logger());
        this._completionFactory = new DefaultCompletionFactory(context);
        this._BOFactory = new NLVCloneBOFactory(context);
        // Must follow the factory assignment above, because _Completion is created by that
        // factory.
        this._Completion = _completionFactory.create();
        this._AggregatedObjectCompletion = new NullAggObjectCompletion(context);

        // The container comes from the global Container instance through clone(), and init then
        // registers into it.
        _SvcContainer = Container.getInstance().clone();
        // init needs _SvcContainer assigned, since it registers IContext and builds the router
        // from it.
        init();

    }

    /** Picks dependencies from the container, falling back to defaults */
    public LifecycleServices_Duplicate_Base_IRPC(SvcContainer sr)
    {
        super(sr);
        
        
        _logger = XLoggerFactory.getXLogger(this.getClass().getName());

        _SvcContainer = sr;
        // Context is looked up directly first, then through a registered IContext. If neither is
        // registered it stays null, and every default below is built with a null context.
        Context context = _SvcContainer.resolve(Context.class);
        if(context == null){
            IContext ctx = _SvcContainer.resolve(IContext.class);
            if(ctx != null){
                context = ctx.get();
            }
        }

        // Every dependency follows the same rule: use the registered instance if resolve returns
        // non-null, otherwise build the default from the context.
        this._BOFactory = (_SvcContainer.resolve(ICloneBOFactory.class) != null)
                ? _SvcContainer.resolve(ICloneBOFactory.class)
                : new NLVCloneBOFactory(context);
        this._NameGenerator = (_SvcContainer.resolve(IAutonameGenerator.class) != null)
                ? _SvcContainer.resolve(IAutonameGenerator.class)
                : new IRPCNameGenerator();
        this._ReusableBusinessLogic = (_SvcContainer.resolve(IBusinessLogicForReusableObjects.class) != null)
                ? _SvcContainer.resolve(IBusinessLogicForReusableObjects.class)
                : new BusinessLogicForResuableObjects(context);
        // The three locators below use the same cast, so anything registered under those
        // interfaces must also be an IObjectCompletion, or a ClassCastException is thrown here.
        this._AggregatedObjectCompletion = (_SvcContainer.resolve(IAggObjectCompletion.class) != null)
                ? (IObjectCompletion) _SvcContainer.resolve(IAggObjectCompletion.class)
                : new AggregatedObjectCompletion(context);
        this._DrawingLocator = (_SvcContainer.resolve(IDrawingLocator.class) != null)
                ? (IObjectCompletion) _SvcContainer.resolve(IDrawingLocator.class)
                : new DrawingLocator(context);
        this._DrawingParentLocator = (_SvcContainer.resolve(IDrawingParentLocator.class) != null)
                ? (IObjectCompletion) _SvcContainer.resolve(IDrawingParentLocator.class)
                : new DrawingParentLocator(context);
        this._DesignTableLocator = (_SvcContainer.resolve(IDesignTableLocator.class) != null)
                ? (IObjectCompletion) _SvcContainer.resolve(IDesignTableLocator.class)
                : new DesignTableLocator(context);
        this._PCSLogger = (_SvcContainer.resolve(IPCSLogger.class) != null)
                ? _SvcContainer.resolve(IPCSLogger.class)
                : new PCSLogger();
        this._BOServices = (_SvcContainer.resolve(IBOServices.class) != null)
                ? _SvcContainer.resolve(IBOServices.class)
                : new BOServices(context);

        // No default here; DuplicateBasic builds a ProductExpand adapter on first use when this is
        // null.
        this._Expand = (_SvcContainer.resolve(IExpand.class) != null)
                ? _SvcContainer.resolve(IExpand.class)
                : null;
        // This one checks isRegistered instead of comparing resolve with null.
        this._duplicateAPIFactory = _SvcContainer.isRegistered(IDuplicateAPIFactory.class)
                ? _SvcContainer.resolve(IDuplicateAPIFactory.class)
                : new DefaultDuplicateAPIFactory(context, new Logger());
        this._completionFactory = (_SvcContainer.resolve(ICompletionFactory.class) != null)
                ? _SvcContainer.resolve(ICompletionFactory.class)
                : new DefaultCompletionFactory(context);
        // Resolved after _completionFactory, so the fallback uses a container-registered factory
        // when one exists.
        this._Completion = (_SvcContainer.resolve(ICompletion.class) != null)
                ? _SvcContainer.resolve(ICompletion.class)
                : _completionFactory.create();

        init();
    }

    /**
     * Registers IContext before building the Router, because the Router and the expand services
     * resolve the context from the container. The remaining dependencies use supplier fallbacks so
     * that resolution always yields an instance.
     */
    private void init() {
        /** used in Router */
        _SvcContainer.registerInstance(IContext.class, new DefaultContext(_context));

        router = new Router(_SvcContainer);
        // Safe resolve
        completeXCADBaseDependency = _SvcContainer.resolve(IXCADBaseDependencyCompletion.class,() -> {
            return  new XCADBaseDependencyCompletion();
        });

        // A progress reporter registered later through setStrategies overrides this one.
        progress = _SvcContainer.resolve(IProgress.class, ()-> { return new NullProgress(); });
    }

    /**
     * Registers object in the service container
     * @param type_ The target type
     * @param instance The service instance
     */
    public void registerInstance(Class type_, Object instance){
        // IClone and IBasicDuplicate are resolved on each Duplicate call, so registering them here
        // affects the next call. Dependencies already taken in the constructor are not refreshed.
        _SvcContainer.registerInstance(type_, instance);
    }

    /** Overrides the result population strategy and progress reporter when registered in the given container */
    public void setStrategies(SvcContainer container)
    {
        // A null container leaves both the current strategy and the current progress reporter in
        // place.
        if (container == null) {
            return;
        }
        if (container.isRegistered(populateOperationResultStrategy.class)) {
            _populateOperationResultStrategy = container.resolve(populateOperationResultStrategy.class);
        }
        if (container.isRegistered(IProgress.class)) {
            progress = container.resolve(IProgress.class);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////// MAIN/PUBLIC /////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public JSONObject Duplicate( Context context, JSONObject jsonInput) throws Exception
    {
        // An empty jpoCode means the completion origin is not set.
        IOperationResult or = Duplicate(context, jsonInput, "");
        return or.getJsonResult();
    }

    public IOperationResult Duplicate( Context context, JSONObject jsonInput, String jpoCode) throws Exception
    {
        // JSONPathParser maps the JSON fields onto a DuplicationInput before the typed overload
        // runs.
        DuplicationInput input = JSONPathParser.parse(jsonInput, DuplicationInput.class);
        return Duplicate(context, input, jpoCode);
    }
    /**
     * Marks all input objects for duplication and finds their drawing parents
     * @param context
     * @param objects the input objects
     * @return the drawing parents found for the inputs
     */
    private DuplicationObject[] IncludeDrawingParents(Context context, DuplicationObject[] objects) throws Exception
    {
        // Mutates the input: every object becomes DUPLICATE with no relations, so
        // CompleteDuplicationObjects searches all of them, and CreateCompletionDupObjects then
        // refills their relations with the parent links.
        for (DuplicationObject obj: objects) {
            obj.operation = DUPLICATE;
            obj.relations = new DuplicationRelation[] { };
        }

        _log("Including drawing parents\r\n");
        // For all inputs, find their drawing parents
        DuplicationObject[] accessories = this.CompleteDuplicationObjects(objects, _DrawingParentLocator, (DupObj)->{
            return null;
        });;

        return accessories;
    }

    /** @see Duplicate(Context, DuplicationInput, jpoCode) */
    public IOperationResult duplicate(Context context, DuplicationInput duplicationInput) throws Exception
    {
        // Lower-case entry point for callers that already hold a parsed input; it passes no origin
        // code.
        return Duplicate(context, duplicationInput, "");
    }

    protected IOperationResult Duplicate( Context context, DuplicationInput duplicationInput, String jpoCode) throws Exception
    {
        // Progress messages are sent for each phase, in order: starting, expanding, business
        // logic, duplicating, post processing, creating result.
        progress.updateMessage("Starting duplicate");

        // The origin is set only when a code is given and a completion plug-in exists.
        if ((!StringUtil.isNullOrEmpty(jpoCode)) && (null != _Completion)) {
            _Completion.SetOrigin(jpoCode);
        }

        // Resolved per call, so an IClone registered after construction is used; otherwise a new
        // NLVClone is built over the container.
        this._cloneStrategy = _SvcContainer.resolve(IClone.class) != null
                ? _SvcContainer.resolve(IClone.class)
                : new NLVClone(_SvcContainer);

        try {
            if ((!StringUtil.isNullOrEmpty(jpoCode)) && (null != _Completion)) {
                _Completion.SetOrigin(jpoCode);
            }

            // isAdvancedDup alone chooses between the advanced and basic pipelines.
            if(duplicationInput.isAdvancedDup())
                return DuplicateAdvanced(context, duplicationInput);
            else
                return DuplicateBasic(context, duplicationInput);

        } catch (CompletionException ce){
            // Completion error.
            IOperationResult result = new CompletionExceptionResult(_NlsService, ce);
            // Only CompletionException becomes a result that carries its message; any other
            // exception propagates to the caller.
            return result;
        }


    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// basic dup //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private IOperationResult DuplicateBasic(Context context, DuplicationInput duplicationInput) throws Exception
    {
        // The prefix is passed to the basic clone strategy, and wholeStructure chooses both the
        // expand profile and whether drawing parents are added.
        String namePrefix = duplicationInput.getPrefix();
        boolean wholeStructure = duplicationInput.getWholeStructure();

        basicDupStrategy = _SvcContainer.resolve(IBasicDuplicate.class) != null
                ? _SvcContainer.resolve(IBasicDuplicate.class)
                : _duplicateAPIFactory.createNLVBasic();


        // Example: with no IExpand registered, a first call with wholeStructure true builds a
        // full-structure adapter and sets _ExpandOwned. A later call with false then rebuilds it
        // with the no-structure profile.
        if(_Expand == null || _ExpandOwned){
            _ExpandOwned = true;
            ProductExpand productExpand = new ProductExpand(wholeStructure
                    ? new ProductExpandFullStructureProfile()
                    : new ProductExpandBasicDupNoStructProfile());
            this._Expand = new ExtensibilityExpandAdapter(context, productExpand);
        }

        // Check for root drawing parents
        if(duplicationInput.getWholeStructure() && !(duplicationInput.isAdvancedDup())){
            System.out.println("Basic dup - whole structure");
            // Appends drawing parents to the input; IncludeDrawingParents has also turned every
            // input into DUPLICATE with fresh relations.
            DuplicationObject[] includeDrawingParents = this.IncludeDrawingParents(context, duplicationInput.objects);
            // CompleteDuplicationObjects returns an array even when nothing is found, so appending
            // an empty array leaves the input unchanged.
            if(includeDrawingParents != null)
                duplicationInput.objects = Stream.of(duplicationInput.objects,
                        includeDrawingParents).
                        flatMap(Stream::<DuplicationObject>of)
                        .toArray(DuplicationObject[]::new);
        }

        // Expansion runs on the input including any drawing parents, so their structures are
        // cloned too.
        List<IObject> allObjects = expand(duplicationInput, wholeStructure);

        Set<String> reusedObjects = new HashSet<>();

        // Without checkReusable the set stays empty and every expanded object is cloned.
        if(duplicationInput.checkReusable){
            reusedObjects = filterReusedData(duplicationInput, allObjects);
        }

        // Objects are matched by the string form of their ID, the same form that filterReusedData
        // returns.
        if(reusedObjects.size() > 0){

            List<IObject> filteredObjs = new ArrayList<>();
            for (IObject obj : allObjects) {
               if(reusedObjects.contains(obj.getID().toString()) == false) {
                   filteredObjs.add(obj);
               }
            }

            allObjects = filteredObjs;
        }

        // Enforce the object count limit
        if (duplicationInput.limit > 0 && allObjects.size() > (duplicationInput.limit)){
            // Reached when limit is positive and the count after reuse filtering exceeds it.
            // Example: limit 10 with 11 remaining objects fails here, before anything is cloned. A
            // limit of 0 or below disables the check.
            IOperationResult result = new OperationResult(_NlsService);
            result.setPartialFailureMessage("LCERROR500003");
            result.setState(OperationState.failure);
            return result;
        }

        // Passed to post-processing for the completion plug-in to fill.
        CompletionObject completionObject = new CompletionObject();

        progress.updateMessage("Duplicating");
        // The total reported is the filtered count that is about to be cloned.
        progress.updateTotalObjects(allObjects.size());

        _PCSLogger.Start("cloneIRPCEntities");
        // Clones every remaining object in one call, naming the copies with the input prefix.
        List<ICloneResult> cro = this.basicDupStrategy.clone(allObjects, namePrefix);

        _PCSLogger.Stop();

        progress.updateMessage("Post processing");
        // Only business-object results go to post-processing; relation results are left out.
        completionPostProcess(duplicationInput, wholeStructure,
                completionObject,
                cro.stream()
                        .filter(x -> x.getType() == CloneResultType.BO)
                        .collect(Collectors.toList()));

        progress.updateMessage("Creating result");
        // The output keeps the results that the strategy's basic-dup predicate accepts, and every
        // business object is marked non-root.
        IOperationResult ior = createOperationResult(
                cro.stream()
                        .filter(_populateOperationResultStrategy.getBasicDupFiltering())
                        .collect(Collectors.toList()));

        // Tells the user that shared content was reused instead of copied whenever at least one
        // object was filtered out.
        if(!reusedObjects.isEmpty()){
            ior.addInformationMessage(NLSHelper.getNLSStringS("lifecycle.command.some_content_is_shared", context));
        }
        return ior;
    }

    /**
     * Builds a result from the clone results that the given predicate accepts, in the same way as
     * the basic path.
     */
    IOperationResult test(List<ICloneResult> cro, Predicate<ICloneResult> predicate) throws MatrixException {
        return createOperationResult(cro.stream().filter(predicate).collect(Collectors.toList()));
    }

    // Pre-processing placeholder; always returns null.
    private List<IObject> completionPreProcess(DuplicationInput duplicationInput, boolean wholeStructure, List<IObject> allObjects, CompletionObject completionObject) throws MatrixException, Exception {
        return null;
    }

    private void completionPostProcess(DuplicationInput input, boolean IsDeepDup, CompletionObject completionObject, List<ICloneResult> cloneResults) throws Exception{

        _PCSLogger.Start("PostprocessDup");
        // Receives the input objects, including any appended drawing parents, along with the
        // business-object clone results and the deep-duplicate flag.
        _Completion.PostprocessDup(input.objects, cloneResults, completionObject, IsDeepDup);
        _PCSLogger.Stop();
    }

    private List<IObject> expand(DuplicationInput duplicationInput, boolean wholeStructure) throws Exception {
        progress.updateMessage("Expanding data");
        _PCSLogger.Start("expand");
        // Instantiate the expand services
        ExpandService expand = new ExpandService(_SvcContainer);

        // Add expand root(s)
        List<IObject> allNodes = new ArrayList<>();

        // Each root is expanded on its own and the nodes are concatenated, so a node reachable
        // from two roots appears twice.
        for (DuplicationObject p : duplicationInput.objects) {
            // check router for there being a provider for the type, then that will do the expand for us
            if (wholeStructure && this.router.hasProvider(p.physicalid, OperationType.Duplicate, Optional.of(CapabilityConstant.Expand))) {
                // Feed input to service
                federatedExpand e = new federatedExpand();
                // The federated request covers a single root, with the input's authoring flag, an
                // empty filter and the duplicate command.
                e.authoring = duplicationInput.authored;
                e.filter = "";
                e.command = "duplicate";
                e.ids = new String[] { p.physicalid.toString() };
                // Federated expansion is used only for whole-structure duplication of roots the
                // router accepts for the Duplicate operation with the Expand capability.
                ExpandFederatedResult expandFd = expand.expandFederated(e);
                _log(String.format("Expand returned %d objects", expandFd.nodes.size()));


                for (IAggregateExpandNode fedNode : expandFd.nodes) {
                    // skip nodes whose default action is set to anything other than 1
                    if(fedNode.getDefaultAction().isPresent()) {
                        // Nodes without a default action are kept. Example: a node whose action is
                        // present and equals 2 is skipped, while a node with an empty Optional is
                        // wrapped.
                        if(fedNode.getDefaultAction().get() != 1) continue;
                    }

                    // The wrapper lets federated nodes enter the same IObject list as platform
                    // nodes.
                    allNodes.add(new ExpandNodeIObjectWrapper(fedNode));
                }
            } else {
                // Platform path for roots that no provider serves, or for any root when
                // wholeStructure is false.
                List<IObject> platformNodes = this._Expand.expand(p.physicalid, wholeStructure, true);
                _log(String.format("Expand returned %d objects", platformNodes.size()));
                allNodes.addAll(platformNodes);
            }
        }

        _PCSLogger.Stop();
        return allNodes;
    }

    private Set<String> filterReusedData(DuplicationInput input, List<IObject> allObjects) throws Exception {
        progress.updateMessage("Running business logic");
        _PCSLogger.Start("filterReusedData");
        // Holds the object IDs in the same order as allObjects; these strings are the keys used in
        // every map below.
        String objectIDs[] = new String[allObjects.size()];
        for (int i = 0; i < allObjects.size(); i++)
            objectIDs[i] = allObjects.get(i).getID().toString();

        Set<String> reusedObjectIDs = new HashSet<String>();

        // no need to run the BL and (potentially) compute roots if no object is reusable
        Set<String> reusableObjectIDs = new HashSet<String>();
        // With no business logic set, the reusable set stays empty and the method returns an empty
        // set.
        if (_ReusableBusinessLogic != null) {
            _ReusableBusinessLogic.hasOpeningForReusableObjects(_context, objectIDs, reusableObjectIDs);
        }
        // Roots and BLs are skipped when no object is reusable, and the empty set is returned.
        if (!reusableObjectIDs.isEmpty()) {
            // compute roots
            Map<String, String> rootIDs = new HashMap<String, String>();
            Map<String, StringList> subTreeIDs = new HashMap<String, StringList>();
            // With one input root, every object maps to that root. Subtrees come from IExpandNode
            // children, and a relation child contributes the nodes under it rather than itself.
            // Objects that are not IExpandNode get an empty subtree.
            if (input.objects.length == 1){
                String rootID = input.objects[0].physicalid.toString();
                for(String objectID: objectIDs)
                    rootIDs.put(objectID, rootID);

                for(IObject allObject : allObjects) {
                    String objID =  allObject.getID().toString();
                    if(subTreeIDs.containsKey(objID) == false)
                        subTreeIDs.put(objID, new StringList());
                    StringList subTree = subTreeIDs.get(objID);
                    if(allObject instanceof IExpandNode) {
                        for(IExpandNode subNode : ((IExpandNode) allObject).getChildren())
                        {
                            if(subNode.getType() == ExpandNodeType.Relation)
                            {
                                for(IExpandNode relNode : subNode.getChildren()){
                                    subTree.add(relNode.getPid());
                                }
                            } else {
                                subTree.add(subNode.getPid());
                            }
                        }
                    }
                }
            } else {
                // With several roots, the business logic computes both the root map and the
                // subtree map.
                _logger.info(LifecycleServices_Duplicate_Base_IRPC.lOGGERMARKER,
                        "computing roots before execution of PLMAuthoringDefaultPropagationScope BLs");
                _ReusableBusinessLogic.computeRootsForReusableObjects(_context, objectIDs, rootIDs, subTreeIDs);
            }

            // run "PLMAuthoringDefaultPropagationScope" triggers and retrieve "Expansion Vault" values
            _logger.info(LifecycleServices_Duplicate_Base_IRPC.lOGGERMARKER, "running PLMAuthoringDefaultPropagationScope BLs on {} object(s)",
                    objectIDs.length);
            Map<String, Boolean> expansionRequiredObjectIDs = new HashMap<String, Boolean>();
            // Fills a map from object ID to whether it must be opened; the roots map is passed
            // along with the literal "None".
            _ReusableBusinessLogic.runOpeningsForReusableObjects(_context, rootIDs, "None", expansionRequiredObjectIDs);

            // create reused object list
            for (Map.Entry<String, Boolean> entry : expansionRequiredObjectIDs.entrySet()) {
                // 'false' indicates not to be opened (i.e. to be reused)
                if (!entry.getValue())
                    reusedObjectIDs.add(entry.getKey());
            }

            // completing reused objects sub-tree
            reusedObjectIDs = BusinessLogicForResuableObjects.completeSubTreeWithReusableObjects(_context,
                    reusedObjectIDs, subTreeIDs);
        }

        // Logged even when the count is zero.
        _logger.info(LifecycleServices_Duplicate_Base_IRPC.lOGGERMARKER,
                "execution of PLMAuthoringDefaultPropagationScope BLs returned {} shared objects",
                reusedObjectIDs.size());
        _PCSLogger.Stop();
        // IDs use getID().toString(), the form DuplicateBasic compares against.
        return reusedObjectIDs;
    }

    private IOperationResult DuplicateAdvanced(Context context, DuplicationInput duplicationInput) throws Exception
    {
        // Logs the whole parsed input, delimited by markers, before any work starts.
        _log(String.format("Duplicate advanced\r\nINPUT >>>\r\n%s<<< INPUT\r\n", duplicationInput.toString()));

        // Shared between pre-processing, which fills it with add-in objects, and post-processing.
        CompletionObject completionObject = new CompletionObject();

        // ask Completion plugin to complete the list of objects to clone
        List<ICloneResult> cro = completeDuplicationListAndClone(context, duplicationInput, completionObject);

        // Only business-object results get title initialization and post-processing.
        List<ICloneResult> bos = cro.stream().filter(x -> x.getType() == CloneResultType.BO)
                .collect(Collectors.toList());

        _log(String.format("Duplicate complete. Num Total=%d, Num BO=%d",
                cro.size(), bos.size()));

        CallBLinit(bos);

        // Post-processing gets only the original inputs marked duplicate or duplicate2. Their
        // relations already include the completion links added by CreateCompletionDupObjects.
        DuplicationObject[] dupObjects = advDupCompletionInputFilter(duplicationInput.objects);

        _PCSLogger.Start("PostprocessDupAdv");
        _Completion.PostprocessDupAdv(dupObjects, bos, completionObject);
        _PCSLogger.Stop();

        // A true return from the filter drops the result. The output keeps only non-aggregated
        // results that are part of the input, and those whose source was an isRoot input are
        // marked root.
        return createOperationResult(cro, _createRootSet(duplicationInput.objects), ir -> {
            if(ir.isAggregatedCompletion()){
                return true;
            } else if(ir.isPartOfInput() == false) {
                return true;
            }
            return false;
        });
    }

    /**
     * Only results flagged by intializeTitle get a new title; the others keep whatever the clone
     * strategy set.
     */
    private void CallBLinit(List<ICloneResult> cro) throws Exception {

        ArrayList<ICloneResult> l=new ArrayList<>();

        BLInput[] input = new BLInput[cro.size()];
        int i=0;
        for (ICloneResult icr : cro)
        {
            input[i++]=new BLInput(icr.getSourceID(), icr.getTargetID());
            if(icr.intializeTitle()) l.add(icr);
        }

        // set the title on results flagged for title initialization
        if(!l.isEmpty())
        {
            for(ICloneResult icr : l)
            {
                // Source and target IDs are parsed strictly here, so an unparseable ID throws.
                _setTitleOnServerCompleted(EnoviaID.parse(icr.getSourceID()),EnoviaID.parse(icr.getTargetID()));
            }
        }
    }

    /**
     * The new title joins the source's PLMEntity.V_Name with the autonumber extracted from the
     * target's name, using "-" as the separator.
     */
    private void _setTitleOnServerCompleted(EnoviaID src, EnoviaID tgt) throws Exception {
        String srcTitle=_BOServices.getAttributeValue(src,"PLMEntity.V_Name");
        String tgtname=_BOServices.getName(tgt);
        String autoname= AutonumberExtract.Extract(tgtname);
        String finalTitle=StringUtil.concatn(srcTitle,autoname,"-",100);
        _BOServices.setAttributeValue(tgt,"PLMEntity.V_Name",finalTitle);
    }

    /**
     * Root IDs are string forms of the physical IDs, compared against getSourceID in
     * createOperationResult.
     */
    private Set<String> _createRootSet(DuplicationObject[] objects) {
        Set<String> roots = new HashSet<String>();
        for (DuplicationObject o : objects) {
            if (o.isRoot)
                roots.add(o.physicalid.toString());
        }
        return roots;
    }

    /**
     * A null filter keeps every result. Business-object targets are parsed strictly and sources
     * leniently, relation IDs are both parsed leniently, and result types other than BO and REL
     * are dropped.
     */
    private IOperationResult createOperationResult(List<ICloneResult> cro, Set<String> rootIDs, com.lanvebex.lifecycle.utils.Predicate<ICloneResult> filter ) throws MatrixException
    {

        OperationResult ior = new OperationResult(_NlsService);
        ior.setState(OperationState.success);

        for (ICloneResult cr : cro) {

            if(filter != null){
                // results matching the filter are excluded from the output
                boolean shouldFilter = filter.test(cr);
                if(shouldFilter){
                    continue;
                }
            }

            if (cr.getType() == CloneResultType.BO){
                // A result is a root only when its source ID is in the set built by
                // _createRootSet.
                boolean isRoot = rootIDs.contains(cr.getSourceID());
                ior.addResult(new ResultItemBO(EnoviaID.parse(cr.getTargetID()), EnoviaID.tryParse(cr.getSourceID()), isRoot));
            } else if (cr.getType() == CloneResultType.REL){
                ior.addResult(new ResultItemRel(EnoviaID.tryParse(cr.getTargetID()), EnoviaID.tryParse(cr.getSourceID())));
            }
        }
        return ior;
    }

    /** Basic and default createOperationResult - no filter on results*/
    private IOperationResult createOperationResult(List<ICloneResult> cro) throws MatrixException
    {

        // Unlike the filtered overload, this one parses relation targets strictly and marks no
        // result as root.
        OperationResult ior = new OperationResult(_NlsService);
        ior.setState(OperationState.success);

        for (ICloneResult cr : cro) {
            if (cr.getType() == CloneResultType.BO){
                ior.addResult(new ResultItemBO(EnoviaID.parse(cr.getTargetID()), EnoviaID.tryParse(cr.getSourceID()), false));
            } else if (cr.getType() == CloneResultType.REL){
                ior.addResult(new ResultItemRel(EnoviaID.parse(cr.getTargetID()), EnoviaID.tryParse(cr.getSourceID())));
            }
        }
        return ior;
    }
    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// advanced ///////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Completes the input with drawings, design tables, aggregated reps and add-in objects, then clones them.
     * @throws Exception
     */
    private List<ICloneResult> completeDuplicationListAndClone(Context context, DuplicationInput duplicationInput, CompletionObject completionObject) throws Exception
    {
        // Completions are applied in order: drawings, design tables, aggregated reps, then add-in
        // objects with their aggregated reps.
        DuplicationObject[] inputs = duplicationInput.objects;
        boolean keepConfig = duplicationInput.keepConfig;

        // For all results, find their drawings
        DuplicationObject[] clones = includeDrawings(duplicationInput, inputs);
        // The design-table search runs over the inputs plus the drawings just found.
        clones = includeDesignTables(duplicationInput, clones);

        // Aggregated reps are searched across everything gathered so far, including drawings and
        // design tables.
        _PCSLogger.Start("Searching for agg reps");
        // For all results, find their aggregates
        DuplicationObject[] aggregateReps = CompleteAggregatedReps(clones);

        // Order matters: produceCloneData hands out autonames by position in this array.
        DuplicationObject[] allentries = Stream.of(clones, aggregateReps).flatMap(Stream::of).toArray(DuplicationObject[]::new);
        _PCSLogger.Stop();

        // Appends the objects that add-ins added during pre-processing, plus their aggregated
        // reps.
        allentries = advDupPreProcessCompletion(completionObject, allentries);

        // Entries marked exclude or reuse are dropped here and get no clone.
        CloneData cloneData = produceCloneData(allentries);

        // Runs before the clone so that it can change the clone data; it receives a wrapper of the
        // current context and the authored flag.
        this.completeXCADBaseDependency.complete(new DefaultContext(context), cloneData, duplicationInput.authored);

        // keepConfig is set on every clone strategy before cloning.
        _cloneStrategy.setKeepConfig(keepConfig);
        // Only IClone2 strategies receive the composee types to exclude, with duplicates removed,
        // so ["A","B","A"] becomes ["A","B"]. The array must not be null, or Arrays.stream throws.
        if (_cloneStrategy instanceof  IClone2) {
            ((IClone2) _cloneStrategy).setExcludeComposeeTypes(Arrays.stream(duplicationInput.excludeComposeeTypes).distinct().toArray(String[]::new));
        }
        // Only the entries collected in cloneData.objs are cloned; the excluded relation IDs
        // travel in the same CloneData.
        List<ICloneResult> cro = _cloneStrategy.clone(cloneData.objs);

        return cro;

    }

    /**
     * Completes the given objects with their drawings. All objects are searched
     * if includeDrawings is set, otherwise only those marked "duplicate2".
     *
     * @param duplicationInput The Duplication input
     * @param clones the clones input object
     * @return the input objects followed by the drawings found
     * @throws Exception rethrows from the other helper methods
     */
    private DuplicationObject[] includeDrawings(DuplicationInput duplicationInput, DuplicationObject[] clones) throws Exception {
        DuplicationObject[] drawingSources = null;
        DuplicationObject[] drawings = null;

        // PROCESS Drawings :
        // 1. Select the objects to search drawings for,
        // 2. Find drawings
        // 3. If object was already included, remove it from list to process
        // 4. Append new computed list to input list for processing.
        if (duplicationInput.includeDrawings) {
            // With includeDrawings set, every object is searched for drawings.
            drawingSources = clones;
        } else {
            // Otherwise only DUPLICATE2 objects are searched; every object's operation must be
            // non-null, or equals throws.
            drawingSources = Arrays.stream(clones).filter(x -> x.operation.equals(DUPLICATE2)).toArray(DuplicationObject[]::new);
        }

        // An empty selection skips the locator, and the inputs come back unchanged.
        if (drawingSources != null && drawingSources.length > 0) {

            // Completing with Drawings
            _PCSLogger.Start("Searching for drawings");
            drawings = IncludeDrawings(drawingSources);
            _PCSLogger.Stop();

            if (drawings != null && drawings.length > 0) {
                // 3. remove processed entries
                _PCSLogger.Start("Filter drawings");
                // CompleteDuplicationObjects only skips objects among the searched sources, so
                // this drops drawings that are already anywhere in the full input, matched by
                // physical ID.
                Set<EnoviaID> inputSet = Arrays.stream(clones).map(s -> s.physicalid).collect(Collectors.toSet());
                drawings = Arrays.stream(drawings)
                        .filter(x -> !inputSet.contains(x.physicalid))
                        .toArray(DuplicationObject[]::new);
                _PCSLogger.Stop();
            }
        }

        //
        // Merge and return that
        //
        DuplicationObject[] allentries = null;
        // drawings is null only when no source was searched; an empty array is appended with no
        // effect.
        if (drawings != null) {
            allentries = Stream.of(clones, drawings).flatMap(Stream::of).toArray(DuplicationObject[]::new);
        } else {
            allentries = clones;
        }

        return allentries;
    }

    /**
     * Completes the given objects with their design tables. All objects are searched
     * if includeDesignTables is set, otherwise only those marked "duplicateDT".
     *
     * @param duplicationInput The Duplication input
     * @param inputs all existing objects which are marked for duplicate, exclude, reuse
     * @return the input objects followed by the design tables found
     * @throws Exception rethrows from the other helper methods
     */
    private DuplicationObject[] includeDesignTables(DuplicationInput duplicationInput, DuplicationObject[] inputs) throws Exception {
        DuplicationObject[] designTableSources = null;
        DuplicationObject[] designTables = null;

        // With includeDesignTables set, every input is a source, including the drawings appended
        // earlier.
        if (duplicationInput.includeDesignTables) {
            designTableSources = inputs;
        } else {
            designTableSources = Arrays.stream(inputs).filter(x -> x.operation.equals("duplicateDT")).toArray(DuplicationObject[]::new);
        }

        if (designTableSources != null && designTableSources.length > 0) {

            // Completing with Design Tables
            _PCSLogger.Start("Searching for design tables");
            // Unlike drawings, design tables found here are not filtered against the full input.
            designTables = IncludeDesignTables(designTableSources);
            _PCSLogger.Stop();
        }

        //
        // Merge and return that
        //
        DuplicationObject[] allentries = null;
        // Inputs come first, followed by any design tables found.
        if (designTables != null) {
            allentries = Stream.of(inputs, designTables).flatMap(Stream::of).toArray(DuplicationObject[]::new);
        } else {
            allentries = inputs;
        }

        return allentries;
    }

    private CloneData produceCloneData(DuplicationObject[] clones) throws Exception
    {
        CloneData data = new CloneData();
        int i = 0;
        // One name is drawn for every entry, including skipped ones, and i only advances for
        // cloned entries. Example: with three entries whose middle one is reuse, entries one and
        // three get names 0 and 1, and name 2 goes unused.
        String[] autonames = this._NameGenerator.Generate(clones.length);
        for (DuplicationObject clone : clones) {
            // Remove from output objects which must be excluded or reused
            if (!clone.operation.equals(EXCLUDE) && !clone.operation.equals(REUSE)){
                data.objs.add(this._BOFactory.Create(clone, autonames[i++]));
                for(DuplicationRelation r : clone.relations){
                    if(r.operation.equals(EXCLUDE)){
                        data.excludedRels.add(r.physicalid.toString());
                    }
                }
            }
        }

        return data;
    }

    /* filter input entities to keep completion duplications events */
    private DuplicationObject[] advDupCompletionInputFilter(DuplicationObject[] inputs)
    {
        // Drops every operation other than duplicate and duplicate2, such as exclude, reuse and
        // duplicateDT.
        return Arrays.stream(inputs)
                .filter(x->(x.operation.equals("duplicate2") || x.operation.equals("duplicate")))
                .toArray(DuplicationObject[]::new);
    }

    private DuplicationObject[] advDupPreProcessCompletion(CompletionObject completionObject, DuplicationObject[] allentries) throws Exception
    {
        // Advanced Mode Completion.
        //Filtering duplication objects, and only retaining duplicate operations.
        _log("Running PreprocessDupAdv");

        // Only the entries to be duplicated go to the add-ins, which record added objects in
        // completionObject.
        DuplicationObject[] duplicateOperations = advDupCompletionInputFilter(allentries);

        _PCSLogger.Start("PreprocessDupAdv");
        _Completion.PreprocessDupAdv(duplicateOperations, completionObject);
        _PCSLogger.Stop();

        // Objects added by the pre-completion
        DuplicationObject[] completedObjects = CreateDupObjectsFromPreCompletion(completionObject);

        // Completing with Aggregation (post)
        _PCSLogger.Start("Completing agg reps for add-in objects");
        // Add-in objects are all DUPLICATE, so each one is searched for aggregated reps.
        DuplicationObject[] completedAggregates = CompleteAggregatedReps(completedObjects);
        _PCSLogger.Stop();

        _PCSLogger.Start("Merging add-in result to main stream");
        // Final order: existing entries, then add-in objects, then their aggregated reps.
        DuplicationObject[] intermediateStep = Stream.of(allentries, completedObjects).flatMap(Stream::of).toArray(DuplicationObject[]::new);
        allentries = Stream.of(intermediateStep, completedAggregates).flatMap(Stream::of).toArray(DuplicationObject[]::new);
        _PCSLogger.Stop();

        return allentries;
    }

    /** @return add-ins added objects as Duplication objects.*/
    private DuplicationObject[] CreateDupObjectsFromPreCompletion(CompletionObject preCompletion) {

        // The completion table lists the add-in objects as ID strings, and each must be parseable
        // by EnoviaID.parse.
        ArrayList<String> preDups = LifecycleExtensionServices.getInstance().unpackAddedObjectsCompletionTable(preCompletion.getCompletionTable() , preCompletion);

        logAdvDupPreCompleted(preDups);
        // Each added object becomes a DUPLICATE entry with no relations, so it is cloned with a
        // generated name.
        DuplicationObject[] dupObjects = preDups.stream().map(x ->{
            DuplicationObject dupObj = new DuplicationObject();
            dupObj.physicalid = EnoviaID.parse(x);
            dupObj.operation = DUPLICATE;
            dupObj.relations = new DuplicationRelation[0];
            return dupObj;
        }).toArray(DuplicationObject[]::new);
        return dupObjects;
    }

    /** Logs the count of add-in completed objects, and their ids when there are at most 50 */
    private void logAdvDupPreCompleted(ArrayList<String> preDups){
        _log(String.format("Number of objects completed by add-ins:%d", preDups.size()));
        // Above 50 IDs only the count is logged, to keep the log short.
        if(preDups.size() > 50) return;

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String pid : preDups) {
            // Joins the IDs with commas and no leading comma, so ["a","b"] logs as "PIDS:[a,b]".
            sb.append(String.format("%s%s", (i++ == 0 ? "" : ","),pid ));
        }
        _log(String.format("PIDS:[%s]", sb.toString()));
    }

    private void _logCompleted(CompletedObj[] completedObjects){
        // Locators may return null, which is logged as nothing.
        if(completedObjects == null) return;
        for (CompletedObj completedDup : completedObjects) {
            _log(String.format("Object[%s, %s]\r\n", completedDup.pid,
                    completedDup.type));
            _log(String.format("Rel[%s, %s]\r\n", completedDup.relid,
                    completedDup.relType));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////// COMPLETION HELPERS /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * For all input objects, find their drawings
     * @param objects the input objects
     * @return the drawings created for all inputs
     */
    private DuplicationObject[] IncludeDrawings(DuplicationObject[] objects) throws Exception
    {
        _log("Including drawings\r\n");
        // For all results, find their drawings
        DuplicationObject[] accessories = this.CompleteDuplicationObjects(objects, _DrawingLocator, (DupObj)->{
            DupObj.isDrawing = true;
            return null;
        });;

        return accessories;
    }

    /**
     * For all input objects, find their design tables
     * @param objects the input objects
     * @return the design tables created for all inputs
     */
    private DuplicationObject[] IncludeDesignTables(DuplicationObject[] objects) throws Exception
    {
        _log("Including design tables\r\n");
        // For all results, find their design tables
        DuplicationObject[] accessories = CompleteDuplicationObjects(objects, _DesignTableLocator, (DupObj)->{
            DupObj.isDesignTable = true;
            return null;
        });;

        return accessories;
    }

    /**
     * For all input objects, find their aggregated reps
     * @param objects the input objects
     * @return the aggregated reps for all inputs
     */
    private DuplicationObject[] CompleteAggregatedReps(DuplicationObject[] objects) throws Exception
    {
        _log("Completing aggregated reps\r\n");

        // For all results, find their aggregates
        DuplicationObject[] aggTmps = this.CompleteDuplicationObjects(objects, _AggregatedObjectCompletion, (DupObj)->{
            DupObj.isCompletedAgg = true;
            return null;
        });

        return aggTmps;
    }

    /**
     * @param objects Input objects; only those marked for duplication are completed
     * @param locator The extension instance
     * @param completer applied to each completed object
     * @return collection of completed objects.
     * @throws Exception
     */
    protected DuplicationObject[] CompleteDuplicationObjects(DuplicationObject[] objects, IObjectCompletion locator, Function<DuplicationObject,Void> completer) throws Exception
    {
        // The set holds every input ID, not only the duplicated ones, and grows as objects are
        // found. Example: inputs A and B both point to drawing D, so D is created under A and
        // skipped for B, and B gets no link to D.
        Set<String> inputSet = CreateInputSet(objects);
        _log("Completed >>>\r\n");
        List<DuplicationObject> ret = new ArrayList<>();
        for (DuplicationObject obj : objects) {
            // Inputs with any other operation are neither searched nor given new relations.
            if(obj.operation.equals(DUPLICATE) || obj.operation.equals(DUPLICATE2)){
                // Each locator is queried with the string form of one object's physical ID.
                CompletedObj[] completedObjects = locator.GetObjects(obj.physicalid.toString());
                _logCompleted(completedObjects);
                // When nothing is found, the input's relations are left untouched.
                if(completedObjects != null && completedObjects.length > 0){
                    List<DuplicationObject> accessories = this.CreateCompletionDupObjects(obj, completedObjects, inputSet, completer);
                    ret.addAll(accessories);
                }
            }
        }
        _log(" <<< Completed\r\n");
        // The result holds only the newly found objects, never the inputs, and is empty rather
        // than null when nothing is found.
        DuplicationObject[] dupCompleted = ret.stream().toArray(DuplicationObject[]::new);
        return dupCompleted;
    }

    /**
     * Create a set of objects ID for input
     * @param objects
     * @return the set
     */
    private Set<String> CreateInputSet(DuplicationObject[] objects)
    {
        // IDs are stored as strings so they can be matched against the locator's string pids.
        Set<String> set = new HashSet<>();

        for (DuplicationObject obj : objects) {
            set.add(obj.physicalid.toString());
        }

        return set;
    }

    /**
     * Create duplication objects and relations from the locator results
     * @param obj the input
     * @param completedObjects the locator result
     * @param inputSet the objects from input (should not be duplicated)
     * @param completer applied to each created object
     * @return the list of duplication objects created from locator results
     */
    private List<DuplicationObject> CreateCompletionDupObjects(DuplicationObject obj, CompletedObj[] completedObjects, Set<String> inputSet, Function<DuplicationObject, Void> completer)
    {
        List<DuplicationObject> dups = new ArrayList<>();
        List<DuplicationRelation> dupRels = new ArrayList<>();
        for (CompletedObj comp : completedObjects) {
            // Skip completed objects which are already part of the input.
            if(inputSet.contains(comp.pid)){
                continue;
            }
            // Create a new relation with same type as initial one.
            DuplicationRelation r = new DuplicationRelation();
            // Both the relation and the new object inherit the parent's operation, so a drawing of
            // a DUPLICATE2 object is itself DUPLICATE2.
            r.operation = obj.operation;
            // The relation ID, like the pid below, must be parseable, or EnoviaID.parse fails for
            // the whole call.
            r.physicalid = EnoviaID.parse(comp.relid);
            r.type = comp.relType;

            dupRels.add(r);

            // if not, create new object
            DuplicationObject dupObj = new DuplicationObject();
            // Flags start cleared; the completer runs afterwards so it can set the flag for its
            // kind.
            dupObj.isRoot = false;
            dupObj.operation = obj.operation;
            dupObj.physicalid = EnoviaID.parse(comp.pid);
            dupObj.type = comp.type;
            dupObj.isCompletedAgg = false;
            dupObj.isDrawing = false;
            dupObj.isCompletedObj = true;
            dupObj.relations = new DuplicationRelation[0];

            completer.apply(dupObj);
            // add it to stream returned
            dups.add(dupObj);
            // Adding the pid keeps a later input in the same call from creating the same object
            // again.
            inputSet.add(comp.pid);
        }

        // Keep the input relations after the completed ones.
        dupRels.addAll(Arrays.asList(obj.relations));
        // Replaces the input's relations in place, with completion links first and the original
        // relations after; the caller's DuplicationObject is modified.
        obj.relations = dupRels.stream().toArray(DuplicationRelation[]::new);

        return dups;
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////// UTILS METHODS //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    protected void _log(String msg){
        // Without a logger, messages go to standard output and the marker is lost.
        if(_logger != null)
            _logger.info(lOGGERMARKER, msg);
        else
            System.out.println(msg);
    }
}
