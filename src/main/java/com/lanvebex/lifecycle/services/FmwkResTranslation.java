package com.lanvebex.lifecycle.services;

import matrix.db.Context;

// Bridging class to turn framework resource strings in user's locale which they can see in the UI
public class FmwkResTranslation implements IFmwkResTranslation {
    /**
     * Every lookup resolves against this context's session.
     */
    public FmwkResTranslation(Context in_context) {
        context = in_context;
    }

    @Override
    public String TranslateResource(String resourceString) {
        return NLSHelper.getNLSStringFrameworkS(resourceString, context);
    }

    private Context context;
}
