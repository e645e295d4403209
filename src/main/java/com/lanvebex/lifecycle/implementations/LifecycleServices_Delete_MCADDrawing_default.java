/*
 * Rejects every delete request for drawings. Each "data" element that names a physicalid is echoed
 * into the report with a localized not-supported error. The reply always has an empty results
 * array and a failure status, even when the input names nothing. GetOptions offers no options and
 * no logical delete.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleDeleteAdapter;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LifecycleServices_Delete_MCADDrawing_default extends ENOLifecycleDeleteAdapter
{
    /**
     * Elements of "data" lacking this key are ignored and produce no report entry.
     */
    private static final String PHYSICALID = "physicalid";
    public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";

    // Deletion is not supported: every requested object is reported as an error
    public JSONObject Delete(Context context, JSONObject jsoninput) {
        JSONObject jsonres = new JSONObject();
    	JSONArray report = new JSONArray();
        JSONArray jsonResultList = new JSONArray();
        // One localized message, fetched once in the caller's language, is shared by every report
        // entry.
        String notSupportedMsg = UINavigatorUtil.getI18nString("command.not.supported" ,"emxENOLifecycleServicesStringResource", MessageUtil.getLocale(context).getLanguage());
        
		try {
			if (jsoninput.contains("data"))
		    {
		        JSONArray jsonDataArray = jsoninput.getJSONArray("data");
		        if (jsonDataArray != null)
		        {
		            for (int i = 0; i < jsonDataArray.length(); i++)
		            {
		                JSONObject elementData = jsonDataArray.getJSONObject(i);
		                String data = "";
		                // Duplicate ids are not merged: two elements with the same id give two
		                // report entries.
		                if (elementData.contains(PHYSICALID))
		                {	
		                	data = elementData.getString(PHYSICALID);
		                	
		                	JSONObject resultitem = new JSONObject();
		        			JSONArray array = new JSONArray();
		        			// The id goes in a one-element array; for example "B" yields
		        			// {physicalids:["B"], error:msg}.
		        			array.put(data);
		        		    resultitem.put("physicalids", array );
		        		    resultitem.put("error", notSupportedMsg);
		        		    report.put(resultitem);	                
		                }
		            }
		        }
		    }
			jsonres.put("report",report);
			jsonres.put("results", jsonResultList);
			// Status is failure unconditionally, even if the report is empty.
			jsonres.put("status", "failure");			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On a JSON error the partial report is discarded and replaced by a result built from
			// the exception.
			jsonres = LifecycleServices_Common.createResultFromException(e);
		}
		
		return jsonres;
    }
    
    public JSONObject GetOptions(Context context) {
        JSONObject jsonres = new JSONObject();
		try {
			jsonres.put("options", new JSONArray()) ;
            jsonres.put("logicalDelete",false);
		}
        catch (MatrixException e1) {
            // The printed error leaves whatever keys were already put in the returned object.
            e1.printStackTrace();
        }
        return jsonres;
    }  

}
