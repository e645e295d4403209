package com.lanvebex.lifecycle.itf;

import matrix.db.Context;

public abstract interface ENOLifecycleExtensionItf
{
    public static final String COMMAND_REVISE = "Revise";
    
    public static final String COMMAND_LOCK = "Lock";
    
    public static final String COMMAND_TRANSFER = "Transfer";
    
    public static final String COMMAND_CHANGE_STATUS = "Change Status";
    
    public static final String COMMAND_DUPLICATE = "Duplicate";
    
    public static final String COMMAND_DELETE = "Delete";
    
    public static final String COMMAND_CHANGE_CONTROL = "Change Control";
    
    public static final String ORIGIN_WEB = "Web";
    
    public static final String ORIGIN_IEF = "IEF";
    
    public static final String ORIGIN_WIN = "Win";

    public static final String ORIGIN_CAA = "CAA";
    
    public static final String ORIGIN_PLMQL = "PLMQL";
    
    public static final String ORIGIN_API = "API";
    
    public static final String COMMAND_NEWREVISIONFROM = "New Revision From";
    
    public static final String COMMAND_ADVANCEDUPLICATE = "Advance Duplicate";

    
    /**
     * Preprocess the given completion table
     * 
     * @param paramObject   Database information and context 
     * @param strCommand    Command name from constant ENOLifecycleExtensionItf.COMMAND_X 
     * @param isTop         True or false
     * @param completionObject
     *                      the completion table to process (lang : CompletionObject)
     * 
     * @return Generally XML string but could be something else 
     */
    public abstract String Preprocess(Context paramObject, String strCommand, boolean isTop, CompletionObject completionObject);
    
    /**
     * Postprocess the given completion table
     * 
     * @param paramObject   Database information and context 
     * @param strCommand    Command name from constant ENOLifecycleExtensionItf.COMMAND_X 
     * @param isTop         True or false
     * @param completionObject
     *                      the completion table to process (lang : CompletionObject)
     * 
     * @return Generally XML string but could be something else 
     */
    public abstract String Postprocess(Context paramObject, String strCommand, boolean isTop, CompletionObject completionObject);
    
    /**
     * Attach solution handler method
     * 
     * @return if the object type is managed by this object solution
     */
    boolean isValidType(Context paramContext, String sType);
}
