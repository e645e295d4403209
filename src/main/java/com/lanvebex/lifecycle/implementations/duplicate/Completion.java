/*
 * Runs the completion hooks that wrap a duplicate operation and turns their verdicts into
 * failures. Pre-processing fills a CompletionObject's table, from the input ids or, for advanced
 * duplication, from the DuplicationObject array; it then stamps the origin and calls the extension
 * preprocessing. Post-processing adds the clone targets to the table held by its CompletionObject,
 * links each target to its source and calls postprocessing. A reply lacking result raises a
 * CompletionException carrying the fatalError JSON, and any result other than success raises one
 * carrying the notSuccess JSON. The static helpers build those failure documents.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.itf.CompletionData;
import com.lanvebex.lifecycle.itf.CompletionObject;
import com.lanvebex.lifecycle.itf.LifecycleExtensionServices;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.INLSService;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class Completion implements ICompletion {
   /**
    * Context handed to the extension services' preprocessing and postprocessing calls.
    */
   Context _context;
   /**
    * Supplies the localized texts for failure reports and for wrapped preprocessing errors.
    */
   INLSService _nlsSvc;
   
   private static final String RESULTS = "results";
   private static final String RESULT = "result";
   private static final String EXCLUDE = "exclude";
   
   /**
    * Copied onto the CompletionObject before each pre- and post-processing call; it stays Web
    * unless SetOrigin runs before those calls.
    */
   private String _origin = "Web";

   /**
    * The NLS service is built from the same context that is used for the completion calls.
    */
   public Completion(Context ctx)
   {
      _context = ctx;
      _nlsSvc = new DefaultNLSService(ctx);
   }

   @Override
   public void SetOrigin(String value) {
      _origin = value;
   }


   /**
    * Only the input IDs feed the completion table here; dupobj serves solely to build the failure
    * report. PostprocessDup reads the table from whichever CompletionObject it receives, so
    * passing the same one carries these entries over.
    */
   @Override
   public void PreprocessDup(DuplicationObject[] dupobj, List<IObject> inputs,CompletionObject compObj, boolean dataOrdered) throws Exception
   {
      JSONObject ret = doPreprocessing(inputs.stream().map(o -> o.getID().toString()).collect(Collectors.toList()), compObj, "Duplicate", dataOrdered);
      // A reply without result is a fatal error reported against the first DuplicationObject only;
      // any value other than success is reported against every non-blank DuplicationObject id.
      if(false == ret.contains(RESULT) ){
         throw new CompletionException( fatalError(dupobj, _nlsSvc) );
      }else{
         if( ret.contains(RESULT) && !"success".equals( ret.getString( RESULT ) ) ){
            throw new CompletionException(notSuccess( ret, dupobj, compObj, _nlsSvc));
         }
      }
   }

   /**
    * Same checks as PreprocessDup, but the table is built from the DuplicationObject array, and
    * data is never treated as ordered because false reaches both the packing and the preprocessing
    * call.
    */
   @Override
   public void PreprocessDupAdv(DuplicationObject[] dupobj,  CompletionObject compObj) throws Exception
   {
      JSONObject ret = doPreprocessing(dupobj, compObj, "Advance Duplicate", false);
      if(false == ret.contains(RESULT) ){
         throw new CompletionException( fatalError(dupobj, _nlsSvc) );
      }else{
         if( ret.contains(RESULT) && !"success".equals( ret.getString( RESULT ) ) ){
            throw new CompletionException(notSuccess( ret, dupobj, compObj, _nlsSvc));
         }
      }
   }
   
   @Override
   public void PostprocessDup(DuplicationObject[] dupobj, List<ICloneResult> duplicatedObjects, CompletionObject compObj, boolean dataOrdered) throws Exception {


      JSONObject ret = doPostprocessing(duplicatedObjects, "Duplicate", compObj, dataOrdered);

      if(false == ret.contains(RESULT) ){
         throw new CompletionException(fatalError(dupobj, _nlsSvc));
      } else {
         // The raw value is compared with equals, so only the exact string success passes.
         if( !"success".equals( ret.get( RESULT ) ) ){
            throw new CompletionException( notSuccess( ret, dupobj, compObj, _nlsSvc ) );
         }
      }
   }
   @Override
   public void PostprocessDupAdv(DuplicationObject[] dupobj, List<ICloneResult> duplicatedObjects,  CompletionObject compObj) throws Exception{
      JSONObject ret = doPostprocessing(duplicatedObjects, "Advance Duplicate", compObj,false);
      
      if(false == ret.contains("result") ){
         // Unlike the basic path, this one prints the full postprocessing reply to standard output
         // before throwing.
         System.out.println("Duplicate - PostprocessDupAdv error : "+ret.toString());
         throw new CompletionException(fatalError(dupobj, _nlsSvc));
      } else {
         if( !"success".equals( ret.get( RESULT ) ) ){
            System.out.println("Duplicate - PostprocessDupAdv failed : "+ ret.toString());
            throw new CompletionException( notSuccess( ret, dupobj, compObj, _nlsSvc ) );
         }
      }
      
   }
   

   
   // ******************************************************//
   // ------------------- Support methods -------------------//
   // ******************************************************//
   private JSONObject doPreprocessing( List<String> ids, CompletionObject compObj, String commandName , boolean dataOrdered)
         throws Exception
   {
      // Seeds a table from the given IDs through packInitialCompletionTable, stores it and the
      // origin on compObj, then runs the modules' preprocessing for commandName. Any exception
      // from that call is rethrown as a CompletionException with the localized completionException
      // message, filled with the exception's message, or with its toString when the message is
      // null.
      JSONObject retJSONObj  = new JSONObject();
      LifecycleExtensionServices ncompSvc = LifecycleExtensionServices.getInstance();
      Hashtable completionTable = ncompSvc.packInitialCompletionTable( new ArrayList<String>(ids) , null, false, compObj);

      compObj.setCompletionTable( completionTable );
      compObj.setOrigin( _origin );

      /*
       * Call the modules preprocessing
       */
      try
      {
         retJSONObj = ncompSvc.callPreprocessing( _context, commandName, dataOrdered, compObj );
      }
      catch(Exception tex)
      {
         String preprocessingErrorMsg = tex.getMessage();
         if (preprocessingErrorMsg == null)
         {
            preprocessingErrorMsg = tex.toString();
         }
         String errMsg = MessageFormat.format(_nlsSvc.get("lifecycle.command.duplicate.completionException"), preprocessingErrorMsg);
         throw new CompletionException(errMsg);
      }
      
      return retJSONObj;
   }
   
   /**
    * Variant for advanced duplication: the table comes from
    * packInitialAdvancedDuplicateCompletionTable, which always receives false for ordering, while
    * dataOrdered still reaches callPreprocessing.
    */
   private JSONObject doPreprocessing(DuplicationObject[] dupojb, CompletionObject  compObj,String commandName ,boolean dataOrdered) throws Exception{
      JSONObject retJSONObj  = new JSONObject();
      LifecycleExtensionServices ncompSvc = LifecycleExtensionServices.getInstance();
      Hashtable completionTable =   packInitialAdvancedDuplicateCompletionTable(dupojb, false, compObj);

      compObj.setCompletionTable( completionTable );
      compObj.setOrigin( _origin );

      /*
       * Call the modules preprocessing
       */
      try
      {
         retJSONObj = ncompSvc.callPreprocessing( _context, commandName, dataOrdered, compObj );
      }
      catch(Exception tex)
      {
         String preprocessingErrorMsg = tex.getMessage();
         if (preprocessingErrorMsg == null)
         {
            preprocessingErrorMsg = tex.toString();
         }
         String errMsg = MessageFormat.format(_nlsSvc.get("lifecycle.command.duplicate.completionException"), preprocessingErrorMsg);
         throw new CompletionException(errMsg);
      }
      
      return retJSONObj;

   }
   
   /**
    * Updates the table already held by compObj instead of creating one. Each non-excluded
    * DuplicationObject gets its own ordered-list group number. When the extension services find
    * its completion data by physicalid, that data gets origin Input and the object's type, if set.
    * With dataOrdered true, the entry also gets that group and order 1, since the inner loop
    * matches only the object itself.
    */
   Hashtable<String, CompletionData>  packInitialAdvancedDuplicateCompletionTable(DuplicationObject[] dupObjs,boolean dataOrdered, CompletionObject compObj){
      Hashtable completionTable = compObj.getCompletionTable();
      
      LifecycleExtensionServices ncompSvc = LifecycleExtensionServices.getInstance();
      
      for (DuplicationObject dupObj : dupObjs) {
         // Entries whose operation is exclude are skipped and consume no group number; operation
         // must be non-null.
         if (dupObj.operation.equals(EXCLUDE)) {
            continue;
         }
         int orderedListGroup = compObj.getNextOrderedListGroupNumber();
         
         int orderCount = 0;
         for (DuplicationObject dupObj2 : dupObjs) {
            if (dupObj2 != dupObj)
               continue;
            String physicalid = dupObj2.physicalid.toString() ;
            CompletionData completionData  = null;
            if (null != physicalid) {
               completionData = ncompSvc.getCompletionData(physicalid, completionTable);
            }

            // Nothing is written when the lookup finds no data or the table is null; an updated
            // entry is put back under the same physicalid key.
            if (null != completionData && completionTable != null) {
               completionData.setObjectOrigin("Input");

               if (null != dupObj2.type) {
                  completionData.setObjectType(dupObj2.type);
               }
               if (dataOrdered) {
                  compObj.setIsDataOrdered(true);
                  completionData.setObjectOrderGroup(orderedListGroup);
                  //incrementing the order count to show the order of sibling objects
                  completionData.setObjectOrder(++orderCount);
               }
               completionTable.put(physicalid, completionData);
            }
         }
      }
      return completionTable;
   }


   /**
    * Returns null at once when compObj or duplicatedObjects is null. Otherwise it packs the target
    * IDs of all clone results into compObj's table. Each target's entry then gets a one-element
    * source list holding its source ID and, when non-empty, the clone's type, and the module
    * postprocessing reply is returned.
    */
   private JSONObject doPostprocessing(List<ICloneResult> duplicatedObjects,  String commandName, CompletionObject compObj , boolean dataOrdered) throws Exception{
      if(null == compObj || null == duplicatedObjects)
         return null;

      compObj.setOrigin( _origin );
      // The table reference is read before packing, so the lookups below see the target entries
      // only if packPostWebcoreCompletionTable adds them to this same instance; every target must
      // end up with an entry.
      Hashtable completionTable = compObj.getCompletionTable();
      
      List<String> targetIds = duplicatedObjects.stream()
            .map( cr -> cr.getTargetID() ).collect( Collectors.toList() );

      ArrayList<String> targetPids = new ArrayList<String>(targetIds);

      LifecycleExtensionServices ncompSvc = LifecycleExtensionServices.getInstance();

      ncompSvc.packPostWebcoreCompletionTable( targetPids, compObj );

      for (ICloneResult duplicatedObject : duplicatedObjects) { 
         CompletionData completionData = (CompletionData) completionTable.get(duplicatedObject.getTargetID()); 
         ArrayList<String> sourcePids = new ArrayList<String>();
         
         //Adding the source of cloned objects to completion table
         sourcePids.add(duplicatedObject.getSourceID());
         
         completionData.setObjectSource(sourcePids);
         
         String type = duplicatedObject.getObjectType();
         // A null or empty type leaves the type already stored on the entry unchanged.
         if (null != type && !type.isEmpty()) {
            completionData.setObjectType(type);
         }
      }
      System.out.println("Duplicate, calling postprocessing");
      return ncompSvc.callPostprocessing( _context, commandName, dataOrdered, compObj );
      
   }




   /**
    * Builds the failure document for a module refusal or a command error. The base text is the
    * localized duplicate.short.failed message. When ret has a message, it is appended after a
    * colon, so message Locked gives base : Locked; otherwise the first id whose completion data
    * has a non-blank validForCommandMessage supplies the appended text.
    */
   public static JSONObject notSuccess( JSONObject ret, List<String> ids, CompletionObject compObj,INLSService nlsService ) throws MatrixException
   {
      /*
       * This method is called any time that something bad happened.
       * This may be a completion module saying no, or a real error from the
       * commands.  We will leave the results empty, set the status to
       * failure, set the message in the report to the message that came
       * back, and set the physicalids in the report to those passed in.
       */

      JSONObject retJSONObj = new JSONObject();

      /*
       * Get a default message in case we don't have anything set on our
       * return.
       */
      String commandError = nlsService.get("duplicate.short.failed");
      Hashtable completionTable = null;
      CompletionData compData  = null;
      
      if(compObj!=null)
      completionTable = compObj.getCompletionTable();

      if( ret.contains("message")){
         commandError += " : " + ret.getString( "message" );
      }
      // Only the first matching id contributes because of the break; null and blank ids are
      // skipped.
      if(!ret.contains("message") && completionTable!=null) {
         List<String> spids = ids;
         for(String param: spids) {
            if(null!=param && !param.trim().isEmpty()) {
               compData = (CompletionData) completionTable.get(param);
               if(compData !=null) {
                  String valMsg=compData.getValidForCommandMessage();
                  if(null!=valMsg && !valMsg.trim().isEmpty())
                  {
                     commandError += " : "+compData.getValidForCommandMessage();
                     break;
                  }
                  
               }
            }
         }
      }
      /*
       * Now walk throw all the Physical IDs that were passed in
       * and build an error report for our return.  Even if not all
       * of them have issues, we'll assume they all did.  The caller
       * can figure out which is which if that becomes a problem.
       */
      
      JSONArray report = new JSONArray();
      // Each id gets its own report entry; an id whose completion data carries a non-blank
      // validForCommandMessage reports that message alone instead of the combined error.
      for(String param: ids) {
         String paramError = commandError;
         if(null!=param && !param.trim().isEmpty()) { 
            if(completionTable !=null) {
               compData = (CompletionData) completionTable.get(param);
            }
            if(compData!=null) {
               String valMsg=compData.getValidForCommandMessage();
               if(null!=valMsg && !valMsg.trim().isEmpty())
               {
                  paramError=compData.getValidForCommandMessage();
               }
            }
         }
         
         createErrorReport( report, paramError, param );
      }
      // Add in the JSON we created
      JSONArray results = new JSONArray();

      // The returned document always has status failure, an empty results array and the report.
      retJSONObj.put("status", "failure");
      retJSONObj.put(RESULTS, results);
      retJSONObj.put("report", report);

      return( retJSONObj );
   }

   /**
    * Collects the trimmed, non-blank physicalids of the DuplicationObjects in array order and
    * delegates to the id-list form.
    */
   public static JSONObject notSuccess( JSONObject ret,DuplicationObject[] dupobj, CompletionObject compObj, INLSService nlsService ) throws MatrixException
   {
      List<String> ids = new ArrayList<String>();
      String physicalid = null;
      
      
      for( int i=0; i< dupobj.length; i++)
      {
         physicalid = dupobj[i].physicalid.toString();
         if(null!=physicalid && !physicalid.trim().isEmpty()) {
            ids.add(physicalid.trim());
         }
      }
      return notSuccess(ret, ids, compObj, nlsService);
      
   }

   /**
    * Reports only the first object's physicalid, or an empty string when the array is empty.
    */
   public static JSONObject fatalError(DuplicationObject[] dupobj, INLSService nlsService ) throws MatrixException
   {
      String physicalid= "";
      
      if(dupobj.length > 0)
      physicalid= dupobj[0].physicalid.toString();
         
      return fatalError(physicalid, nlsService);
   
   
   }
   
   public static JSONObject fatalError(String physicalid, INLSService nlsService ) throws MatrixException
   {

      /*
       * This method is called any time that something really bad
       * happened.
       * 
       * We will leave the results empty, set the status to 
       * failure, and reference the given Physical ID in the
       * error report in case it is useful to them.
       */

      JSONObject retJSONObj = new JSONObject();
      JSONArray results = new JSONArray();
      JSONArray report = new JSONArray();

      // The localized duplicate.failed.noinfo message becomes the single report entry.
      String commandError = nlsService.get("duplicate.failed.noinfo");
      createErrorReport( report, commandError, physicalid );

      retJSONObj.put( "status", "failure" );
      retJSONObj.put(RESULTS, results );
      retJSONObj.put("report", report );
      
      return retJSONObj;
   }

   

   /**
    * Appends one entry to report that pairs the error text with a physicalids array holding
    * exactly the given id.
    */
   public static void createErrorReport( JSONArray report, String commandError, String physicalid ) throws MatrixException
   {
      /*
       * Creates an error report portion for a given error
       */
      JSONObject reportIndividual = null;
      JSONArray physicalids = new JSONArray();
       
      physicalids.put( physicalid );

      reportIndividual = new JSONObject();
      reportIndividual.put("error", commandError );
      reportIndividual.put("physicalids", physicalids );

      report.put(reportIndividual);
      
      return;
   }
}
