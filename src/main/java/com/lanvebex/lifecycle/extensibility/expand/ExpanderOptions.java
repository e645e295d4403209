/*
 * Carries the authoring flag and two filter strings, which Expander copies into fresh
 * ExpandOptions for every provider call.
 */
package com.lanvebex.lifecycle.extensibility.expand;

public class ExpanderOptions {
    public boolean authoring;
    public String filter = "";
    public String filterV2 = "";

    public ExpanderOptions()
    {
    }

    /**
     * Arguments are stored as given, without null checks.
     */
    public ExpanderOptions(boolean authoring, String filter, String filterV2)
    {
        this.authoring = authoring;
        this.filter = filter;
        this.filterV2 = filterV2;
    }
}
