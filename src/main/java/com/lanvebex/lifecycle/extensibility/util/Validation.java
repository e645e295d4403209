/*
 * Runs the validators registered for an operation over a list of objects and merges their failures
 * into one result. Objects are grouped by their type. The first object of each type triggers a
 * Router query for providers with the Validation capability, and each provider's validator id is
 * resolved through the Loader. Validators are kept only if they handle the requested validation
 * type. Identical validator instances are merged so that each one runs once over every object
 * routed to it. Later objects of an already-seen type reuse that type's validator set without
 * another lookup.
 */
package com.lanvebex.lifecycle.extensibility.util;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.IObject;
import com.lanvebex.lifecycle.extensibility.IOperationValidation;
import com.lanvebex.lifecycle.extensibility.ObjectImpl;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ValidationOptions;
import com.lanvebex.lifecycle.extensibility.ValidationResult;
import com.lanvebex.lifecycle.extensibility.ValidationType;
import com.lanvebex.lifecycle.extensibility.loader.Loader;
import com.lanvebex.lifecycle.extensibility.router.Router;
import com.lanvebex.lifecycle.services.CachedAttributeService;
import com.lanvebex.lifecycle.services.DefaultAttributeService;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IAttributeService;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.SvcContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Validation {
    ILogger logger;
    SvcContainer svcContainer;
    public Validation() {
        svcContainer = Container.getInstance().clone();
        this.logger = new Logger();
    }

    public Validation(SvcContainer svc) {
        this.svcContainer = svc;
        this.logger = svc.resolve(ILogger.class, Logger::new);
    }

    /**
     * Wraps the raw Context in a DefaultContext and delegates to the IContext overload.
     */
    public ValidationResult ValidateInputIds(Context context, OperationType op, boolean isAuthoringMode, List<String> objectIds) throws CloneNotSupportedException {
        IContext localCtx = new DefaultContext(context);
        return ValidateInputIds(localCtx, op, isAuthoringMode, objectIds);
    }

    public ValidationResult ValidateInputIds(IContext context, OperationType op, boolean isAuthoringMode, List<String> objectIds) throws CloneNotSupportedException {
        // Objects are built from their id alone, with an attribute service shared by all of them.
        IAttributeService attributeService = svcContainer.resolve(IAttributeService.class,
                () -> new CachedAttributeService(new DefaultAttributeService(context.get())));
        List<IObject> objectsToValidate = new ArrayList<>();
        for(var id : objectIds) {
            objectsToValidate.add(new ObjectImpl(id, attributeService));
        }
        return ValidateData(context, op, ValidationType.Input, isAuthoringMode, objectsToValidate);
    }

    /**
     * Groups the objects that one validator instance must check. Equality is by reference to the
     * validator, so two wrappers around the same instance are equal. That lets the dedup map hand
     * back one canonical wrapper per validator.
     */
    class ValidationProvider {
        public IOperationValidation validator;
        public List<IObject> objects = new ArrayList<>();

        public ValidationProvider(IOperationValidation validator) {
            this.validator = validator;
        }
        @Override
        public boolean equals(Object o) {
            if (o instanceof ValidationProvider) {
                return this.validator == ((ValidationProvider) o).validator;
            }
            return false;
        }

        @Override
            public int hashCode() {
                // Equal wrappers hold the same validator reference, so they always produce the
                // same hash.
                return validator.hashCode();
            }
    }

    /**
     * Each call works on its own clone of svcContainer with the given context registered. The
     * Router built from it therefore uses that context and that container's expression reader.
     */
    public ValidationResult ValidateData(IContext context, OperationType op, ValidationType validationType, boolean isAuthoringMode, List<IObject> objectsToValidate) throws CloneNotSupportedException {
        this.logger.Log(String.format("ValidateInput - Op:%s, authored:%s, num objects:%d", op, isAuthoringMode, objectsToValidate.size()));
        ValidationResult result = new ValidationResult();

        SvcContainer container = svcContainer.clone();
        container.registerInstance(IContext.class, context);
        Router router = new Router(container);
        HashMap<String, HashSet<ValidationProvider>> objectToValidatorMap = new HashMap<>();
        HashMap<ValidationProvider, ValidationProvider> dedup = new HashMap<>();
        for (var object : objectsToValidate) {
            String enoviaType = object.getEnoviaType();
            // For a type already seen, the object is added to every canonical wrapper recorded for
            // that type. For example, when type T maps to {V}, a second T object joins V's list
            // with no Router call.
            if (objectToValidatorMap.containsKey(enoviaType)) {
                var validationProviders = objectToValidatorMap.get(enoviaType);
                for(var validationProvider : validationProviders) {
                    validationProvider.objects.add(object);
                }
                continue;
            }
            // The empty set goes in before the lookup, so a type with no usable validators is also
            // cached and its later objects are skipped.
            objectToValidatorMap.put(enoviaType, new HashSet<>());
            var providers = router.getProviders(op, enoviaType, Optional.of(CapabilityConstant.Validation));
            for (var provider : providers) {
                var validatorId = provider.getProviderId(op, ProviderConstants.Validate);
                if(!validatorId.isPresent()) {
                    logger.Log(String.format("Provider %s supports validation but does not supply validator id.", provider.getProviderName()));
                    continue;
                }

                var validator = Loader.getInstance().getValidator(validatorId.get());

                if(!validator.isPresent()) {
                    logger.Log(String.format("Provider %s supports validation but no validator is registered.", provider.getProviderName()));
                    continue;
                }
                // If the validator is not applicable to the validation type, continue
                if (!Arrays.stream(validator.get().types()).anyMatch(t -> t == validationType))
                    continue;
                ValidationProvider validationProvider = new ValidationProvider(validator.get());
                // dedup maps a wrapper to its canonical instance. When types T1 and T2 both route
                // to validator V, the objects of both land in one list, and V runs once over all
                // of them.
                if(!dedup.containsKey(validationProvider)) {
                    dedup.put(validationProvider, validationProvider);
                }
                dedup.get(validationProvider).objects.add(object);
                objectToValidatorMap.get(enoviaType).add(dedup.get(validationProvider));
            }
        }

        ValidationOptions options = new ValidationOptions();
        options.validationType = validationType;
        options.isAuthoringMode = isAuthoringMode;
        // With no validators, the loop below does nothing and the result reports success.
        if(dedup.isEmpty()) {
            logger.Log(String.format("ValidateInput - No validators found"));
        }

        var sw = new PCSLogger("Validate input");

        // All validators share one ValidationOptions instance, and each receives only the objects
        // routed to it.
        for (var validatorEntry : dedup.entrySet()) {
            var validator = validatorEntry.getValue();
            var impl = validator.validator.getClass().getName();
            sw.StartSub(impl);
            var providerResult = validator.validator.validate(context.get(), op, options, validator.objects);
            sw.StopSub(impl);
            result.failures.addAll(providerResult.failures);
            if(!result.failures.isEmpty()) {
                logger.Log(String.format("Validator %s returned %d failures", impl, result.failures.size()));
                // Logs up to ten object pids taken from all failures gathered so far, across
                // validators.
                var pids = result.failures.stream().map(failure -> failure.objects).flatMap(Collection::stream).limit(10).map(IObject::getPid).collect(Collectors.toList());
                logger.Log(String.format("10 first IDs:%s", String.join(",", pids)));
            }
        }
        sw.Stop();
        // Success means no validator reported any failure.
        result.success = result.failures.isEmpty();
        return result;
    }
}
