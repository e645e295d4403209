/*
 * Package-private holder of document ids plus icon and thumbnail strings, which default to empty.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import java.util.ArrayList;
import java.util.List;

class IconData
{
	public List<String> docIds = new ArrayList<String>();
	String thumbnail = "";
	String icon = "";
}
