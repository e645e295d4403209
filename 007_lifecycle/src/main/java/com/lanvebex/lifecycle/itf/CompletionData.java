package com.lanvebex.lifecycle.itf;

import java.util.ArrayList;
import java.util.Hashtable;

public final class CompletionData {
    
    //
    // Completion Object Data
    //
    private boolean m_isValidForCommand;
    
    private String m_validForCommandMessage;
        
    private String m_objectType;    // symbolic type
    
    private String m_objectOrigin;

    private ArrayList<String> m_objectSource;
    
    /** table to hold model plugin objects <key, object> */
    private Hashtable<String, Object> m_modelPluginObjects;
    
    // Order of groups processing to be preserved
    private int m_OrderGroup;
    // Order in a processing group
    private int m_Order;
    
    private boolean m_processedByWebcore;
    
    private boolean m_postProcessSuccess;

    
    /**
     * Constructor
     */
    public CompletionData() {
        super();
        initData();
    }

    /**
     * From handler initialization, must be set to false if object is not valid to top process 
     * 
     * @return true by default 
     */   
    public boolean getValidForCommand() {
        return  m_isValidForCommand;
    }

    public void setValidForCommand(boolean validForCommand) {  			
    	// Latches false: once any caller marks the object invalid, a later call with true leaves
    	// it invalid.
    	if (m_isValidForCommand) {	// if not already not valid, 
    		m_isValidForCommand = validForCommand;
    	}
    }
    
    public String getValidForCommandMessage() {
        return  m_validForCommandMessage;
    }

    public void setValidForCommandMessage(String message) {  			
    	m_validForCommandMessage = message;
    }

    // 'Processed By Webcore' flag
    // means that Webcore has managed the object
    // (change Lock state, change Revise state...)
    
    public boolean getProcessedByWebcore() {
        return m_processedByWebcore;
    }
    public void setProcessedByWebcore(boolean flag) {
        m_processedByWebcore = flag;
    }
    public boolean getPostProcessedSuccessfully() {
        return m_postProcessSuccess;
    }
    public void setPostProcessedSuccessfully(boolean flag) {
    	// Same latch as validity: it starts true, and once set false it stays false.
    	if (m_postProcessSuccess) {
    		m_postProcessSuccess = flag;
    	}
    }
    
    public String getObjectType() {
        return m_objectType;
    }
    public void setObjectType(String type) {
        m_objectType = type;
    }
    
    public String getObjectOrigin() {
        return m_objectOrigin;
    }
    public void setObjectOrigin(String objectOrigin) {
        m_objectOrigin = objectOrigin;
    }
    
    /**
     * Null until setObjectSource is called, because initData never sets it. The stored list itself
     * is returned, so caller changes affect this object.
     */
    public ArrayList<String> getObjectSource() {
        return m_objectSource;
    }
    public void setObjectSource(ArrayList<String> objectSource) {
        m_objectSource = objectSource;
    }
    
    public int getObjectOrderGroup() {
        return m_OrderGroup;
    }
    public void setObjectOrderGroup(int objectOrder) {
    	// Anything below 1 becomes -1, the unset value from initData; e.g. 0 or -5 store -1, while
    	// 3 stays 3.
    	if (objectOrder < 1) {	// minimum order is 1
    		m_OrderGroup = -1;
		} else {
    		m_OrderGroup = objectOrder;
		}
    }
    
    public int getObjectOrder() {
        return m_Order;
    }
    public void setObjectOrder(int objectOrder) {
    	// Same rule as the group order: values below 1 are stored as -1.
    	if (objectOrder < 1) {	// minimum order is 1
    		m_Order = -1;
		} else {
    		m_Order = objectOrder;
		}
    }
    
    public Object getProcessObject(String objectKey) {
    	// Hashtable.get would throw on a null key, so null is answered with null instead.
    	if (null == objectKey) {
    		return null;
    	}

        return m_modelPluginObjects.get(objectKey);
    }
    
    public void setProcessObject(String objectKey, Object objectValue) {    	
    	// Hashtable throws NullPointerException on a null key or value, so neither may be null
    	// here.
    	m_modelPluginObjects.put(objectKey, objectValue);
    }

    /**
     * Initialize all members
     */
    private void initData() {
        m_isValidForCommand = true;		// true by default, must be set to false explicitly
        m_validForCommandMessage = "";
        m_objectType = "";
        m_objectOrigin = "Input";
        m_modelPluginObjects = new Hashtable<String, Object>();
        m_Order = -1;
        m_OrderGroup = -1;
        m_processedByWebcore = false;    // default is not processed
        m_postProcessSuccess = true;	// default is true
    }
}
