/*
 * Holds an icon record's icon and thumbnail text and the document ids that use them; both
 * arguments must be non-null, and a null string becomes empty.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.List;

class ObjectIcon
{

	public ObjectIcon(JsonString icon, JsonString thumbnail)
	{
		this.icon = icon.getString();

		if (this.icon == null)
			this.icon = "";

		this.thumbnail = thumbnail.getString();

		if (this.thumbnail == null)
			this.thumbnail = "";

	}

	String icon = "";
	String thumbnail = "";
	List<String> docIDs = new ArrayList<String>();

}
