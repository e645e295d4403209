/*
 * Holds one icon URL, an optional thumbnail URL and the position ids that share them, and renders
 * them as a JSON builder with "did", "icon" and, when set, "thumbnail_2d".
 */
package com.lanvebex.lifecycle.expand;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashSet;
import java.util.Set;

public class IconData{
	/**
	 * A HashSet, so repeated ids are kept once and "did" order is unspecified.
	 */
	private Set<String> _did;
	private String _icon;
	private String _thumbnail_2d;
	
	public IconData(String icon, String thumbnail_2d) {
		_icon = icon;
		_thumbnail_2d = thumbnail_2d;
		_did = new HashSet<String>();
	}
	public void add(String did) {
		_did.add(did);
	}
	
	public JsonObjectBuilder toJson() {
		JsonObjectBuilder job = Json.createObjectBuilder();
		JsonArrayBuilder jad = Json.createArrayBuilder();
		for( String str:_did)
			jad.add(str);
		job.add("did",jad);
		job.add("icon",_icon);
		if (_thumbnail_2d!=null)
			job.add("thumbnail_2d",_thumbnail_2d);
		return job;
	}
	
}
