/*
 * Turns a payload of states and types into localized labels by building resource keys and looking
 * each one up through the translator. A state key needs a policy name, taken from the payload or
 * found by the policy locator from a physical id or a type. The three constructors differ only in
 * where the locator and translator come from.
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

	public TranslationService(Context c) {
		policyLocator = new PolicyLocator(c);
		translator = new FmwkResTranslation(c);
	}

	public TranslationService(IPolicyLocator policyLocator, IFmwkResTranslation translator) {
		this.policyLocator = policyLocator;
		this.translator = translator;
	}

	public TranslationService(SvcContainer s) {
		var context = s.resolve(Context.class);
		// The lambdas build defaults on the resolved Context and are handed to resolve as
		// factories.
		policyLocator = s.resolve(IPolicyLocator.class, () -> {
			return new PolicyLocator(context);
		});

		translator = s.resolve(IFmwkResTranslation.class, () -> {
			return new FmwkResTranslation(context);
		});
	}

	public Translated translate(i18n x) {
		Translated out = new Translated();
		if (x.states != null) {
			List<String> outStates = new ArrayList<>();
			for (i18nState state : x.states) {
				// get policy for this state
				String policyName = this.getPolicy(state);
				// Spaces in the policy become underscores, so policy "Engineering Change" with
				// state "Review" gives "emxFramework.State.Engineering_Change.Review". An empty
				// policy yields "emxFramework.State..Review".
				String translationKey = "emxFramework.State." + policyName.replace(" ", "_") + "." + state.state;
				outStates.add(translator.TranslateResource(translationKey));
			}
			// The output keeps the input's order and length, one label per state.
			out.states = outStates.stream().toArray(String[]::new);
		}
		if (x.types != null) {
			List<String> outTypes = new ArrayList<>();
			for (String type : x.types) {
				String translationKey = "emxFramework.Type." + type;
				outTypes.add(translator.TranslateResource(translationKey));
			}
			out.types = outTypes.stream().toArray(String[]::new);
		}

		return out;
	}

	/**
	 * Tries a non-empty policy first, then any non-null physicalid (even an empty one), then a
	 * non-empty type, and otherwise returns "".
	 */
	private String getPolicy(i18nState state) {
		// if we have the policy
		if (state.policy != null && !state.policy.isEmpty()) {
			return state.policy;
		}

		// if we have a physicalid
		else if (state.physicalid != null) {
			return policyLocator.fromID(state.physicalid);
		}

		// if we have a type
		else if (state.type != null && !state.type.isEmpty()) {
			return policyLocator.fromType(state.type);
		}
		return "";
	}
}
