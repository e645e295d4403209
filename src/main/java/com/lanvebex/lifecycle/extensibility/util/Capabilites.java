/*
 * Builds the capabilities response for a set of objects and one command. The command is parsed
 * first. Each object id is then routed to its operation providers, and the ids each provider
 * covers are recorded. For every distinct provider, the method gathers its capability list with
 * defaults and files it as primary or secondary. It adds expand, related-object and composee
 * details when the matching capability is present. When the request asks for it, the same objects
 * are also run through input validation on the per-request container, and the failures are added
 * to the response.
 */
package com.lanvebex.lifecycle.extensibility.util;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IObject;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.ObjectImpl;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.OperationTypeFromString;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ServiceLocator;
import com.lanvebex.lifecycle.extensibility.ValidationType;
import com.lanvebex.lifecycle.extensibility.ValueType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.services.AlwaysTrueMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.CachedAttributeService;
import com.lanvebex.lifecycle.services.DefaultAttributeService;
import com.lanvebex.lifecycle.services.IAttributeService;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IMQLExpressionValueReader;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.getCaps;
import com.lanvebex.rest.service.response.GetCapabilitesResponse;
import com.lanvebex.rest.service.response.ProviderCapabilites;
import com.lanvebex.rest.service.response.ProviderCapabilityWithDefault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class Capabilites {
    ILogger logger;
    SvcContainer svcContainer;
    public Capabilites() {
        svcContainer = Container.getInstance().clone();
        this.logger = new Logger();
    }

    public Capabilites(SvcContainer svc) {
        this.svcContainer = svc;
        this.logger = svc.resolve(ILogger.class, Logger::new);
    }

    /**
     * Returns status 201 for an unknown command and status 200 when no provider matches. Otherwise
     * it returns a populated response. A per-request container clone carries the caller's context,
     * so the Router and Validation built here see that context.
     */
    public GetCapabilitesResponse GetCapabilites(IContext context, getCaps data) throws CloneNotSupportedException {
        logger.Log("GetCapabilites");
        //check we have an operationtype
        OperationType op = OperationTypeFromString.parse(data.command);
        if(op == OperationType.Invalid) {
            return new GetCapabilitesResponse(201);
        }
        SvcContainer container = svcContainer.clone();
        container.registerInstance(IContext.class, context);
        // enableProto is a Boolean that may be null; only an explicit TRUE swaps in the
        // AlwaysTrueMQLExpressionValueReader, which the Router then uses to read its enabled flag.
        if(Boolean.TRUE.equals(data.enableProto)) {
            container.registerInstance(IMQLExpressionValueReader.class, new AlwaysTrueMQLExpressionValueReader());
        }
        Map<Object, Set<String>> providerObjectIds = new HashMap<>();
        var router = new Router(container);
        List<IObject> objectsToValidate = null;
        IAttributeService attributeService = null;
        // A null validateInput counts as false, and in that case objectsToValidate and
        // attributeService stay null and are never touched.
        var validate = data.validateInput != null && data.validateInput;
        if (validate) {
            objectsToValidate = new ArrayList<>();
            // Resolved from svcContainer rather than the per-request clone, with a cached wrapper
            // around DefaultAttributeService as the fallback.
            attributeService = svcContainer.resolve(IAttributeService.class, () -> new CachedAttributeService(new DefaultAttributeService(context.get())));
        }
        var providerNames = new HashSet<String>();
        var providers = new ArrayList<OperationProvider>();
        //find applicable providers
        for (var p : data.ids) {
            //validation:
            if (validate) {
                objectsToValidate.add(new ObjectImpl(p.id.toString(), p.type, attributeService));
            }
            //endvalidation.
            var foundProviders = router.getProviders(p.id, op);
            // Object ids are grouped under the getProvider() value, so one provider answering for
            // ids a and b ends with the set {a, b}.
            for (var f : foundProviders) {
                if(!providerObjectIds.containsKey(f.getProvider())) {
                    providerObjectIds.put(f.getProvider(), new HashSet<String>());
                }
                providerObjectIds.get(f.getProvider()).add(p.id.toString());
                var providerName = f.getProviderName();
                // Providers are de-duplicated by name and the first instance seen is kept. Its
                // getProvider() value is later used to look up the id set.
                if(!providerNames.contains(providerName)) {
                    providerNames.add(providerName);
                    providers.add(f);
                }
            }
        }
        logger.Log("GetCapabilites - found %d providers", providers.size());
        if(providers.isEmpty()) {
            return new GetCapabilitesResponse(200);
        }
        GetCapabilitesResponse response = new GetCapabilitesResponse();
        PCSLogger sw = new PCSLogger("getCapabilites");
        for (var providerInstance : providers) {
            logger.Log("GetCapabilites - processing provider: %s", providerInstance.getProviderName());
            // The ids collected for this provider are passed into the capability query and then
            // attached to the response entry.
            var objIds = providerObjectIds.get(providerInstance.getProvider());

            ArrayList<ProviderCapabilityWithDefault> capEntries = new ArrayList<>();
            var supportedCapabilities = getProviderCaps(context, op, sw, providerInstance, objIds, capEntries);

            ProviderCapabilites provider = new ProviderCapabilites(providerInstance.getProviderName(), capEntries);
            // isPrimary alone decides which list of the response the entry is added to.
            if(!providerInstance.isPrimary) {
                response.addSecondaryProvider(provider);
            }
            else {
                response.addProvider(provider);
            }
            provider.addObjectIds(objIds);

            //when we have a provider assigned for expand then ask for capabilities directly
            var hasExpand = supportedCapabilities.contains(CapabilityConstant.Expand);
            logger.Log("GetCapabilites - provider support expand: %b", hasExpand);
            if(hasExpand) {
                setProviderExpandCap(op, providerInstance, provider);
            }
            //when we have a provider assigned for related objects then record its id
            var hasRelatedObjects = supportedCapabilities.contains(CapabilityConstant.RelatedObjects);
            logger.Log("GetCapabilites - provider support related objects: %b", hasRelatedObjects);
            if(hasRelatedObjects) {
                setProviderRelatedObjCap(op, providerInstance, provider);
            }
            var hasComposee = supportedCapabilities.contains(CapabilityConstant.ManageComposees);
            logger.Log("GetCapabilites - provider support composee config: %b", hasComposee);
            if(hasComposee) {
                setProviderComposeeCfgCap(context, op, providerInstance, provider);
            }
            logger.Log("GetCapabilites - processing provider end");
        }
        // Validation runs on the per-request container, so any always-true expression reader
        // registered above also applies to its Router.
        if (validate) {

            var result = new Validation(container).ValidateData(context, op, ValidationType.Input, data.authoring, objectsToValidate);
            response.validationFailures.addAll(result.failures);

        }
        // The timer's total covers provider capability queries and validation; each provider's own
        // query is also timed as a sub-entry.
        sw.Stop();
        return response;
    }

    /**
     * Sets the composee fields only when the provider returns a ComposeeOptions id and the Loader
     * has a configuration registered for it; either missing piece is logged and the entry stays
     * unchanged.
     */
    private void setProviderComposeeCfgCap(IContext context, OperationType op, OperationProvider providerInstance, ProviderCapabilites provider) {
        var composeeId = providerInstance.getProviderId(op, ProviderConstants.ComposeeOptions);
        if(composeeId.isPresent()) {
            var composeeCfg = Loader.getInstance().getComposeeCfg(composeeId.get());
            if(composeeCfg.isPresent()) {
                provider.setComposeeConfigUUID(composeeId.get());
                provider.setComposeeExcludeTypes(composeeCfg.get().getAllExcludeComposeeTypes());
                provider.setComposeeIncludeOptions(composeeCfg.get().getIncludeOptions(context.get()));
            }
            else {
                logger.Log("Provider return IComposeeConfiguration UUID:%s but is not registered", composeeId.get());
            }
        }
        else {
            logger.Log("Provider return capability ManageComposees but does not return UUID to impl");
        }
    }

    /**
     * Sets the related-objects id only if the provider supplies one; nothing is logged when it is
     * absent.
     */
    private void setProviderRelatedObjCap(OperationType op, OperationProvider providerInstance, ProviderCapabilites provider) {
        var relatedObjId = providerInstance.getProviderId(op, ProviderConstants.RelatedObjects);
        if(relatedObjId.isPresent()) {
            provider.setRelatedObjectsUUID(relatedObjId.get());
        }
    }

    /**
     * The expand id is recorded only when the Loader can resolve it to a registered expand
     * provider; otherwise the entry is left without expand data.
     */
    private void setProviderExpandCap(OperationType op, OperationProvider providerInstance, ProviderCapabilites provider) {
        var expandId = providerInstance.getProviderId(op, ProviderConstants.Expand);
        if(expandId.isPresent()) {
            var expandProvider = Loader.getInstance().getExpandProvider(expandId.get());
            if(expandProvider.isPresent()) {
                provider.setExpandUUID(expandId.get());
                var options = expandProvider.get().getCustomOptions();
                // A null result from getCustomOptions is normalised to Optional.empty() so the
                // entry never holds null options.
                provider.setExpandOptions(options != null ? options : Optional.empty());
            }
        }
    }

    private Set<UUID> getProviderCaps(IContext context, OperationType op, PCSLogger sw, OperationProvider providerInstance, Set<String> objIds, List<ProviderCapabilityWithDefault> capEntries) {

        // Fallback defaults used when a provider declares no default of its own; currently only
        // IncludeStructrualObjects, as a Bool true.
        var defaults = new HashMap<java.util.UUID, DefaultValue>() {{
            put(CapabilityConstant.IncludeStructrualObjects, new DefaultValue(ValueType.Bool, true));
        }};

        //get capabilites
        var capabilites = Container.getInstance().clone().resolve(IServiceLocator.class, ServiceLocator::new);
        sw.StartSub(providerInstance.getProviderName());
        // The provider's array is copied into a HashSet, so duplicate UUIDs collapse, and the
        // order of capEntries follows the set, not the provider.
        var supportedCapabilities = new HashSet<>(Arrays.asList(providerInstance.getCapabilites(context.get(), op, objIds, capabilites)));
        sw.StopSub(providerInstance.getProviderName());
        // Expand implies IncludeStructrualObjects unless the provider also reports one fixed UUID.
        // For example, {Expand} becomes {Expand, IncludeStructrualObjects}, while {Expand, that
        // UUID} stays as it is.
        if (supportedCapabilities.contains(CapabilityConstant.Expand) && !supportedCapabilities.contains(UUID.fromString("2b317ee7-5693-4935-8d06-a2486a887a10"))) {
            //implicit
            supportedCapabilities.add(CapabilityConstant.IncludeStructrualObjects);
        }
        //got capabilites
        for (var cap : supportedCapabilities) {
            ProviderCapabilityWithDefault val = new ProviderCapabilityWithDefault();
            val.id = cap.toString();

            var capDefault = providerInstance.getCapabilityDefault(op, cap);
            // The provider's own default takes precedence; the local map is consulted only when
            // the provider returns none.
            if (!capDefault.isPresent() && defaults.containsKey(cap)) {
                capDefault = Optional.of(defaults.get(cap));
            }
            // Without any default, the entry carries only its id and haveDefault stays at its
            // initial value.
            if (capDefault.isPresent()) {
                val.haveDefault = true;
                val.value = capDefault.get().getValue();
                val.valueType = capDefault.get().getType();
            }
            capEntries.add(val);
        }
        // The caller reads this set to decide on expand, related-object and composee handling.
        return supportedCapabilities;
    }
}
