/*
 * Parses a transaction history text into lists of lifecycle events keyed by object. parseHistory
 * reads the datetime format from the environment to learn whether times carry AM/PM and how many
 * colons they have. It then walks the text one id= block at a time, taking the id, the text
 * between type= and triggerName=, and the part after history=, which it passes to parseEvents.
 * parseEvents keeps only create, promote, demote, change policy and change name lines, each either
 * alone or joined by underscores with its timestamp and the rest of that line. Events for a
 * repeated key are appended to the earlier list.
 */
package com.lanvebex.lifecycle.events;

import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.List;
import matrix.util.StringList;

public class TransactionTriggerUtil {

	public static  final String TRANS_HISTORY_OBJECT_DELIMITER      = "id=";
	public static  final String TRANS_HISTORY_TYPE_DELIMITER	    = "type=";
	public static  final String TRANS_HISTORY_TRIGGER_DELIMITER	    = "triggerName=";
	public static  final String TRANS_HISTORY_HISTORY_START_DELIMITER    = "history=";
	public static  final String DEFAULT_DATE_FORMAT     = "moy/dom/yr4 h12:min:sec mer";
	public static  final String TRANS_HISTORY_EVENT_DELIMITER= "- user:";
	public static  final String TRANS_HISTORY_TIME_DELIMITER1= "AM";
	public static  final String TRANS_HISTORY_TIME_DELIMITER2= "PM";

    /**
     * get the names of Events from command/program
     *
     * @param context
     * @param historyValue
     *            String
     * @param isMeridian
           boolean if date format (8/27/05 1:51:19 PM) contains meridian
     * @param startLookUpField
           int 0 - time field has no colon
           1 - time field is hour:min
           2 - time field is hour:min:sec
     * @return StringList
     * @throws Exception
     *             if operation fails
     */
	public static StringList parseEvents(Context context, String historyValue, boolean isMeridian, int startLookUpField) throws Exception {

    	// Each pass handles the next "- user:" occurrence: the text from the start of its line up
    	// to the delimiter is the event name, and the remaining text is cut to just after the
    	// delimiter so the next search moves forward.
    	StringList eventList = new StringList();

    	String eventInfo 	= "";
    	String timeStamp	= "";
    	String userName		= "";
    	String currentState	= "";

    	int eventIndex 	= historyValue.indexOf(TRANS_HISTORY_EVENT_DELIMITER);
    	while(eventIndex != -1){
    		int chaiStartIdx		= 0;
    		int preNewLineCounter	= 0;
    		int newLineCounter	= 0;

    		// find the start of the line holding the event
    		preNewLineCounter= historyValue.substring(0, eventIndex).trim().lastIndexOf("\n");

    		// start parsing
    		eventInfo = 	historyValue.substring(preNewLineCounter+1,eventIndex).trim();
			historyValue	= historyValue.substring(eventIndex+ TRANS_HISTORY_EVENT_DELIMITER.length());

			currentState	= eventInfo;

			// get current state and respective info
			if(currentState.startsWith("create") ||
			   currentState.startsWith("promote") ||
			   currentState.startsWith("demote") ||
			   currentState.startsWith("change policy") ||
			   currentState.startsWith("change name")){

	    		// Without a time: field the bare event name is added.
	    		chaiStartIdx	= historyValue.indexOf("time:") ;

	    		if(chaiStartIdx != -1)
	    		{
	    			int currentStartIndex = chaiStartIdx+4;
	    			int currentEndIndex	  = currentStartIndex;
	    			timeStamp = historyValue;
	    			// Steps past startLookUpField+1 colons after time: to bound the time field;
	    			// with field 2 and "time: 8/27/05 1:51:19 PM state: ..." the slice runs from
	    			// after time: up to the first colon following the seconds.
	    			for(int index=0;index<=startLookUpField; index++)
	    			{
	    				timeStamp=timeStamp.substring(currentEndIndex+1,timeStamp.length());
		    			currentEndIndex		= timeStamp.indexOf(":");
	    				currentStartIndex += (currentEndIndex + 1);
	    				if(index == startLookUpField)
	    				{
	    					timeStamp=historyValue.substring(chaiStartIdx+5,currentStartIndex);
	    				}
	    			}
		    		int AMindex = -1;
		    		int endTimeIndex = -1;
		    		// With a meridian format the first AM, or else PM, marks where the time ends;
		    		// without one, or when neither is found, the last colon is used and the two
		    		// characters after it are kept.
		    		if(isMeridian)
					{
			    		if(timeStamp.indexOf("AM") == -1)
	    				{
			    			AMindex 		= timeStamp.indexOf("PM");
			    			endTimeIndex	= historyValue.indexOf("PM");
	    				}
	    				else
	    				{
	    					AMindex 		= timeStamp.indexOf("AM");
	    					endTimeIndex	= historyValue.indexOf("AM");
	    				}
					}

		    		if(AMindex == -1)
		    		{
			    		AMindex 		= timeStamp.lastIndexOf(":");
			    		endTimeIndex	= historyValue.lastIndexOf(":");
		    		}
		    		else
		    		{
		    			AMindex		= AMindex - 1;
		    			endTimeIndex= endTimeIndex +4;

		    		}
    				// Cuts the time two characters past the position before AM/PM, so the example
    				// gives "8/27/05 1:51:19 PM", then takes the text from the end of the time to
    				// the line end as the third part, giving name_time_rest.
    				String adjustedTS	= timeStamp.substring(0, AMindex+3).trim();
		    		newLineCounter	= historyValue.indexOf("\n", endTimeIndex);
		    		if(newLineCounter==-1)
		    			newLineCounter = historyValue.length();

		    		userName	= historyValue.substring(endTimeIndex, newLineCounter).trim();
		    		eventInfo	= currentState+"_"+adjustedTS+"_"+userName;
	    			eventList.add(eventInfo);
	    		}
				else {
	    			eventList.add(currentState);
	    		}

			}
    		eventIndex 	= historyValue.indexOf(TRANS_HISTORY_EVENT_DELIMITER);



    	}
    	return eventList;

    }

    /**
     * get the names of Events from command/program
     *
     * @param context
     * @param historyValue
     *            String
     * @return HashMap
     * @throws Exception
     *             if operation fails
     */
public static HashMap parseHistory(Context context, String historyValue) throws Exception{
		// Empty input yields an empty map; text with no id= entry yields one null key mapped to an
		// empty list, which the caller checks for.
		HashMap eventList = new HashMap();
		if(UIUtil.isNullOrEmpty(historyValue)) {
			return eventList;
		}
		try {
	    	String objId = null;
	    	StringList eventListValue = new StringList();
	    	boolean isMeridian  = false;
    		int  		startLookUpField  = 2;

    		// The default format has mer and two colons, so it gives isMeridian true and
    		// startLookUpField 2; a format with one colon gives 1 and one with none gives 0.
    		String		dateFormat		= Environment.getValue(context,"MX_NORMAL_DATETIME_FORMAT");
    		if (dateFormat == null || "".equals(dateFormat) || "null".equals(dateFormat)) {
    			dateFormat 	= DEFAULT_DATE_FORMAT;
    		}
			if (dateFormat.indexOf("mer") >= 0) {
				isMeridian= true;
			}
	    	int colonIndex = dateFormat.indexOf(":");
	    	if(colonIndex == -1 )
	    		startLookUpField = 0;
	    	else if(colonIndex == dateFormat.lastIndexOf(":"))
	    		startLookUpField = 1;
	    	else
	    		startLookUpField = 2;

	    	while (true) {
				// Each pass first stores the previous block's events, so lists are saved one pass
				// late and the final one after the loop.
				int objIdindex = historyValue.indexOf(TRANS_HISTORY_OBJECT_DELIMITER);
				if (objIdindex == -1)
					break;
				/* store the events of the previous object under its key */
				if (objId != null) {
					if (eventList.containsKey(objId)) {
						StringList eventListPrev = (StringList) eventList.get(objId);
						eventListPrev.addAll((List) eventListValue);
						eventList.put(objId, eventListPrev);
					} else
						eventList.put(objId, eventListValue);
				}
				eventListValue = new StringList();

				int typeIndex = historyValue.indexOf(TRANS_HISTORY_TYPE_DELIMITER);
				if (typeIndex != -1) {
					// The key becomes the id plus _ plus the text between type= and triggerName=,
					// e.g. "id=A1 type=businessobject triggerName=T history=..." gives
					// A1_businessobject.
					objId = historyValue.substring((objIdindex + TRANS_HISTORY_OBJECT_DELIMITER.length()),	typeIndex).trim();
						historyValue = historyValue.substring(typeIndex+ TRANS_HISTORY_TYPE_DELIMITER.length());
				}

			int triggerIndex = historyValue.indexOf(TRANS_HISTORY_TRIGGER_DELIMITER);
			int startIndex = historyValue.indexOf(TRANS_HISTORY_HISTORY_START_DELIMITER);
			String triggerValue = historyValue.substring(0,triggerIndex).trim();

			if(objId != null){
					objId = objId + "_"+triggerValue;
			}

				int endIndex =0;
				historyValue = historyValue.substring(startIndex+TRANS_HISTORY_HISTORY_START_DELIMITER.length());
				// A block ends at the next line starting with id=; the remainder keeps that line
				// so the next pass finds it, and the last block takes all remaining text.
				endIndex = historyValue.indexOf("\n"+ TRANS_HISTORY_OBJECT_DELIMITER);

				String tempEventValue = "";
				if (endIndex != -1) {
					tempEventValue 	= historyValue.substring(0,endIndex);
					historyValue 	= historyValue.substring(endIndex);
				}else{
					tempEventValue 	= historyValue;
				}

				eventListValue = parseEvents(context, tempEventValue,  isMeridian, startLookUpField);

				// no further object entry follows
				if (endIndex == -1)
					break;
			}//end of while for each trigger.

			/* store the events of the last object under its key */
			if(eventList.containsKey(objId)){
				StringList eventListPrev = (StringList)eventList.get(objId);
				eventListPrev.addAll((List) eventListValue);
				eventList.put(objId, eventListPrev);
			}else
				eventList.put(objId, eventListValue);

			return eventList;
			} catch (Exception ex) {
				// Errors are printed and rethrown to the caller.
				ex.printStackTrace();
				throw ex;
			}
	}
}
