/*
 * Turns state, type and policy names into display strings by building framework resource keys and
 * passing each to a translator. A state's policy comes from the payload or is looked up through a
 * policy locator. Three constructors decide where the locator and translator come from: built from
 * a context, passed in directly, or resolved from a service container with context-based
 * fallbacks.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.i18n;
import com.lanvebex.rest.service.lifecycle.payload.i18nState;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class TranslationService {

    private IPolicyLocator policyLocator;
    private IFmwkResTranslation translator;

    public TranslationService(Context ctx) {
        this.policyLocator = new PolicyLocator(ctx);
        this.translator = new FmwkResTranslation(ctx);
    }

    public TranslationService(IPolicyLocator locator, IFmwkResTranslation translator) {
        this.policyLocator = locator;
        this.translator = translator;
    }

    public TranslationService(SvcContainer svc) {
        Context ctx = svc.resolve(Context.class);
        // The container's registrations win, and the PolicyLocator or FmwkResTranslation built
        // from the resolved context is only a fallback.
        this.policyLocator = svc.resolve(IPolicyLocator.class, ()-> new PolicyLocator(ctx));
        this.translator = svc.resolve(IFmwkResTranslation.class, ()-> new FmwkResTranslation(ctx));
    }

    public Translated translate(i18n container) {
        Translated result = new Translated();
        // A null section leaves the matching Translated array null, which toJson writes as an
        // empty array. Output order follows input order.
        if (container.states != null) {
            List<String> list = new ArrayList<>();
            for(i18nState state : container.states) {
                String policy = getPolicy(state);
                // Spaces in the policy become underscores, but the state is used as it stands.
                // Policy "Design Part" and state "In Work" give "emxFramework.State.Design_Part.In
                // Work".
                String key = "emxFramework.State." + policy.replace(" ", "_") + "." + state.state;
                String resource = this.translator.TranslateResource(key);
                list.add(resource);
            }
            result.states = list.stream().toArray(String[]::new);
        }
        if (container.types != null) {
            List<String> list = new ArrayList<>();
            for (String type : container.types) {
                list.add(this.translator.TranslateResource("emxFramework.Type." + type));
            }
            result.types = list.stream().toArray(String[]::new);
        }
        if (container.policies != null) {
            List<String> list = new ArrayList<>();
            for (String type : container.policies) {
                list.add(this.translator.TranslateResource("emxFramework.Policy." + type));
            }
            result.policies = list.stream().toArray(String[]::new);
        }
        return result;
    }

    /**
     * Order of precedence: a non-empty policy, then a lookup by physical id, then a lookup by
     * type, else an empty string. The empty string gives a key like "emxFramework.State..Review".
     * The physical id is only null-checked, so an empty id still goes to fromID.
     */
    private String getPolicy(i18nState state) {
        if(state.policy != null && !state.policy.isEmpty()) {
            return state.policy;
        }
        if(state.physicalid != null) {
            return this.policyLocator.fromID(state.physicalid);
        }
        if(state.type != null && !state.type.isEmpty()) {
            return this.policyLocator.fromType(state.type);
        }
        return "";
    }

}
