/*
 * Works out which duplicate options to offer for a set of drawings, and passes duplication on to
 * the PLM reference behaviour. GetOptions starts from the parent's prefix and clear-configuration
 * entries. It classifies the requested ids through getOptions and then appends a drawing
 * whole-structure entry, an advanced entry and a related-objects entry as the returned flags
 * allow. getOptions reads each id's type, interface and CAD file origin through the injected
 * IBOServices. It checks the origin against two origin sets that are built lazily and kept in
 * instance fields.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.getOptions;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class LifecycleServices_Duplicate_Drawing_default extends LifecycleServices_Duplicate_PLMReference_default implements IDuplicate {

    public LifecycleServices_Duplicate_Drawing_default(final Context context, final NLSHelper nlsHelper) {
        super(context, nlsHelper);
    }

    public LifecycleServices_Duplicate_Drawing_default(final SvcContainer aServices) {
        super(aServices);
    }

    /**
     * Appends to the parent's options array only when the request carries at least one id; with an
     * empty ids array the parent's prefix and clear-configuration entries come back unchanged.
     */
    @Override
    public JSONObject GetOptions(final Context context, final String data) throws Exception {

        final JSONObject options = super.GetOptions(context, data);

        final getOptions input = JSONPathParser.parse(data, getOptions.class);

        if (input.ids.length > 0) {
            // Keeps the payload order and passes every id through as given, duplicates included.
            final List<EnoviaID> ids = Arrays.stream(input.ids).map(id -> id.id).collect(Collectors.toList());
            final List<opts> evaluatedOpts = getOptions(this._BOServices, ids);

            if (evaluatedOpts.contains(opts.v5Drw)) {
                // Uses a drawing-specific label key and passes false, then tags the entry with the
                // variation drawing so it can be told apart from the generic whole-structure
                // entry.
                final JSONObject whole = CreateWholeStructureOption("duplicate.options.wholeStructureDrw", false);
                whole.put("variation", "drawing");
                options.getJSONArray("options").put(whole);
            }

            if (evaluatedOpts.contains(opts.advanced)) {
                options.getJSONArray("options").put(CreateAdvancedOption());
            }

            if (evaluatedOpts.contains(opts.related)) {
                options.getJSONArray("options").put(CreateRelatedObjectsOption());
            }
        }

        return options;
    }

    /**
     * Flags returned by getOptions; GetOptions tests for them in the order v5Drw, advanced,
     * related, which fixes the order of the appended entries.
     */
    public enum opts {
        advanced,
        related,
        v5Drw
    }

    /**
     * Only ids whose type is exactly Drawing are inspected; ids of any other type are skipped and
     * neither add nor block options. Example: one drawing with the XCADRepExtension interface
     * whose origin is in the related-object set gives [v5Drw, advanced]; adding a drawing without
     * the interface reduces this to [v5Drw]; no drawing with the interface gives an empty list.
     */
    public List<opts> getOptions(final IBOServices services, final List<EnoviaID> ids) throws Exception {
        final List<opts> options = new ArrayList<>();
        boolean hasXCAD = false;
        boolean hasOntherDraw = false;
        boolean isBlackListed = false;
        boolean isBlackListedRelatedObj = false;
        for (EnoviaID id : ids) {
            String type = services.getType(id);
            // The empty check keeps a null type away from the equals call.
            if (!StringUtil.isNullOrEmpty(type) && type.equals("Drawing")) {
                if (services.hasInterface(id, "XCADRepExtension")) {
                    hasXCAD = true;
                } else {
                    hasOntherDraw = true;
                }

                // The origin is read for every drawing, with or without the interface, and one
                // matching drawing is enough to flag the whole selection.
                final String orig = services.getAttributeValue(id, "XCADRepExtension.V_CADFileOrigin");
                if (this.isBlackListed(orig)) {
                    isBlackListed = true;
                }

                if (this.isBlackListedRelObj(orig)) {
                    isBlackListedRelatedObj = true;
                }
            }
        }
        // Advanced and related options only apply when every drawing is a non-blacklisted XCAD drawing
        if (hasXCAD) {
            options.add(opts.v5Drw);
            if (!isBlackListed && !hasOntherDraw) {
                options.add(opts.advanced);
                if (!isBlackListedRelatedObj) {
                    options.add(opts.related);
                }
            }
        }
        return options;
    }

    /**
     * Both origin sets start null, are created on first lookup and are then reused by later calls
     * on the same instance.
     */
    private Set<String> XCADBlackList = null;
    private Set<String> XCADBlackListRelObj = null;

    private boolean isBlackListed(final String value) {
        final Set<String> blackList = this.getOrCreateBlacklist();
        return blackList.contains(value);
    }

    private boolean isBlackListedRelObj(final String value) {
        final Set<String> blackList = this.getOrCreateBlacklistRelObj();
        return blackList.contains(value);
    }

    private Set<String> getOrCreateBlacklist() {
        if (null == this.XCADBlackList) {
            this.XCADBlackList = new HashSet<>();
        }
        return this.XCADBlackList;
    }

    /**
     * Fills the related-object set with four CAD origin values on first use; HashSet matching is
     * exact and case-sensitive, so an origin spelled differently is not caught.
     */
    private Set<String> getOrCreateBlacklistRelObj() {
        if (null == this.XCADBlackListRelObj) {
            this.XCADBlackListRelObj = new HashSet<>();
            this.XCADBlackListRelObj.add("SOLIDWORKS");
            this.XCADBlackListRelObj.add("INVENTOR");
            this.XCADBlackListRelObj.add("AUTOCAD");
            this.XCADBlackListRelObj.add("SOLIDEDGE");
        }
        return this.XCADBlackListRelObj;
    }

    /**
     * Parses the JSON request into a DuplicationInput and continues through the typed overload, so
     * both entry points share one duplication path.
     */
    @Override
    public IOperationResult Duplicate(final Context context, final JSONObject data, final String duplicationParameters) throws Exception {
        final DuplicationInput input = JSONPathParser.parse(data, DuplicationInput.class);
        return this.Duplicate(context, input, duplicationParameters);
    }

    /**
     * Hands the typed input straight to the inherited duplication; no drawing-specific step is
     * added here.
     */
    @Override
    public IOperationResult Duplicate(final Context context, final DuplicationInput data, final String duplicationParameters) throws Exception {
        return super.Duplicate(context, data, duplicationParameters);
    }
}
