/*
 * Implements ILogger over an SLF4J extended logger. Each message goes out at info level with a
 * marker, and the formatted variants build the text with String.format first. LogObject finds
 * objects by physical id and logs each selected field as a "key: value" line.
 */
package com.lanvebex.lifecycle.utils;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Logger implements ILogger {

	public Marker _marker;

	public Logger() {
		_logger = XLoggerFactory.getXLogger("com.lanvebex.lifecycle.services.Logger");
		_marker = MarkerFactory.getMarker("ENOLifecycleWebServices");
	}
	
	public Logger( String markerName ) {
		_logger = XLoggerFactory.getXLogger("com.lanvebex.lifecycle.services.Logger");
		_marker = MarkerFactory.getMarker(markerName);
	}
	
	/**
	 * Only this constructor leaves _marker null, so messages from such an instance carry no
	 * marker.
	 */
	public Logger(XLogger logger) {
		_logger = logger;
	}

	private XLogger _logger = null;

	@Override
	public void Log(String s) {
		_logger.info(_marker, s);
	}

	@Override
	public void Log(String s, Object... args) {
		// Uses java format specifiers, e.g. Log("%s took %d", "x", 3) logs "x took 3".
		Log(String.format(s, args));
	}

	@Override
	public void Log(String s, String... args) {
		Log(String.format(s, args));
	}

	@Override
	public void catching(Exception e) {
		_logger.catching(e);
	}

	public void LogObject( Context ctx, String str, String id ) {
		
		try {
			
			StringList psList = new StringList();
			psList.add("name");
			psList.add("revision");
			psList.add("type");
			psList.add("policy");
			psList.add("current");
			psList.add("owner");
			psList.add("project");
			psList.add("attribute[PLMEntity.V_usage]");
			
			// Matches every type and vault, filtered only by physicalid; each returned map holds
			// the selects listed above.
			MapList objectList = DomainObject.findObjects(ctx,            
					"*",                        // type pattern
					"*",                 // vault pattern
					"physicalid==" + id,  // where clause
					psList);  
	        
			StringBuilder sb = new StringBuilder();
			sb.append(str);
			sb.append("\n");
			
			for (int i = 0; i < objectList.size(); ++i) {
				Map mp = (Map) objectList.get(i);

				mp.forEach((k, v) -> {
					
					sb.append(String.format("%s: %s\n", k, v));
				});
			}
			
			Log(sb.toString());
		}
		catch (Exception e) {
			// Query failures are logged and passed to catching, never thrown to the caller.
			Log("LogObject failed");
			catching(e);
		}
		
	}
}
