/*
 * Collects the string keys used by the lifecycle REST resources: stored attribute names, JSON
 * element names exchanged with clients, action and event names, and text fragments for building
 * readable messages.
 */
package com.lanvebex.rest.service.lifecycle;

/**
 * As interface fields these are implicitly public, static and final, so a class implementing the
 * interface can use them without qualification.
 */
public interface Constants {
	/**
	 * Holds the same string as PHYSICALID further down, so both names match the same key.
	 */
	public static final String PHYSICAL_ID = "physicalid";
	public static final String PHYSICAL_IDS = "physicalids";
	public static final String LOGICAL_ID = "logicalid";
	public static final String VERSION_ID = "versionid";
	public static final String MAJOR_ID = "majorid";
	public static final String MAJOR_ORDER = "majororder";
	public static final String MINOR_ORDER = "minororder";
	/**
	 * Dotted values name an attribute together with the type that owns it, while the plain values
	 * beside them are bare names, as V_DERIVED_FROM and V_DERIVED_FROM_JSON_ELEMENT show for
	 * V_DerivedFrom.
	 */
	public static final String V_NAME = "PLMEntity.V_Name";
	public static final String DEC_TITLE = "Title";
	public static final String EXTERNAL_ID = "PLMEntity.PLM_ExternalID";
	public static final String V_DERIVED_FROM = "PLMReference.V_DerivedFrom";
	public static final String V_DERIVED_FROM_JSON_ELEMENT = "V_DerivedFrom";

	public static final String MCADINTEG_SOURCE_OBJ = "MCADInteg-SourceObj";
	public static final String MCADINTEG_CLONED_FROM = "MCADInteg-ClonedFrom";
	public static final String IEF_NEW_REVISED_FROM = "IEF-NewRevisedFrom";
	public static final String REVISED_FROM_JSON_ELEMENT = "revisedFrom";

	public static final String VAULT = "vault";
	public static final String DATA = "data";
	public static final String WHOLE_STRUCTURE = "wholeStructure";
	public static final String DISPLAY_NAME = "displayName";
	public static final String FIRST_MINOR = "firstminor";
	public static final String MAJOR_REVISION = "majorrevision";
	public static final String MINOR_REVISION = "minorrevision";
	public static final String IS_PUBLISHED = "ispublished";
	/**
	 * The is-last flag comes in two spellings, a qualified attribute here and the plain islast
	 * below, and the two strings are not interchangeable.
	 */
	public static final String IS_LAST_IRPC_REVISION = "PLMReference.V_isLastVersion";
	public static final String IS_LAST_DEC_REVISION = "islast";

	public static final String BEST_SO_FAR_REVISION_NAME = "bestsofar";
	/**
	 * The value differs from the constant name, so JSON output carries the element out_of_date
	 * rather than anything spelled like the name.
	 */
	public static final String IS_LAST_REVISION_JSON_ELEMENT = "out_of_date";
	public static final String DUPLICATE_CRITERIA_JSON_ELEMENT = "duplicate_criteria";
	public static final String REVISED_FROM_CRITERIA_JSON_ELEMENT = "revisedFrom_criteria";

	public static final String INSTANCES = "instances";
	/**
	 * Prefixes the physicalid key with from and a dot, giving a path-style key rather than a plain
	 * attribute name.
	 */
	public static final String FROM_PHYSICAL_ID = "from.physicalid";

	public static final String V_DESCRIPTION_IRPC = "PLMEntity.V_description";
	public static final String V_DESCRIPTION = "description";
	public static final String V_REVISION_COMMENT = "PLMReference.V_versionComment";

	public static final String V_CADORIGIN = "XCADExtension.V_CADOrigin";

	/**
	 * Action names are lowercase and may contain spaces, as in change name, while CREATED and
	 * PROMOTED are capitalized, so comparisons must keep case.
	 */
	public static final String CREATE = "create";
	public static final String PROMOTE = "promote";
	public static final String DEMOTE = "demote";
	public static final String CREATED = "Created";
	public static final String CHANGENAME = "change name";
	public static final String EVENT_STATUS_CHANGED = "statusChanged";
	public static final String EVENT_VERSIONED = "versioned";
	public static final String EVENT_DELETED = "deleted";
	public static final String EVENT_DUPLICATE = "duplicate";
	public static final String EVENT_METHOD = "method";
	public static final String STATE = "state";
	public static final String PHYSICALID = "physicalid";
	public static final String SOURCE = "source";
	public static final String TYPE = "type";
	public static final String IDENTIFIER = "identifier";
	public static final String ATTYPE = "@type";
	public static final String XSSTRING = "xs:String";
	public static final String VALUE = "Value";
	/**
	 * Fragments for multi-line text: each label ends with a colon and a space, so STATECOLON plus
	 * a state X plus NEWLINE yields "state: X" and a line break, and DOUBLESPACE supplies two
	 * spaces of indentation.
	 */
	public static final String NEWLINE = "\n";
	public static final String DOUBLESPACE = "  ";
	public static final String STATECOLON = "state: ";
	public static final String FROMCOLON = "from: ";
	public static final String NAME = "name: ";
	public static final String WAS = "was: ";
	public static final String WAS_STATE = "was state: ";
	public static final String MAJORREVISIONED = "majorrevisioned";
	public static final String REVISIONED = "revisioned";
	public static final String REVISION = "revision";
	public static final String BRANCH = "branch";
	public static final String BUSINESSOBJECT = "businessobject";
	/**
	 * Uppercase, unlike most other values, so they only match in that case.
	 */
	public static final String ALL = "ALL";
	public static final String NONE = "NONE";

	public static final String RELATIVE_PATH = "relativePath";
	public static final String ID = "id";
	public static final String DERIVED_FROM = "derivedFrom";
	public static final String VERSIONS = "versions";
	public static final String ANCESTORS = "ancestors";
	public static final String POLICY = "policy";
	public static final String CHANGEPOLICY = "change policy";
	public static final String CONNECT = "connect";
	public static final String MODIFY = "modify";
	public static final String PROMOTED = "Promoted";
	public static final String CURRENT = "current";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String STATUS = "status";
	/**
	 * Follows the same label pattern as the fragments above, ending in a colon and a trailing
	 * space.
	 */
	public static final String COPIEDFROMCOLON = "copied from: ";
}
