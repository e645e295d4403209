/*
 * Runs a product expand over a list of pids by turning an expand profile's native options into
 * native BOExpand calls. expand asks the profile for options that match the requested operation
 * and adjusts the level and operation type. It then merges in the attributes chosen by the select
 * and expands each pid in turn, concatenating the results. setBusAtts and setRelAtts translate
 * tags into native attribute or value names before any expand runs. Without an explicit profile,
 * the full structure profile is used.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.expand.BOExpand;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeName;
import com.lanvebex.lifecycle.expand.tagsToAttributes.AttributeType;
import com.lanvebex.lifecycle.expand.tagsToAttributes.TagToAttribute;
import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;

/**
 * Expand provider that expands product structures according to
 *   the options of an expand profile.
 */
public class ProductExpand implements IExpandProvider {
    private IProductExpandProfile expandProfile;

    public ProductExpand() {
        this.expandProfile = new ProductExpandFullStructureProfile();
    }
    public ProductExpand(IProductExpandProfile expandProfile) {
        this.expandProfile = expandProfile;
    }
    @Override
    public ExpandResult expand(Context context, List<String> pIds, ExpandOptions options,
            IAttributeSelect select, List<ExpandOptionValue> overriddenOptions) {

        BOExpand nativeExpand = new BOExpand(context, new Logger());
        com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions nativeOptions = 
            this.expandProfile.getExpandOptions(options.operationType);

        // An expandLevels of 0 forces a single level. Any other value leaves the profile's level
        // as it is, so the caller's level count is not passed through.
        if (options.expandLevels == 0) {
            nativeOptions.level = 1;
        }

        // Assigned even when the profile has already set it, so the native expand sees the
        // caller's operation.
        nativeOptions.operationType = options.operationType;
        setBusAtts(nativeOptions, select.selectBO());
        setRelAtts(nativeOptions, select.selectRel());
        // Results keep pid order; for example, pids [a, b] yield a's nodes first, then b's.
        List nativeResult = new ArrayList<>();

        try {  
            for (String pid : pIds) {
                nativeResult.addAll((nativeExpand.expand(EnoviaID.parse(pid), nativeOptions, true)));
            }

            return new ExpandResult(nativeResult, -1);
        } catch (Exception e) {
            // A failure on any pid discards the results gathered so far and returns an error
            // result that carries only the exception message.
            e.printStackTrace();
            return new ExpandResult(e.getMessage());
        }
    }
    /**
     * One tag may map to several names. Names of type Attribute go to busAttributes and all others
     * go to busValues, each added only when not already present, so profile entries and repeated
     * tags are not duplicated.
     */
    private void setBusAtts (com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions nativeOptions, List<String> attributes) {
        for (String altAttr: attributes) {
            List<AttributeName> attributeNames = TagToAttribute.lookup(altAttr);
            // This inner loop has no braces; its body is the whole if/else below.
            for (AttributeName attrName : attributeNames )
            if (attrName.Type == AttributeType.Attribute) {
                if (nativeOptions.busAttributes.contains(attrName.Name) == false) {
                    nativeOptions.busAttributes.add(attrName.Name);
                }

            } else {
                if (nativeOptions.busValues.contains(attrName.Name) == false) {
                    nativeOptions.busValues.add(attrName.Name);
                }
            }
        }
    }
    /**
     * Same mapping as setBusAtts, applied to the relation lists relAttributes and relValues.
     */
    private void setRelAtts (com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions nativeOptions, List<String> attributes) {
        for (String altAttr: attributes) {
            List<AttributeName> attributeNames = TagToAttribute.lookup(altAttr);
            for (AttributeName attrName : attributeNames) 
            if (attrName.Type == AttributeType.Attribute) {
                if (nativeOptions.relAttributes.contains(attrName.Name) == false) {
                    nativeOptions.relAttributes.add(attrName.Name);
                }

            } else {
                if (nativeOptions.relValues.contains(attrName.Name) == false) {
                    nativeOptions.relValues.add(attrName.Name);
                }
            }
        }
    }
    @Override
    public Optional<List<ExpandOption>> getCustomOptions() {
        // No provider-specific options are offered.
        return Optional.empty();
    }
}
