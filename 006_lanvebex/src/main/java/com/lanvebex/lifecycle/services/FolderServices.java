package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Pair;
import com.lanvebex.lifecycle.utils.Predicate;
import com.matrixone.apps.common.WorkspaceVault;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class FolderServices
{
    
    /**
     * Method to unpack a physicalid and derivedFromPhysicalid from a JSONObject, these can either be capitalized or lower case
     * 
     * @param data JSONObject that contains the relevant PLM Ids
     * @return a pair of the physical ids with <code>first</code> being the physicalid and <code>second</code> being the derivedFromPhysicalid
     * @throws MatrixException 
     */
    public static Pair<String, String> unpackResultItem(JSONObject data) throws MatrixException{ 
	  // A null input, or one without a physicalid, yields null, and createPHIDArrayFromResult then
	  // skips that item.
	  if (null == data)  {
		  return null;
	  } else  if (data.contains("physicalid") && data.contains("derivedFromPhysicalid"))
      {
            // When both spellings are present, the camel-case derivedFromPhysicalid key wins over
            // the lower-case one.
            return Pair.create(data.getString("physicalid"), data.getString("derivedFromPhysicalid"));
      }
      else if (data.contains("physicalid") && data.contains("derivedfromphysicalid"))
      {
            return Pair.create(data.getString("physicalid"),data.getString("derivedfromphysicalid"));
      }
      else if (data.contains("physicalid"))
      {
         // An item with only a physicalid gets an empty derived id rather than null.
         return Pair.create(data.getString("physicalid"),"");
      }
      else{
         return null;
      }
    } //unpackResultItem

   /**
    * Method to filter a list of objects and pick out their physicalids
    * @param results a JSONArray of JSONArrays of JSONObjects
    * @param predicate the filter function
    * @param folderList receives the objects that pass the filter
    * @return the physicalids of the objects that pass the filter
    * @throws MatrixException
    */
   public static String[] createPHIDArrayFromResult(JSONArray results, Predicate<Pair<String, String>> predicate, JSONArray folderList) throws MatrixException
   {
      List<String> output = new ArrayList<>();
      for(int i = 0; i < results.length(); ++i){
         JSONArray resultset = results.getJSONArray(i);
         if(resultset != null){    
            for(int j = 0; j < resultset.length(); ++j){
               JSONObject temp = resultset.getJSONObject(j);
               Pair<String, String> data = unpackResultItem(temp);
               if(data != null && predicate.test(data)){
            	   output.add(data.first);
            	   // folderList receives every object that passes the filter, including ones found
            	   // later to be in the folder already.
            	   folderList.put(temp);
               }
            }
         }
      }
      return output.toArray(new String[] {});
   }
   

   /**
    * Method to add results of a service to a folder
    * @param vaultID the folder to add the objects to
    * @param results the output of a service, an array of arrays of objects identified by physical id
    * @return an array of the objects in the folder that were added
    * @throws Exception 
    */
   public static JSONArray addResultsToFolder(Context context, String vaultID, JSONArray results) throws Exception {
	   JSONArray folderList = new JSONArray();
	   
	  // A null vaultID or null results gives an empty array and leaves the folder untouched.
	  if(vaultID != null && results != null) { 
	 
	       String[] objectPhysicalIDsToFold = createPHIDArrayFromResult(results, new FolderAddPredicate(context), folderList);
	       
	       // Returns before the folder is opened or read when nothing passed the filter.
	       if(objectPhysicalIDsToFold.length < 1) return folderList;
	       
	        WorkspaceVault workspaceVault = new WorkspaceVault(vaultID);
	        ContextUtil.pushContext(context);
	     
	        MapList objectList;
	        try {
	        	objectList = workspaceVault.getItems(context, new StringList("physicalid"), new StringList(), "", "");
	        } finally {
	        	// Popped in finally so that a failing read still restores the context pushed
	        	// above.
	        	ContextUtil.popContext(context);
	        }
	        StringList existingPhysicalIDs = new StringList();
	        if(objectList != null && objectList.size() > 0) 
	        	for (int h=0;h < objectList.size(); h++) {
	        		Map item = (Map)objectList.get(h);
	        		existingPhysicalIDs.add((String)item.get("physicalid"));
	        	}
	     
  	        StringList newPhysicalIDs = new StringList();	  
  	        for(int i = 0; i < objectPhysicalIDsToFold.length; ++i) {
  	                String pid = objectPhysicalIDsToFold[i];
  	                // Only ids already in the folder are dropped. An id that appears twice within
  	                // results is kept both times.
  	                if(!existingPhysicalIDs.contains(pid)) {
  	                	newPhysicalIDs.add(pid);
  	                }
  	        }
            
            String[] objectPhysicalIdsToFoldFiltered = new String[newPhysicalIDs.size()];
            for (int k=0;k<objectPhysicalIdsToFoldFiltered.length;k++)
            {
            	objectPhysicalIdsToFoldFiltered[k] = (String)newPhysicalIDs.get(k);
            }
            workspaceVault.addItems(context, objectPhysicalIdsToFoldFiltered, false);
	        return folderList;
        }
	return folderList;
   }
    
}//end FolderServices
