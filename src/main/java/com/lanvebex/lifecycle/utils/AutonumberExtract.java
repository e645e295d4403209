package com.lanvebex.lifecycle.utils;

import java.util.regex.Pattern;

public class AutonumberExtract {
	public static String Extract(String autonumber) {
		if (autonumber == null)
			return autonumber;
		
		// If the value has three dash-separated parts ending in an 8-digit number, extract the numeric suffix
		String[] parts = autonumber.split("-");
		// For example "AB-CD-12345678" yields "12345678"; any other shape, including a non-numeric
		// or non-8-digit third part, is returned unchanged.
		if (parts.length == 3 && Pattern.compile("^[0-9]{8}$").matcher(parts[2]).find())
		{
			return parts[2];
		}
		
		// Otherwise, assume OOTB autonumber format
		return autonumber;
	}
}
