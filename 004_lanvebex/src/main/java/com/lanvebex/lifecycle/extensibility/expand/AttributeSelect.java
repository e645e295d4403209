package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IAttributeSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds data about which attributes (rel and bo) are going to be requested to
 * the providers.
 */
public class AttributeSelect implements IAttributeSelect, IAttributeSelectAppend {

    /**
     * Rel attributes to request
     */
    List<String> rel = null;

    /**
     * Bo attributes to request
     */
    List<String> bo = null;

    /**
     * Computed Bo attributes to request
     */
    List<String> computeBo = null;

    /**
     * Default constructor , fills with the default set of attributes for rel,bo and
     * computed Bo
     */
    public AttributeSelect() {

        rel = new ArrayList<>(Arrays.asList("ds6w:type"));
        bo = new ArrayList<>(Arrays.asList("ds6w:type", "ds6w:globalType", "ds6w:label", "ds6wg:revision",
                "ds6w:status", "ds6w:cadMaster"));
        computeBo = new ArrayList<>(Arrays.asList("icon"));
    }

    @Override
    public List<String> selectRel() {
        return rel;
    }

    @Override
    public List<String> selectBO() {
        return bo;
    }

    @Override
    public List<String> computeSelectBO() {
        return computeBo;
    }

    public void setBO(List<String> bo) {
        this.bo = new ArrayList<>(bo);
    }

    public void setComputeBO(List<String> bo) {
        this.computeBo = new ArrayList<>(bo);
    }

    public void setRel(List<String> rel) {
        this.rel = rel;
    }

    @Override
    public void appendBO(String selectable) {
        this.bo.add(selectable);
    }

    @Override
    public void appendBO(String[] selectable) {
        if (selectable == null) {
            return;
        }
        this.bo.addAll(Arrays.asList(selectable));

    }

    @Override
    public void appendRel(String selectable) {
        this.rel.add(selectable);

    }

    @Override
    public void appendRel(String[] selectable) {
        if (selectable == null) {
            return;
        }
        this.rel.addAll(Arrays.asList(selectable));
    }

    @Override
    public void appendComputeBO(String selectable) {
        this.computeBo.add(selectable);
    }
}
