package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateAdapter;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.INLSService;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The base class for duplicate operations managed by this Custom Lifecycle Server
 */
public abstract class LifecycleServices_Duplicate_Base extends ENOLifecycleDuplicateAdapter
{
    protected INLSService _NlsService;
    protected Context _context;

    /**
     * Constructor - use this for in-package implementations
     */
    public LifecycleServices_Duplicate_Base(Context context, INLSService nlsHelper)
    {
        _context = context;
        _NlsService = nlsHelper;
    }

    /**
     * Constructor - use this for services derived from the adapter class
     */
    public LifecycleServices_Duplicate_Base(SvcContainer serviceContainer)
    {
        // Context is looked up directly first; the IContext wrapper is only a fallback for
        // containers that register the wrapper alone.
        _context = serviceContainer.resolve(Context.class);
        if (_context==null)
        {
            IContext ctx = serviceContainer.resolve(IContext.class);
            if (ctx!=null)
            {
                _context = ctx.get();
                // Registering the unwrapped Context means later services built from the same
                // container resolve it directly, without the fallback.
                serviceContainer.registerInstance(Context.class, _context);
            }
        }

        // The default NLS service is built on _context, which stays null if the container holds
        // neither Context nor IContext.
        _NlsService = serviceContainer.resolve(INLSService.class)!=null? serviceContainer.resolve(INLSService.class): new DefaultNLSService(_context);
    }

    /**
     * Creates the specified duplicate option for the Duplicate dialog box
     * @throws MatrixException
     */
    protected JSONObject CreateOption(String optionKey, String nlsKey, String type, Object value) throws MatrixException
    {
        JSONObject newOption = new JSONObject();
        newOption.put("key", optionKey);
        // The "nlsKey" field carries the translated text returned by the NLS service, not the key
        // passed in.
        newOption.put("nlsKey", _NlsService.get(nlsKey));
        newOption.put("type", type);
        newOption.put("value", value);
        return newOption;
    }

    /**
     * Creates the Prefix option for the Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreatePrefixOption() throws MatrixException
    {
        return CreateOption("prefix", "duplicate.options.prefix", "text", "");
    }

    /**
     * Creates the WholeStructure option for the Advanced Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreateWholeStructureOption() throws MatrixException
    {
        return CreateOption("wholeStructure", "duplicate.options.wholeStructure", "checkbox", true);
    }

    /**
     * Creates the WholeStructure option for the Advanced Duplicate dialog, with a custom nlsKey
     * @throws MatrixException
     */
    protected JSONObject CreateWholeStructureOption(String nlsKey) throws MatrixException
    {
        // Defaults the checkbox to checked, matching the parameterless overload.
        return CreateWholeStructureOption(nlsKey, true);
    }

    /**
     * Creates the WholeStructure option for the Advanced Duplicate dialog, with a custom nlsKey and value
     * @throws MatrixException
     */
    protected JSONObject CreateWholeStructureOption(String nlsKey, boolean checked) throws MatrixException
    {
        return CreateOption("wholeStructure", nlsKey, "checkbox", checked);
    }

    /**
     * Creates an "inverted" WholeStructure option for the Advanced Duplicate dialog, 'checked' and disabled (availability=false)
     * @throws MatrixException
     */
    protected JSONObject CreateForcedWholeStructureOption() throws MatrixException
    {
        JSONObject wholeStructureOption = CreateWholeStructureOption();
        // The value stays true from CreateWholeStructureOption; availability=false only stops the
        // user from unchecking it.
        wholeStructureOption.put("availability", false);
        return wholeStructureOption;
    }

    /**
     * Creates the Advanced option for the Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreateAdvancedOption() throws MatrixException
    {
       return CreateOption("advanced", "duplicate.options.advanced", "accordion", true);
    }

    /**
     * Creates the RelatedObjects option for the Advanced Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreateRelatedObjectsOption() throws MatrixException
    {
        return CreateOption("relatedObjects", "duplicate.options.relatedObjects", "custom", true);
    }

    /**
     * Creates the ClearConfig option of the Advanced Duplicate dialog
     * @throws MatrixException
     */
    protected JSONObject CreateClearConfigOption() throws MatrixException
    {
        return CreateOption("clearConfigurations", "duplicate.options.clearConfigurations", "checkbox", true);
    }

}
