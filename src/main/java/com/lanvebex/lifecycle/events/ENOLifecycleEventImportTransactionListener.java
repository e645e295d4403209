/*
 * Publishes a Created event for each business object created in a committed transaction when
 * lifecycle event publishing is switched on. onStart reads the current state of the
 * publishLifecycleEvents trigger parameters object and sets this listener's active flag. onCommit
 * runs only when that flag is set: it resolves the 3DSpace URL into a static field and runs
 * analyzedCurrentTransaction. That method reads the transaction report under a pushed context and
 * parses each line into class, id, type and reason. For each created business object, it selects
 * basic attributes and calls MessageConnector.
 */
package com.lanvebex.lifecycle.events;

import com.lanvebex.enovia.lifecycle.caawebservices.CAAWebServicesUtil;
import com.lanvebex.message.MessageConnector;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.TransactionListener;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * <p>
 * Transaction listener that sends a Created event for each business object created in the committed transaction.
 * </p>
 */


public class ENOLifecycleEventImportTransactionListener implements TransactionListener {

    /**
     * Values of the first report field that the switch in analyzedCurrentTransaction matches on.
     */
    public static final String MQL_REPORT_BO = "businessobject";
    public static final String MQL_REPORT_REL = "relationship";
    public static final String MQL_REPORT_PATH = "path";
    
    /**
     * Delimiter passed to the report's dump clause; report lines are then split on the same
     * character.
     */
    private static String MQL_DUMP_DELIMITER = "|";
    /**
     * Code point of '|', the same delimiter as MQL_DUMP_DELIMITER.
     */
    public static final int MQL_DUMP_SPLIT_CHAR = 0x7C;
    
    public static final String MQL_RESET_VALUE = "";
    /**
     * Substrings searched for in a report line's reason field.
     */
    public static final String MQL_EVENT_CREATE = "create";
    public static final String MQL_EVENT_DELETE = "delete";
    /**
     * Select keys read for each created business object.
     */
    public static final String PHYSICAL_ID = "physicalid";
    public static final String NAME = "name";
    public static final String REVISION = "revision";
    public static final String VAULT = "vault";
    public static final String TYPE = "type";
    public static final String POLICY = "policy";
    
    private static final XLogger _log = XLoggerFactory.getXLogger("ENOLifecycle");

    
    /**
     * Static, so the URL resolved in the latest onCommit is shared by all listener instances.
     */
    private static String _baseURL3DSpace = null;
    /**
     * Set only by onStart; while it is false, onCommit does nothing but trace.
     */
    private boolean _areEventsActive = false;
    static final String ERROR_EXCEPTION_CATCHED = "ENOLifecycleEventImportTransactionListener failed";
    
   public void onStart(Context context, String... args)
   {
     _log.trace("--> ENOLifecycleEventImportTransactionListener::onStart()");
		try {
			MQLCommand command = new MQLCommand();
			// Queries the parameters object by its type, name and revision, selecting current and
			// dumping with '|'. Each result line reads type|name|revision|current, so field 3
			// holds the state.
			command.executeCommand(context, "temp query bus $1 $2 $3 select $4 dump $5",
					new String[] { "eService Trigger Program Parameters", "TypeAllLifecycleTransactionEvent",
							"publishLifecycleEvents", "current", "|" });
			String[] sRes = command.getResult().trim().split("\n");
			if (sRes.length > 0 ){
				String str = sRes[0];
				
				if (!str.trim().isEmpty()){
					sRes = str.trim().split("\\|");
					// Fewer than four fields, an empty result or a MatrixException all leave
					// events inactive.
					if (sRes.length >=4) {
						if (sRes[3].equals("Active"))
							_areEventsActive = true;
					}
				}
			}
			_log.trace("_areEventsActive:" + _areEventsActive);	
		} catch (MatrixException e) {
			e.printStackTrace();
		}
     
   }

    /******************************************************************************************************/
    public void onCommit(Context context, String... args)
    {
        _log.trace("--> ENOLifecycleEventImportTransactionListener::onCommit()");
               
        // Any exception from the URL lookup or from the report analysis is caught below and only
        // traced, so it does not propagate out of the commit callback.
        if (_areEventsActive){
        List<String> listBOOidCreated = new ArrayList<>();
        Map<String, BusinessObjectWithSelect> listBOWVersionned = new HashMap<>();
        
        try
        {
          // get self url 3DSpace
    	  _baseURL3DSpace = CAAWebServicesUtil.get3DSpaceURL(context);
    	
    	  // calculate event created
          analyzedCurrentTransaction(context, listBOOidCreated, listBOWVersionned);
  
        }
        catch (Exception e)
        {
            _log.trace(ERROR_EXCEPTION_CATCHED);
        }
        }
        _log.trace("<-- ENOLifecycleEventImportTransactionListener::onCommit()");
    }

    /******************************************************************************************************/
    public void onAbort(Context context, String... args)
    {
        _log.trace(" --  ENOLifecycleEventImportTransactionListener::onAbort()");
    }

    /***********************************************************************************************************/
   public void analyzedCurrentTransaction(Context context, List<String> listBOOidCreated, Map<String, BusinessObjectWithSelect> listBOWVersionned) throws Exception
    {
       
       _log.trace("--> ENOLifecycleEventImportTransactionListener::analyzedCurrentTransaction()");

        // reset lists
        listBOOidCreated.clear();
        listBOWVersionned.clear();

        // Reader on the transaction report
        BufferedReader br = null;
        
        // Get the list of field from that selected table
        StringList selectBO = new StringList();
        // The selects include physicalid, which decides whether a created object is reported.
        selectBO.add(TYPE);
        selectBO.add(POLICY);
        selectBO.add(VAULT);
        selectBO.add(NAME);
        selectBO.add(REVISION);
        selectBO.add(PHYSICAL_ID);           

        // Push context
        try {
        	// Pushes a context with null user, password and vault arguments so that the report and
        	// selects run under it. If the push fails, the method returns without reading the
        	// report, and the finally block below never pops.
        	ContextUtil.pushContext(context, null, null, null);
        } catch(FrameworkException e) {
        	return;
        }
        	
        try {
           
            // Create a reader for print transaction report
            Reader reader = MQLCommand.runCommandStream(context,"print transaction report select $1 dump $2", MQL_REPORT_BO, new String[] { MQL_DUMP_DELIMITER });         
            br = new BufferedReader(reader);

            // read report lines
            int numLine=0;
            // Lines are read until the end of the stream, and each is parsed into four
            // '|'-separated fields.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
            	
            	// get field
            	 int deb=0, fin=0;
                 // When a delimiter is missing, indexOf returns -1, the field stays empty and deb
                 // resets to 0, so the next search restarts at the beginning of the line. A
                 // delimiter at index 0 also yields an empty field. Example:
                 // 'businessobject|123|x|create' gives class 'businessobject', id '123', type 'x'
                 // and reason 'create'.
                 fin= line.indexOf(0x7C,deb);  	
                 
                 // FIELD : classRportLine can be businessobject/relationship etc..
                 String classRportLine   = "";
                 if (fin>0) { classRportLine = line.substring(deb,fin);}
                 deb = fin+1;
                 
                 // FIELD : id id OID if classRportLine == businessobject
                 fin = line.indexOf(0x7C,deb);
                 String id = "";
                 if (fin>0) { id = line.substring(deb,fin);}
                 deb = fin+1;
                 
                 // FIELD : type if classRportLine == relationship
                 fin = line.indexOf(0x7C,deb);
                 String type = "";
                 if (fin>0) { type = line.substring(deb,fin);}
                 deb = fin+1;
 
                 // FIELD : reason if classRportLine == relationship, businessobject
                 fin = line.length();
                 String reason = "";
                 if (fin>0) { reason = line.substring(deb,fin);}
                 
                 _log.trace("* line {} --> {} / fields: {}", numLine, line);
                 // numLine is incremented before the per-object trace, so that trace numbers lines
                 // from 1.
                 numLine++;
                 _log.trace("* class: {} / id: {} / type: {} / reason: {}", classRportLine, id, type, reason);

                 // Classes other than the three constants pass through the switch with no action.
                 switch (classRportLine) {
	                 case MQL_REPORT_BO :
		                 // skip lines that are not a creation, or that are a delete
		                 if ( (reason.indexOf(MQL_EVENT_CREATE) < 0 ) || (reason.indexOf(MQL_EVENT_DELETE) >= 0 ) ){
		                	 break ;
		                 }
		                 
		                 // get the businessobjectwithselect : contain physical ID
		                 BusinessObject physicalBusinessObj = new BusinessObject(id);
		                 // Selects type, policy, vault, name, revision and physicalid of the
		                 // created object by its id.
		                 BusinessObjectWithSelect boInfo = physicalBusinessObj.select(context, selectBO);
		                 String physicalId = (String)boInfo.getSelectData(PHYSICAL_ID);
		                 	                		                	 
		                 // Object physical id can be null : temporary object for example
		                 if (physicalId != null) {
		                	 String typeStr = (String)boInfo.getSelectData(TYPE);
		                	 String PolicyStr = (String)boInfo.getSelectData(POLICY);
		                	 String nameStr = (String)boInfo.getSelectData(NAME);
		                	 String revisionStr = (String)boInfo.getSelectData(REVISION);
		                	 
		                	 // call MC
		                	 try { 
		                	  // A failed send is logged, and the loop goes on to the next line.
		                	  MessageConnector.sendEventMessage(context, "Created", _baseURL3DSpace, boInfo, _baseURL3DSpace);
		                	 } catch (Exception e) {
		                          _log.info("MessageConnector.sendEventMessage Failed");
		                          e.printStackTrace();
		                     }
		                	 
		                	 //log trace
		                	 _log.trace("{} --> BO: {} / type: {} / name: {} / revision: {} / reason: {}", numLine, physicalId, typeStr,nameStr,revisionStr, reason);
		                 }
		              	break;
	                 case MQL_REPORT_REL :
		                // Relationship and path lines are only traced.
		                _log.trace("{} --> Relationship reason: {}", numLine, reason);
		                break;
	                 case MQL_REPORT_PATH :
		                 _log.trace("{} --> Path reason: {}", numLine, reason);
		                 break;
                 }
            }
   
        } catch(Exception e) {
            // A failure while reading stops the loop; it is traced here and not rethrown.
            _log.trace("ERROR: Print transaction report failed: {}", e);
        } finally {
            // Pop back to user context
            try {
            	// After a successful push, the context is popped on every path before the reader
            	// is closed.
            	ContextUtil.popContext(context);
            } catch (MatrixException e) {
                _log.trace("Error at popContext");
            }
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                // A failure to close the reader is rethrown as an Exception carrying a message
                // key, which onCommit catches.
                throw new Exception("ENOLifecycle.Error.TransactionReport");
            }
        }
         
        _log.trace("<-- ENOLifecycleEventImportTransactionListener::analyzedCurrentTransaction() --> item: {} / version: {}", listBOOidCreated.size(), listBOWVersionned.size());
    } // end analyzedCurrentTransaction()
    
}
