/*
 * Decides which duplicate, branch, compare and merge capabilities to offer for Drawing objects,
 * based on what the selected objects allow. getCapabilites parses each selected id and asks the
 * Drawing duplicate service for the options those objects support. It then turns each option into
 * a capability id. When the Expand capability is later resolved, getProviderId routes
 * ProviderConstants.Expand to DrawingFactory. The only state kept between calls is the logger.
 */
package com.lanvebex.lifecycle.extensibility.OperationProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.DrawingFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider2;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_Drawing_default;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Drawing implements IOperationProvider2 {
    /**
     * Used only inside getCapabilites to record a caught exception, after which that method
     * returns an empty array instead of throwing.
     */
    ILogger logger = new Logger();

    public OperationType[] OperationType() {
        return new OperationType[]{OperationType.Duplicate, OperationType.Branch, OperationType.Compare, OperationType.Merge};
    }

    public String[] ObjectType() {
        return new String[]{"Drawing"};
    }

    public UUID[] getCapabilites(Context context, OperationType operationType, Set<String> params, IServiceLocator IF  ) {

        // A new service is built on every call and bound to that call's context, so nothing is
        // cached between calls.
        LifecycleServices_Duplicate_Drawing_default dup = new LifecycleServices_Duplicate_Drawing_default(context, new NLSHelper());

        // Each string in params is parsed before the try block starts, so a parse failure is not
        // handled by the catch below.
        List<EnoviaID> _pids = params.stream().map(pid -> EnoviaID.parse(pid)).collect(Collectors.toList());

        try {
            List<UUID> ret = new ArrayList<>();
            // AddPrefix comes first and is offered whenever the option lookup succeeds, whatever
            // options it returns.
            ret.add(CapabilityConstant.AddPrefix);

            // Each option returned adds one capability, in the order checked. For example, options
            // advanced and related give AddPrefix, Expand, then the literal UUID from the related
            // check.
            List<LifecycleServices_Duplicate_Drawing_default.opts> options = dup.getOptions(new BOServices(context), _pids);
            if (options.contains(LifecycleServices_Duplicate_Drawing_default.opts.v5Drw))  ret.add(UUID.fromString("2b317ee7-5693-4935-8d06-a2486a887a10"));
            if (options.contains(LifecycleServices_Duplicate_Drawing_default.opts.advanced)) ret.add(CapabilityConstant.Expand);
            if (options.contains(LifecycleServices_Duplicate_Drawing_default.opts.related)) ret.add(UUID.fromString("216bc0d1-0cc9-412d-a9a3-6e7c2a323f8c"));

            // An empty selection reaches getOptions as an empty list, and Expand is still added
            // here after the option checks.
            if (params.isEmpty()) ret.add(CapabilityConstant.Expand); //expand is default if nothing is selected

           return ret.stream().toArray(UUID[]::new);
        } catch (Exception e) {
            // On any exception from the lookup the caller gets an empty array, so even AddPrefix
            // is not offered.
            logger.catching(e);
            return new UUID[]{};
        }
    }

    @Override
    public Optional<DefaultValue> getCapabilityDefault(OperationType type, UUID capability) {

        return Optional.empty();
    }

    @Override
    public boolean stopPropagation(OperationType operationType) {
        return false;
    }

    @Override
    public Optional<UUID> getProviderId(OperationType operationType, UUID uuid) {
        // Only the Expand provider id is routed, to DrawingFactory; any other id yields an empty
        // Optional.
        if (uuid.equals(ProviderConstants.Expand)) return Optional.of(DrawingFactory.id);
        return Optional.empty();
    }
}
