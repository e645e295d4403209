/*
 * Exposes POST endpoints under /expand that expand product or logical structures from root ids and
 * return the result as JSON. Each endpoint parses the request body into its payload class with
 * JSONPathParser. It then opens an authenticated, locale-tagged context in try-with-resources and
 * hands the roots to one expander: Index, Db, a provider loaded by UUID, ExpandService, or
 * ProductExpand. Failures are reported inside a 200 response as a JSON object with errorCode and
 * errorMessage, not as HTTP error statuses. Public overloads taking an existing context let other
 * code run the index and db expansions without going through HTTP.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.expand.Db;
import com.lanvebex.lifecycle.expand.ExpandService;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.expand.AttributeSelect;
import com.lanvebex.lifecycle.extensibility.expand.ExpandDelegatedResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpand;
import com.lanvebex.lifecycle.extensibility.implementation.expand.ProductExpandFullStructureProfileNoDups;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.services.AlwaysTrueMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StopWatch;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.ExpandParam;
import com.lanvebex.rest.service.lifecycle.payload.delegatedExpand;
import com.lanvebex.rest.service.lifecycle.payload.federatedExpand;
import com.lanvebex.rest.service.lifecycle.payload.productExpand;
import com.lanvebex.rest.service.response.ProdExpandTest;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/expand")
public class Expand extends RestService {
    public final static Marker    lOGGERMARKER            = MarkerFactory.getMarker("ENOLifecycleWebServices");

    /**
     * Keyed by the runtime class name, so a subclass logs under its own name rather than this one.
     */
    private final XLogger         _logger                 = XLoggerFactory.getXLogger(getClass().getName());

    /**
     * Expands the roots through Index and returns Index's string as the JSON body unchanged. A
     * PartialAnswerException is turned into a normal 200 carrying the partial answer, so the
     * caller cannot tell it apart from a complete result by status.
     */
    @POST
    @Path("/index")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response indexExpand(@Context HttpServletRequest oReq, @Context HttpServletResponse oRes, String body)
    {
        _logger.entry(new Object[] { body });

        ExpandParam oParam = null;
        try
        {
            // Parsing happens before any context is opened, so malformed input returns
            // INPUT_PARSER_ERROR without authenticating.
            oParam = JSONPathParser.parse(body, ExpandParam.class);
        }
        catch (Exception e)
        {
            _logger.catching(e);

            String errorMsg = getExceptionError(e);
            return Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", errorMsg), MediaType.APPLICATION_JSON_TYPE).build();
        }

        // The context is closed when the block exits, including on return, and before either catch
        // clause runs.
        try (matrix.db.Context oCtx = getContext(oReq);)
        {
            // A null roots array makes getEnoviaIDs throw NullPointerException, which the generic
            // clause below reports as GENERIC_ERROR.
            String result = new Index(oCtx).expand(getEnoviaIDs(oParam.roots), oParam.select_bo, oParam.select_rel);

            // Results shorter than 100000 characters are printed in full to standard output;
            // longer ones are printed only as their length, and a null result is noted.
            if (result != null && result.length() < 100000)
                System.out.println("@Path(/index) result:\n" + result);
            else if (result != null)
                System.out.println("@Path(/index) result.length: " + result.length());
            else
                System.out.println("@Path(/index) result is null");

            return Response.ok(result,
                    MediaType.APPLICATION_JSON_TYPE).build();

        }
        catch (PartialAnswerException e)
        {
            _logger.catching(e);
            // The partial answer goes out with the same status and media type as a full result.
            return Response.ok(e.getPartialAnswer(), MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e)
        {
            _logger.catching(e);

            return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Unlike the REST endpoint, parse and expansion exceptions propagate to the caller instead of
     * being wrapped in an error object.
     */
    public String indexExpand(matrix.db.Context context, String body) throws Exception
    {
        return this.indexExpand(context, JSONPathParser.parse(body, ExpandParam.class));
    }

    /**
     * Uses the given context as is: no locale is set from a request, nothing is logged, and
     * exceptions propagate.
     */
    public static String indexExpand(matrix.db.Context context, ExpandParam param) throws Exception
    {
        return new Index(context).expand(getEnoviaIDs(param.roots), param.select_bo, param.select_rel);
    }

    /**
     * Expands the roots through Db, but only after checking that every root is a kind of one of
     * three reference types. The server URL passed to Db is read from the request's context.
     */
    @POST
    @Path("/db")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response dbExpand(@Context HttpServletRequest oReq, @Context HttpServletResponse oRes, String body)
    {
        _logger.entry(new Object[] { body });
        // The raw request body is printed to standard output before parsing.
        System.out.println("@Path(/db) " + body);
        ExpandParam oParam = null;
        try
        {
            oParam = JSONPathParser.parse(body, ExpandParam.class);
        }
        catch (Exception e)
        {
            _logger.catching(e);
            System.out.println("@Path(/db) exception:\n" + e.getMessage());
            e.printStackTrace();

            String errorMsg = getExceptionError(e);
            return Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", errorMsg), MediaType.APPLICATION_JSON_TYPE).build();
        }

        try (matrix.db.Context oCtx = getContext(oReq);)
        {
            // Only logical, functional and flow references can be expanded here
            boolean invalidQuery = false;
            // Example: roots [A, B, C] where A is a logical reference and B matches none of the
            // three types. A passes, B sets the flag and breaks the loop, and C is never checked.
            // An empty roots array skips the loop and goes on to expand an empty list.
            for (String id : oParam.roots)
            {
                // Each root can cost up to three isKindOf lookups, evaluated in order and stopping
                // at the first match.
                DomainObject domObj = new DomainObject(id);

                boolean valid = false;
                if (domObj.isKindOf(oCtx, "RFLVPMLogicalReference"))
                    valid = true;
                else if (domObj.isKindOf(oCtx, "RFLPLMFunctionalReference"))
                    valid = true;
                else if (domObj.isKindOf(oCtx, "RFLPLMFlowReference"))
                    valid = true;

                if (!valid)
                    invalidQuery = true;

                // Once set, the flag is never cleared, so the loop ends at the first root that
                // fails the check.
                if (invalidQuery)
                    break;
            }

            // This rejection uses a fixed status object instead of the errorCode/errorMessage
            // shape the other failures use.
            if (invalidQuery)
                return Response.ok("{\"status\":\"not_spported_query\"}", MediaType.APPLICATION_JSON_TYPE).build();

            // The Db expander receives the server URL derived from this context; the non-REST
            // overload takes it from its caller instead.
            String url_3dspace = CAAWebServicesUtil.get3DSpaceURL(oCtx);
            String result = new Db(oCtx, url_3dspace).expand(getEnoviaIDs(oParam.roots), oParam.select_bo,
                    oParam.select_rel);

            if (result != null && result.length() < 100000)
                System.out.println("@Path(/db) result:\n" + result);
            else if (result != null)
                System.out.println("@Path(/db) result.length: " + result.length());
            else
                System.out.println("@Path(/db) result is null");

            return Response.ok(result,
                    MediaType.APPLICATION_JSON_TYPE).build();

        }
        catch (Exception e)
        {
            _logger.catching(e);
            System.out.println("@Path(/db) exception:\n" + e.getMessage());
            e.printStackTrace();
            return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Skips the root type check done by the REST endpoint and uses the tenantUrl supplied by the
     * caller.
     */
    public String dbExpand(matrix.db.Context context, String body, String tenantUrl) throws Exception
    {
        return this.dbExpand(context, JSONPathParser.parse(body, ExpandParam.class), tenantUrl);
    }

    public static String dbExpand(matrix.db.Context context, ExpandParam param, String tenantUrl) throws Exception
    {
        return new Db(context, tenantUrl).expand(getEnoviaIDs(param.roots), param.select_bo,
                param.select_rel);
    }

    /**
     * Runs the expand provider identified by the payload's UUID over the payload's ids. If no
     * provider is registered under that UUID, the body is the plain text "no expand impls" even
     * though the media type says JSON.
     */
    @POST
    @Path("/delegated")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response ExpandDelegatedSvc(@Context HttpServletRequest oReq, @Context HttpServletResponse oRes, String body)
    {
        _logger.entry(new Object[] { body });

        delegatedExpand oParam = null;
        try
        {
            oParam = JSONPathParser.parse(body, delegatedExpand.class);
        }
        catch (Exception e)
        {
            _logger.catching(e);
            return Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }

        try (matrix.db.Context context = getContext(oReq);)
        {
            ExpandDelegatedResult result = ExpandDelegated(context, oParam);
        
            if (result.expandProviderMissing)
            {
                return Response.ok("no expand impls", MediaType.APPLICATION_JSON_TYPE).build();
            }
        
            String json = ExpandResponse.fromResult(result.nodes);
        
            return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (MissingRootException mre)
        {
            // Caught ahead of the generic clause so a missing root gets its own error code.
            _logger.catching(mre);
            return Response.ok(buildErrorResponse("EXPAND_RESULT_MISSING_ROOT", getExceptionError(mre)), MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e)
        {
            _logger.catching(e);
        
            return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Passes default ExpandOptions, a default AttributeSelect and an empty attribute list to the
     * provider. A malformed expandUUID makes UUID.fromString throw IllegalArgumentException, and a
     * null ids array fails in Arrays.stream; through the REST endpoint both end as GENERIC_ERROR.
     */
    public ExpandDelegatedResult ExpandDelegated(matrix.db.Context context, delegatedExpand oParam)
    {
        ExpandDelegatedResult result = new ExpandDelegatedResult();

        result.expandProviderUUID = oParam.expandUUID;

        Optional<IExpandProvider> expandImpl = Loader.getInstance().getExpandProvider(UUID.fromString(oParam.expandUUID));

        if (!expandImpl.isPresent())
        {
            result.expandProviderMissing = true;
            return result;
        }

        List<ExpandOptionValue> attributes = new ArrayList<ExpandOptionValue>();

        List<? extends IExpandNode> expandedNodes = expandImpl.get()
                .expand(context, Arrays.stream(oParam.ids).collect(Collectors.toList()),
                        new ExpandOptions(), new AttributeSelect(), attributes)
                .nodes;
        
        // If the provider returns null nodes, result.nodes keeps whatever value
        // ExpandDelegatedResult starts with.
        if (expandedNodes != null)
        {
            result.nodes = expandedNodes;
        }

        return result;
    }

    /**
     * Runs ExpandService.expandFederated on the parsed payload. A success is serialized with
     * ExpandResponse; a failure returns the result's error code with its message, or with a
     * localized generic message when that message is null or empty.
     */
    @POST
    @Path("/federated")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response ExpandFederatedSvc(@Context HttpServletRequest oReq, @Context HttpServletResponse oRes, String body)
    {
        PCSLogger logger = new PCSLogger("ExpandFederatedSvc");

        _logger.entry(new Object[] { body });

        federatedExpand oParam = null;
        try
        {
            oParam = JSONPathParser.parse(body, federatedExpand.class);
        }
        catch (Exception e)
        {
            _logger.catching(e);
            return Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }

        try (matrix.db.Context context = getContext(oReq);)
        {
            ExpandService expandService;
            // Boolean.TRUE.equals treats a missing (null) enableProto the same as false and
            // selects the plain context-based service.
            if (Boolean.TRUE.equals(oParam.enableProto))
            {
                // The proto path builds the service from a container that maps IContext to the
                // wrapped context and IMQLExpressionValueReader to
                // AlwaysTrueMQLExpressionValueReader.
                SvcContainer services = new SvcContainer();
                services.registerInstance(IContext.class, new DefaultContext(context));
                services.registerInstance(IMQLExpressionValueReader.class, new AlwaysTrueMQLExpressionValueReader());

                expandService = new ExpandService(services);
            }
            else
            {
                expandService = new ExpandService(context);
            }

            ExpandFederatedResult result = expandService.expandFederated(oParam);

            if (result.success)
            {
                // Times serialization as a separate sub-step; the PCSLogger is stopped on the
                // success and failure paths but not when an exception is thrown.
                logger.StartSub("ExpandResponse.fromResult");
                String json = ExpandResponse.fromResult(result.nodes);
                logger.StopSub("ExpandResponse.fromResult");
                logger.Stop();
                return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
            }
            else
            {
                logger.Stop();
                // The fallback text is looked up by key through NLSHelper with this context, whose
                // locale was set from the request in getContext.
                if (StringUtil.isNullOrEmpty(result.errorMessage))
                    return Response.ok(buildErrorResponse(result.errorcode, NLSHelper
                            .getNLSStringS("expand.error.generic", context)), MediaType.APPLICATION_JSON_TYPE).build();
                else
                    return Response.ok(buildErrorResponse(result.errorcode, result.errorMessage), MediaType.APPLICATION_JSON_TYPE).build();
            }
        }
        catch (MissingRootException mre)
        {
            _logger.catching(mre);
            return Response.ok(buildErrorResponse("EXPAND_RESULT_MISSING_ROOT", getExceptionError(mre)), MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (RuntimeException re)
        {
            _logger.catching(re);

            // Only the direct cause is examined; an ExpandException wrapped more than one level
            // deep falls through to GENERIC_ERROR.
            if (re.getCause() instanceof ExpandException)
            {
                ExpandException ee = (ExpandException) re.getCause();
                return Response.ok(buildErrorResponse(ee.errorCode, ee.errorMessage), MediaType.APPLICATION_JSON_TYPE).build();
            }
            else
            {
                return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(re)), MediaType.APPLICATION_JSON_TYPE).build();
            }

        }
        catch (Exception e)
        {
            _logger.catching(e);

            return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Expands one pid twice with the Duplicate operation: first with the default ProductExpand,
     * then with the ProductExpandFullStructureProfileNoDups profile. Elapsed time, the change in
     * free heap and the object and relation lists and counts of both runs are stored in one
     * ProdExpandTest, which is returned as the entity.
     */
    @POST
    @Path("/prodtest")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response ProdTest(@Context HttpServletRequest oReq, @Context HttpServletResponse oRes, String body)
    {
        PCSLogger logger = new PCSLogger("ProdTest");
        _logger.entry(new Object[] { body });

        productExpand oParam = null;
        try
        {
            oParam = JSONPathParser.parse(body, productExpand.class);
        }
        catch (Exception e)
        {
            _logger.catching(e);
            return Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }

        try (matrix.db.Context context = getContext(oReq);)
        {
            ProductExpand prod = new ProductExpand();
            ExpandOptions opt = new ExpandOptions();
            // The same options object is passed to both runs, so both expand the pid as a root
            // with the Duplicate operation.
            opt.isRoot = true;
            opt.operationType = OperationType.Duplicate;

            ProdExpandTest pet = new ProdExpandTest();
            StopWatch sw = new StopWatch();

            sw.Start();

            // The free-memory difference is only approximate; a garbage collection between the two
            // reads can make it small or negative.
            long memBefore = Runtime.getRuntime().freeMemory();
            // A null attribute list is passed here, whereas the delegated path passes an empty
            // one.
            ExpandResult result = prod.expand(context, Arrays.asList(oParam.pid), opt, new AttributeSelect(OperationType.Duplicate), null);
            pet.withDupFreeMemDiff = memBefore - Runtime.getRuntime().freeMemory();

            sw.Stop();
            pet.withDupTime = sw.Format();

            if (!result.error)
            {
                Set<String> uniqueChilds = new HashSet<>();
                int objCount = 0;
                int relCount = 0;
                // Only Object nodes are counted, and each child of an object counts as one
                // relation. Example: two objects that both list child R1 give relCount 2 but one
                // unique relation.
                for (IExpandNode node : (List<IExpandNode>) result.nodes)
                {
                    if (node.getType() == ExpandNodeType.Object)
                    {
                        objCount++;

                        String pid = node.getPid();
                        String objtype = node.getEnoviaType();

                        String label = "<missing name>";
                        // The label is the value of the first attribute keyed ds6w:label,
                        // otherwise the placeholder text.
                        Optional<IAttributeKV> nameAttr = node.getAttributes().stream().filter(x -> x.getKey().equals("ds6w:label")).findFirst();
                        if (nameAttr.isPresent())
                            label = nameAttr.get().getValue();

                        pet.withDupObjIds.add(String.format("%s / %s / %s", pid, objtype, label));

                        for (IExpandNode child : node.getChildren())
                        {
                            relCount++;

                            String relPid = child.getPid();
                            uniqueChilds.add(relPid);
                            String relType = child.getEnoviaType();

                            pet.withDupRelIds.add(String.format("%s / %s", relPid, relType));
                        }
                    }
                }

                pet.withDupNumObjs = objCount;
                pet.withDupNumRels = relCount;
                pet.withDupNumUniqueRels = uniqueChilds.size();
            }

            // The second run uses a fresh ProductExpand with the no-duplicates profile, against
            // the same pid and options, so the two sets of figures can be compared.
            prod = new ProductExpand(new ProductExpandFullStructureProfileNoDups());

            sw.Start();

            memBefore = Runtime.getRuntime().freeMemory();
            result = prod.expand(context, Arrays.asList(oParam.pid), opt, new AttributeSelect(OperationType.Duplicate), null);
            pet.noDupFreeMemDiff = memBefore - Runtime.getRuntime().freeMemory();

            sw.Stop();
            pet.noDupTime = sw.Format();

            // Unlike the first run, a failure here is recorded in noDupLog, with a placeholder
            // when the error message is empty.
            if (!result.error)
            {
                Set<String> uniqueChilds = new HashSet<>();
                int objCount = 0;
                int relCount = 0;
                for (IExpandNode node : (List<IExpandNode>) result.nodes)
                {
                    if (node.getType() == ExpandNodeType.Object)
                    {
                        objCount++;

                        String pid = node.getPid();
                        String objtype = node.getEnoviaType();

                        String label = "<missing name>";
                        Optional<IAttributeKV> nameAttr = node.getAttributes().stream().filter(x -> x.getKey().equals("ds6w:label")).findFirst();
                        if (nameAttr.isPresent())
                            label = nameAttr.get().getValue();

                        pet.noDupObjIds.add(String.format("%s / %s / %s", pid, objtype, label));

                        for (IExpandNode child : node.getChildren())
                        {
                            relCount++;

                            String relPid = child.getPid();
                            uniqueChilds.add(relPid);
                            String relType = child.getEnoviaType();

                            pet.noDupRelIds.add(String.format("%s / %s", relPid, relType));
                        }
                    }
                }

                pet.noDupNumObjs = objCount;
                pet.noDupNumRels = relCount;
                pet.noDupNumUniqueRels = uniqueChilds.size();
            }
            else
            {
                pet.noDupLog = result.errorMessage.isPresent() ? result.errorMessage.get() : "<null errormsg>";
            }

            // The ProdExpandTest object itself is the entity, so its JSON form depends on the
            // JAX-RS serializer in use.
            return Response.ok(pet, MediaType.APPLICATION_JSON_TYPE).build();
        }
        catch (Exception e)
        {
            _logger.catching(e);
            return Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(e)), MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Delegates with an empty description, so errorMessage is always present in the JSON.
     */
    private Object buildErrorResponse(int statusCode)
    {
        return buildErrorResponse(statusCode, "");

    }

    /**
     * Writes errorCode as a JSON number, unlike the String overload, and returns the serialized
     * text typed as Object.
     */
    private Object buildErrorResponse(int statusCode, String errorDesc)
    {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("errorCode", statusCode);
        builder.add("errorMessage", errorDesc);
        JsonObject object = builder.build();
        return object.toString();
    }


    /**
     * Parses each string with EnoviaID.parse and keeps the input order. An empty array gives an
     * empty list, and a parse failure propagates to the caller.
     */
    private static List<EnoviaID> getEnoviaIDs(String[] idStrings) {
        List<EnoviaID> result = new ArrayList<>();

        for (String id : idStrings) {
            result.add(EnoviaID.parse(id));
        }

        return result;
    }

    /**
     * Falls back from the localized message to the plain message to toString, so the result is
     * never null and always has some description.
     */
    private String getExceptionError(Exception e)
    {
        String rspMsg = e.getLocalizedMessage();
        if (rspMsg == null)
            rspMsg = e.getMessage();
        if (rspMsg == null)
            rspMsg = e.toString();
        return rspMsg;
    }

    /**
     * Used by every endpoint above. The JSON is built with jakarta.json, so quotes or control
     * characters in the message are escaped in the output.
     */
    private String buildErrorResponse(String statusCode, String errorDesc)
    {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("errorCode", statusCode);
        builder.add("errorMessage", errorDesc);
        JsonObject object = builder.build();
        return object.toString();
    }

    /**
     * The caller owns the returned context and must close it, which every endpoint does through
     * try-with-resources.
     */
    private matrix.db.Context getContext( HttpServletRequest oReq ) throws Exception
    {
        matrix.db.Context oCtx = getAuthenticatedContext( oReq, true );

        // Sets context locale
        LifecycleServices.setContextLocaleFromRequest( oCtx, oReq );

        return oCtx;
    }

}
