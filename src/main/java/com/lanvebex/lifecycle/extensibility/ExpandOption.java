/*
 * Describes one custom expand option a provider offers through getCustomOptions: numeric id, name
 * text, value type and default value.
 */
package com.lanvebex.lifecycle.extensibility;

public class ExpandOption {
    public int id;
    public String nameNLS;
    public ExpandOptionType type;
    public Object defaultValue;

	public ExpandOption(int id, String nameNLS, ExpandOptionType type, Object defaultValue) {
		this.id = id;
		this.nameNLS = nameNLS;
		this.type = type;
		this.defaultValue = defaultValue;
	}
	
}
