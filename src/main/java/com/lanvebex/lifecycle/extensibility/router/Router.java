/*
 * Resolves which operation providers apply to an object, either from the object's id or from a
 * known type name. Construction pulls a context, an attribute service and an MQL expression reader
 * from a service container. It then reads the "LCExtensibilityEnabled" flag once and keeps it.
 * Id-based lookups first read the object's "type" and "ds6w:type" attributes to find its type,
 * then ask the Loader singleton. When the flag is off, getProviders narrows the Loader's answer to
 * providers reporting one fixed capability UUID, plus the non-primary providers.
 */
package com.lanvebex.lifecycle.extensibility.router;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.loader.OperationProvider;
import com.lanvebex.lifecycle.services.DefaultAttributeService;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.DefaultMQLExpressionValueReader;
import com.lanvebex.lifecycle.services.IAttributeService;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IMQLExpressionValueReader;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Router {
    SvcContainer container;
    IContext context;
    private ILogger logger;
    IAttributeService attributeService;
    IMQLExpressionValueReader exprReader;
    /**
     * Set once from the expression reader in init(); after that only enable(boolean) changes it,
     * and getProviders reads it on every call.
     */
    boolean enabled;

    public Router(Context context) {
    	// The DefaultContext wrapping the raw Context is registered on the clone, and init() then
    	// resolves IContext from that same container.
    	this.container = Container.getInstance().clone();
        this.container.registerInstance(IContext.class, new DefaultContext(context));
        init();
    }

    public Router(SvcContainer svc) {
        this.container = svc;
        init();
    }

    private void init() {
        this.context = container.resolve(IContext.class);
        // The logger is resolved from a clone of the global Container, not from the container this
        // Router was given.
        this.logger = Container.getInstance().clone().resolve(ILogger.class, Logger::new);
        this.logger.Log(String.format("ExtensibilityLoader: %s initializing", this.getClass().getName()));
        // The context must already be resolved here because the fallback factories on this line
        // and the next call context.get() when they run.
        this.attributeService = container.resolve(IAttributeService.class, () -> new DefaultAttributeService(context.get()));
        this.exprReader = this.container.resolve(IMQLExpressionValueReader.class, () -> new DefaultMQLExpressionValueReader(this.context.get()));
        // Read last because it depends on exprReader, which may be the fallback
        // DefaultMQLExpressionValueReader built from the context.
        this.enabled = exprReader.getEnabled("LCExtensibilityEnabled");
        this.logger.Log("Router is %s", enabled ? "ENABLED" : "DISABLED");
    }


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a single provider located by type alone, without operation type or capability
     * filtering. A MatrixException or IllegalArgumentException from the attribute read or from
     * locateProvider gives Optional.empty().
     */
    public Optional<OperationProvider> getProvider(EnoviaID id) {
        try {
            var attributes = getAttributes(id);
            var type = "";
            for (var pair : attributes) {
                // A match is taken only while type is still null or empty, so the first non-empty
                // value among "type" and "ds6w:type" wins, in list order. For example,
                // [("type",""),("ds6w:type","X")] gives "X". If neither attribute is present, ""
                // is passed on.
                if (pair.first.equals("type") && StringUtil.isNullOrEmpty(type)) {
                    type = pair.second;
                }
                else if (pair.first.equals("ds6w:type") && StringUtil.isNullOrEmpty(type)) {
                    type = pair.second;
                }
            }
            return Loader.getInstance().locateProvider(type);
        }
        catch (MatrixException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }
    public List<OperationProvider> getProviders(EnoviaID id, OperationType opType) {
        return getProviders(id, opType, Optional.empty());
    }

    public List<OperationProvider> getProviders(EnoviaID id, OperationType opType, Optional<java.util.UUID> capId) {
        try {
            var attributes = getAttributes(id);
            var type = "";
            for (var pair : attributes) {
                if (pair.first.equals("type") && StringUtil.isNullOrEmpty(type)) {
                    type = pair.second;
                }
                else if (pair.first.equals("ds6w:type") && StringUtil.isNullOrEmpty(type)) {
                    type = pair.second;
                }
            }
            // The object's own id is the only name in the set, so the Loader can match providers
            // on this specific object as well as on its type.
            var names = new HashSet<String>();
            names.add(id.toString());
            return getProviders(opType, type, capId, Optional.of(names));
        }
        catch (MatrixException | IllegalArgumentException e) {
            // Attribute or lookup failures are swallowed here without logging, so callers such as
            // hasProvider see "no providers".
            return new ArrayList<>();
        }
    }

    public List<OperationProvider> getProviders(OperationType opType, String enoviaType) {
        return getProviders(opType, enoviaType, Optional.empty(), Optional.empty());
    }

    public List<OperationProvider> getProviders(OperationType opType, String enoviaType, Optional<java.util.UUID> capId) {
        return getProviders(opType, enoviaType, capId, Optional.empty());
    }

    public List<OperationProvider> getProviders(OperationType opType, String enoviaType, Optional<java.util.UUID> capId, Optional<Set<String>> objectNames) {
        // Disabled path: from the full Loader result, keep providers whose capabilities for this
        // operation, queried with no objects and a null locator, include one fixed UUID.
        if(!enabled) {
            logger.Log("Router getProviders(), router is DISABLED");
            try {
                var found = Loader.getInstance().getProviders(context, opType, enoviaType, capId, objectNames);
                var ret = found.stream().filter( it -> {
                    var caps = it.getCapabilites(context.get(), opType, new HashSet<>(), null);
                    return Arrays.stream(caps).filter( uuid -> uuid.toString().equals("551d7bbe-b8d3-44b5-b0ea-5941f207e144")).count() > 0;
                });
                var collected = ret.collect(java.util.stream.Collectors.toList());
                // Non-primary providers are appended only when at least one provider passed the
                // filter. For example, found=[A primary with the UUID, B non-primary] gives [A,
                // B], but found=[B non-primary without it] gives [].
                if(!collected.isEmpty()) {
                    collected.addAll(found.stream().filter( it -> !it.isPrimary).collect(java.util.stream.Collectors.toList()));
                }
                return collected;
            } catch (MatrixException e) {
                logger.catching(e);
            }
        }

        try {
            return Loader.getInstance().getProviders(context, opType, enoviaType, capId, objectNames);
        }
        catch (MatrixException | IllegalArgumentException e) {
            logger.catching(e);
            return new ArrayList<>();
        }
    }

    /**
     * True only when the id-based lookup returns at least one provider; any swallowed exception
     * counts as false.
     */
    public boolean hasProvider(EnoviaID id, OperationType opType, Optional<java.util.UUID> capId) {
        return !getProviders(id, opType, capId).isEmpty();
    }

    private List<Pair<String, String>> getAttributes(EnoviaID id) throws MatrixException {
        // All three attributes are requested in one call; the type loops above only examine the
        // "type" and "ds6w:type" pairs.
        return attributeService.getAttributes(id.toString(), Arrays.asList("type", "ds6w:type", "attribute[XCADExtension.V_CADOrigin]"));
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }
}
