package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.enovia.changeaction.factory.XChangeActionFactory;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.matrixone.apps.common.Approval;
import com.matrixone.apps.domain.util.MqlUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static helpers that read an object's history through MQL and query it as parallel columns.
 */
public class ActivityApiService {
	public static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	/**
	 * SimpleDateFormat is not thread-safe; inside this class both shared formats are used only
	 * within the synchronized getTimeGenericPlusOneSecond.
	 */
	public static final SimpleDateFormat genericDateFormat = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:zzz");
	/**
	 * Not final, and its zone is set to GMT on every call to getTimeGenericPlusOneSecond.
	 */
	public static  SimpleDateFormat GMTgenericDateFormat = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:zzz");
	public static final int ONE_SECOND = 1;
	private static final XLogger _logger=XLoggerFactory.getXLogger("ENOLifecycleWebServices");

	public static final String _approve="approve";
	public static final String _promote="promote";
	/**
	 * _UserAgent and USERAGENT hold the same text; getStateAttainedInfo compares against one and
	 * getChangeOrgProjOwner against the other.
	 */
	public static final String _UserAgent="User Agent";
	private static final String USERAGENT = "User Agent";
	private static final String COMMENT = "comment: ";
	private static final String TRANSFERCOMMENTS = "Transfer Comments: ";
	static final String OWNERSTRING = "owner: ";
	static final String WASSTRING = "was: ";
	static final String PROJECTSTRING = "project: ";
	static final String ORGSTRING = "organization: ";

	/**
	 * approvals stays empty unless the promoting user was "User Agent".
	 */
	static public class StateAttainedInfo{
		public List<Approval> approvals = new ArrayList<Approval>();
		public String user = null;
		public String time = null;
		public String timeGeneric = null;
	}

	/**
	 * The six lists are parallel: index i in each one is the same history entry. Each table maps
	 * an exact value to every index holding it.
	 */
	public static class multipleHistoryParts
	{
		//Lists for info stored in Arrays
		public ArrayList<String> event = new ArrayList<String>();
		public ArrayList<String> user = new ArrayList<String>();
		public ArrayList<String> time = new ArrayList<String>();
		public ArrayList<String> timeGeneric = new ArrayList<String>();
		public ArrayList<String> description = new ArrayList<String>();
		public ArrayList<String> state = new ArrayList<String>();

		// The following Hashtables hold keys to the previous arrays.
		// This allows data to be accessed in the indexes much like a relational database tables.

		public Hashtable<String, HashSet<Integer>> eventTable = new Hashtable<String, HashSet<Integer>>();
		public Hashtable<String, HashSet<Integer>> userTable = new Hashtable<String, HashSet<Integer>>();
		public Hashtable<String, HashSet<Integer>> timeTable = new Hashtable<String, HashSet<Integer>>();
		public Hashtable<String, HashSet<Integer>> timeGenericTable = new Hashtable<String, HashSet<Integer>>();
		public Hashtable<String, HashSet<Integer>> descriptionTable = new Hashtable<String, HashSet<Integer>>();
		public Hashtable<String, HashSet<Integer>> stateTable = new Hashtable<String, HashSet<Integer>>();
	}

	/**
	 * Serves both as a result row and as a query; when it is a query, null or empty fields are
	 * ignored.
	 */
	public static class singleHistoryParts
	{
		public String event = "";
		public String user = "";
		public String time = "";
		public String timeGeneric = "";
		public String description = "";
		public String state = "";

		@Override
		public String toString() {
			return "event:"+ event +" user:"+ user +" time:"+ time +" timeGeneric:"+ timeGeneric +" description:"+ description +" state:"+ state ;
		}
	}

	/**
	 * getTransferAndChangeHistories sets exactly one of transferHistory or ownershipHistory. The
	 * change fields are null when no matching entry exists, and the old and new strings stay empty
	 * when not parsed.
	 */
	public static class transferHistoryParts
	{
		public singleHistoryParts transferHistory = null;
		public singleHistoryParts ownershipHistory=null;
		public singleHistoryParts changeOwner=null;
		public singleHistoryParts changeProject=null;
		public singleHistoryParts changeOrganization=null;

		public String transferComment ="";
		public String oldOwner="";
		public String newOwner="";
		public String oldProject="";
		public String newProject="";
		public String oldOrganization="";
		public String newOrganization="";
	}

	public static ArrayList<singleHistoryParts> findCreateAndReleaseHistory( matrix.db.Context context, String bus_id, String targetState ) {
		return findCreateAndReleaseHistory( context, bus_id, targetState, false);
	}

	/**
	 * Returns the create entries, then the promote entries into targetState, then optionally the
	 * approve entries, and always a final "lastmodified" entry. Within each group the order
	 * follows HashSet iteration, which is not guaranteed to be history order.
	 */
	public static ArrayList<singleHistoryParts> findCreateAndReleaseHistory( matrix.db.Context context, String bus_id, String targetState,boolean includeApprovals) {
		ArrayList<singleHistoryParts> releaseHistory = new ArrayList<singleHistoryParts>();

		// Retain original History
		multipleHistoryParts parts = getHistoryPartsFromObject(context, bus_id);

		// Select "create" history
		singleHistoryParts query = new singleHistoryParts();
		query.event = "create";
		releaseHistory.addAll( ActivityApiService.findHistories(parts, query) );

		// Select "promote" history (filtered by targetstate)
		query.event = "promote";
		// state stays set, so the approve query below also matches only entries in targetState.
		query.state = targetState;
		releaseHistory.addAll( ActivityApiService.findHistories(parts, query) );

		// Optionally select "approve" history (from LFC transitions)
		if(includeApprovals){
			query.event = "approve";
			releaseHistory.addAll( ActivityApiService.findHistories(parts, query) );
		}

		// Select "Last Modify" History
		Set<String> bus_ids_Array = new HashSet<String>();
		bus_ids_Array.add(bus_id);
		

		String user = null;
		String time= null;
		// Stays empty when the index supplies the user; only the MQL fallback fills it.
		String timeGeneric = "";

		try
		{
			// Any failure here is only printed, and the MQL fallback below still runs.
			Map<String,Map<String,String>> indexfetchResults = new HashMap<String,Map<String,String>>();
			indexfetchResults = getIndexFetchResult(context,"getLastModifiedBy",bus_ids_Array);

			Map<String,String> indexFetchResult = indexfetchResults.get(bus_id);
			if( indexFetchResult != null && indexFetchResult.size() > 0  ){       
				user = indexFetchResult.get("ds6w:lastModifiedBy");
				time = indexFetchResult.get("ds6w:modified");    
			}
		}
		catch (Exception e)
		{                                                      
			System.out.println("INDEX FETCH FAILED: May not yet be indexed");
		}

		try
		{             
			// The fallback runs when the index gave no user. The dump is expected to hold user,
			// modified and modified.generic as three comma-separated fields, in that order.
			if( user == null || user.length() == 0 )
			{
				String command = "print bus $1 select $2 $3 $4 dump";
				boolean cbo = false;
				boolean ibo = false;
				String historyAndTime = MqlUtil.mqlCommand(context, cbo, ibo, command, false, bus_id, "history.user[-1]", "modified", "modified.generic");

				// Fewer than three fields throws ArrayIndexOutOfBoundsException, which is caught
				// below and leaves any fields already assigned.
				String[] historyAndTimeArray = historyAndTime.split(",");
				user = historyAndTimeArray[0];
				time = historyAndTimeArray[1];
				timeGeneric = historyAndTimeArray[2];
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}

		// Added even when both lookups failed, in which case user and time may be null.
		singleHistoryParts lastModifyPart = new singleHistoryParts();
		lastModifyPart.event = "lastmodified";
		lastModifyPart.user = user;
		lastModifyPart.time= time;
		lastModifyPart.timeGeneric = timeGeneric;
		releaseHistory.add(lastModifyPart);

		return releaseHistory;
	}
	
	// put a transferHistory on an object.  This is a history item that contains the transfer comment
	public static String putTransferHistory(matrix.db.Context context, String id, String transferHistory, String transferComment) throws Exception {
		// Placeholders bind by number, not by argument order: transferHistory fills $1 ahead of
		// id, and the history event is the literal TransferHistory.
		String mql = "mod $1 $2 add history \"$4\" comment \"$3\"";        
		return MqlUtil.mqlCommand(context, false, false,  mql, false ,transferHistory ,id, transferComment, "TransferHistory");
	}
	
	/**
	 * Returns one entry per TransferHistory record, then one per ownership history record. Each
	 * entry carries the owner, organization and project changes found at the same generic time or
	 * one second later. An unparsable generic time throws and fails the whole call.
	 */
	public static ArrayList<transferHistoryParts> getTransferAndChangeHistories( matrix.db.Context context, String id ) throws Exception {
		ArrayList<transferHistoryParts> parts = new ArrayList<transferHistoryParts>();
		
		// Retain original History
		multipleHistoryParts multipleParts = getHistoryPartsFromObject(context, id);

			
		// get the list of transfer comments from TransferHistory entries
		singleHistoryParts singleParts = new singleHistoryParts();
		// The event match is exact, parentheses included.
		singleParts.event = "(TransferHistory)";
		ArrayList<singleHistoryParts> transferHistoryParts = ActivityApiService.findHistories(multipleParts, singleParts);
		
		// get a list of ownership changes from report 
		singleParts.event = "(ownership history)";
		ArrayList<singleHistoryParts> changeHistoryParts = ActivityApiService.findHistories(multipleParts, singleParts);
		
		// first loop through stored TransferHistory entries
		singleHistoryParts history = null;
		for(int i = 0; i < transferHistoryParts.size(); i++){
			transferHistoryParts p = new transferHistoryParts();
			history = transferHistoryParts.get(i);
			p.transferHistory = history;
            
			// result will be trimmed
			String transferComment = getHistoryComment(history.description);
			p.transferComment = transferComment;
			
			// loop through report created from MQL 'print history' queries on the object TO find data related to the 'transferHistory' timestamp
			// find change owner data 
			p.changeOwner = getChangeOrgProjOwner("change owner", history.timeGeneric, history.user, multipleParts); 

			// find change organization
			p.changeOrganization = getChangeOrgProjOwner("change organization", history.timeGeneric, history.user, multipleParts); 

			// find change project data for this transfer comment
			p.changeProject = getChangeOrgProjOwner("change project", history.timeGeneric, history.user, multipleParts);
            
			// get old and new owners 
			getOldAndNewOwner(p);

			// get old and new project 
			getOldAndNewProject(p);

			// get old and new owner organization 
			getOldAndNewOwnerOrganization(p);

			parts.add(p);
		}
		
		// second loop through change ownership entries
		history = null;
		// Same as the loop above, except that the comment comes from getOwnershipHistoryComment.
		for(int i = 0; i < changeHistoryParts.size(); i++){
			transferHistoryParts p = new transferHistoryParts();
			history = changeHistoryParts.get(i);
			p.ownershipHistory = history;
            
			// result will be trimmed
			String transferComment = getOwnershipHistoryComment(history.description);
			p.transferComment = transferComment;
			 
			// loop through report created from MQL 'print history' queries on the object TO find data related to the 'change_ownerhistory' timestamp
			// find change owner data 
			p.changeOwner = getChangeOrgProjOwner("change owner", history.timeGeneric, history.user, multipleParts); 

			// find change organization
			p.changeOrganization = getChangeOrgProjOwner("change organization", history.timeGeneric, history.user, multipleParts); 

			// find change project data for this transfer comment
			p.changeProject = getChangeOrgProjOwner("change project", history.timeGeneric, history.user, multipleParts);
            
			// get old and new owners 
			getOldAndNewOwner(p);
            
			// get old and new project 
			getOldAndNewProject(p);
            
			// get old and new owner organization 
			getOldAndNewOwnerOrganization(p);

			parts.add(p);
		}

		return parts;
		
	}


	/**
	 * Finds an entry of the given event at timeGeneric or one second after it. With no match it
	 * returns null. With exactly one match it returns that match whatever its user. Otherwise it
	 * prefers an exact-time match by the same user, and a "User Agent" caller takes the first
	 * candidate.
	 */
	private static singleHistoryParts getChangeOrgProjOwner(String event, String timeGeneric, String user, multipleHistoryParts multipleParts)
			throws Exception {
		singleHistoryParts result = null;

		// find change ownership for this event
		singleHistoryParts searchFor = new singleHistoryParts();
		searchFor.event = event;
		// find exact time match to 1 second
		searchFor.timeGeneric = timeGeneric;
		ArrayList<singleHistoryParts> matched = findHistories(multipleParts, searchFor); 

		// also search with the timestamp moved forward by one second
		String timeGenericPlusOneSecond = getTimeGenericPlusOneSecond(timeGeneric);			
		searchFor.timeGeneric = timeGenericPlusOneSecond;
		ArrayList<singleHistoryParts> matched2 = findHistories(multipleParts, searchFor);

		// establish result from the exact matches and the matches one second later
		singleHistoryParts foundExactMatch = null;
		singleHistoryParts foundMatchPlusOneSecond = null;
		
		// When neither candidate's user matches in the one-each case, the result stays null.
		if(matched.size() + matched2.size() == 0){
			result = null;
		}
		else if( (matched.size() + matched2.size()) == 1){
			foundExactMatch = (matched.size() == 1 ? matched.get(0) : matched2.get(0));
			result = foundExactMatch;
		}
		else if(matched.size() == 1 && matched2.size() == 1){
			// both arrays only have 1 match each
			foundExactMatch = matched.get(0);
			foundMatchPlusOneSecond = matched2.get(0);
			
			if(user.equals(USERAGENT)) {
				result = foundExactMatch;
			}
			else {
				// which of these 2 do we use
				if(foundExactMatch.user.equals(user)){
					result = foundExactMatch;
				}
				else if(foundMatchPlusOneSecond.user.equals(user)){
					result = foundMatchPlusOneSecond;
				}
			}
		}
		else {
			// With several candidates, the one picked among equals depends on the order of
			// findHistories, which follows HashSet iteration.
			for(int i = 0; i < matched.size(); i++){
				singleHistoryParts hist = matched.get(i);
				if(hist.user.equals(user) ||
						user.equals(USERAGENT)){
					result = hist;
					break;
				}
			}
			if(null == result){
				for(int i = 0; i < matched2.size(); i++){
					singleHistoryParts hist = matched2.get(i);
					if(hist.user.equals(user) ||
							user.equals(USERAGENT)){
						result = hist;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Strips leading spaces while more than 9 characters (the length of "comment: ") remain, then
	 * strips that prefix. Example: "  comment: hi" gives "hi", and exactly "comment: " gives "".
	 */
	private static String getHistoryComment(String comment) {
		// process the comment
		// first trim off leading spaces
		String trimmedComment = comment;
		if(trimmedComment.indexOf(" ")==0 && trimmedComment.length() > COMMENT.length()) {
			for(int a=trimmedComment.indexOf(" ");a==0 && trimmedComment.length()>COMMENT.length(); a=trimmedComment.indexOf(" ")){
				trimmedComment = trimmedComment.substring(1);
			}
		}
		// now remove prefix of 'comment:'
		if(trimmedComment.startsWith(COMMENT)){
			if (trimmedComment.length() > COMMENT.length()){
				trimmedComment = trimmedComment.substring(COMMENT.length());
			}
			else trimmedComment = "";
		}
		// should be only thing left in the string
		return trimmedComment;
	}
	
	/**
	 * Strips leading spaces and the prefix as getHistoryComment does, then keeps only the text
	 * after a single "Transfer Comments: ". If that phrase is absent or repeated, the
	 * prefix-stripped text is returned whole.
	 */
	private static String getOwnershipHistoryComment(String comment) {
		// ownership comment looks like this:  change owner 'user2' - comment: owner: user2 was: user Transfer Comments: owner transfers \r  activity: \r /2012x ||@@||
		// process the comment
		// first trim off leading spaces
		String trimmedComment = comment;
		if(trimmedComment.indexOf(" ")==0 && trimmedComment.length() > COMMENT.length()) {
			for(int a=trimmedComment.indexOf(" ");a==0 && trimmedComment.length()>COMMENT.length(); a=trimmedComment.indexOf(" ")){
				trimmedComment = trimmedComment.substring(1);
			}
		}
		// now remove prefix of 'comment:'
		
		if(trimmedComment.startsWith(COMMENT)){
			// 9 is the length of COMMENT.
			if (trimmedComment.length() > 9){
				trimmedComment = trimmedComment.substring(COMMENT.length());
			}
			else trimmedComment = "";
		}

		// now we need to just get the transfer comment (after the keyphrase 'Transfer Comments: ')
		if(trimmedComment.length() > 0){
			int firstTransferComments = trimmedComment.indexOf(TRANSFERCOMMENTS);
			int lastTransferComments = trimmedComment.lastIndexOf(TRANSFERCOMMENTS);
			int keywordLength = TRANSFERCOMMENTS.length();
			// Indexes in trimmedComment are mapped back to comment by adding the length that was
			// stripped. Example: "  comment: owner: u2 was: u Transfer Comments: hi" has length 49
			// and its trimmed form has length 38. The phrase sits at index 17, so the text starts
			// at 49-38+17+19=47, which gives "hi".
			if(firstTransferComments >= 0 && firstTransferComments == lastTransferComments){
				// there is only 1 occurrence of 'Transfer Comments: '
				if(firstTransferComments + keywordLength  < trimmedComment.length())
				{
					// remove up through 'Transfer Comments: ' beginning at the location of the original comment
					// grab it from the original comment (with spaces)
					trimmedComment = comment.substring(comment.length() - trimmedComment.length() + firstTransferComments + keywordLength).trim();
					// now remove any leading or trailing quotes (\" )
					if(trimmedComment.length() > 0 && trimmedComment.indexOf("'") == trimmedComment.length() - 1){
						trimmedComment = trimmedComment.substring(0, trimmedComment.length() - 2);
					}
					if(trimmedComment.lastIndexOf("\"") == trimmedComment.length() -1 && trimmedComment.indexOf("\"") == 0){
						trimmedComment = trimmedComment.substring(1, trimmedComment.length() - 2);
					}
				}
			}
		}
		// should be only thing left in the string
		return trimmedComment;
	}

	/**
	 * Parses "owner: <new> was: <old>" after dropping leading spaces; "owner: u2 was: u1" gives
	 * new "u2" and old "u1". The first "was: " is used, and the character just before it is
	 * dropped. Without a name between the two markers, both fields stay empty.
	 */
	private static void getOldAndNewOwner(transferHistoryParts parts) {
		String newAndOldOwner = "";
		if(null != parts.changeOwner){
			newAndOldOwner = parts.changeOwner.description;
			while(newAndOldOwner.indexOf(" ")==0) 
				newAndOldOwner = newAndOldOwner.substring(1);
			if(newAndOldOwner.length() > (OWNERSTRING.length()) 
					&& newAndOldOwner.indexOf(OWNERSTRING) == 0){
				int wasIndex = newAndOldOwner.indexOf(WASSTRING);
				if(wasIndex > OWNERSTRING.length()) 
				{
					// new owner first
					parts.newOwner = newAndOldOwner.substring(OWNERSTRING.length(), wasIndex - 1).trim();
					if(wasIndex + WASSTRING.length() < newAndOldOwner.length()){
						parts.oldOwner = newAndOldOwner.substring(wasIndex + WASSTRING.length()).trim();
					}
				}
			}
		}
	}

	/**
	 * Same parsing as getOldAndNewOwner, using the "project: " prefix.
	 */
	private static void getOldAndNewProject( transferHistoryParts parts) {
		String newAndOldProject = "";
		if(null != parts.changeProject){
			newAndOldProject = parts.changeProject.description;
			while(newAndOldProject.indexOf(" ")==0) 
				newAndOldProject = newAndOldProject.substring(1);
			if(newAndOldProject.length() > PROJECTSTRING.length() 
					&& newAndOldProject.indexOf(PROJECTSTRING) == 0){
				int wasIndex = newAndOldProject.indexOf(WASSTRING);
				if(wasIndex > PROJECTSTRING.length()) 
				{
					// new then old
					parts.newProject = newAndOldProject.substring(PROJECTSTRING.length(), wasIndex - 1).trim();
					if(wasIndex + WASSTRING.length() < newAndOldProject.length()){
						parts.oldProject = newAndOldProject.substring(wasIndex + WASSTRING.length()).trim();
					}
				}
			}
		}
	}
	
	/**
	 * Same parsing as getOldAndNewOwner, using the "organization: " prefix.
	 */
	private static void getOldAndNewOwnerOrganization( transferHistoryParts parts) {
		String newAndOldOrganization = "";
		if(null != parts.changeOrganization){
			newAndOldOrganization = parts.changeOrganization.description;
			while(newAndOldOrganization.indexOf(" ")==0) 
				newAndOldOrganization = newAndOldOrganization.substring(1);
			if(newAndOldOrganization.length() > ORGSTRING.length() 
					&& newAndOldOrganization.indexOf(ORGSTRING) == 0){
				int wasIndex = newAndOldOrganization.indexOf(WASSTRING);
				if(wasIndex > ORGSTRING.length()) 
				{
					// new then old
					parts.newOrganization= newAndOldOrganization.substring(ORGSTRING.length(), wasIndex - 1).trim();
					if(wasIndex + WASSTRING.length() < newAndOldOrganization.length()){
						parts.oldOrganization = newAndOldOrganization.substring(wasIndex + WASSTRING.length()).trim();
					}
				}
			}
		}
		
	}
	
	/**
	 * Synchronized because the two shared formats are mutable and not thread-safe. The input zone
	 * comes from the text; the output is always GMT, so 23:59:59 rolls over to 00:00:00 of the
	 * next day. A result only matches history if the stored generic times use the same pattern and
	 * zone text, because lookups compare strings exactly.
	 */
	private static synchronized String getTimeGenericPlusOneSecond(String timeGeneric) throws Exception {
		String result = "";
		Date date = genericDateFormat.parse(timeGeneric);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.add(cal.SECOND, ONE_SECOND);
		Date gmtDate = cal.getTime();
		GMTgenericDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		result =  GMTgenericDateFormat.format(gmtDate);
		// report the zone as GMT rather than UTC
		result = result.replace("UTC", "GMT");
		return result;
	}
    /**
     * The dump lists all users, then all events, times, descriptions, states and generic times, so
     * column k of row i is token k*itemCount+i. Any exception leaves the result empty.
     */
    public static multipleHistoryParts getHistoryPartsFromObject( matrix.db.Context context, String bus_id )
    {
        multipleHistoryParts historyParts = new multipleHistoryParts();
        int partSize = 6;
        try
        {
            String eval_cmd = "print bus $1 select history.user history.event history.time history.description history.state history.time.generic dump ||@@||" ;              // mql command
            boolean cbo = false;
            boolean ibo = false;
 
            String raw_results = MqlUtil.mqlCommand( context, cbo, ibo, eval_cmd, false, bus_id );
 
            if( raw_results != null )
            {
                // split takes a regex, hence the escaped pipes; it also drops trailing empty
                // tokens.
                String[] raw_results_array = raw_results.split("\\|\\|@@\\|\\|");
                // Integer division ignores surplus tokens: 13 tokens give 2 rows.
                int     itemCount          = raw_results_array.length/partSize;
 
                for (int i=0; i<itemCount; i++)                // Get user names.
                {
                    String userTemp = raw_results_array[i];
                    // Values of 6 characters or fewer are kept whole; longer ones lose their first
                    // 6. The same applies to time and generic time.
                    if(userTemp.length() > 6){
                        userTemp = userTemp.substring(6);
                    }
                    historyParts.user.add(userTemp);
                    HashSet<Integer> ndx = historyParts.userTable.get(userTemp);
                    if( null != ndx ){
                        ndx.add(i);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i);
                        historyParts.userTable.put(userTemp, ndx);
                    }
                }
                for (int i=itemCount; i < 2*itemCount; i++)    //Get event.
                {
                    String eventTemp = raw_results_array[i];
                    historyParts.event.add(eventTemp);
                    HashSet<Integer> ndx = historyParts.eventTable.get(eventTemp);
                    if( null != ndx ){
                        ndx.add(i - itemCount);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i - itemCount);
                        historyParts.eventTable.put(eventTemp, ndx);
                    }
                }
                for (int i=2*itemCount; i<3*itemCount; i++)    // Get history time.
                {
                    String timeTemp = raw_results_array[i];
                    if(timeTemp.length() > 6){
                        timeTemp = timeTemp.substring(6);
                    }
                    historyParts.time.add(timeTemp);
                    HashSet<Integer> ndx = historyParts.timeTable.get(timeTemp);
                    if( null != ndx ){
                        ndx.add(i - 2*itemCount);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i - 2*itemCount);
                        historyParts.timeTable.put(timeTemp, ndx);
                    }
                }
                for (int i=3*itemCount; i<4*itemCount; i++)    // Get history description.
                {
                    String descriptionTemp = raw_results_array[i];
                    historyParts.description.add(descriptionTemp);
                    HashSet<Integer> ndx = historyParts.descriptionTable.get(descriptionTemp);
                    if( null != ndx ){
                        ndx.add(i - 3*itemCount);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i - 3*itemCount);
                        historyParts.descriptionTable.put(descriptionTemp, ndx);
                    }
                }
                for (int i=4*itemCount; i<5*itemCount; i++)    // Get history state.
                {
                    String stateTemp = raw_results_array[i];
                    // State values lose 7 leading characters instead of 6.
                    if(stateTemp.length() > 7){
                        stateTemp = stateTemp.substring(7);
                    }
                    historyParts.state.add(stateTemp);
                    HashSet<Integer> ndx = historyParts.stateTable.get(stateTemp);
                    if( null != ndx ){
                        ndx.add(i - 4*itemCount);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i - 4*itemCount);
                        historyParts.stateTable.put(stateTemp, ndx);
                    }
                	
                }
                for (int i=5*itemCount; i<6*itemCount; i++)    // Get history generic time.
                {
                    String timeGenericTemp = raw_results_array[i];
                    if(timeGenericTemp.length() > 6){
                        timeGenericTemp = timeGenericTemp.substring(6);
                    }
                    historyParts.timeGeneric.add(timeGenericTemp);
                    HashSet<Integer> ndx = historyParts.timeGenericTable.get(timeGenericTemp);
                    if( null != ndx ){
                        ndx.add(i - 5*itemCount);
                    }
                    else {
                        ndx = new HashSet<Integer>();
                        ndx.add(i - 5*itemCount);
                        historyParts.timeGenericTable.put(timeGenericTemp, ndx);
                    }	
                }
            }
        }
        catch( Exception ex )
        {
        }
        return historyParts;
    }
    /**
     * Matches the entries where every non-empty query field equals the stored value exactly. A
     * field with no stored match returns empty at once, and so does a query with all fields empty.
     * The copies keep retainAll away from the tables in parts.
     */
    public static ArrayList<singleHistoryParts> findHistories( multipleHistoryParts parts, singleHistoryParts query )
    {
        ArrayList<singleHistoryParts> historyParts = new ArrayList<singleHistoryParts>();
        
        HashSet<Integer> eventIndexes = null;
        HashSet<Integer> userIndexes = null;
        HashSet<Integer> stateIndexes = null;
        HashSet<Integer> timeIndexes = null;
        HashSet<Integer> timeGenericIndexes = null;
        HashSet<Integer> descriptionIndexes = null;

        ArrayList<HashSet<Integer>> intersectList = new ArrayList<HashSet<Integer>>();
        
        // look for history indexes for the query
        
        // evaluate query input values for event
        if(null != query.event && !query.event.isEmpty()){
            eventIndexes = parts.eventTable.get(query.event);
            if( null == eventIndexes)
            	return historyParts;//match failed
            else {
            	// make a copy of the event indexes which we can possibly destroy
            	HashSet<Integer> eventIndexesTemp = new HashSet<Integer>(eventIndexes);
            	intersectList.add(eventIndexesTemp);
            }
        }
                
        // evaluate query input values for user
        if(null != query.user && !query.user.isEmpty()){
            userIndexes = parts.userTable.get(query.user);
            if( null == userIndexes)
            	return historyParts;//match failed
            else {
            	// make a copy of the user indexes which we can possibly destroy
            	HashSet<Integer> userIndexesTemp = new HashSet<Integer>(userIndexes);
            	intersectList.add(userIndexesTemp);
            }      
         }

        // evaluate query input values for state
        if(null != query.state && !query.state.isEmpty()){
        	stateIndexes = parts.stateTable.get(query.state);
            if( null == stateIndexes){
            	return historyParts;//match failed
            }
            else {
            	// make a copy of the state indexes which we can possibly destroy
            	HashSet<Integer> stateIndexesTemp = new HashSet<Integer>(stateIndexes);
            	intersectList.add(stateIndexesTemp);
            }      
         }


        // evaluate query input values time
        if(null != query.time && !query.time.isEmpty()){
        	timeIndexes = parts.timeTable.get(query.time);
            if( null == timeIndexes)
            	return historyParts;//match failed
            else {
            	// make a copy of the time indexes which we can possibly destroy
            	HashSet<Integer> timeIndexesTemp = new HashSet<Integer>(timeIndexes);
            	intersectList.add(timeIndexesTemp);
            }      
        }
       // evaluate query input values timeGeneric
        if(null != query.timeGeneric && !query.timeGeneric.isEmpty()){
        	timeGenericIndexes = parts.timeGenericTable.get(query.timeGeneric);
            if( null == timeGenericIndexes)
            	return historyParts;//match failed
            else {
            	// make a copy of the time indexes which we can possibly destroy
            	HashSet<Integer> timeGenericIndexesTemp = new HashSet<Integer>(timeGenericIndexes);
            	intersectList.add(timeGenericIndexesTemp);
            }      
        }


       // evaluate query input values description
        if(null != query.description && !query.description.isEmpty()){
        	descriptionIndexes = parts.descriptionTable.get(query.description);
            if( null == descriptionIndexes)
            	return historyParts;//match failed
            else {
            	// make a copy of the description indexes which we can possibly destroy
            	HashSet<Integer> descriptionIndexesTemp = new HashSet<Integer>(descriptionIndexes);
            	intersectList.add(descriptionIndexesTemp);
            }      
        }

       historyParts = ActivityApiService.getHistoryParts(parts,intersectList,intersectList.size());

       return historyParts;
    }
    /**
     * maxcount 0 leaves finalIndexList null, so the result is empty. Result order follows HashSet
     * iteration.
     */
    private static ArrayList<singleHistoryParts> getHistoryParts(multipleHistoryParts parts, ArrayList<HashSet<Integer>> intersectList, int maxcount){
        ArrayList<singleHistoryParts> historyParts = new ArrayList<singleHistoryParts>();
    	HashSet<Integer> finalIndexList = null;
        // find the intersection of the indexes
    	if(maxcount == 1){
    		finalIndexList = new HashSet<Integer>(intersectList.get(0));
    	}
    	else if(maxcount > 1){
	    	finalIndexList = new HashSet<Integer>(intersectList.get(0));
	    	for(int i = 1; i < maxcount ; i++){
	    		finalIndexList.retainAll(intersectList.get(i));
	    		// make sure there are still elements left in the intersection
		    	if(finalIndexList.size() == 0)
		            return historyParts;
	    	}
    	}
    	if(null != finalIndexList && finalIndexList.size() > 0){

	    	// loop through the remaining finalIndexList (the intersection) of indexes to create singlehistoryParts to return
	    	for(Integer i: finalIndexList){
		    	singleHistoryParts single = setSingleHistory(parts, i);
		    	historyParts.add(single);
	    	}
    	}

        return historyParts;
      
    }
    /**
     * Builds row i from the six parallel lists; i must be below their common size.
     */
    private static singleHistoryParts setSingleHistory(multipleHistoryParts parts, int i) {
    	singleHistoryParts single = new singleHistoryParts();
        single.event=parts.event.get(i);
        single.user=parts.user.get(i);
        single.state=parts.state.get(i);
        single.time=parts.time.get(i);
        single.timeGeneric=parts.timeGeneric.get(i);
        single.description=parts.description.get(i);		
		return single;
	}
	/**
     * Gets IndexFetch result.
     */
    public  static Map getIndexFetchResult(matrix.db.Context context, String label, Set<String> resourceIds )
            throws FederatedSearchException, IOException {

        // Index Fetch query to get attribute info for select Objects.
        final Map<String,Map<String,String>> resultArrayList = new HashMap<String, Map<String, String>>();

        // Returns a map from resourceid to the attributes whose format is "attribute". A hit
        // without a resourceid is stored under a null key, and a repeated id keeps the last hit.
        List<String> selectPredicates = new ArrayList<String>();
        selectPredicates.add("ds6w:lastModifiedBy");
        selectPredicates.add("ds6w:modified");

        CVFetch oFetch = new CVFetch (context);

        FetchQueryParam fetchQueryParam = new FetchQueryParam();
        fetchQueryParam.setLabel(label);
        fetchQueryParam.setResourceID(resourceIds);

        fetchQueryParam.setSelectPredicate(selectPredicates);
        fetchQueryParam.setTenant(context.getTenant());

        // Unchecked cast through a raw List; a mismatched element type fails only when the element
        // is used.
        List<JSONHit> fetchResults = (List<JSONHit>) (List) oFetch.run(fetchQueryParam).results;

        for (JSONHit hit : fetchResults) {
            List<JSONHit.HitAttribute> hitAttributes = (List<JSONHit.HitAttribute>) (List) hit.attributes;
        	Map<String,String> attributesMap	= new HashMap<String, String>();
            String resourceID = null;
            for (JSONHit.HitAttribute attribute : hitAttributes) {
                if(attribute.getName().equals("resourceid"))
                    resourceID = attribute.getValue();
                if (attribute.getFormat().equals("attribute")) {
                	attributesMap.put(attribute.getName(), attribute.getValue());
                }
             }
            		
            resultArrayList.put(resourceID, attributesMap);
        }
        return resultArrayList;
    }
    
    
    /**
     * Get the last LifeCycle transition before "targetState" was attained
     * The returned info contains:
     *	• user:   entry in history where promote sourceState -> targetState
     *	• time:   entry in history where promote sourceState -> targetState
     *  • approvals: (possibly empty) the set of signatures required before transition could occur
     * Returns null if no promote entry is found.
     * 
     * @param context
     * @param objectId
     * @param targetState
     * @throws Exception
     */
    public static StateAttainedInfo getStateAttainedInfo(matrix.db.Context context, String objectId, String targetState) throws Exception {
    	_logger.entry("id:"+objectId+"  targetState:"+targetState );
    	StateAttainedInfo result = new StateAttainedInfo();
    	
    	// snag the object's full history, no need for duplicate logic for "promote" and "approve transitions"
    	ArrayList<singleHistoryParts> lHistory = findCreateAndReleaseHistory(context, objectId, targetState,true);
    	_logger.debug("lHistory.size:{}", lHistory.size());
    	// Used as the source state when no approve entry into targetState is found.
    	String sourceState = "FROZEN";
    	boolean latestPromoteFound=false;
    	boolean latestApproveFound=false;
    	// Walks the list from the end and takes the first promote and the first approve met. The
    	// trailing "lastmodified" entry matches neither.
    	for(int i = lHistory.size()-1; i>=0; i--){
    		singleHistoryParts event = lHistory.get(i);
    		_logger.debug("historyEntry:{}", event);

    		if(!latestPromoteFound && event.event.equals(_promote)){
    			result.user = event.user;
    			result.time =  event.time;
    			result.timeGeneric = event.timeGeneric;
    			latestPromoteFound=true;
    		}
    		if(!latestApproveFound && event.event.equals(_approve)){
    			sourceState = event.state;
    			latestApproveFound=true;
    		}
    		if(latestApproveFound && latestPromoteFound){
    			break;
    		}
    	}
    	_logger.debug("fromState:{}   targetState:{}", sourceState, targetState);
    	// Null when no promote entry into targetState exists; approvals are fetched only for "User
    	// Agent" promotions.
    	if(result.user == null)
    		result = null;
    	else if((result.user).equals(_UserAgent)){
			_logger.debug("User Agent Detected, Getting Approvals from Change & Route...");
			XChangeActionFactory caFactory = XChangeActionFactory.CreateChangeActionFactory();
			
			// promoted by "User Agent": get the approvers for this transition from Change & Route
			result.approvals = caFactory.getApproversForTransition(context, objectId, sourceState,targetState);
    	}
    	return result;
    }

}
