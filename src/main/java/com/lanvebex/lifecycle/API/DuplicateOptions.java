package com.lanvebex.lifecycle.API;

public class DuplicateOptions{


    protected String _prefix = null;
    /**
     * Defaults to true, so the propagation status is kept unless a caller turns it off.
     */
    protected boolean _withPropagationBL = true;

    public String getPrefix() {
        return _prefix;
    }

    /**
     * Prefix to use in the name. If set to null, the service will keep the same name
     */
    public DuplicateOptions setPrefix(String _prefix) {
        this._prefix = _prefix;
        // Setters return this so that options can be chained.
        return this;
    }

    public boolean withPropagationBL() {
        return _withPropagationBL;
    }

    /**
     * True if we want to keep the same propagation status, false otherwise
     */
    public DuplicateOptions withPropagationBL(boolean _withPropagationBL) {
        this._withPropagationBL = _withPropagationBL;
        return this;
    }

}
