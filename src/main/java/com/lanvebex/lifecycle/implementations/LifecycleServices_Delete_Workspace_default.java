package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.interfaces.LifecycleServicesItf;
import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.matrixone.json.JSONObject;

import matrix.db.Context;

/**
* Invoke delete on Workspace if service exists otherwise fall back to DomainObjectDelete
*/
public class LifecycleServices_Delete_Workspace_default extends ENOLifecycleDeleteAdapter {

   /**
    * Deletes the specified objects
    * @param   context - The context object for this request
    * @param   data - The data object for this request
    * @return  whatever is presented to the caller 
    */
   public JSONObject Delete(Context context, JSONObject data) {

       JSONObject result = new JSONObject();

       try 
       {
            // The implementation is loaded by name at runtime. Any failure to load or instantiate
            // it sends the call to the generic DomainObjectDelete.
            final String className = "com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Workspace";
            LifecycleServicesItf    lifecycleServicesItf = (LifecycleServicesItf)Class.forName(className).newInstance();
                
            if( null != lifecycleServicesItf ){
              result = lifecycleServicesItf.delete(context, data);

              if( null != result ){
                if( result.contains("results") ){
                  // Tags every result and report entry with the implementing class. Entries
                  // produced by the fallback are not tagged.
                  for( int nDx = 0; nDx < result.getJSONArray("results").length(); ++nDx){
                    JSONObject tmp = result.getJSONArray("results").getJSONObject(nDx);
                    tmp.put("impl", className);
                  }
                }

                if( result.contains("report") ){
                  for( int nDx = 0; nDx < result.getJSONArray("report").length(); ++nDx){
                    JSONObject tmp = result.getJSONArray("report").getJSONObject(nDx);
                    tmp.put("impl", className);
                  }
                }
              }
            }
       } catch (Exception e) {
            // Reached also when the delegate's delete itself throws, not only when the class is
            // missing.
            try{
              result = LifecycleServices_Delete_Base.DomainObjectDelete(context, data);
            } catch ( Exception exception ){
              // If the fallback also throws, the result describes that exception instead.
              result = LifecycleServices_Common.createResultFromException(exception);
            }
       }

       return result;
   }
}
