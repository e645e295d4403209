/*
 * Declares the contract for a lifecycle extension: Preprocess and Postprocess hooks that each take
 * a context, an object id, an isTo flag and a CompletionObject and return a String, plus
 * isValidType, which reports whether the extension accepts a given object id.
 */
package com.lanvebex.lifecycle.itf;

import matrix.db.Context;

public interface ENOLifecycleExtensionItf
{
    /**
     * Command names are plain display strings, several with embedded spaces, so any comparison
     * against them must match the exact text, spacing and case.
     */
    public static final String COMMAND_REVISE               = "Revise";
    public static final String COMMAND_LOCK                 = "Lock";
    public static final String COMMAND_TRANSFER             = "Transfer";
    public static final String COMMAND_CHANGEOWNER          = "Change Owner";
    public static final String COMMAND_CHANGE_STATUS        = "Change Status";
    public static final String COMMAND_DUPLICATE            = "Duplicate";
    public static final String COMMAND_DELETE               = "Delete";
    public static final String COMMAND_CHANGE_CONTROL       = "Change Control";
    public static final String COMMAND_SHARE                = "Share";
    
    /**
     * Origin labels are short fixed strings; they sit alongside the command names as shared
     * constants for implementations.
     */
    public static final String ORIGIN_WEB                   = "Web";
    public static final String ORIGIN_IEF                   = "IEF";
    public static final String ORIGIN_WIN                   = "Win";
    public static final String ORIGIN_CAA                   = "CAA";
    public static final String ORIGIN_PLMQL                 = "PLMQL";
    public static final String ORIGIN_API                   = "API";

	public static final String COMMAND_NEWREVISIONFROM = "New Revision From";
	public static final String COMMAND_ADVANCEDUPLICATE = "Advance Duplicate";
	public static final String COMMAND_NEWBRANCH = "NewBranch";

    
    public String Preprocess(Context context, String objectid, boolean isTo, CompletionObject completion);
    public String Postprocess(Context context, String objectId, boolean isTo, CompletionObject completion);
    public boolean isValidType(Context context, String objectid);
}
