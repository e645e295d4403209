/*
 * Serves the POST endpoints under /expand. Each one parses the JSON body into a payload object,
 * opens an authenticated database context that carries the caller's locale, and runs an expand
 * through one backend: Index, Db, a loaded expand provider or ExpandService. Every caught failure
 * still returns HTTP 200, with a JSON body holding errorCode and errorMessage. Parse failures are
 * reported before any context is opened. The index and db expands also have public overloads for
 * callers that already hold a context; those callers own closing it.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.cv.query.exception.PartialAnswerException;
import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.lifecycle.expand.Db;
import com.lanvebex.lifecycle.expand.ExpandService;
import com.lanvebex.lifecycle.expand.Index;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.expand.ExpandDelegatedResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;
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
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.rest.service.lifecycle.payload.ExpandParam;
import com.lanvebex.rest.service.lifecycle.payload.delegatedExpand;
import com.lanvebex.rest.service.lifecycle.payload.federatedExpand;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/expand")
public class Expand extends RestService {
    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
    /**
     * Named after the runtime class, so a subclass logs under its own name rather than this one.
     */
    private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());


    /**
     * Runs an index expand of the given roots with the requested business-object and relationship
     * selects. The body is parsed first, so malformed input is answered with INPUT_PARSER_ERROR
     * without ever opening a context.
     */
    @POST
    @Path("/index")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response indexExpand(final @Context HttpServletRequest origRequest, final @Context HttpServletResponse origResponse,
                           String jsonParam) {
        _logger.entry(new Object[]{jsonParam});
        ExpandParam expandParam;
        try {
            expandParam = JSONPathParser.parse(jsonParam, ExpandParam.class);
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
        // Try-with-resources closes the context on every path, including the catch clauses below,
        // which run only after the close.
        try (matrix.db.Context context = this.getContext(origRequest)) {
            var result = new Index(context).expand(getEnoviaIDs(expandParam.roots),
                    expandParam.select_bo,
                    expandParam.select_rel);
            // Results under 100000 characters are printed whole; a 250000-character result prints
            // only its length, and a null result prints a note.
            if(result!=null && result.length()<100000){
                System.out.println("@Path(/index) result:\n" + result);
            } else if(result!=null){
                System.out.println("@Path(/index) result.length: " + result.length());
            } else {
                System.out.println("@Path(/index) result is null");
            }
            return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
        }catch (PartialAnswerException ex) {
            _logger.catching(ex);
            return  Response.ok(ex.getPartialAnswer(),
                    MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Parses and delegates. Unlike the endpoint, a parse exception propagates to the caller
     * instead of becoming error JSON.
     */
    public String indexExpand(final matrix.db.Context context,
                              String jsonParam) throws Exception {
        ExpandParam expandParam = JSONPathParser.parse(jsonParam, ExpandParam.class);
        return indexExpand(context,expandParam);
    }

    /**
     * Static because it needs no instance state; the caller supplies the context and is
     * responsible for closing it.
     */
    public static String indexExpand(final matrix.db.Context context,
                                     ExpandParam expandParam) throws Exception {
        return new Index(context).expand(getEnoviaIDs(expandParam.roots),
                expandParam.select_bo,
                expandParam.select_rel);
    }

    /**
     * Runs a Db expand, but only when every root is a kind of one of three flow-related types.
     * Otherwise it answers with a fixed status object instead of an error code.
     */
    @POST
    @Path("/db")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response dbExpand(final @Context HttpServletRequest origRequest, final @Context HttpServletResponse origResponse,
                               String jsonParam) {
        _logger.entry(new Object[]{jsonParam});
        System.out.println("@Path(/db) " + jsonParam);
        ExpandParam expandParam;
        try {
            expandParam = JSONPathParser.parse(jsonParam, ExpandParam.class);
        } catch (Exception ex) {
            _logger.catching(ex);
            System.out.println("@Path(/db) exception:\n" + ex.getMessage());
            ex.printStackTrace();
            return  Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
        // Each root's type is checked through a DomainObject built from the raw id string, while
        // Db later receives the parsed EnoviaID form of the same strings.
        try (matrix.db.Context context = this.getContext(origRequest)) {
            // Becomes true at the first root that matches none of the three types, and the loop
            // stops there. With roots [A, B], where A is a logical reference and B is something
            // else, A passes, B sets the flag, and the status object is returned. An empty roots
            // array skips the loop and proceeds with an empty list.
            boolean notFlowRef = false;
            for (var id : expandParam.roots) {
                var domobj = new DomainObject(id);
                // The three isKindOf checks run in order and short-circuit, so a root that matches
                // the first type costs one lookup.
                var isFlowRef = domobj.isKindOf(context, "RFLVPMLogicalReference")
                    || domobj.isKindOf(context, "RFLPLMFunctionalReference")
                    || domobj.isKindOf(context, "RFLPLMFlowReference") ? true : false;
                if(!isFlowRef) {
                    notFlowRef = true;
                }
                if (notFlowRef) {
                    break;
                }
            }
            if (notFlowRef) {
                return Response.ok("{\"status\":\"not_spported_query\"}", MediaType.APPLICATION_JSON_TYPE).build();
            }
            // The 3DSpace URL is resolved from the live context and handed to Db as its base path.
            String basePath = CAAWebServicesUtil.get3DSpaceURL(context);
            var result= new Db(context,basePath).expand(getEnoviaIDs(expandParam.roots),
                    expandParam.select_bo,
                    expandParam.select_rel);
            if(result!=null && result.length()<100000){
                System.out.println("@Path(/db) result:\n" + result);
            } else if(result!=null){
                System.out.println("@Path(/db) result.length: " + result.length());
            } else {
                System.out.println("@Path(/db) result is null");
            }
            return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception ex) {
            _logger.catching(ex);
            System.out.println("@Path(/db) exception:\n" + ex.getMessage());
            ex.printStackTrace();
            return  Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Parses and delegates with a caller-supplied base path; parse exceptions propagate.
     */
    public String dbExpand(final matrix.db.Context context,
                              String jsonParam, String basePath) throws Exception {
        ExpandParam expandParam = JSONPathParser.parse(jsonParam, ExpandParam.class);
        return dbExpand(context,expandParam,basePath);
    }

    /**
     * Goes straight to Db without the root-type check the endpoint performs, so callers get the
     * expand for any root type.
     */
    public static String dbExpand(final matrix.db.Context context,
                                  ExpandParam expandParam, String basePath) throws Exception {
        return new Db(context, basePath).expand(getEnoviaIDs(expandParam.roots),
                expandParam.select_bo,
                expandParam.select_rel);
    }

    /**
     * Expands ids through a provider chosen by UUID. When no provider is registered for that UUID,
     * it returns the plain text "no expand impls" under a JSON media type.
     */
    @POST
    @Path("/delegated")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response ExpandDelegatedSvc(final @Context HttpServletRequest origRequest, final @Context HttpServletResponse origResponse,
                               String jsonParam) {
        _logger.entry(new Object[]{jsonParam});
        delegatedExpand nlsp;
        try {
            nlsp = JSONPathParser.parse(jsonParam, delegatedExpand.class);
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
        try (matrix.db.Context context = this.getContext(origRequest)) {
            var result = ExpandDelegated(context,nlsp);
            if(result.expandProviderMissing){
                return Response.ok("no expand impls", MediaType.APPLICATION_JSON_TYPE).build();
            }
            return Response.ok(ExpandResponse.fromResult(result.nodes), MediaType.APPLICATION_JSON_TYPE).build();
        } catch (MissingRootException ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("EXPAND_RESULT_MISSING_ROOT", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Fills an ExpandDelegatedResult that records the requested provider UUID. If the loader has
     * no provider for it, only the missing flag is set and no expand runs.
     */
    public ExpandDelegatedResult ExpandDelegated(final matrix.db.Context context,
                                                 delegatedExpand input) {
        ExpandDelegatedResult result = new ExpandDelegatedResult();
        result.expandProviderUUID = input.expandUUID;

        // UUID.fromString throws IllegalArgumentException on a malformed string, which the
        // endpoint reports as GENERIC_ERROR.
        var expandProvider = Loader.getInstance().getExpandProvider(UUID.fromString(input.expandUUID));
        if (!expandProvider.isPresent()) {
            result.expandProviderMissing = true;
            return result;
        }

        // Passed to the provider together with default ExpandOptions and a null argument.
        ArrayList messages = new ArrayList<>();
        ExpandOptions options = new ExpandOptions();
        // The ids array becomes a list in the same order before it is handed to the provider.
        var expandResult = expandProvider.get().expand(context,
                Arrays.stream(input.ids).collect(Collectors.toList()),
                options,
                null,
                messages);
        var nodes = expandResult.nodes;
        // A null node list from the provider leaves result.nodes at whatever value
        // ExpandDelegatedResult starts with.
        if (nodes != null) {
            result.nodes = nodes;
        }
        return result;
    }

    /**
     * Runs a federated expand through ExpandService and times response serialization with
     * PCSLogger. Stop is called on both the success and failure branches, but not when an
     * exception is thrown.
     */
    @POST
    @Path("/federated")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response ExpandFederatedSvc(final @Context HttpServletRequest origRequest, final @Context HttpServletResponse origResponse,
                                       String jsonParam) {
        PCSLogger pcsLogger = new PCSLogger("ExpandFederatedSvc");
        _logger.entry(new Object[]{jsonParam});
        federatedExpand nlsp;
        try {
            nlsp = JSONPathParser.parse(jsonParam, federatedExpand.class);
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("INPUT_PARSER_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
        try (matrix.db.Context context = this.getContext(origRequest)) {
            ExpandService expandService;
            // Boolean.TRUE.equals treats a missing (null) enableProto as false, so the
            // plain-context path is the default.
            if (Boolean.TRUE.equals(nlsp.enableProto)) {
                // The proto path builds the service from a container that registers a
                // DefaultContext wrapping the database context and an
                // AlwaysTrueMQLExpressionValueReader, under their interface types.
                SvcContainer container = new SvcContainer();
                DefaultContext wrappedContext = new DefaultContext(context);
                container.registerInstance(IContext.class, wrappedContext);
                container.registerInstance(IMQLExpressionValueReader.class, new AlwaysTrueMQLExpressionValueReader());

                expandService = new ExpandService(container);
            } else {
                expandService = new ExpandService(context);
            }
            ExpandFederatedResult result = expandService.expandFederated(nlsp);
            // On success, the nodes are serialized through ExpandResponse, just as on the
            // delegated path.
            if(result.success) {
                pcsLogger.StartSub("ExpandResponse.fromResult");
                String retValue = ExpandResponse.fromResult(result.nodes);
                pcsLogger.StopSub("ExpandResponse.fromResult");
                pcsLogger.Stop();
                return Response.ok(retValue, MediaType.APPLICATION_JSON_TYPE).build();
            } else {
                pcsLogger.Stop();
                // A null or empty error message is replaced by the localized text for
                // expand.error.generic, resolved through the context whose locale getContext set
                // from the request.
                if (StringUtil.isNullOrEmpty(result.errorMessage)) {
                    return  Response.ok(buildErrorResponse(result.errorcode, NLSHelper.getNLSStringS("expand.error.generic", context)),
                            MediaType.APPLICATION_JSON_TYPE).build();
                } else {
                    return  Response.ok(buildErrorResponse(result.errorcode, result.errorMessage),
                            MediaType.APPLICATION_JSON_TYPE).build();
                }
            }
        } catch (MissingRootException ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("EXPAND_RESULT_MISSING_ROOT", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        } catch (Exception ex) {
            _logger.catching(ex);
            return  Response.ok(buildErrorResponse("GENERIC_ERROR", getExceptionError(ex)),
                    MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    /**
     * Same JSON shape as the string-code variant, but errorCode is written as a number and
     * errorMessage as an empty string.
     */
    private Object buildErrorResponse(int errorCode) {
        return buildErrorResponse(errorCode, "");
    }

    /**
     * Returned as Object holding the serialized JSON string, so Response.ok sends it as the entity
     * text.
     */
    private Object buildErrorResponse(int errorCode, String errorMessage) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("errorCode", errorCode);
        builder.add("errorMessage", errorMessage);
        return builder.build().toString();
    }

    /**
     * Parses each root string into an EnoviaID, keeping input order. A null array throws
     * NullPointerException at the loop, which the endpoints report as GENERIC_ERROR.
     */
    private static List<EnoviaID> getEnoviaIDs(String[] rootsId) {
        List<EnoviaID> result = new ArrayList<>();
        for(String id : rootsId) {
            result.add(EnoviaID.parse(id));
        }
        return result;
    }

    /**
     * Tries the localized message, then the plain message, then toString, which is never null. For
     * example, a NullPointerException with no message ends up as its class name.
     */
    private String getExceptionError(Exception exception) {
        String errorMessage = exception.getLocalizedMessage();
        if (errorMessage == null)
            errorMessage = exception.getMessage();
        if (errorMessage == null)
            errorMessage = exception.toString();

        return errorMessage;
    }
    /**
     * Builds the {"errorCode","errorMessage"} object used by every error response of the endpoints
     * above. It is serialized to a string right away.
     */
    private String buildErrorResponse(String errorCode, String errorMessage) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("errorCode", errorCode);
        builder.add("errorMessage", errorMessage);
        return builder.build().toString();
    }

    /**
     * Sets the locale from the request right after authentication, so NLS lookups and the expand
     * backends all work in the caller's language.
     */
    private matrix.db.Context getContext(HttpServletRequest request) throws Exception {
        matrix.db.Context ctx = this.getAuthenticatedContext(request, true);
        LifecycleServices.setContextLocaleFromRequest(ctx, request);
        return ctx;
    }

}
