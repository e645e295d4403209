/*
 * Logs a JSON input string, cut to its first 2000 characters when longer, then sends its UTF-8
 * bytes to a DefaultCVExpandV2 and returns that result unchanged.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;

public class IndexV2
{
	private ICVExpand cvExpand = null;
	private ILogger logger = new Logger();

    public IndexV2(Context context)
    {
    	cvExpand = new DefaultCVExpandV2(context);
    }

	public String expand(String input) throws Exception {
		// A 2500-character input logs only characters 0 to 1999, but the full string is still
		// sent.
		if (input.length()> 2000) {
			logger.Log(String.format("CV V2 first 2k CUT input: %s", input.substring(0,2000)));
		} else {
			logger.Log(String.format("CV V2 input: %s", input));
		}
		ByteArrayInputStream inputStream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
		var result = cvExpand.expand(inputStream);
		return result;
	}

}
