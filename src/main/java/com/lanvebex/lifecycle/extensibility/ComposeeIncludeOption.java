/*
 * Plain mutable holder for one include option: a label, a boolean default state and a list of type
 * strings.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public class ComposeeIncludeOption {

	public String label;
	
	public boolean defaultState;
	
	public List<String> types;
	
}
