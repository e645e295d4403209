/*
 * Removes stale progress records, the dataobjects whose names match LCM_PRG*, at most once per
 * cleanInterval. Callers check shouldClean, then call clean, which lists the matching objects with
 * their creation time, keeps those at least maxAge minutes old and deletes them one by one. The
 * single shared instance remembers the time of the last run in lastClean.
 */
package com.lanvebex.lifecycle.asyncOperation;

import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProgressCleaner {
	class DataObject{
		public String name;
		public Date created; 
	}
	
	/**
	 * Both values are minutes: 720 between runs and 710 as the age limit, so records from just
	 * before the previous run are old enough to go.
	 */
	public static int cleanInterval = 12*60; //12h
	public static int maxAge = cleanInterval - 10; //11h50min
	private static ProgressCleaner instance;	
	private Date lastClean = null;
	private ILogger logger = new Logger();
	
	public static synchronized ProgressCleaner getInstance() {
		if(instance == null)
			instance = new ProgressCleaner();
		
		instance.init();
		
		return instance;
	}
	
	private void init() {
		
	}	
	
	/**
	 * Predicate whose outcome indicate that it is time to do a cleanup
	 */
	synchronized public boolean shouldClean() {
		// True on the first call after startup, because no run has been recorded yet.
		if(null == this.lastClean)
			return true;	
		
		Date current = new Date();
		return isStale(current, this.lastClean, ProgressCleaner.cleanInterval);
	}
	
	/**
	 * Performs a cleanup of the database progress artifacts older
	 * than a certain age
	 * @param context
	 */
	public void clean(IContext context) {
		logger.Log("ProgressCleaner - starting");
		try {
			List<DataObject> lstToDel = getOldObjects(context);
			logger.Log("ProgressCleaner - found %d objects to clean", lstToDel.size());
			deleteObjects(context, lstToDel);
		} catch (FrameworkException e) {
			logger.catching(e);
		}
		// Set even when listing throws, so a failed run still waits a full interval before the
		// next one.
		lastClean = new Date();
		logger.Log("ProgressCleaner - completed");
		
	}
	
	/**
	 * Compares the absolute difference, so a date in the future also counts; minutes are
	 * truncated, e.g. 709 min 59 s gives 709, which is not stale against 710.
	 */
	private boolean isStale(Date current, Date cmp, long stale) {
		long diff = current.getTime() - cmp.getTime();
		diff = Math.abs(diff);
		long diffMinutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
		return diffMinutes >= stale;
	}
	
	private void deleteObjects(IContext context, List<DataObject> lstObjects) {
		for(DataObject obj : lstObjects) {
			List<String> argsDel = new ArrayList<String>();
			String strCmdDel = "delete dataobject $1";
			argsDel.add(obj.name);
			
			try {
				// Each object is deleted separately; a failure is logged and the loop moves on to
				// the next object.
				MqlUtil.mqlCommand(context.get(), strCmdDel, argsDel);
			} catch (FrameworkException e) {
				logger.Log("Failed to deleteon '%s'", obj.name);
				logger.catching(e);
			}
		}
	}
	
	private List<DataObject> getOldObjects(IContext context) throws FrameworkException{

		Date current = new Date();
		List<String> argsList = new ArrayList<String>();
		String strCmdList = "list dataobject $1 select $2 $3 $4";
		argsList.add("LCM_PRG*");
		argsList.add("name");
		argsList.add("originated.generic");
		argsList.add("dump");
		
		String query = MqlUtil.mqlCommand(context.get(), strCmdList, argsList);
		List<DataObject> lstRet = new ArrayList<DataObject>();	
		
		// An empty listing yields an empty list and no date parsing.
		if(query.length() < 1) 
			return lstRet;
		

		SimpleDateFormat frmUtc = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss:zzz");
		
		for (String line : Arrays.asList(query.split("\n"))) {
			String [] splitted = line.split(",");
			// Each line must hold exactly a name and a date separated by one comma; any other
			// line, such as a name containing a comma, is skipped.
			if(splitted.length != 2)
				continue;
			
			DataObject obj = new DataObject();
			obj.name = splitted[0];
			try {
				// A date that does not match the format is logged and that object is kept.
				obj.created = frmUtc.parse(splitted[1]);
				if(isStale(current, obj.created, maxAge))
					lstRet.add(obj);
			} catch (ParseException e) {
				ILogger logger = new Logger();
				logger.Log("Failed to parse date on '%s'", obj.name);
				logger.catching(e);
				continue;
			}
		}
		
		return lstRet;

	}

}
