/*
 * Holds a database context and a localization service for subclasses and builds the JSON option
 * descriptors they return when asked for duplicate options. Every Create*Option helper ends in
 * CreateOption, which looks up the display label through the localization service, so one of the
 * two constructors must have set that service before any helper runs. The container constructor
 * falls back to a DefaultNLSService built on the resolved context when the container has no
 * INLSService registered.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateAdapter;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.INLSService;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * LifecycleServices Base impl duplicate
 *
 */
public abstract class LifecycleServices_Duplicate_Base extends ENOLifecycleDuplicateAdapter {

    protected Context _context;
    protected INLSService _NlsService;

    public LifecycleServices_Duplicate_Base(Context context, INLSService NlsService)  {
        this._context = context;
        this._NlsService = NlsService;
    }

    public LifecycleServices_Duplicate_Base(SvcContainer container) {
        this._context = (Context)container.resolve(Context.class);
        // The fallback service is built from _context, so the context has to be resolved on the
        // line above first; when a service is registered it is resolved twice, once for the null
        // test and once for the cast.
        this._NlsService = container.resolve(INLSService.class ) != null ? (INLSService)container.resolve(INLSService.class ) : new DefaultNLSService(_context);
    }

    /**
     * Builds an object with the four fields key, nlsKey, type and value, where nlsKey holds the
     * text returned by the localization service rather than the key passed in; for example,
     * CreatePrefixOption yields key "prefix", type "text" and an empty string value.
     */
    protected JSONObject CreateOption(String key,String nlsKey, String type, Object value) throws MatrixException{
        JSONObject option1 = new JSONObject();
        option1.put("key", key);
        option1.put("nlsKey", _NlsService.get(nlsKey));
        option1.put("type", type);
        option1.put("value", value);
        return option1;
    }

    protected JSONObject CreatePrefixOption() throws MatrixException {
        return CreateOption("prefix","duplicate.options.prefix","text","");
    }

    protected JSONObject CreateWholeStructureOption() throws MatrixException{
        return CreateOption("wholeStructure","duplicate.options.wholeStructure","checkbox",true);
    }

    /**
     * Uses the caller's label key but keeps the checkbox checked by default.
     */
    protected JSONObject CreateWholeStructureOption(String nlsBag) throws MatrixException{
        return CreateWholeStructureOption(nlsBag, true);
    }

    protected JSONObject CreateWholeStructureOption(String nlsBag, boolean defaultValue) throws MatrixException{
        return CreateOption("wholeStructure",nlsBag,"checkbox",defaultValue);
    }

    /**
     * Same descriptor as the default whole-structure option, with an extra "availability" field
     * set to false.
     */
    protected JSONObject CreateForcedWholeStructureOption() throws MatrixException{
        JSONObject wsOption =  CreateWholeStructureOption();
        wsOption.put("availability",false);
        return wsOption;
    }

    protected JSONObject CreateAdvancedOption() throws MatrixException{
        return CreateOption("advanced","duplicate.options.advanced","accordion",true);
    }


    protected JSONObject CreateRelatedObjectsOption() throws MatrixException{
        return CreateOption("relatedObjects","duplicate.options.relatedObjects","custom",true);
    }

    protected JSONObject CreateClearConfigOption() throws MatrixException{
        return CreateOption("clearConfigurations","duplicate.options.clearConfigurations","checkbox",true);
    }
}
