/*
 * Chooses duplicate capabilities for XCADNonPSBaseRepReference objects from the options the
 * matching duplicate service reports for the selection. getCapabilites wraps each selected id in a
 * pidAndTypeArray and passes the array to the static getOpts. It then adds one capability for each
 * option found. Only Duplicate is declared, and getProviderId routes the Expand provider id to
 * XCADNonPSBaseRepReferenceFactory.
 */
package com.lanvebex.lifecycle.extensibility.OperationProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.XCADNonPSBaseRepReferenceFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider2;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.rest.service.lifecycle.payload.pidAndTypeArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public class XCADNonPSBaseRepReference implements IOperationProvider2 {
    @Override
    public OperationType[] OperationType() {
        return new OperationType[]{OperationType.Duplicate};
    }

    @Override
    public String[] ObjectType() {
        return new String[]{"XCADNonPSBaseRepReference"};
    }

    @Override
    public UUID[] getCapabilites(Context context, OperationType operationType, Set<String> params, IServiceLocator IF) {
        // Declared outside the try so the return after the catch can use it; if getOpts throws, it
        // is still empty.
        List<UUID> ret = new ArrayList<>();
        pidAndTypeArray[] pids = params.stream().map(pid->{
            pidAndTypeArray pida = new pidAndTypeArray();
            pida.id = EnoviaID.parse(pid);
            // The type is left null, so getOpts receives only the parsed ids.
            pida.type = null;
            return pida;
        }).toArray(pidAndTypeArray[]::new);

        try {
            Set<LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default.opt> opts = LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default.getOpts(new BOServices(context), pids);

            // Unlike Drawing, AddPrefix here depends on the prefix option, and the order is
            // Expand, AddPrefix, then the literal UUID. For example, options advanced and relObjs
            // give Expand followed by that UUID.
            if (opts.contains(LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default.opt.advanced)) ret.add(CapabilityConstant.Expand);
            if (opts.contains(LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default.opt.prefix)) ret.add(CapabilityConstant.AddPrefix);
            if (opts.contains(LifecycleServices_Duplicate_XCADNonPSBaseRepReference_default.opt.relObjs)) ret.add(UUID.fromString("216bc0d1-0cc9-412d-a9a3-6e7c2a323f8c"));

            return ret.stream().toArray(UUID[]::new);

        }catch (Exception e) {e.printStackTrace();}

        // Reached only after an exception, and then always returns an empty array.
        return ret.stream().toArray(UUID[]::new);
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
        // Any id other than ProviderConstants.Expand yields an empty Optional.
        if (uuid.equals(ProviderConstants.Expand)) return Optional.of(XCADNonPSBaseRepReferenceFactory.id);

        return Optional.empty();
    }
}
