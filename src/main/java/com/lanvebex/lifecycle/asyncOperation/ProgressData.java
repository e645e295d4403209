/*
 * Holds an operation's progress counters and messages, and renders them as the JSON text stored in
 * the progress record, marked with isprogress true.
 */
package com.lanvebex.lifecycle.asyncOperation;

public class ProgressData {
	public int version = 1;

	/**
	 * Counters start at -1 until a writer sets them.
	 */
	public int current = -1;
	public int total = -1;
	public int totalObjects = -1;
	public String message = "";
	public String currentMessage = "";
	
	
    @Override
    public String toString(){
        return String.format("{\r\n"
        		+ "\"isprogress\":true,\r\n"
                + "\"current\":%d,\r\n"
                + "\"total\":%d,\r\n"
                + "\"totalObjects\":%d,\r\n"
                + "\"message\":\"%s\",\r\n" 
                + "\"currentMessage\":\"%s\"\r\n}",     
        		
                current, total, totalObjects, message, currentMessage);
    }
	
}
