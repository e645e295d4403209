package com.lanvebex.lifecycle.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class EnoviaID {	

	private String ID;
	
	// Ensure objects are created through parse functions
	private EnoviaID(String id) {
		this.ID = id;
	}
	
	/**
	 * Parses an Enovia ID; throws NumberFormatException if the format is invalid.
	 * Supports both the Database ID format and 3DXContent ID format.
	 * 
	 * @param id Enovia ID
	 * @return Typed ID
	 */
	public static EnoviaID parse(String id) {
		
		Pattern enoviaID		= Pattern.compile("^[A-Z0-9]{32}$");
		Pattern enovia3DXID		= Pattern.compile("^(cid:)[A-Z0-9]{32}(/)(branch:)[A-Z0-9]{32}$");
		
		// Only uppercase letters and digits match. A null id throws NullPointerException from the
		// matcher, not NumberFormatException.
		if (enoviaID.matcher(id).find() || enovia3DXID.matcher(id).find()) 
			return new EnoviaID(id);

		throw new NumberFormatException();
	}
	
	public static EnoviaID tryParse(String id) {
		try {
			// Any failure, including a null id, gives null rather than an exception.
			return parse(id);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static List<EnoviaID> fromStringArray(String[] values) {
		
		List<EnoviaID> output = new ArrayList<>();
		for (String value : values) {
			// The first invalid value throws, so no partial list is returned.
			output.add(parse(value));
		}
		
		return output;
	}
	
	public boolean equals(Object o) {		
		
		if (o == null)
			return false;

		if (o == this) 
			return true;

		if (!(o instanceof EnoviaID))
			return false;

		EnoviaID b = (EnoviaID) o;

		// Comparison is case-sensitive on the raw string, which keeps it consistent with hashCode.
		return this.ID.equals(b.ID);		
	}
	
	public int hashCode() {
		return this.ID.hashCode();
	}
	
	public String toString() {
		return this.ID;
	}
}
