/*
 * Collects String keys in one interface so other classes refer to them by name instead of
 * repeating literals; it holds no methods or state. As interface fields they are implicitly
 * public, static and final, so any class can read them as Constants.NAME, and a class implementing
 * the interface can use them unqualified.
 */
package com.lanvebex.rest.service.lifecycle;

public interface Constants{

	public static final String PHYSICAL_ID				= "physicalid";
	public static final String PHYSICAL_IDS				= "physicalids"    ;
	public static final String LOGICAL_ID				= "logicalid"      ;
	public static final String VERSION_ID               = "versionid"      ;
	public static final String MAJOR_ID                 = "majorid"      ;
	public static final String MAJOR_ORDER              = "majororder"   ;
	public static final String MINOR_ORDER              = "minororder"   ;
	
	/**
	 * Some values carry a dotted prefix before the attribute name while others, such as DEC_TITLE,
	 * are bare; the two forms are different strings and cannot stand in for each other.
	 */
	public static final String V_NAME					= "PLMEntity.V_Name";
	public static final String DEC_TITLE				= "Title";
	public static final String EXTERNAL_ID				= "PLMEntity.PLM_ExternalID";
	public static final String V_DERIVED_FROM			= "PLMReference.V_DerivedFrom"			;
	/**
	 * Differs from V_DERIVED_FROM only by lacking the PLMReference. prefix.
	 */
	public static final String V_DERIVED_FROM_JSON_ELEMENT	= "V_DerivedFrom";
	public static final String MCADINTEG_SOURCE_OBJ		= "MCADInteg-SourceObj"					;
	public static final String MCADINTEG_CLONED_FROM	= "MCADInteg-ClonedFrom"				;
	public static final String IEF_NEW_REVISED_FROM		= "IEF-NewRevisedFrom"					;
	public static final String REVISED_FROM_JSON_ELEMENT = "revisedFrom";

	public static final String VAULT					= "vault"	;
	public static final String URL_DATA					= "data";
	public static final String WHOLE_STRUCTURE			= "wholeStructure";
	public static final String DISPLAY_NAME				= "displayName";

	public static final String FIRST_MINOR				= "firstminor"     ;
	public static final String MAJOR_REVISION           = "majorrevision"  ;
	public static final String MINOR_REVISION           = "minorrevision"  ;
	public static final String IS_PUBLISHED             = "ispublished"    ;
	/**
	 * IS_LAST_IRPC_REVISION and IS_LAST_DEC_REVISION hold different strings, and neither equals
	 * IS_LAST_REVISION_JSON_ELEMENT.
	 */
	public static final String IS_LAST_IRPC_REVISION	= "PLMReference.V_isLastVersion";
	public static final String IS_LAST_DEC_REVISION		= "islast"	       ;
	public static final String BEST_SO_FAR_REVISION_NAME= "bestsofar"	   ;
	/**
	 * These keys mix underscores and camel case, unlike the lowercase keys above, and String
	 * comparison is case-sensitive, so they must be used exactly as written.
	 */
	public static final String IS_LAST_REVISION_JSON_ELEMENT		= "out_of_date"	        ;
	public static final String DUPLICATE_CRITERIA_JSON_ELEMENT		= "duplicate_criteria"  ;
	public static final String REVISED_FROM_CRITERIA_JSON_ELEMENT	= "revisedFrom_criteria"; 
	
}
