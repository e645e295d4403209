package com.lanvebex.lifecycle.extensibility.expand;

public class ExpanderOptions
	{
	/**
	 * this flag indicate that the expand in being used in authoring mode
	 */
	public  boolean authoring = false;
	
	
	/**
	 * filter passed on to the expand providers
	 */
	public String filter = "";

	
	public ExpanderOptions()
		{}
	
		
	
	public ExpanderOptions(boolean authoring, String filter)
		{
		this.authoring = authoring;
		this.filter = filter;
		}
	}
