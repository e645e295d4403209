/*
 * Integer error codes grouped by range: 0 to 3 for general object errors, the 100s for delete and
 * the 200s for expand providers.
 */
package com.lanvebex.rest.service.lifecycle;

/**
 * Contains error codes to return.
 */
public interface ErrorCodes {
	public static final int Unknown = 0;
	public static final int Object_NotFound = 1;
	public static final int Object_Unsupported_Operation = 2;
	public static final int Object_Not_Authorized = 3;

	// Delete
	public static final int Delete_Not_Logically_Deleted = 100;
	public static final int Delete_Logically_Deleted = 101;

	// Expand
	public static final int No_Provider_Found = 200;
	public static final int Invalid_OperationType_Value = 201;
	public static final int Provider_Id_Not_Registered = 202;
	public static final int Provider_Unhandled_Exception = 203;
	public static final int Provider_Null_Expand_Result = 204;
	public static final int Provider_No_Expand_Provider_Id = 205;
	public static final int Provider_Invalid_Node_ID = 206;
	public static final int Provider_Expand_Error = 207;
	public static final int Provider_Transaction_Corrupted = 208;
	public static final int Provider_Transaction_Aborted = 209;
	/**
	 * Object_Not_Found is 210 while Object_NotFound is 1; the two similar names carry different
	 * codes.
	 */
	public static final int Object_Not_Found = 210;
	public static final int Object_Not_Found_Index = 211;
	public static final int Provider_Cyclic_Assembly = 212;
}
