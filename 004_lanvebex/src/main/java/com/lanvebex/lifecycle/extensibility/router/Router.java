/*
 * Routes an object to the extension providers registered for its type: it reads the object's type
 * attributes through an attribute service, then asks the shared Loader for matching providers.
 * Construction fills a service container, resolves the context, logger, attribute service and
 * expression reader from it, and reads a global on/off flag once. The list-returning lookups give
 * an empty list when that flag is off or when a MatrixException or IllegalArgumentException is
 * thrown; the single-provider lookup ignores the flag and gives an empty Optional on those errors.
 */
package com.lanvebex.lifecycle.extensibility.router;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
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
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Router {

	SvcContainer                container;
	
	IContext					context;
	private ILogger             logger;

	IAttributeService           attributeService;
	IMQLExpressionValueReader   exprReader;
	
	boolean						enabled;
	
	public Router(Context context) {
		// Registers the wrapped context in a clone of the global container rather than in the
		// global container itself.
		this.container = Container.getInstance().clone();
		this.container.registerInstance(IContext.class, new DefaultContext(context));
		
		init();
	}
	
	public Router(SvcContainer container) {
		this.container = container;
		init();
	}
	
	private void init() {
			// Must be resolved first: the default factories for the attribute service and
			// expression reader below read this.context when they run.
			this.context = (IContext) container.resolve(IContext.class);
			
			// The logger comes from a fresh clone of the global container, not from the container
			// this router uses, and falls back to a new Logger.
			this.logger = Container.getInstance().clone().resolve(ILogger.class, Logger::new);
			
			this.logger.Log(String.format("ExtensibilityLoader: %s initializing", this.getClass().getName()));
			
			this.attributeService = container.resolve(IAttributeService.class, () -> new DefaultAttributeService(this.context.get()));
			this.exprReader = container.resolve(IMQLExpressionValueReader.class, () -> new DefaultMQLExpressionValueReader(this.context.get()));
			
			// Read once here, so this router instance does not see later changes to the flag.
			this.enabled = this.exprReader.getEnabled("LCExtensibilityEnabled");
			this.logger.Log("Router is %s", this.enabled ? "ENABLED" : "DISABLED");
	}

	public Optional<IOperationProvider> getProvider(EnoviaID id) {
		try {
			List<Pair<String,String>> attrs = getAttributes(id);
			
			String typeName = "";
			
			// The first non-empty value of either "type" or "ds6w:type" wins, in the order the
			// attributes come back: for [("ds6w:type","A"), ("type","B")] the type is "A". If
			// neither is present, the empty string is passed to the loader.
			for (Pair<String,String> attr : attrs) {
				if ( attr.first.equals("type") && StringUtil.isNullOrEmpty(typeName)) {
					typeName = attr.second;
				} else if ( attr.first.equals("ds6w:type") && StringUtil.isNullOrEmpty(typeName)) {
					typeName = attr.second;
				}
			}
			return Loader.getInstance().locateProvider(typeName);
			
		} catch (MatrixException | IllegalArgumentException e) {
			return Optional.empty();
		}
		
	}
	
	public List<OperationProvider> getProviders(EnoviaID id, OperationType operation) {
		return getProviders(id, operation, Optional.<UUID>empty());
	}
	
	public List<OperationProvider> getProviders(EnoviaID id, OperationType operation, Optional<UUID> delegatedEnv) {
		try {
			List<Pair<String,String>> attrs = getAttributes(id);
			
			String typeName = "";
			
			// Same type choice as getProvider; the enabled check happens in the typeName overload.
			for (Pair<String,String> attr : attrs) {
				if ( attr.first.equals("type") && StringUtil.isNullOrEmpty(typeName)) {
					typeName = attr.second;
				} else if ( attr.first.equals("ds6w:type") && StringUtil.isNullOrEmpty(typeName)) {
					typeName = attr.second;
				}
			}
			return getProviders(operation, typeName, delegatedEnv);
		} catch (MatrixException | IllegalArgumentException e) {
			return new ArrayList<OperationProvider>();
		}
	}
	
	public List<OperationProvider> getProviders(OperationType operation, String typeName) {
		return getProviders(operation, typeName, Optional.<UUID>empty());
	}
	
	public List<OperationProvider> getProviders(OperationType operation, String typeName, Optional<UUID> delegatedEnv) {
		// A disabled router reports no providers rather than failing.
		if ( !this.enabled ) {
			this.logger.Log("Router getProviders(), router is DISABLED");
			return new ArrayList<OperationProvider>(); 
		}
		
		try {
			return Loader.getInstance().getProviders(context, operation, typeName, delegatedEnv);
		} catch (MatrixException | IllegalArgumentException e) {
			return new ArrayList<OperationProvider>();
		}
	}

	public boolean hasProvider(EnoviaID id, OperationType operation, Optional<UUID> delegatedEnv) {
		// False when the router is disabled or the lookup threw, since both cases yield an empty
		// list.
		return !getProviders(id, operation,delegatedEnv).isEmpty();
	}

	
	private List<Pair<String,String>> getAttributes(EnoviaID id) throws MatrixException {
		// The CAD origin attribute is requested too, but the type selection in this class does not
		// read it.
		List<Pair<String,String>> attrs = attributeService.getAttributes(id.toString(), Arrays.asList("type", "ds6w:type", "attribute[XCADExtension.V_CADOrigin]"));
		
		return attrs;
	}
}
