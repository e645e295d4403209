/*
 * Reads and changes multiple ownership on business objects, and on branches addressed by ids that
 * start with "cid:", by sending parameterized MQL through MqlUtil. Logical access names and
 * physical access mask lists are translated through policy mappings. These mappings are parsed
 * from the XML content of the DomainAccess page object and kept in CacheUtil, and getAccessFlag
 * turns mask lists into the Long keys they use. getAccessSummaryList walks granting objects
 * recursively, makes one row map per ownership entry, then merges the rows by name. init and
 * createSecurityContext set up role assignments and security context objects, and init keeps its
 * state in static fields shared by every caller.
 */
package com.lanvebex.lifecycle.utils;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.CacheUtil;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.domain.util.StringUtil;
import com.matrixone.apps.domain.util.VaultUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.jdom.Element;
import com.matrixone.jdom.input.SAXBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Access;
import matrix.db.BusinessObject;
import matrix.db.BusinessTypeList;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.IntList;
import matrix.util.StringList;

/**
 * Domain Access Management Utility Methods
 * 
 */
public class DomainAccess {
	/** Property names for Access SummarylList */
	public static final String KEY_ACCESS_ID = "id";
	/**
	 * Row key for the display name. It is "org.project" when both are set, otherwise whichever of
	 * the two is set, and the merge in getAccessSummaryList groups and sorts rows by it.
	 */
	public static final String KEY_ACCESS_NAME = "name";
	public static final String KEY_ACCESS_ORG = "org";
	public static final String KEY_ACCESS_PROJECT = "project";
	/**
	 * Row key for the title shown for the project part: the Title attribute of the project or
	 * group, or a person's full name, falling back to the raw name.
	 */
	public static final String KEY_ACCESS_PROJECT_TITLE = "projectTitle";
	/**
	 * The values "access" and "accessId" match the keys of the map returned by getLogicalName, so
	 * putAll of that map fills these two entries of a summary row.
	 */
	public static final String KEY_ACCESS_GRANTED = "access";
	protected static final String KEY_ACCESS_GRANTED_ID = "accessId";
	/**
	 * Holds the length of the granted access string, with 1000 for All and 0 for none. It is the
	 * descending secondary sort key, so for one name the broadest grant comes first.
	 */
	protected static final String KEY_ACCESS_GRANTED_LENGTH = "accessLen";
	/**
	 * Ownership comment of a row. It is "Primary" for the row made from the object's own
	 * organization and project, and "Multi-Ownership" when the stored comment is empty.
	 */
	public static final String KEY_ACCESS_COMMENT = "comment";
	/**
	 * Set only on rows built from granting objects, where it holds the granting object's id; after
	 * merging it may hold several ids joined by "|".
	 */
	public static final String KEY_ACCESS_INHERITED_ID = "inheritedId";
	/**
	 * Translated type, name and, for revisions of at most five characters, revision of the
	 * granting object; merged values are joined by " | ".
	 */
	public static final String KEY_ACCESS_INHERITED_NAME = "inheritedName";
	/**
	 * Every row built in this class carries "1" under this key.
	 */
	public static final String KEY_ACCESS_LEVEL = "level";
	/** Access comments values */
	public static final String COMMENT_OWNER_ACCESS = "Owner Access";
	public static final String COMMENT_MULTIPLE_OWNERSHIP = "Multiple Ownership For Object";
	public static final String COMMENT_GRANTING_ACCESS = "Granting Access For Object";
	/**
	 * getAccessSummaryList tests comments for this literal text to decide whether to retry the
	 * logical name lookup with the Route type's mappings.
	 */
	public static final String COMMENT_MULTIPLE_OWNERSHIP_GRANTED = "Access Granted Through";
	public static final String RPE_MEMBER_ADDED_REMOVED = "RPE_MEMBER_ADDED_REMOVED";
	/** Cache key for the policy logical mappings read from the DomainAccess page object */
	private static final String KEY_CACHE_POLICY_LOGICAL_MAPPINGS = "policy_logical_mappings";

	/**
	 * Separator used both as the delimiter of dump output, which the parsing code splits on, and
	 * inside ownership selectables such as ownership[org|project|comment].
	 */
	protected static final String cFieldSep = "|";
	/**
	 * Public, mutable list of role names filled by the static block below; the capacity argument
	 * only sizes the backing store.
	 */
	public static final StringList BusinessRoles = new StringList(96);
	/**
	 * Row key for the logical access, or several joined by " | ", that granting objects give for
	 * the row's name.
	 */
	public static final String KEY_ACCESS_INHERITED_ACCESS = "inheritedAccess";
	/**
	 * The ownership methods treat the literal ADMINISTRATION as an org or project value the same
	 * as null or empty, and send "-" instead.
	 */
	public static final String MULTIPLWOWNERSHIP_ADMINISTRATION = "ADMINISTRATION";
	/** Cache key for the policies sharing the default policy settings */
	private static final String KEY_CACHE_DEFAULT_POLICY_LIST = "default_policy_list";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	/**
	 * Row key for an organization's Title, or its name when the title query returns nothing
	 * usable.
	 */
	public static final String KET_ACCESS_ORGTITLE = "orgTitle";
	static {
		// Runs once at class load. StringList keeps insertion order and accepts duplicates, so
		// exact-name contains checks by callers see the plain names given here.
		BusinessRoles.addElement("Accounting Clerk");
		BusinessRoles.addElement("Administration Manager");
		BusinessRoles.addElement("Advanced Quality Engineer");
		BusinessRoles.addElement("Analyst");
		BusinessRoles.addElement("Business Manager");
		BusinessRoles.addElement("Buyer");
		BusinessRoles.addElement("Buyer Administrator");
		BusinessRoles.addElement("Company Representative");
		BusinessRoles.addElement("Compliance Administrator");
		BusinessRoles.addElement("Compliance Engineer");
		BusinessRoles.addElement("Compliance Reviewer");
		BusinessRoles.addElement("Component Author");
		BusinessRoles.addElement("Component Engineer");
		BusinessRoles.addElement("Component Qualification Engineer");
		BusinessRoles.addElement("Component User");
		BusinessRoles.addElement("Customer");
		BusinessRoles.addElement("Customer Representative");
		BusinessRoles.addElement("Defect Engineer");
		BusinessRoles.addElement("Defect Manager");
		BusinessRoles.addElement("Designer");
		BusinessRoles.addElement("Design Engineer");
		BusinessRoles.addElement("Design Manager");
		BusinessRoles.addElement("Design Reviewer");
		BusinessRoles.addElement("ECR Chairman");
		BusinessRoles.addElement("ECR Coordinator");
		BusinessRoles.addElement("ECR Evaluator");
		BusinessRoles.addElement("Exchange User");
		BusinessRoles.addElement("Field Technician");
		BusinessRoles.addElement("Financial Reviewer");
		BusinessRoles.addElement("Basic User");
		BusinessRoles.addElement("Global Template Administrator");
		BusinessRoles.addElement("Issue Manager");
		BusinessRoles.addElement("Librarian");
		BusinessRoles.addElement("Library User");
		BusinessRoles.addElement("Limited Author");
		BusinessRoles.addElement("Local Administrator");
		BusinessRoles.addElement("MCO Coordinator");
		BusinessRoles.addElement("Manufacturing Engineer");
		BusinessRoles.addElement("Manufacturing Planner");
		BusinessRoles.addElement("Marketing Manager");
		BusinessRoles.addElement("Order Entry Clerk");
		BusinessRoles.addElement("Organization Manager");
		BusinessRoles.addElement("Part Family Coordinator");
		BusinessRoles.addElement("Plant Representative");
		BusinessRoles.addElement("Private Discussion");
		BusinessRoles.addElement("Process Administrator");
		BusinessRoles.addElement("Product Manager");
		BusinessRoles.addElement("Product Obsolescence Manager");
		BusinessRoles.addElement("Product Planner");
		BusinessRoles.addElement("Production Manager");
		BusinessRoles.addElement("Production Support Clerk");
		BusinessRoles.addElement("Program Lead");
		BusinessRoles.addElement("Project Lead");
		BusinessRoles.addElement("Project User");
		BusinessRoles.addElement("Quality Administrator");
		BusinessRoles.addElement("Quality Manager");
		BusinessRoles.addElement("RGNDesigner");
		BusinessRoles.addElement("Record Retention Manager");
		BusinessRoles.addElement("Release Manager");
		BusinessRoles.addElement("Request Reviewer");
		BusinessRoles.addElement("Requirement Manager");
		BusinessRoles.addElement("Resource Manager");
		BusinessRoles.addElement("Reviewer");
		BusinessRoles.addElement("Sales Engineer");
		BusinessRoles.addElement("Senior Compliance Engineer");
		BusinessRoles.addElement("Senior Design Engineer");
		BusinessRoles.addElement("Senior Manufacturing Engineer");
		BusinessRoles.addElement("Service Administrator");
		BusinessRoles.addElement("Shipping Clerk");
		BusinessRoles.addElement("Software Engineer");
		BusinessRoles.addElement("Software Engineer Manager");
		BusinessRoles.addElement("Software Engineering");
		BusinessRoles.addElement("Software Project Manager");
		BusinessRoles.addElement("Software Quality Engineering");
		BusinessRoles.addElement("Specification Manager");
		BusinessRoles.addElement("Specification Office Manager");
		BusinessRoles.addElement("Specification Restricted User");
		BusinessRoles.addElement("Specification User");
		BusinessRoles.addElement("Supplier");
		BusinessRoles.addElement("Supplier Development Manager");
		BusinessRoles.addElement("Supplier Engineer");
		BusinessRoles.addElement("Supplier Modify");
		BusinessRoles.addElement("Supplier Quality Engineer");
		BusinessRoles.addElement("Supplier Representative");
		BusinessRoles.addElement("System Engineer");
		BusinessRoles.addElement("Team Design Engineer");
		BusinessRoles.addElement("Template Administrator");
		BusinessRoles.addElement("Template Header Administrator");
		BusinessRoles.addElement("MXCCAdministrator");
		BusinessRoles.addElement("Document Center Administrator");
		BusinessRoles.addElement("Subject Matter Expert");
		BusinessRoles.addElement("Document Collaborator");

		BusinessRoles.addElement("Change Coordinator");
		BusinessRoles.addElement("Change Administrator");
		BusinessRoles.addElement("Complaint Investigator");
		BusinessRoles.addElement("Complaint User");
		BusinessRoles.addElement("Complaint Administrator");
		BusinessRoles.addElement("Quality Control Manager");
		BusinessRoles.addElement("Regulatory User");
		BusinessRoles.addElement("Regulatory Requestor");
		BusinessRoles.addElement("Regulatory Request Responder");
		BusinessRoles.addElement("Regulatory Request Administrator");
		BusinessRoles.addElement("Regulatory Lead");
		BusinessRoles.addElement("Regulatory Administrator");

		BusinessRoles.addElement("Audit Admin");
		BusinessRoles.addElement("Audit Approver");
		BusinessRoles.addElement("Audit Approvers");;
		BusinessRoles.addElement("Audit General Approvers");
		BusinessRoles.addElement("Audit Lead");
		BusinessRoles.addElement("Audit Schedule Approvers");
		BusinessRoles.addElement("Audit Schedule Reviewers");
		BusinessRoles.addElement("Audit Template Manager");
		BusinessRoles.addElement("Audit User");

		BusinessRoles.addElement("NCR User");

		BusinessRoles.addElement("Material Sourcing Manager");
		BusinessRoles.addElement("Product Testing Manager");
		BusinessRoles.addElement("Sourcing Agent");
		BusinessRoles.addElement("Material Sourcing Agent");
		BusinessRoles.addElement("Material Testing Agent");
		BusinessRoles.addElement("Production Testing Agent");
		BusinessRoles.addElement("Material Testing Manager");

		BusinessRoles.addElement("Assortment Allocation Manager");
		BusinessRoles.addElement("Production Agent");
		BusinessRoles.addElement("Sourcing Allocation Manager");
		BusinessRoles.addElement("Senior Production Agent");
		BusinessRoles.addElement("Senior Production Manager");
		BusinessRoles.addElement("Senior Assortment Allocation Manager");
		BusinessRoles.addElement("Vendor Allocation Manager");
		BusinessRoles.addElement("Senior Vendor Allocation Manager");
		BusinessRoles.addElement("Sourcing Strategy Manager");
		BusinessRoles.addElement("Sourcing Administrator");
		BusinessRoles.addElement("Senior Material Sourcing Manager");
		BusinessRoles.addElement("Vendor Audit Agent");
		BusinessRoles.addElement("Vendor Audit Manager");
		BusinessRoles.addElement("TnA Administrator");

		BusinessRoles.addElement("Sourcing Manager");

		BusinessRoles.addElement("Product Data Administrator");
		BusinessRoles.addElement("Product Data Originator");
		BusinessRoles.addElement("Product Data User");
		BusinessRoles.addElement("Restricted Product Data Originator");
		BusinessRoles.addElement("Restricted Product Data User");
		BusinessRoles.addElement("Restricted Materials Manager");
		BusinessRoles.addElement("IPM Maintenance User");
		BusinessRoles.addElement("IPM Material Administrator");

		BusinessRoles.addElement("Template Approver");
		BusinessRoles.addElement("Product and Specification Administrator");

		BusinessRoles.addElement("Part and Specification Admin");
		BusinessRoles.addElement("Material Engineer");
		BusinessRoles.addElement("Regulatory");
		BusinessRoles.addElement("Artwork Project Manager");

		BusinessRoles.addElement("Master Copy Author");
		BusinessRoles.addElement("Master Copy Approver");
		BusinessRoles.addElement("Local Copy Author");
		BusinessRoles.addElement("Local Copy Approver");
		BusinessRoles.addElement("Graphic Designer");
		BusinessRoles.addElement("Artwork Approver");
		BusinessRoles.addElement("Artwork User");
		BusinessRoles.addElement("VBM Brand Manager");
		BusinessRoles.addElement("Approver");
		BusinessRoles.addElement("Cost Program Manager");

		BusinessRoles.addElement("Cost Finance Manager");
		BusinessRoles.addElement("Cost Schedule Manager");
		BusinessRoles.addElement("Cost Manager");
		BusinessRoles.addElement("Cost Account Manager");
		BusinessRoles.addElement("Cost Analyst");
		BusinessRoles.addElement("Contracts Manager");
		BusinessRoles.addElement("Contracts Template Administrator");
		BusinessRoles.addElement("Data Manager");
		BusinessRoles.addElement("Subcontract Administrator");
		BusinessRoles.addElement("Subcontractor");
		BusinessRoles.addElement("Proposal Manager");
		BusinessRoles.addElement("Department Manager");
		BusinessRoles.addElement("Opportunity Manager");
		BusinessRoles.addElement("Program Controls Specialist");
		BusinessRoles.addElement("Export Control Report Administrator");
		BusinessRoles.addElement("Question Tree Administrator");
		BusinessRoles.addElement("Export Control");


		BusinessRoles.addElement("Enginuity User");
        BusinessRoles.addElement("Formulator");
		BusinessRoles.addElement("Material Administrator");
		BusinessRoles.addElement("Formula Administrator");
		BusinessRoles.addElement("Enginuity Administrator");
		BusinessRoles.addElement("Toxicologist");
        BusinessRoles.addElement("Formula Viewer");
		BusinessRoles.addElement("Formula Support");
        BusinessRoles.addElement("Formula Approver");
        BusinessRoles.addElement("Formula Process Engineer");

		BusinessRoles.addElement("CGR Designer");
		BusinessRoles.addElement("Technical Designer");
		BusinessRoles.addElement("CGR Product Developer");
		BusinessRoles.addElement("Wash Developer");
		BusinessRoles.addElement("Color Specialist");
		BusinessRoles.addElement("Fabric Developer");
		BusinessRoles.addElement("Trim Developer");
		BusinessRoles.addElement("Leathers Developer");
		BusinessRoles.addElement("Watches Developer");
		BusinessRoles.addElement("Jewelry Developer");
		BusinessRoles.addElement("Eyewear Developer");
		BusinessRoles.addElement("Hard Goods Developer");
		BusinessRoles.addElement("CGR Librarian");
		BusinessRoles.addElement("CGR Size Manager");
      BusinessRoles.addElement("Merchandiser");

      BusinessRoles.addElement("CGR Admin");
      BusinessRoles.addElement("Adobe Illustrator Integration User");
      BusinessRoles.addElement("Adobe Photoshop Integration User");

      BusinessRoles.addElement("NPD Administrator");


	}

	/** Maps access mask names to the bit positions used to build access flags. */
	private static Map<String, Integer> _accessMasksConstMapping = new HashMap<String, Integer>(35);
	static {
		// Keys must stay lowercase, because getAccessFlag trims and lowercases each name before
		// the lookup and drops names missing here. The value is the position handed to
		// Access.processIntList.
		_accessMasksConstMapping.put("read", 0);
		_accessMasksConstMapping.put("modify", 1);
		_accessMasksConstMapping.put("delete", 2);
		_accessMasksConstMapping.put("checkout", 3);
		_accessMasksConstMapping.put("checkin", 4);
		_accessMasksConstMapping.put("lock", 5);
		_accessMasksConstMapping.put("unlock", 6);
		_accessMasksConstMapping.put("grant", 7);
		_accessMasksConstMapping.put("revoke", 8);
		_accessMasksConstMapping.put("changeowner", 9);
		_accessMasksConstMapping.put("create", 10);
		_accessMasksConstMapping.put("promote", 11);
		_accessMasksConstMapping.put("demote", 12);
		_accessMasksConstMapping.put("enable", 13);
		_accessMasksConstMapping.put("disable", 14);
		_accessMasksConstMapping.put("override", 15);
		_accessMasksConstMapping.put("schedule", 16);
		_accessMasksConstMapping.put("revise", 17);
		_accessMasksConstMapping.put("changevault", 18);
		_accessMasksConstMapping.put("changename", 19);
		_accessMasksConstMapping.put("changepolicy", 20);
		_accessMasksConstMapping.put("changetype", 21);
		_accessMasksConstMapping.put("fromconnect", 22);
		_accessMasksConstMapping.put("toconnect", 23);
		_accessMasksConstMapping.put("fromdisconnect", 24);
		_accessMasksConstMapping.put("todisconnect", 25);
		_accessMasksConstMapping.put("freeze", 26);
		_accessMasksConstMapping.put("thaw", 27);
		_accessMasksConstMapping.put("execute", 28);
		_accessMasksConstMapping.put("modifyform", 29);
		_accessMasksConstMapping.put("viewform", 30);
		_accessMasksConstMapping.put("show", 31);
		_accessMasksConstMapping.put("majorrevise", 32);
		// The names all and none take positions set apart from the run of single masks;
		// getAccessFlag treats them like any other position.
		_accessMasksConstMapping.put("all", 52);
		_accessMasksConstMapping.put("none", 53);
	}
	/**
	 * Shared by every caller of init. It is true once the role and application steps have
	 * succeeded for the company in VPLMADMIN_COMPANYNAME_DEFAULT_SC, and it is read and written
	 * only inside the synchronized init.
	 */
	private static boolean initated = false;
	/**
	 * Resolves the symbolic name role_GLOBAL through the schema properties; no object lookup is
	 * made.
	 */
	public static String getDefaultProject(Context context) {
		return PropertyUtil.getSchemaProperty(context, "role_GLOBAL");
	}
	/**
	 * Not final: init compares against this value on each call to detect a company change, and
	 * overwrites it with the role name for the current company.
	 */
	public static String VPLMADMIN_COMPANYNAME_DEFAULT_SC = "ctx::VPLMAdmin.Company Name.Default";
	public static String SELECT_PROJECT = "project";
	public static String IS_PRG_FOLDER_CREATION = "IS_PRG_FOLDER_CREATION";
	public static String IS_TEAM_OBJECT_CREATION = "IS_TEAM_OBJECT_CREATION";
	/**
	 * Selectable for whether the current state grants changeowner access, for callers that read
	 * object info with it.
	 */
	public static String SELECT_ACCESS_CHANGEOWNER = "current.access[changeowner]";

	/**
	 * Initializes the access control system. 1. Assigns the VPLMAdmin.&lt;company&gt;.Default role to the context person 2. Assigns the VPLM application to the context person.
	 * The work is done again only when the company name changes.
	 * 
	 * @param context
	 * @return <b>true</b> if system is able to correctly identify the Role and VPLM application and assign it to person so that later access control can be handled.<br>
	 * 
	 */
	public static synchronized boolean init(Context context) throws Exception {
		try {

			// The company comes from the schema property role_CompanyName, so the expected role is
			// ctx::VPLMAdmin.<company>.Default.
			String strCompanyName = PropertyUtil.getSchemaProperty(context, "role_CompanyName");
			String strTemp = "ctx::VPLMAdmin." + strCompanyName + ".Default";
			// A matching role name leaves initated as it was; a different company clears it so
			// both assignment steps below run again.
			if (strTemp.equals(VPLMADMIN_COMPANYNAME_DEFAULT_SC)) {

			} else {
				initated = false;
			}
			if (!initated) {
				// The static name is updated before the role is found. If a lookup then fails, the
				// method returns false with initated still false, so the next call sees a matching
				// name and retries.
				VPLMADMIN_COMPANYNAME_DEFAULT_SC = "ctx::VPLMAdmin." + strCompanyName + ".Default";
				// A null or empty answer from list role is taken to mean the role does not exist,
				// and the person is left unchanged.
				String roleInternalName = MqlUtil.mqlCommand(context, "list role $1;", new String[] { VPLMADMIN_COMPANYNAME_DEFAULT_SC });
				if ((roleInternalName == null) || ("".equals(roleInternalName))) {
					return false;
				}
				String currentRolesAssigned = MqlUtil.mqlCommand(context, "print person $1 select  assignment dump;", new String[] { context.getUser() });
				// The role is assigned only when its listed name is not found anywhere in the
				// person's assignment dump, so repeated calls do not assign it twice.
				if (!currentRolesAssigned.contains(roleInternalName)) {
					MqlUtil.mqlCommand(context, "mod person $1 assign role $2;", new String[] { context.getUser(), VPLMADMIN_COMPANYNAME_DEFAULT_SC });
				}
				// Reuses the variable for the listed application name. A missing VPLM application
				// ends the method with false before the application step changes the person.
				roleInternalName = MqlUtil.mqlCommand(context, "list application $1;", new String[] { "VPLM" });
				if ((roleInternalName == null) || ("".equals(roleInternalName))) {
					return false;
				}
				String currentAppAssigned = MqlUtil.mqlCommand(context, "print person $1 select  application dump;", new String[] { context.getUser() });
				if (!currentAppAssigned.contains(roleInternalName)) {
					MqlUtil.mqlCommand(context, "mod person $1 application $2;", new String[] { context.getUser(), "VPLM" });
				}
				// Set only after both the role and the application are in place, so a partial
				// failure is retried by the next call.
				initated = true;
			}
			return initated;
		} catch (Exception e) {
			// Errors are printed and rethrown unchanged, leaving initated as it was before the
			// failing step.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Creates Security Context object by connecting project, organization, role Object together in proper manner and returns their Id.
	 * 
	 * @param context
	 * @param projectName
	 *            project Name to be created or connected
	 * @param roleType
	 *            symbolic name of the role, used to create role if not created already in application
	 * @param orgName
	 *            name of the organization to be created or connected
	 * @param orgType
	 *            type of the organization
	 * @param ruleOfOrg
	 *            revision of the organization
	 * @return
	 * @throws Exception
	 */
	public static String createSecurityContext(Context context, String projectName, String roleType, String orgName, String orgType, String ruleOfOrg) throws Exception {
		try {
			// secCon starts as a fresh instance of the Security Context type and is replaced below
			// when an object with the computed name already exists.
			DomainObject secCon = DomainObject.newInstance(context, PropertyUtil.getSchemaProperty(context, "type_SecurityContext"));
			// Finds or creates the project object with revision "-", together with its project
			// role; see createSecurityContextObjects.
			String projectId = createSecurityContextObjects(context, "Project",
					PropertyUtil.getSchemaProperty(context, "type_PnOProject"), projectName, "-");
			String strSymbolicTypeBusinessRole = PropertyUtil.getSchemaProperty(context, "type_BusinessRole");
			// roleType is a symbolic name, so the real role name comes from the schema properties
			// before it is used as the business role object's name.
			String strSymbolicRoleType = PropertyUtil.getSchemaProperty(context, roleType);
			String roleId = createSecurityContextObjects(context, "Role", strSymbolicTypeBusinessRole,strSymbolicRoleType, "-");
			// The organization is looked up or created with the caller's type and with ruleOfOrg
			// as its revision.
			String orgId = createSecurityContextObjects(context, "Organization", orgType, orgName,ruleOfOrg);
			// The name joins role, organization and project with dots. For example, role Designer,
			// organization OrgA and project ProjA give Designer.OrgA.ProjA, and the matching role
			// is ctx:: plus that name.
			String securityContextObjectName = strSymbolicRoleType + "."
					+ orgName + "."
					+ projectName;
			String strVaultEServiceProduction = PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction");
			String strSymbolicTypeSecurityContext = PropertyUtil.getSchemaProperty(context, "type_SecurityContext");
			String strPolicySecurityContext = PropertyUtil.getSchemaProperty(context, "policy_SecurityContext");
			BusinessObject secCOnObj = new BusinessObject(strSymbolicTypeSecurityContext, securityContextObjectName, "-", strVaultEServiceProduction);
			// An existing object is returned as found; its role, connections and hidden flag are
			// not checked or repaired.
			if (secCOnObj.exists(context)) {
				secCon = new DomainObject(secCOnObj);
			} else {
				secCon.createObject(context, strSymbolicTypeSecurityContext, securityContextObjectName, "-", strPolicySecurityContext, strVaultEServiceProduction);

				// The ctx:: role is added, with the organization, project and role as its three
				// parents, only when list role finds nothing.
				String ctxRole = MqlUtil.mqlCommand(context, "list role $1;", true, new String[] { "ctx::" + securityContextObjectName });
				if ( (ctxRole == null) || ("".equals(ctxRole) ) ){
					MqlUtil.mqlCommand(context, "add role $1 parent $2,$3,$4", true, new String[] { "ctx::" + securityContextObjectName, orgName,projectName,strSymbolicRoleType });
				}
				
				// connect role, organization, and project to security context object				
				String secConId = secCon.getObjectId(context);
				String relationshipSecurityContextOrganization = PropertyUtil.getSchemaProperty(context, "relationship_SecurityContextOrganization");
				String relationshipSecurityContextProject = PropertyUtil.getSchemaProperty(context,"relationship_SecurityContextProject");
				String relationshipSecurityContextRole = PropertyUtil.getSchemaProperty(context, "relationship_SecurityContextRole");
				// Each connect runs from the new security context to its organization, project or
				// role, using the ids found or created above.
				DomainRelationship.connect(context, secConId, relationshipSecurityContextOrganization, orgId,true);
				DomainRelationship.connect(context, secConId, relationshipSecurityContextProject, projectId, true);
				DomainRelationship.connect(context, secConId, relationshipSecurityContextRole, roleId, true);
				String strQuery = "print role $1 select $2 dump";
				// The three print role queries short-circuit: once one parent reports hidden as
				// true, the remaining queries are not run.
				boolean isHidden = "true".equalsIgnoreCase(MqlUtil.mqlCommand(context, strQuery, new String[] { projectName, "hidden" }))
						|| "true".equalsIgnoreCase(MqlUtil.mqlCommand(context, strQuery,new String[] { strSymbolicRoleType, "hidden" })) || "true".equalsIgnoreCase(MqlUtil.mqlCommand(context,strQuery, new String[] { orgName,
								"hidden" }));

				// hide the role if any of its parents is hidden
				if (isHidden) {
					MqlUtil.mqlCommand(context, "mod role $1 $2", new String[] { "ctx::" + securityContextObjectName,"hidden" });
				}
			}
			// In both the new and the existing case, the id of the object held in secCon is
			// returned.
			return secCon.getObjectId(context);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	private static String createSecurityContextObjects(Context context, String objExpr, String objectType, String objName, String objReason) throws Exception {
		try {
			// The empty instance is replaced in each branch. If objExpr is not Project,
			// Organization or Role, no branch runs and this empty instance's id is what gets
			// returned.
			DomainObject newObj = DomainObject.newInstance(context);
			String strPolicy = "";
			String strVaultEServiceProduction = PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction");
			String strVaultEServiceAdministration = PropertyUtil.getSchemaProperty(context, "vault_eServiceAdministration");
			String strSymbolicTypePlant = PropertyUtil.getSchemaProperty(context, "type_Plant");
			String strSymbolicTypePnOProject = PropertyUtil.getSchemaProperty(context, "type_PnOProject");
			StringList busSelectables = new StringList(1);
			busSelectables.addElement(DomainConstants.SELECT_ID);
			// The vault pattern stays null, so findObjects gets no vault restriction, unless the
			// type is the project or plant type.
			String strVaultPattern = null;
			if (strSymbolicTypePnOProject.equals(objectType)
					|| strSymbolicTypePlant.equals(objectType)) {
				if (strSymbolicTypePnOProject.equals(objectType) || strSymbolicTypePlant.equals(objectType)) {
					strVaultPattern = VaultUtil.getSearchVaultPattern(context);
				}
				// A non-empty search vault pattern is widened with the administration vault, so an
				// existing object there is found rather than a new one being created in the
				// production vault.
				if (UIUtil.isNotNullAndNotEmpty(strVaultPattern)&& !strVaultPattern.contains(strVaultEServiceAdministration)) {
						strVaultPattern += "," + strVaultEServiceAdministration;
				}
			}
			// The short value 2 passed to findObjects caps the search at two hits. Only the first
			// hit is used, and a miss creates the object in the production vault.
			if ("Project".equals(objExpr)) {
				strPolicy = PropertyUtil.getSchemaProperty(context, "policy_PnOProject");
				MapList mapLstObjects = DomainObject.findObjects(context,
						strSymbolicTypePnOProject, objName, objReason, null,strVaultPattern, null, null, false, busSelectables, (short) 2);
				if (mapLstObjects.size() > 0) {
					Map objInfo = (Map) mapLstObjects.get(0);
					String objIdStr = (String) objInfo
							.get(DomainConstants.SELECT_ID);
					newObj = new DomainObject(objIdStr);
				} else {
					newObj.createObject(context,
							strSymbolicTypePnOProject, objName, objReason, strPolicy,
							strVaultEServiceProduction);

					// A project role named after the project is added beside a newly created
					// project object, and only when list role returns nothing; finding an existing
					// project object never reaches this.
					String value = MqlUtil.mqlCommand(context, "list role $1", true, new String[]{objName});
					if (value == null || "".equals(value)) {
						MqlUtil.mqlCommand(context, "add role $1 asaproject maturity public", true, new String[]{objName});					
					}
				}
			} else if ("Organization".equals(objExpr)) {
				// The organization type comes from the caller, and the object is created with a
				// null policy argument, which leaves the policy choice to createObject.
				newObj = DomainObject.newInstance(context, objectType);
				MapList mapLstObjects = DomainObject.findObjects(context,
						objectType, objName, objReason, null,strVaultPattern, null, null, false, busSelectables, (short) 2);
				if (mapLstObjects.size() > 0) {
					Map objInfo = (Map) mapLstObjects.get(0);
					String objIdStr = (String) objInfo
							.get(DomainConstants.SELECT_ID);
					newObj = new DomainObject(objIdStr);
				} else {
					newObj.createObject(context, objectType, objName,
							objReason, null, strVaultEServiceProduction);

					// A newly created organization object gets a role of the same name, made with
					// asanorg, when no such role exists.
					String value = MqlUtil.mqlCommand(context, "list role $1", true, new String[]{objName});
					if (value == null || "".equals(value)) {
						MqlUtil.mqlCommand(context, "add role $1 asanorg", true, new String[]{objName});					
					}
				}
			} else if ("Role".equals(objExpr)) {
				// The objectType argument is not used here: roles always use the business role
				// type and its policy, and the search has no vault pattern.
				objectType = PropertyUtil.getSchemaProperty(context, "type_BusinessRole");
				strPolicy = PropertyUtil.getSchemaProperty(context, "policy_BusinessRole");
				MapList mapLstObjects = DomainObject.findObjects(context,
						objectType, objName, objReason, null, null, null, null,false, busSelectables, (short) 2);
				if (mapLstObjects.size() > 0) {
					Map objInfo = (Map) mapLstObjects.get(0);
					String objIdStr = (String) objInfo.get(DomainConstants.SELECT_ID);
					newObj = new DomainObject(objIdStr);
				} else {
					newObj.createObject(context, objectType, objName,objReason, strPolicy,strVaultEServiceProduction);

					// The plain role is added only when it is missing, so existing role
					// definitions are left unchanged.
					String value = MqlUtil.mqlCommand(context, "list role $1", true, new String[] { objName });
					if (value== null || "".equals(value)) {
						MqlUtil.mqlCommand(context, "add role $1", true, new String[] { objName });
					}
				}
			}
			return newObj.getObjectId(context);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	public static boolean needOperationalOrg(Context context, String objectId,String operationalOrgId) throws Exception {
		// Starts true and turns false when the object's employer is the given organization or one
		// of the organizations reached from it below.
		boolean result = true;
		try {
			String strSymbolicTypeOrganization = PropertyUtil.getSchemaProperty(context, "type_Organization");
			DomainObject secCon = DomainObject.newInstance(context, objectId);
			String connectedOperationalOrg = PropertyUtil.getSchemaProperty(context, "relationship_Employee");
			// Selects the id of the object on the from side of the Employee relationship that
			// points to objectId.
			String to_connectedOperationalOrg = "to[" + connectedOperationalOrg + "].from.id";
			StringList busSelect = new StringList(4);
			busSelect.addElement(to_connectedOperationalOrg);
			busSelect.addElement(DomainConstants.SELECT_NAME);
			Map info = secCon.getInfo(context, busSelect);
			String operationalOrgValue = (String) info.get(to_connectedOperationalOrg);
			// A direct match needs no walk. A null employer never matches, because equals with a
			// null argument is false.
			if (operationalOrgId.equals(operationalOrgValue)) {
				result = false;
			} else {

				String strSymbolicRelationshipDivision = PropertyUtil.getSchemaProperty(context, "relationship_Division");
				String strSymbolicRelationshipSubsidiary = PropertyUtil.getSchemaProperty(context, "relationship_Subsidiary");
				String strSymbolicRelationshipCompanyDepartment = PropertyUtil.getSchemaProperty(context, "relationship_CompanyDepartment");
				StringBuffer sbRelPattern = new StringBuffer(256);
				sbRelPattern.append(strSymbolicRelationshipSubsidiary).append(",");
				sbRelPattern.append(strSymbolicRelationshipCompanyDepartment).append(",");
				sbRelPattern.append(strSymbolicRelationshipDivision);
				// Walks from the operational organization in the to direction through subsidiary,
				// department and division links, so the organizations found are above it. For
				// example, if the employer P has the operational organization D as a division, P
				// is found and the result is false.
				DomainObject computedOrgObj = DomainObject.newInstance(context, operationalOrgId);
				MapList orgList = computedOrgObj.getRelatedObjects(context,
						sbRelPattern.toString(), 				 	// relationship pattern
						strSymbolicTypeOrganization, // type Pattern
						new StringList(DomainConstants.SELECT_ID), // Object selectables
						null, // Relationship selectables
						true, // to direction
						false, // from direction
						(short) 0, 				// to level
						null, 				 // where clause
						null , // where Relationship clause
						0);
				Iterator orgListIter = orgList.iterator();
				Map orgDataMap = null;
				String itrOrg = "";
				while (orgListIter.hasNext()) {
					orgDataMap = (Map) orgListIter.next();
					itrOrg = (String) orgDataMap.get(DomainConstants.SELECT_ID);
					// The first match ends the loop; ids are compared exactly.
					if (itrOrg.equals(operationalOrgValue)) {
						result = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return result;
	}
	public static MapList getAccessSummaryList(Context ctx, String objectId) throws Exception {
		// Delegates with metaDet false, so direct rows never take the place of an earlier row of
		// the same name.
		return getAccessSummaryList(ctx, objectId, false);
	}
	/**
	 * Builds the merged access summary for an object: one row per access name, including names
	 * contributed only by granting objects. Rows are sorted by name and then by decreasing access
	 * length, and the first kept row of each name stands. Each later row of that name copies or
	 * appends its inherited details onto a kept row. With metaDet, a row the object grants itself
	 * replaces the kept row instead.
	 */
	@SuppressWarnings("unchecked")
	public static MapList getAccessSummaryList(Context ctx, String objectId, boolean metaDet) throws Exception {

		try {
			long start = System.currentTimeMillis();
			// Loads the cached policy mappings before the recursion, which looks them up again for
			// every row it builds.
			readXMLPolicyDomainAccessSettings(ctx);
			// Starts the recursion with empty policy and visited stacks and isInherited false, so
			// the object's own rows carry no inherited fields.
			MapList lstTemp = getAccessSummaryList(ctx, objectId, new ArrayList(5), false, new ArrayList(5));
			MapList lstAccess = new MapList(lstTemp.size());
			// Name ascending, then accessLen descending, puts the broadest grant of each name
			// first. All counts as 1000 and none as 0, so "read,show" with length 9 sorts after
			// All and before none.
			lstTemp.addSortKey(KEY_ACCESS_NAME, "ascending", "string");
			lstTemp.addSortKey(KEY_ACCESS_GRANTED_LENGTH, "descending", "integer");
			lstTemp.sort();
			String tmpName = null;
			Map tmpMap = null;
			Map tmpMap1 = null;
			String orgName = null;
			String inheritedId = null;
			String access = null;
			int size = lstTemp.size();
			// indx counts the rows kept in lstAccess, so lstAccess.get(indx - 1) is the last kept
			// row, which is the row for the current name.
			for (int idx = 0, indx = 0; idx < size; idx++) {
				tmpMap = (Map) lstTemp.get(idx);
				orgName = (String) tmpMap.get(KEY_ACCESS_NAME);
				inheritedId = (String) tmpMap.get(KEY_ACCESS_ID);
				// A skipped ancestor Primary row leaves tmpName unchanged, so the next row of that
				// name is tested in this branch again rather than merged.
				if (!orgName.equals(tmpName)) {
					// Primary rows of ancestors are skipped; only the object's own primary row is kept.
					if (!inheritedId.endsWith("Primary") || inheritedId.endsWith("Primary") && inheritedId.startsWith(objectId)) {
						tmpName = orgName;
						lstAccess.add(tmpMap);
						indx++;
					}
				} else {
					// Later rows of a name: rows from granting objects carry all three inherited
					// fields, while the object's own rows carry none.
					String inheritedName = (String) tmpMap.get(KEY_ACCESS_INHERITED_NAME);
					access = (String) tmpMap.get(KEY_ACCESS_GRANTED);

					inheritedId = (String) tmpMap.get(KEY_ACCESS_INHERITED_ID);
					if ((inheritedName != null) && (access != null) && (inheritedId != null)) {
						boolean isOrgAdded = false;
						String orgValue = null;
						String inheritedNameList = null;
						String accessList = null;
						String inheritedIdList = null;
						// Every kept row with the same name and the same access string takes this
						// row's inherited details, overwriting any it had.
						for (int k = 0; k < lstAccess.size(); k++) {
							tmpMap1 = (Map) lstAccess.get(k);
							orgValue = (String) tmpMap1.get(KEY_ACCESS_NAME);
							String accessValue = (String) tmpMap1.get(KEY_ACCESS_GRANTED);
							if ((orgValue.equals(tmpMap.get(KEY_ACCESS_NAME))) && accessValue.equals(tmpMap.get(KEY_ACCESS_GRANTED))) {
								isOrgAdded = true;
								tmpMap1.put(KEY_ACCESS_INHERITED_NAME, (String) tmpMap.get(KEY_ACCESS_INHERITED_NAME));
								tmpMap1.put(KEY_ACCESS_INHERITED_ACCESS, (String) tmpMap.get(KEY_ACCESS_INHERITED_ACCESS));
								tmpMap1.put(KEY_ACCESS_INHERITED_ID, (String) tmpMap.get(KEY_ACCESS_INHERITED_ID));
							}
						}
						if (!isOrgAdded) {
							// Otherwise the details are appended to the last kept row, with names
							// and access joined by " | " and ids by "|". For example, inherited
							// name "Part P1" followed by "Document D2" gives "Part P1 | Document
							// D2".
							tmpMap1 = (Map) lstAccess.get(indx - 1);
							inheritedNameList = (String) tmpMap1.get(KEY_ACCESS_INHERITED_NAME);
							accessList = (String) tmpMap1.get(KEY_ACCESS_INHERITED_ACCESS);
							inheritedIdList = (String) tmpMap1.get(KEY_ACCESS_INHERITED_ID);

							if (inheritedNameList == null || "".equals(inheritedNameList)) {
								inheritedNameList = inheritedName;
							} else {
								inheritedNameList += " | " + inheritedName;
							}
							if (inheritedIdList == null || "".equals(inheritedIdList)) {
								inheritedIdList = inheritedId;
							} else {
								inheritedIdList = inheritedIdList + "|" + inheritedId;
							}

							if (accessList == null || "".equals(accessList)) {
								accessList = access;
							} else {
								accessList += " | " + access;
							}
							tmpMap1.put(KEY_ACCESS_INHERITED_ACCESS, accessList);
							tmpMap1.put(KEY_ACCESS_INHERITED_NAME, inheritedNameList);
							tmpMap1.put(KEY_ACCESS_INHERITED_ID, inheritedIdList);
						}
					} else if (metaDet && objectId.equalsIgnoreCase((String)FrameworkUtil.splitString((String)tmpMap.get(KEY_ACCESS_ID),":").remove(0)) ){
						// The object itself grants this entry: it replaces the previous row and keeps that row's inherited details.
						tmpMap1 = (Map) lstAccess.get(indx -1);
						// Inherited details carry over only when the replaced row has all three.
						// In either case the new row takes the kept row's place and indx is
						// unchanged.
						String inheritedAccessList = (String)tmpMap1.get(KEY_ACCESS_INHERITED_ACCESS);
						String inheritedNameList = (String) tmpMap1.get(KEY_ACCESS_INHERITED_NAME);
						String inheritedIdList = (String) tmpMap1.get(KEY_ACCESS_INHERITED_ID);
						if (inheritedNameList!=null&& inheritedAccessList!=null&&inheritedIdList!=null) {
							tmpMap.put(KEY_ACCESS_INHERITED_ACCESS, inheritedAccessList);
							tmpMap.put(KEY_ACCESS_INHERITED_NAME,inheritedNameList);
							tmpMap.put(KEY_ACCESS_INHERITED_ID, inheritedIdList);
						}
						lstAccess.set(indx - 1, tmpMap);
					}
				}
			}
			return lstAccess;
		} catch (Exception exp) {
			exp.printStackTrace();
			// The cause is printed and then wrapped in a plain Exception.
			throw new Exception(exp);
		}
	}
	/**
	 * Builds the unmerged rows for one object and, by recursion, for each object that grants it
	 * ownership. policyStack holds the policies of the objects on the way down, nearest first.
	 * tempStack holds the ids on the current path, which stops cycles.
	 */
	private static MapList getAccessSummaryList(Context ctx, String objectId, List<String> policyStack, boolean isInherited, List<String> tempStack) throws Exception {
		String access = null;
		// A missing object gives an empty list rather than an error, which also ends recursion
		// through granting objects that no longer exist.
		if ("true".equalsIgnoreCase(MqlUtil.mqlCommand(ctx, "print bus $1 select exists dump", new String[] { objectId }))) {
			String policyId;
			// For a cid the branch selectables stand in for the object ones; both forms dump the
			// same fields in the same order, separated by "|".
			if (objectId.startsWith("cid:"))
				policyId = MqlUtil.mqlCommand(ctx, "print bus $1 select type name revision $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 $13 $14 dump $15",
						new String[] { objectId, "branch.policy", "branch.owner", "branch.organization", "branch.project",
								"branch.ownership.businessobject", "id", "branch.ownership.businessobjectcount",
								"branch.ownership.organizationcount", "branch.ownership.organization",
								"branch.ownership.project", "branch.ownership.access", "branch.ownership.comment",
								"branch.ownership.project.isaprojectgroup", "|" });
			else
				policyId = MqlUtil.mqlCommand(ctx, "print bus $1 select type name revision policy owner organization project $2 $3 $4 $5 $6 $7 $8 $9 $10 dump $11", new String[] { objectId, "ownership.businessobject", "id",
						"ownership.businessobjectcount", "ownership.organizationcount", "ownership.organization", "ownership.project", "ownership.access", "ownership.comment", "ownership.project.isaprojectgroup", "|" });
			// The id read here is the sentinel that ends the granting-id list in the dump, and it
			// is also the prefix of every row key.
			String objectIdCollabSpace = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump", new String[] { objectId,"id" });
			StringList v = FrameworkUtil.splitString(policyId, String.valueOf(cFieldSep));
			String type = (String) v.remove(0);
			String name = (String) v.remove(0);
			String rev = (String) v.remove(0);
			// Revisions longer than five characters are left out of the inherited display name:
			// revision A gives " rev A", while a seven-character revision gives nothing.
			String rev1 = "";
			if(rev.length()>5){
				rev1 = "";
			}else{
				rev1 = " rev "+rev;
			}
			String policy = (String) v.remove(0);
			String owner = (String) v.remove(0);
			String organization = (String) v.remove(0);
			String project = (String) v.remove(0);
			int size = 0;
			List<String> childIds = new ArrayList<String>(5);
			// ids of the objects granting ownership come before the object's own id
			for (String strId = (String) v.remove(0); !(objectIdCollabSpace.equals(strId)); strId = (String) v.remove(0)) {
				// Empty values are skipped. The loop needs the sentinel id to be present in the
				// dump, because remove past the end of the list throws.
				if (strId != null && !"".equals(strId))
					childIds.add(strId);
			}
			// Two counts follow in the dump. size is the number of ownership entries,
			// business-object ones plus organization ones, so counts 2 and 3 give 5.
			int busCount = Integer.parseInt((String) v.remove(0));
			size = busCount + Integer.parseInt((String) v.remove(0));
			StringList orgNamesList = new StringList(size + 1);
			StringList projectNamesList = new StringList(size + 1);
			StringList accessList = new StringList(size + 1);
			StringList commentList = new StringList(size + 1);
			StringList isgroupList = new StringList(size + 1);
			// Group flags are dumped only for entries that have a project, so fewer than size flag
			// values may follow the four blocks.
			StringList isgroupList2 = new StringList(size + 1 - busCount);
			// The remaining values come as four blocks of size each: organizations, projects,
			// access lists, comments. With size 5 the blocks are 0-5, 5-10, 10-15 and 15-20, and
			// everything after them is group flags.
			orgNamesList.addAll(v.subList(0, size));
			projectNamesList.addAll(v.subList(size, 2 * size));
			accessList.addAll(v.subList(2 * size, 3 * size));
			commentList.addAll(v.subList(3 * size, 4 * size));
			isgroupList2.addAll(v.subList(4 * size, v.size()));
			// Realigns the flags with the entries: an empty project gets "false", and each other
			// entry takes the next flag. Projects "", "P1", "G1" with flags false, true give
			// false, false, true.
			for (int i = 0, j = 0; i < projectNamesList.size(); i++) {
				String currentProjNamelist = (String) projectNamesList.get(i);
				if ("".equals(currentProjNamelist)) {
					isgroupList.add("false");
				} else {
					isgroupList.add((String) isgroupList2.get(j));
					j++;
				}
			}
			// The object's own organization and project become a first row with access All and
			// comment Primary; the merge later keeps such a row only for the object itself.
			if (!"".equals(project) || (!"".equals(organization))) {
				orgNamesList.add(0, organization);
				projectNamesList.add(0, project);
				accessList.add(0, "All");
				commentList.add(0, "Primary");
				isgroupList.add(0, "false");
			}
			MapList lstPolicyId = new MapList(orgNamesList.size());
			// The id stays on tempStack only while this object's granting objects are expanded and
			// is removed before returning, so an object reached along two separate paths is
			// expanded on each.
			tempStack.add((String) objectIdCollabSpace);
			String strTypeCollabSpace = null;
			// Cloud installations look groups up as GroupProxy objects, and others as Group
			// objects.
			if (UINavigatorUtil.isCloud(ctx)) {
				strTypeCollabSpace = PropertyUtil.getSchemaProperty(ctx, "type_GroupProxy");
			} else {
				strTypeCollabSpace = PropertyUtil.getSchemaProperty(ctx, "type_Group");
			}
			String strTypeProject = PropertyUtil.getSchemaProperty(ctx, "type_PnOProject");
			for (int i = 0; i < orgNamesList.size(); i++) {
				String projectTitle = "";
				String orgTitle = "";
				String[] projectName = null;
				String organName = (String) orgNamesList.get(i);
				String projectNameTemp = (String) projectNamesList.get(i);
				String[] result = null;
				String applicationName = null;
				Map tempMap = new HashMap(10);
				// Rows with neither org nor project are dropped. With only one of them, the name
				// is that value; with both, it is org.project and the row is typed
				// SecurityContext.
				if ("".equals(organName) || "".equals(projectNameTemp)) {
					if ("".equals(organName) && "".equals(projectNameTemp)) {
						continue;
					} else {
						applicationName = organName+projectNameTemp;
					}
				} else {
					applicationName = organName+"."+projectNameTemp;
					tempMap.put("TYPE", "SecurityContext");
				}
				access = (String) accessList.get(i);
				// Any casing of all is shown as All, so later checks and sorting see one spelling.
				if ("All".equalsIgnoreCase(access)) {
					access = "All";
				}
				String comment = (String) commentList.get(i);
				// The key is id:org:project:comment. The merge reads its prefix to find the
				// object's own rows and its Primary suffix to drop ancestors' primary rows.
				String tempKey = objectIdCollabSpace + ":" + organName + ":" + projectNameTemp + ":" + comment;
				String disableProjectCheckbox = "false";
				// Marks the row that matches the object's own organization and project with
				// disableSelection true.
				if(project.equals(projectNameTemp) && organization.equals(organName)){
					disableProjectCheckbox = "true";
				}
				if(UIUtil.isNotNullAndNotEmpty(organName)){
					// The temp query dump lists type, name and revision before the selected Title,
					// hence index 3 after splitting on commas. Any shorter or empty result falls
					// back to the organization name.
					String orgsResultStr = MqlUtil.mqlCommand(ctx,"temp query bus $1 $2 $3 select $4 dump",new String[] { DomainConstants.TYPE_ORGANIZATION, organName, "-", DomainConstants.SELECT_ATTRIBUTE_TITLE });
					if(UIUtil.isNotNullAndNotEmpty(orgsResultStr)){
						result = orgsResultStr.split(",");
					}
					if(result != null && result.length > 3 && UIUtil.isNotNullAndNotEmpty(result[3])){
						orgTitle = result[3];
					} else {
						orgTitle = organName;
					}
				}
				// A project-only entry named like user1_PRJ that is not a group is a person. The
				// text from the last underscore is cut, giving user1, and the row is typed Person.
				// It gets disableSelection true when that user, ignoring case, is the owner, and
				// it shows the person's full name.
				if(projectNameTemp.endsWith("_PRJ") && applicationName.equals(projectNameTemp) && "false".equalsIgnoreCase((String)isgroupList.get(i))) {
					projectNameTemp = projectNameTemp.substring(0, projectNameTemp.lastIndexOf("_"));
					if(owner.equalsIgnoreCase(projectNameTemp)){
						disableProjectCheckbox = "true";
					}
					tempMap.put("username", projectNameTemp);
					tempMap.put("TYPE", "Person");
					projectNameTemp = PersonUtil.getFullName(ctx, projectNameTemp);
					projectTitle = projectNameTemp;
				} else if(UIUtil.isNotNullAndNotEmpty(projectNameTemp) && UIUtil.isNullOrEmpty(organName) && applicationName.equals(projectNameTemp)){
					String titleResult;
					if("true".equalsIgnoreCase((String)isgroupList.get(i))) {
						titleResult = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 select $4 dump", new String[] { strTypeCollabSpace, projectNameTemp, "-", DomainConstants.SELECT_ATTRIBUTE_TITLE });
						tempMap.put("TYPE", "Group");
					} else {
						titleResult = MqlUtil.mqlCommand(ctx,"temp query bus $1 $2 $3 select $4 dump", new String[] { strTypeProject, projectNameTemp, "-", DomainConstants.SELECT_ATTRIBUTE_TITLE });
						tempMap.put("TYPE", "CollabSpace");
					}
					if(UIUtil.isNotNullAndNotEmpty(titleResult)){
						projectName = titleResult.split(",");
					}
					
					if(projectName != null && projectName.length > 3 && UIUtil.isNotNullAndNotEmpty(projectName[3])){
						projectTitle = projectName[3];
					} else {
						projectTitle = projectNameTemp;
					}
				}
				else if(UIUtil.isNotNullAndNotEmpty(projectNameTemp) && UIUtil.isNotNullAndNotEmpty(organName)) {
					try {
						// A failed title query leaves projectTitle empty and projectName null, so
						// the fallback below shows the project name.
						projectTitle = MqlUtil.mqlCommand(ctx, "temp query bus $1 $2 $3 select $4 dump",new String[] { strTypeProject, projectNameTemp, "-", DomainConstants.SELECT_ATTRIBUTE_TITLE });
					} catch(Exception ex) {
						
					}
					if(UIUtil.isNotNullAndNotEmpty(projectTitle)){
						projectName = projectTitle.split(",");
					}
					
					if(projectName != null && projectName.length > 3 && UIUtil.isNotNullAndNotEmpty(projectName[3])){
						projectTitle = projectName[3];
					} else {
						projectTitle = projectNameTemp;
					}
				}
				if("".equalsIgnoreCase(comment)){
					comment = "Multi-Ownership";
				}
				// The logical name is resolved against this object's policy, with the ancestor
				// policies in policyStack applied for renaming.
				Map logicalAccessName = getLogicalName(ctx, policy, access, policyStack);
				// A resolved name that still holds a comma, as the unmapped fallback does, is
				// looked up again with the Route type name as the policy key when the comment
				// contains Access Granted Through.
				if(logicalAccessName != null && logicalAccessName.size() > 0 && ((String)logicalAccessName.get("access")).contains(",") && comment.contains("Access Granted Through")) {
					logicalAccessName = getLogicalName(ctx, DomainObject.TYPE_ROUTE, access, policyStack);
				}
				// Rows still without a title show the project name, except names that contain
				// _PRJ.
				if(UIUtil.isNullOrEmpty(projectTitle) && !projectNameTemp.contains("_PRJ") && UIUtil.isNotNullAndNotEmpty(projectNameTemp))
					projectTitle = projectNameTemp;
				
				tempMap.put(KEY_ACCESS_LEVEL, "1");
				tempMap.put(DomainAccess.KEY_ACCESS_PROJECT, projectNameTemp);
				tempMap.put(KEY_ACCESS_NAME, applicationName);
				tempMap.put(KEY_ACCESS_PROJECT_TITLE, projectTitle);
				tempMap.put(DomainAccess.KEY_ACCESS_ORG, organName);
				tempMap.put(KEY_ACCESS_ID, tempKey);
				tempMap.put(DomainAccess.KET_ACCESS_ORGTITLE, orgTitle);
				tempMap.put("hasChildren", "false");
				tempMap.put("disableSelection", disableProjectCheckbox);
				tempMap.putAll(logicalAccessName);
				// All gets 1000 and none gets 0, so they sort first and last; other values are the
				// character count of the mask list.
				if ("All".equalsIgnoreCase(access)) {
					tempMap.put(DomainAccess.KEY_ACCESS_GRANTED_LENGTH, "1000");
				} else if ("none".equalsIgnoreCase(access)) {
					tempMap.put(KEY_ACCESS_GRANTED_LENGTH, "0");
				} else {
					tempMap.put(KEY_ACCESS_GRANTED_LENGTH, String.valueOf(access.length()));
				}
				tempMap.put(DomainAccess.KEY_ACCESS_COMMENT, comment);
				// Only rows of granting objects record who granted them: the granting object's id,
				// its translated type, name and short revision, and the logical access.
				if (isInherited) {
					tempMap.put(KEY_ACCESS_INHERITED_ID, objectIdCollabSpace);
					tempMap.put(KEY_ACCESS_INHERITED_NAME, EnoviaResourceBundle.getTypeI18NString(ctx, type,ctx.getSession().getLanguage())+" "+name+" "+rev1);
					tempMap.put(KEY_ACCESS_INHERITED_ACCESS, logicalAccessName.get("access"));
				}
				lstPolicyId.add(tempMap);
			}
			// This object's policy goes to the front while its granting objects are expanded and
			// is removed afterwards, so getLogicalName sees the nearest policy first.
			policyStack.add(0, (String) policy);
			for (int i = 0; i < childIds.size(); i++) {
				String strId = (String) childIds.get(i);
				// Objects already on the current path are skipped, which breaks ownership cycles.
				if (!tempStack.contains(strId)) {
					lstPolicyId.addAll(getAccessSummaryList(ctx, strId, policyStack, true, tempStack));
				}
			}
			policyStack.remove(0);
			tempStack.remove(objectIdCollabSpace);
			return lstPolicyId;
		}
		return new MapList();
	}
	/**
	 * Turns a comma-separated mask list into the Long flag used as a mapping key. Each name is
	 * trimmed and lowercased, unknown names are ignored, and the positions go to
	 * Access.processIntList. "Read, Show" and "show,read" give the same flag, from positions 0 and
	 * 31, and an empty string gives the flag of no positions.
	 */
	protected static Long getAccessFlag(String logicalAccesses) throws Exception {
		StringList logicalAccessList = FrameworkUtil.split(logicalAccesses, ",");
		IntList range = new IntList(logicalAccessList.size());
		Access intRange = new Access();
		for (int idx = 0; idx < logicalAccessList.size(); idx++) {
			String logicalAccess = ((String) logicalAccessList.get(idx)).trim().toLowerCase();
			Object integerObj = (Object) _accessMasksConstMapping.get(logicalAccess);
			if (integerObj != null) {
				range.addElement(((Integer) integerObj).intValue());
			}
		}
		intRange.processIntList(range);
		return intRange.getLongAccessFlag();
	}
	/**
	 * Returns the accessMasksInheritanceLimit text of the object's policy entry, or of the Default
	 * entry. It is null when neither entry exists or the element is absent, which the inherited
	 * ownership methods treat as no limit.
	 */
	protected static String getAccessMasksInheritanceLimit(Context context, String objectId) throws Exception {
		String strPolicy = MqlUtil.mqlCommand(context, "print bus $1 select policy dump", true, new String[] { objectId });

		Map policyMap = readXMLPolicyDomainAccessSettings(context);

		Map policyDetailsMap = ((Map) policyMap.get(strPolicy));
		if (policyDetailsMap == null)
			policyDetailsMap = (Map) policyMap.get("Default");
		String physicalAccessMasks = null;
		if (policyDetailsMap != null) {
			physicalAccessMasks = (String) policyDetailsMap.get("accessMasksInheritanceLimit");
		}
		return physicalAccessMasks;
	}
	/**
	 * Reads the branch policy for cid ids and the object policy otherwise, then maps the value
	 * with getPhysicalAccessMasksForPolicy.
	 */
	public static String getPhysicalAccessMasks(Context context, String objectId, String value) throws Exception {
		String policyName = null;
		if (objectId.startsWith("cid:")) {
			policyName = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] { objectId, "branch.policy" });
		} else {
			policyName = MqlUtil.mqlCommand(context, "print bus $1 select policy dump", new String[] { objectId });
		}
		return getPhysicalAccessMasksForPolicy(context, policyName, value);
	}
	public static String getPhysicalAccessMasksForPolicy(Context context, String strPolicy, String value) throws Exception {
		// Policies grouped with Document Release in the XML, plus four workspace policies, have
		// their logical value remapped by updateLogicalMappingforDefaultTypes before the lookup.
		StringList defaultPolicyList = new StringList();
		defaultPolicyList.addAll(getPolicyDomainAccessSettings(context, "Document Release"));
		defaultPolicyList.add("Workspace");
		defaultPolicyList.add("Workspace Vaults");
		defaultPolicyList.add("Workspace Template");
		defaultPolicyList.add("Template Workspace Vault");
		Map policyMap = readXMLPolicyDomainAccessSettings(context);
		Map policyDetailsMap = ((Map) policyMap.get(strPolicy));
		if (policyDetailsMap == null)
			policyDetailsMap = (Map) policyMap.get("Default");
		String phyValue = null;
		if (defaultPolicyList.contains(strPolicy)) {
			value = updateLogicalMappingforDefaultTypes(value);
		}
		// The lookup key is a logical name, which finds the physical list stored with spaces
		// removed when the XML was read.
		if (policyDetailsMap != null)
			phyValue = (String) policyDetailsMap.get(value);
		// Without a mapping the value is taken to be a physical list already, so "read, show"
		// becomes "read,show".
		if (phyValue == null) {
			phyValue = value.replaceAll(", ", ",");
		}
		return phyValue;
	}
	/**
	 * Maps an access mask list to its logical name under the policy, or Default, comparing by flag
	 * so order and case do not matter. Each policy in inheritedFromPolicyList, nearest first, may
	 * rename the result through its inheritedLogicalNames; a renamed result keeps the original
	 * name in brackets, as in "Editor (Author)". Unmapped lists come back with ", " separators.
	 * The returned map holds access and accessId, the latter being the flag as text.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getLogicalName(Context context, String policy, String access, List<String> inheritedFromPolicyList) throws Exception {
		Long accessFlag = getAccessFlag(access);
		Map policyMap = readXMLPolicyDomainAccessSettings(context);
		Map policyName = ((Map) policyMap.get(policy));
		if (policyName == null)
			policyName = (Map) policyMap.get("Default");
		String AccName = null;
		if (policyName != null) {
			AccName = (String) policyName.get(accessFlag);
		}
		if (AccName == null) {
			AccName = access.replaceAll(",", ", ");
		} else {
			String origPolName = AccName;
			// Renaming chains: the name produced by one policy's map is the input to the next
			// policy's map.
			for (int idx = 0; idx < inheritedFromPolicyList.size(); idx++) {
				Map policyDetailsMap1 = (Map) policyMap.get((String) inheritedFromPolicyList.get(idx));
				if (policyDetailsMap1 != null) {
					Map logicalNamesMap = (Map) policyDetailsMap1.get("inheritedLogicalNames");
					if (logicalNamesMap != null && logicalNamesMap.containsKey(AccName)) {
						AccName = (String) logicalNamesMap.get(AccName);
					}
				}
			}
			if (!origPolName.equals(AccName))
				AccName += " (" + origPolName + ")";
		}
		Map result = new HashMap(2);
		result.put("access", AccName);
		result.put("accessId", String.valueOf(accessFlag));
		return result;
	}

	/**
	 * Uses the object policy, without branch handling and without inherited renaming.
	 */
	public static String getLogicalName(Context context, String objectId, String access) throws Exception {
		String policyName = MqlUtil.mqlCommand(context, "print bus $1 select policy dump", new String[] { objectId });
		return getLogicalNameForPolicy(context, policyName, access);
	}
	public static String getLogicalNameForPolicy(Context context, String strPolicy, String access) throws Exception {
		Long accessFlag = getAccessFlag(access);
		Map policyMap = readXMLPolicyDomainAccessSettings(context);
		Map policyDetailsMap = ((Map) policyMap.get(strPolicy));
		if (policyDetailsMap == null)
			policyDetailsMap = (Map) policyMap.get("Default");
		String AccName = null;
		if (policyDetailsMap != null)
			AccName = (String) policyDetailsMap.get(accessFlag);
		// Unmapped access lists are returned with a space after each comma.
		if (AccName == null)
			AccName = access.replaceAll(",", ", ");
		return AccName;
	}
	public static StringList getLogicalNames(Context context, String objectId) throws Exception {
		// The policy comes from getInfo on the object; the mapping lookup is then the same as for
		// a policy name.
		String strPolicy = DomainObject.newInstance(context, objectId).getInfo(context, DomainObject.SELECT_POLICY);
		return getLogicalNamesForPolicy(context, strPolicy);
	}
	public static StringList getLogicalNamesForPolicy(Context context, String strPolicy) throws Exception {
		Map policyMap = readXMLPolicyDomainAccessSettings(context);
		Map policyDetailsMap = ((Map) policyMap.get(strPolicy));
		if (policyDetailsMap == null)
			policyDetailsMap = (Map) policyMap.get("Default");
		// Returns the logical names in XML order; the result is null when the matched entry had no
		// logicalMappings element.
		return (StringList) policyDetailsMap.get("logicalNamesList");
	}
	@SuppressWarnings("unchecked")
	private static Map readXMLPolicyDomainAccessSettings(Context context) throws Exception {
		// Double-checked cache read. The unsynchronized read serves the common case, and the
		// second read inside the class lock keeps two threads from parsing the page at the same
		// time.
		Map policyLogicalMappings = (Map) CacheUtil.getCacheObject(context, KEY_CACHE_POLICY_LOGICAL_MAPPINGS);
		if (policyLogicalMappings == null) {
			synchronized (DomainAccess.class) {
				policyLogicalMappings = (Map) CacheUtil.getCacheObject(context, KEY_CACHE_POLICY_LOGICAL_MAPPINGS);
				if (policyLogicalMappings == null) {
					String xmlData = MqlUtil.mqlCommand(context, "print page $1 select content dump", new String[] { "DomainAccess" });
					// Read xml file and initiate values
					SAXBuilder builder = new SAXBuilder();
					// DOCTYPE declarations and external entities are switched off before the page
					// content is parsed.
					builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Element root = builder.build(new StringReader(xmlData)).getRootElement();
					List policyList = root.getChildren("policy");
					policyLogicalMappings = new HashMap(policyList.size());
					Map policyDetailsMap = null;
					StringList policiesList = null;
					StringList tempList1 = null;
					Element logicalMapping = null;
					Long accessFlag = null;
					String logicalName = null;
					List logicalNamesList = null;
					StringList policyLogicalNames = null;
					Map inheritedActualNames = null;
					for (int idx = 0, jdx = 0; idx < policyList.size(); idx++) {
						logicalMapping = (Element) policyList.get(idx);
						// A policy element's own text is a comma list of policy names. Every name
						// shares one details map, so an entry stored for one name is seen through
						// all of them.
						policiesList = FrameworkUtil.splitString((logicalMapping.getTextTrim()), ",");
						policyDetailsMap = new HashMap(8);
						for (int kdx = 0; kdx < policiesList.size(); kdx++) {
							policyLogicalMappings.put((String) policiesList.get(kdx), policyDetailsMap);
						}
						// The stored value is null when the policy element has no
						// accessMasksInheritanceLimit child.
						policyDetailsMap.put("accessMasksInheritanceLimit", logicalMapping.getChildTextTrim("accessMasksInheritanceLimit"));
						logicalMapping = logicalMapping.getChild("logicalMappings");
						if (logicalMapping != null) {
							logicalNamesList = logicalMapping.getChildren("logical");
							policyLogicalNames = new StringList(logicalNamesList.size());
							// Each logical element is stored twice: its flag maps to the logical
							// name, and the name maps to the physical list. For physical "read,
							// show" and text Reader, the map gets the flag of read and show mapped
							// to Reader, and Reader mapped to "read,show". A later element with
							// the same physical masks replaces the name under that flag.
							for (jdx = 0; jdx < logicalNamesList.size(); jdx++) {
								Element logicalLName = (Element) logicalNamesList.get(jdx);
								// Replace blank space
								String physicalAttr = logicalLName.getAttributeValue("physical");
								// A missing physical attribute gives an empty list, and so the
								// flag of no positions.
								if (physicalAttr == null)
									physicalAttr = "";
								else
									physicalAttr = physicalAttr.replaceAll(" ", "");
								accessFlag = getAccessFlag(physicalAttr);
								logicalName = logicalLName.getTextTrim();
								policyDetailsMap.put(accessFlag, logicalName);
								// Logical names share this map with the string keys
								// accessMasksInheritanceLimit, inheritedLogicalNames and
								// logicalNamesList, and with the Long flag keys.
								policyDetailsMap.put(logicalName, physicalAttr);
								policyLogicalNames.add(logicalName);
								String inheritedLName = logicalLName.getAttributeValue("inheritedLogicalNames");
								// Each name listed in inheritedLogicalNames is mapped to this
								// element's logical name, and getLogicalName uses that mapping to
								// rename results when this policy is an ancestor.
								if (inheritedLName != null && !"".equals(inheritedLName)) {
									tempList1 = FrameworkUtil.split(inheritedLName, ",");
									inheritedActualNames = new HashMap(tempList1.size());
									policyDetailsMap.put("inheritedLogicalNames", inheritedActualNames);
									for (int count = 0; count < tempList1.size(); count++) {
										inheritedActualNames.put(((String) tempList1.get(count)).trim(),logicalLName.getTextTrim());
									}
								}
							}
							policyDetailsMap.put("logicalNamesList", policyLogicalNames);
						}
					}
					// The finished map is cached and is parsed again only when the cache entry is
					// gone.
					CacheUtil.setCacheObject(context, KEY_CACHE_POLICY_LOGICAL_MAPPINGS, policyLogicalMappings);
				}
			}
		}
		return policyLogicalMappings;
	}
	public static void createObjectOwnership(Context context, String[] args) throws Exception {
		// Only a four-element args array does anything: object id, project id, access and comment.
		// The project's name plus _PRJ becomes the project, and no organization is set.
		if (args.length == 4) {
			String objectId = args[0];
			String projectId = args[1];
			String access = args[2];
			String commentStr = args[3];
			String sName = DomainObject.newInstance(context, projectId).getInfo(context, DomainConstants.SELECT_NAME) + "_PRJ";
			createObjectOwnership(context, objectId, null, sName, access, commentStr);
		}
	}
	public static void createObjectOwnership(Context context, String objectId, String projectId, String access, String commentStr) throws Exception {
		// The project id is resolved to its name plus _PRJ. The organization is null, which the
		// target overload turns into "-".
		createObjectOwnership(context, objectId, null,
				DomainObject.newInstance(context, projectId).getInfo(context, DomainConstants.SELECT_NAME) + "_PRJ", access, commentStr, false);
	}
	public static void createObjectOwnershipForUserGroups(Context context, String objectId, String projName, String access, String commentStr) throws Exception {
		// projName is used as the project exactly as given, with no _PRJ suffix added.
		createObjectOwnership(context, objectId, null, projName, access, commentStr, false);
	}

	public static void createObjectOwnership(Context context, String objectId, String projectId, String access, String commentStr, boolean consistent) throws Exception {
		createObjectOwnership(context, objectId, null,
				DomainObject.newInstance(context, projectId).getInfo(context, DomainConstants.SELECT_NAME) + "_PRJ", access, commentStr, consistent);
	}
	public static void createObjectOwnership(Context context, String objectId, String projectId, String access, String commentStr, boolean consistent, boolean skipPush)
			throws Exception {
		// The context is pushed only when consistent is true, and popped in finally only if the
		// push happened.
		boolean pushedContext = false;
		try {
			if (consistent) {
				ContextUtil.pushContext(context);
				pushedContext = true;
			}

			// This call has six arguments, so it reaches the overload that takes a project id.
			// That overload adds _PRJ to the project name and receives skipPush as its consistent
			// flag.
			createObjectOwnership(context, objectId, projectId, access, commentStr,skipPush);
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (pushedContext) {
				ContextUtil.popContext(context);
			}
		}
	}
	public static void createObjectOwnership(Context context, String objectId, String organization, String project, String access, String commentStr) throws Exception {
		createObjectOwnership(context, objectId, organization, project, access, commentStr, false);
	}

	public static void createObjectOwnership(Context context, String objectId, String org, String project, String access, String commentStr, boolean consistent) throws Exception {
		// null, empty and ADMINISTRATION all become "-", the value used for a missing org or
		// project in ownership keys and commands.
		org = org == null ? "-" : "".equals(org) ? "-" : "ADMINISTRATION".equals(org) ? "-" : org;
		project = project == null ? "-" : "".equals(project) ? "-" : "ADMINISTRATION".equals(project) ? "-" : project;
		commentStr = commentStr == null ? "" : commentStr;

		// access is a logical name, turned into a physical mask list through the object's policy;
		// an unmapped value is passed on as the list itself.
		String physicalAccess = getPhysicalAccessMasks(context, objectId, access);
		String typeNameAccess = "";
		boolean hasObjectOwnership = false;
		// Reads whether an entry for org|project|comment exists and what its current access is,
		// using branch-prefixed keys for cid ids.
		Map objIdDetailsMap = getObjectOwnership(context, objectId, org,  project, commentStr);
		if (objectId.startsWith("cid:")) {
			hasObjectOwnership = Boolean.parseBoolean((String)objIdDetailsMap.get("branch.ownership" + "[" + org + cFieldSep + project + cFieldSep + commentStr + "]"));
			typeNameAccess = (String) objIdDetailsMap.get("branch.ownership" + "[" + org + cFieldSep + project + cFieldSep + commentStr + "].access");
		} else {
			hasObjectOwnership = Boolean.parseBoolean((String)objIdDetailsMap.get("ownership" + "[" + org + cFieldSep + project + cFieldSep + commentStr + "]"));
			typeNameAccess = (String) objIdDetailsMap.get("ownership" + "[" + org + cFieldSep + project + cFieldSep + commentStr + "].access");			
		}		
		
		// With consistent set and an existing entry, the old access is swapped for the new one in
		// a single command; otherwise an add ownership is issued whether or not the entry exists.
		if (consistent && hasObjectOwnership) {
			 deleteAndCreateObjectOwnership(context, objectId, org, project, commentStr, typeNameAccess, physicalAccess);
		} else {
			// Parameters are $1 object, $2 org, $3 project, $4 comment, then one per mask starting
			// at $5. For "read,show,modify" the tail of the command reads as $5, $6, $7.
			String strAdd = "modify bus $1 add ownership $2 $3 for $4 as ";
			if (objectId.startsWith("cid:")) {
				// Branch commands take the branch uuid, not the cid.
				String busUUID = getBranchUUIDFromCID(context, objectId);
				objectId = busUUID;
				strAdd = "modify branch $1 add ownership $2 $3 for $4 as ";
			}
			StringList commandInfo = new StringList();
			commandInfo.add(objectId);
			commandInfo.add(org);
			commandInfo.add(project);
			commandInfo.add(commentStr);
			String[] phyArr = physicalAccess.split(",");
			for (int temp = 0; temp < phyArr.length; temp++) {
				strAdd = strAdd + " $" + (temp + 5);
				if (temp != (phyArr.length - 1))
					strAdd = strAdd + ",";
				commandInfo.add(phyArr[temp]);
			}
			// The parameter list is in placeholder order, since MqlUtil fills $1, $2 and so on
			// from it by position.
			MqlUtil.mqlCommand(context, strAdd, commandInfo);
		}		
	}
	private static Map getObjectOwnership(Context context, String objectId, String org, String project, String commentStr) throws Exception {
		Map objIdDetailsMap = new HashMap();
		// Keys follow the selectable form, for example ownership[-|ProjA|Note] and
		// ownership[-|ProjA|Note].access.
		String dataKeyOwnShip = "ownership[" + org + cFieldSep + project + cFieldSep + commentStr + "]";
		String dataKeyAccess = "ownership[" + org + cFieldSep + project + cFieldSep + commentStr + "].access";
		if (!objectId.startsWith("cid:")) {
			StringList sl = new StringList();
			sl.add(dataKeyOwnShip);
			sl.add(dataKeyAccess);
			DomainObject dObj = new DomainObject(objectId);
			// getInfo returns a map keyed by the selectables, so callers read it with the same
			// strings.
			objIdDetailsMap = dObj.getInfo(context, sl);
		}else {
			String branchOwnShip = "branch."+dataKeyOwnShip;
			String branchAccess = "branch."+dataKeyAccess;
			// For cids each value is printed separately and stored under the branch-prefixed key
			// that the caller looks up.
			objIdDetailsMap.put(branchOwnShip, MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",new String[] { objectId, branchOwnShip }));
			objIdDetailsMap.put(branchAccess, MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",new String[] { objectId, branchAccess }));
		}
		
		return objIdDetailsMap;
	}
	private static void deleteAndCreateObjectOwnership(Context context, String objectId, String org, String project, String commentStr, String deleteAccess, String addAccess) throws Exception {
		StringBuilder commandBuffer = new StringBuilder();
		StringList parameterList = new StringList();
		// $1 is the object or branch, so parameters start at $2 and the number keeps climbing
		// across both clauses.
		int paramNumber = 2;
		if (objectId.startsWith("cid:")) {
			String busUUID = getBranchUUIDFromCID(context, objectId);
			objectId = busUUID;
			commandBuffer.append("modify branch $1");
		} else {
			commandBuffer.append("modify bus $1");
		}		
		parameterList.add(objectId);
		// Read and show are taken out of both lists, so neither clause names them. For example,
		// old "read,show,modify" and new "read,show,modify,delete" give remove as $5 and add as
		// $9,$10, with $6, $7 and $8 holding org, project and comment again.
		String deleteAccessStr = removeReadShowAccess(deleteAccess);
		if(UIUtil.isNotNullAndNotEmpty(deleteAccessStr)){
			String[] delSp = deleteAccessStr.split(",");
			commandBuffer.append(" remove ownership");
			commandBuffer.append(" $" + paramNumber);
			parameterList.add(org);
			paramNumber ++;
			commandBuffer.append(" $" + paramNumber);
			parameterList.add(project);
			paramNumber ++;
			commandBuffer.append(" for $" + paramNumber);
			parameterList.add(commentStr);
			paramNumber ++;
			commandBuffer.append(" as ");
			for (int temp = 0; temp < delSp.length; temp++) {
				commandBuffer.append("$" + paramNumber);
				parameterList.add(delSp[temp]);
				if (temp != (delSp.length - 1))
					commandBuffer.append(",");
				paramNumber ++;
			}
		}
		String createAccStr = removeReadShowAccess(addAccess);
		// When both lists are empty after stripping, the command is only the modify bus or modify
		// branch part with the object.
		if(UIUtil.isNotNullAndNotEmpty(createAccStr)){
			String[] crtSp = createAccStr.split(",");
			commandBuffer.append(" add ownership");
			commandBuffer.append(" $" + paramNumber);
			parameterList.add(org);
			paramNumber ++;
			commandBuffer.append(" $" + paramNumber);
			parameterList.add(project);
			paramNumber ++;
			commandBuffer.append(" for $" + paramNumber);
			parameterList.add(commentStr);
			paramNumber ++;
			commandBuffer.append(" as ");
			for (int temp = 0; temp < crtSp.length; temp++) {
				commandBuffer.append("$" + paramNumber);
				parameterList.add(crtSp[temp]);
				if (temp != (crtSp.length - 1))
					commandBuffer.append(",");
				paramNumber ++;
			}
		}
			// Both clauses go out in one MQL command.
			MqlUtil.mqlCommand(context, commandBuffer.toString(), parameterList);
	}
	/**
	 * For "read,show,modify", the first two replacements leave "modify". The last two catch read
	 * or show at the end of the list, where no comma follows.
	 */
	private static String removeReadShowAccess(String strValue){
		// Strips read and show from a comma-separated access list
		if(strValue.contains("read,")){
			strValue = strValue.replace("read,", "");
		}
		if(strValue.contains("show,")){
			strValue = strValue.replace("show,", "");
		}
		if(strValue.contains("read")){
			strValue = strValue.replace("read", "");
		}
		if(strValue.contains("show")){
			strValue = strValue.replace("show", "");
		}
		return strValue;
	}
	public static void createObjectOwnership(Context context, String inheritedId, String grantingId, String comment) throws Exception {
		// Delegates with isCloneRevised false.
		createObjectOwnership(context, inheritedId, grantingId, comment, false);
	}

	public static void createObjectOwnership(Context context, String inheritedId, String grantingId, String comment, boolean isCloneRevised) throws Exception {

		comment = (comment == null) ? "" : comment;
		// The inheriting object's policy decides the limit; when one is set, only those masks are
		// inherited, through the as clause.
		String accessMaskInheritanceRestiction = getAccessMasksInheritanceLimit(context, inheritedId);
		// Adds an ownership entry on inheritedId that points to the granting business object, with
		// comment as its for value.
		String ctxCommand = "modify bus $1 add ownership bus $2 for $3";
		if ((accessMaskInheritanceRestiction != null) && (!"".equals(accessMaskInheritanceRestiction))) {
			ctxCommand += " as $4";
			MqlUtil.mqlCommand(context, ctxCommand, isCloneRevised, new String[] { inheritedId, grantingId, comment,accessMaskInheritanceRestiction });
		} else {
			MqlUtil.mqlCommand(context, ctxCommand, isCloneRevised, new String[] { inheritedId, grantingId, comment });
		}
	}

	public static void createRelObjectOwnership(Context context, String inheritedId, String grantingId, String comment, boolean isCloneRevised) throws Exception {

		comment = (comment == null) ? "" : comment;
		// Works like the business object form, but the granting side is a relationship id; the
		// limit still comes from inheritedId's policy.
		String accessMaskInheritanceRestiction = getAccessMasksInheritanceLimit(context, inheritedId);
		String ctxCommand = "modify bus $1 add ownership rel $2 for $3";
		if ((accessMaskInheritanceRestiction != null) && (!"".equals(accessMaskInheritanceRestiction))) {
			ctxCommand += " as $4";
			MqlUtil.mqlCommand(context, ctxCommand, new String[] { inheritedId, grantingId, comment,accessMaskInheritanceRestiction });
		} else {
			MqlUtil.mqlCommand(context, ctxCommand, new String[] { inheritedId, grantingId, comment });
		}
	}
	public static void inheritObjectOwnership(Context ctx, String busId, String selectedBusId, String accessMasks,String grantingId) throws Exception {
		// grantingId fills the for clause, the place where the other forms put the comment; null
		// becomes empty.
		grantingId = (grantingId == null) ? "" : grantingId;
		String ctxCommand = "modify bus $1 add ownership bus $2 for $3";
		// Null or empty accessMasks leave out the as clause.
		if ((accessMasks != null) && (!"".equals(accessMasks))) {
			ctxCommand += " as $4";
			MqlUtil.mqlCommand(ctx, ctxCommand, new String[] { busId,selectedBusId, grantingId, accessMasks });
		} else {
			MqlUtil.mqlCommand(ctx, ctxCommand, new String[] { busId,selectedBusId, grantingId });
		}
	}
	public static void deleteObjectOwnership(Context context, String objectId, String org, String project, String commentStr) throws Exception {
		deleteObjectOwnership(context, objectId, org, project, commentStr, false);
	}
	public static void deleteObjectOwnership(Context context, String objectId, String org, String project, String commentStr, boolean isCloneRevised) throws Exception {
		// Uses the same normalization as createObjectOwnership, so a delete matches the entry that
		// an add with the same arguments made.
		org = org == null ? "-" : "".equals(org) ? "-" : "ADMINISTRATION".equals(org) ? "-" : org;
		project = project == null ? "-" : "".equals(project) ? "-" : "ADMINISTRATION".equals(project) ? "-" : project;
		commentStr = commentStr == null ? "" : commentStr;

		// Removal is attempted only when the entry exists, so deleting a missing entry does
		// nothing.
		if (hasObjectOwnership(context, objectId, org, project, commentStr)) {
			String strCtxCommand = "modify bus $1 remove ownership $2 $3 for $4";
			if (objectId.startsWith("cid:")) {
				String busUUID = getBranchUUIDFromCID(context, objectId);
				objectId = busUUID;
				strCtxCommand = "modify branch $1 remove ownership $2 $3 for $4";
			}

			MqlUtil.mqlCommand(context, strCtxCommand, isCloneRevised, new String[] { objectId, org, project, commentStr });
		}
	}
	public static void deleteObjectOwnership(Context context, String inheritedId, String grantingId, String comment) throws FrameworkException {
		deleteObjectOwnership(context, inheritedId, grantingId, comment, false);
	}

	public static void deleteObjectOwnership(Context context, String inheritedId, String grantingId, String comment, boolean isCloneRevised) throws FrameworkException {
		comment = (comment == null) ? "" : comment;
		// The existence check uses ownership[grantingId|comment], and the command output is
		// printed to standard output.
		if (hasObjectOwnership(context, inheritedId, grantingId, comment)) {
			System.out.println(MqlUtil.mqlCommand(context, "modify bus $1 remove ownership bus $2 for $3", isCloneRevised, new String[] { inheritedId, grantingId, comment }));
		} else {
			return;
		}
	}
	public static void deleteRelObjectOwnership(Context context, String inheritedId, String grantingId, String comment, boolean isCloneRevised) throws FrameworkException {
		comment = (comment == null) ? "" : comment;
		// The check uses the same ownership[id|comment] selectable as the business object form,
		// with the relationship id in the id slot.
		if (hasObjectOwnership(context, inheritedId, grantingId, comment)) {
			System.out.println(MqlUtil.mqlCommand(context, "modify bus $1 remove ownership rel $2 for $3", isCloneRevised, new String[] { inheritedId, grantingId, comment }));
		} else {
			return;
		}
	}
	public static List<?> getObjectLogicalAccessRange(Context ctx, String objectId) throws Exception {


		String strPolicy = null;
		// cid ids read the branch policy.
		if (objectId.startsWith("cid:")) {
			strPolicy = MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump", new String[] { objectId, "branch.policy" });
		} else {
			strPolicy = MqlUtil.mqlCommand(ctx, "print bus $1 select policy dump", new String[] { objectId });
		}

		Map policyMap = readXMLPolicyDomainAccessSettings(ctx);
		Map policyDetailsMap = (Map) policyMap.get(strPolicy);
		if (policyDetailsMap == null)
			policyDetailsMap = (Map) policyMap.get("Default");
		List policyLogicalNames = null;
		if (policyDetailsMap != null) {
			policyLogicalNames = (List) policyDetailsMap.get("logicalNamesList");
		}
		// An unknown policy with no Default entry, or an entry without logical mappings, gives an
		// empty list rather than null.
		if (policyLogicalNames == null) {
			policyLogicalNames = new ArrayList(0);
		}
		return policyLogicalNames;
	}
	public static Map getObjectLogicalAccessRangeNLS(Context context, String objectId) throws Exception {
		List<?> logicalNames = getObjectLogicalAccessRange(context, objectId);
		Map returnMap = new HashMap();
		String tempStr ="", key="";
		for (int i = 0; i < logicalNames.size(); i++) {
			key = (String)logicalNames.get(i);
			// Spaces are removed before the prefix is added, so Read Write is looked up as
			// emxFramework.Access.ReadWrite; the result map stays keyed by the original name.
			if(key.contains(" ")){
				key = FrameworkUtil.findAndReplace(key, " ", "");				
			}
			key = "emxFramework.Access." + key;			
			returnMap.put(logicalNames.get(i), EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", context.getLocale(), key));
		}
		return returnMap;
	}
	public static String getObjectOwnershipAccess(Context context, String objectId, String org, String project, String comment) throws Exception {
		
		String ownership = "";
		// Normalized like the other ownership methods, so the selectable names the same entry
		// those methods create.
		org = org == null ? "-" : "".equals(org) ? "-" : "ADMINISTRATION".equals(org) ? "-" : org;
		project = project == null ? "-" : "".equals(project) ? "-" : "ADMINISTRATION".equals(project) ? "-" : project;
		comment = comment == null ? "" : comment;
		if (objectId.startsWith("cid:")) {
			ownership = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",	new String[] { objectId, "branch.ownership[" + org + cFieldSep + project + cFieldSep + comment + "].access" });
		} else {
			// Returns the raw dump of the .access selectable for that entry.
			ownership = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",	new String[] { objectId, "ownership[" + org + cFieldSep + project + cFieldSep + comment + "].access" });
		}
		return ownership;
	}
	public static boolean hasObjectOwnership(Context context, String objectId, String org, String project, String comment) throws Exception {
		String result = "";
		org = org == null ? "-" : "".equals(org) ? "-" : "ADMINISTRATION".equals(org) ? "-" : org;
		project = project == null ? "-" : "".equals(project) ? "-" : "ADMINISTRATION".equals(project) ? "-" : project;
		comment = comment == null ? "" : comment;
		if (objectId.startsWith("cid:"))
			result = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] { objectId,"branch.ownership" + "[" + org + cFieldSep + project + cFieldSep + comment + "]" });
		else
			result = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] { objectId,"ownership" + "[" + org + cFieldSep + project + cFieldSep + comment + "]" });
		// Only an answer of true, in any case, counts; any other output gives false.
		if ("true".equalsIgnoreCase(result)) {
			return true;
		} else {
			return false;
		}
	}
	public static void clearMultipleOwnership(Context context, String objectId) throws FrameworkException {
		// Entries are dumped separated by commas, and each entry's fields are split on "|".
		String cmd = "print bus $1 select ownership dump $2";
		try {
			// All removals run in one transaction; any failure aborts it and is rethrown as a
			// FrameworkException.
			ContextUtil.startTransaction(context, true);
			String result = MqlUtil.mqlCommand(context, cmd, new String[] { objectId, "," });
			StringList result2 = StringUtil.split(result, ",");
			for (Iterator iterator = result2.iterator(); iterator.hasNext();) {
				String value = (String) iterator.next();
				StringList value2 = StringUtil.split(value, "|");
				// Three or more fields are treated as org|project|comment and removed with the org
				// and project form. Exactly two are treated as id|comment and removed with the
				// inherited form. Anything else is left alone.
				if (value2.size() >= 3) {
					deleteObjectOwnership(context, objectId, (String) value2.get(0), (String) value2.get(1),(String) value2.get(2));
				} else if (value2.size() >= 2) {
					deleteObjectOwnership(context, objectId,(String) value2.get(0), (String) value2.get(1));
				}
			}
			ContextUtil.commitTransaction(context);
		} catch (Exception ex) {
			ContextUtil.abortTransaction(context);
			throw new FrameworkException(ex);
		}
	}

	public static void clearInheritedOwnership(Context context, String objectId) throws FrameworkException {
		String cmd = "print bus $1 select ownership dump $2";
		try {
			ContextUtil.startTransaction(context, true);
			String result = MqlUtil.mqlCommand(context, cmd, new String[] { objectId, "," });
			StringList result2 = StringUtil.split(result, ",");
			for (Iterator iterator = result2.iterator(); iterator.hasNext();) {
				String value = (String) iterator.next();
				StringList value2 = StringUtil.split(value, "|");
				// Only two-field entries, the id|comment form, are removed; organization and
				// project entries stay.
				if (value2.size() == 2) {
					deleteObjectOwnership(context, objectId, (String) value2.get(0), (String) value2.get(1));
				}
			}
			ContextUtil.commitTransaction(context);
		} catch (Exception ex) {
			ContextUtil.abortTransaction(context);
			throw new FrameworkException(ex);
		}
	}
	/**
	 * Returns whether the object has an ownership entry inherited from the given granting object with the given comment
	 *
	 * @param objectId
	 * @param org
	 *            id of the granting object
	 * @param project
	 *            ownership comment
	 * @return
	 * @throws FrameworkException
	 */
	public static boolean hasObjectOwnership(Context context, String objectId, String org, String project) throws FrameworkException {
		String result = "";
		// Only the comment is defaulted. org is passed unchanged, so it must be the granting id.
		project = project == null ? "" : project;
		if (objectId.startsWith("cid:"))
			result = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",new String[] { objectId, "branch.ownership" + "[" + org + cFieldSep + project + "]" });
		else
			result = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump",new String[] { objectId, "ownership" + "[" + org + cFieldSep + project + "]" });
		if ("true".equalsIgnoreCase(result)) {
			return true;
		} else {
			return false;
		}
	}
	public static String getOwnerAccessName(Context ctx, String busId) throws Exception {
		StringList tempList = getLogicalNames(ctx, busId);
		// Takes the last logical name of the object's policy, so the XML must list the owner level
		// last.
		return (String) tempList.get(tempList.size() - 1);
	}
	public static String getReaderAccessName(Context ctx, String busId) throws Exception {
		StringList tempList = getLogicalNames(ctx, busId);
		// Takes the first logical name of the object's policy, so the XML must list the reader
		// level first.
		return (String) tempList.get(0);
	}
	public static MapList getOwnershipAccessBasedOnOneLevel(Context context,String objectId) throws Exception {
		MapList resultList = null;
		// A missing object gives an empty list.
		if ("true".equalsIgnoreCase(MqlUtil.mqlCommand(context,"print bus $1 select exists dump", new String[] { objectId }))) {
			// The first dumped field is the owner, kept in strTempId, followed by policy, org and
			// project.
			String selectQuery = "print bus $1 select $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 dump $12";
			java.util.List<String> params = new java.util.ArrayList<String>();
			params.add(objectId);
			params.add("owner");
			params.add("policy");
			params.add("organization");
			params.add("project");
			params.add("ownership.businessobject");
			params.add("id");
			params.add("ownership.organization");
			params.add("ownership.project");
			params.add("ownership.access");
			params.add("ownership.comment");
			params.add(cFieldSep);
			String policyId = MqlUtil.mqlCommand(context,selectQuery, params);
			StringList v = FrameworkUtil.splitString(policyId, String.valueOf(cFieldSep));
			String strTempId = (String) v.remove(0);

			String policyName = (String) v.remove(0);
			String org = (String) v.remove(0);
			String project = (String) v.remove(0);
			Map tempMap = null;
			int size = 0;
			List<String> childIds = new ArrayList<String>(5);
			// ids of the objects granting ownership come before the object's own id
			for (String strId = (String) v.remove(0); !(objectId.equals(strId)); strId = (String) v
					.remove(0)) {
				// The loop ends at the object's own id, so objectId must be in the form that the
				// id selectable prints.
				if (strId != null && !"".equals(strId))
					childIds.add(strId);
			}
			// Without counts, the remaining values are taken as four equal blocks: 8 values give
			// size 2, with organizations at 0-2, projects at 2-4, access at 4-6 and comments at
			// 6-8.
			size = v.size() / 4;
			StringList orgNamesList = new StringList(size + 1);
			StringList projectNamesList = new StringList(size + 1);
			StringList accessList = new StringList(size + 1);
			StringList commentList = new StringList(size + 1);
			orgNamesList.addAll(v.subList(0, size));
			projectNamesList.addAll(v.subList(size, 2 * size));
			accessList.addAll(v.subList(2 * size, 3 * size));
			commentList.addAll(v.subList(3 * size, 4 * size));
			resultList = new MapList(orgNamesList.size());

			for (int i = 0; i < orgNamesList.size(); i++) {
				String orgNameVal = (String) orgNamesList.get(i);
				String projectNameVal = (String) projectNamesList.get(i);
				String accessVal = (String) accessList.get(i);
				if ("All".equalsIgnoreCase(accessVal)) {
					accessVal = "All";
				}
				String commentVal = (String) commentList.get(i);
				// Only person projects ending in _PRJ produce rows. When the role lists no person,
				// the project is blanked but the row is still added.
				if (projectNameVal.endsWith("_PRJ")) {
					String tempName = MqlUtil.mqlCommand(context,"print role $1 select person dump",new String[] { projectNameVal });
					if (UIUtil.isNullOrEmpty(tempName)) {
						projectNameVal = "";
					}
					if ("".equalsIgnoreCase(commentVal)) {
						commentVal = "Multi-Ownership";
					}
					// The logical name uses the object's policy only, with no inherited renaming.
					Map policyMap = getLogicalName(context,policyName, accessVal, new ArrayList<String>(5));
					tempMap = new HashMap(6);
					tempMap.put(DomainAccess.KEY_ACCESS_ORG,
							orgNameVal);
					tempMap.put(DomainAccess.KEY_ACCESS_PROJECT,
							projectNameVal);
					tempMap.put(DomainAccess.KEY_ACCESS_COMMENT,
							commentVal);
					tempMap.put("access", accessVal);
					// access keeps the physical list, and accessMask holds the logical name.
					tempMap.put("accessMask",  policyMap.get("access"));
					resultList.add(tempMap);
				}
			}
		} else {
			resultList = new MapList();
		}
		return resultList;
	}
	public static StringList getReportedAgainstObject(Context context, String objectId) {
		StringList reportedAgainsObjList = new StringList();
		try {
			DomainObject obj = new DomainObject();
			obj.setId(objectId);
			StringList objectSelect = new StringList(4);
			objectSelect.add(DomainConstants.SELECT_ID);
			objectSelect.add(DomainConstants.SELECT_NAME);
			// The relationship id is selected with each related object, though only the object ids
			// are returned.
			StringList relSelect = new StringList("id[connection]");
			String relIssue = PropertyUtil.getSchemaProperty(context,
					"relationship_Issue");
			RelationshipType relType = new RelationshipType(relIssue);
			BusinessTypeList bList = new BusinessTypeList();
			// Related types are limited to the to-types of the Issue relationship.
			bList = relType.getToTypes(context);
			String relWhere = "";
			// Follows Issue relationships in the from direction, one level deep, with empty where
			// clauses.
			MapList mapList = obj.getRelatedObjects(context, relIssue
					, FrameworkUtil.getTypesList(bList)
					, objectSelect, relSelect, false, true, (short) 1,
					relWhere, "");
			Iterator itr = mapList.iterator();
			while (itr.hasNext()) {
				Map map = (Map) itr.next();
				reportedAgainsObjList.add((String) map
						.get(DomainConstants.SELECT_ID));
			}
		} catch (Exception ex) {
			// ignored: the ids collected so far are returned
		}
		return reportedAgainsObjList;
	}
	public static void deleteSecurityContextObjectifConnectedToOrg(Context context, String[] args) throws Exception {
		String securityContextType = PropertyUtil.getSchemaProperty(context,"type_SecurityContext");
		String strSymbolicRelationshipSecurityContextOrganization = PropertyUtil.getSchemaProperty(context,"relationship_SecurityContextOrganization");
		String strSymbolicRelationshipSecurityContextRole = PropertyUtil.getSchemaProperty(context,"relationship_SecurityContextRole");
		String strSymbolicRelationshipSecurityContextProject = PropertyUtil.getSchemaProperty(context,"relationship_SecurityContextProject");
		StringList objectSelects = new StringList();
		objectSelects.add(DomainConstants.SELECT_ID);
		objectSelects.add(DomainConstants.SELECT_NAME);
		// The kindof value of the organization end decides which security contexts this method may
		// delete.
		objectSelects.add("from[" + strSymbolicRelationshipSecurityContextOrganization + "].to.type.kindof");
		objectSelects.add("from[" + strSymbolicRelationshipSecurityContextOrganization + "].id");
		objectSelects.add("from[" + strSymbolicRelationshipSecurityContextProject + "].id");
		objectSelects.add("from[" + strSymbolicRelationshipSecurityContextRole + "].id");
		String strSymbolicRelationshipAssignedSecurity = PropertyUtil.getSchemaProperty(context, "relationship_AssignedSecurityContext");

		objectSelects.add("to[" + strSymbolicRelationshipAssignedSecurity + "].from.id");
		try {
			for (int i = 0; i < args.length; i++) {
				DomainObject organizationObj = DomainObject.newInstance(context, args[i]);
				StringList objectList = new StringList();
				// The assigned security select is added to the shared
				// DomainObject.MULTI_VALUE_LIST only for this expansion, so it comes back as a
				// list, and it is removed right after the call.
				DomainObject.MULTI_VALUE_LIST.add("to[" + strSymbolicRelationshipAssignedSecurity + "].from.id");
				// An empty relationship pattern with both directions and level 1 returns each
				// security context directly connected to the organization.
				MapList relatedObjects = organizationObj.getRelatedObjects(context, "", securityContextType, // object pattern
						objectSelects, // object selects
						DomainConstants.EMPTY_STRINGLIST, // relationship selects
						true, // to direction
						true, // from direction
						(short) 1, // recursion level
						"", // object where clause
						"",
						0);
				DomainObject.MULTI_VALUE_LIST.remove("to[" + strSymbolicRelationshipAssignedSecurity	+ "].from.id");
				for (int j = 0; j < relatedObjects.size(); j++) {
					Map objectMap = (Map) relatedObjects.get(j);
					String strKindOf = (String) objectMap.get("from[" + strSymbolicRelationshipSecurityContextOrganization + "].to.type.kindof");
					if (DomainConstants.TYPE_ORGANIZATION.equals(strKindOf)) {
						// Contexts reached through Assigned Security Context are kept; the key is
						// present only when such a connection exists.
						if (objectMap.containsKey("to[" + strSymbolicRelationshipAssignedSecurity + "].from.id")) {
							continue;
						} else {
							String name = (String) objectMap	.get(DomainConstants.SELECT_NAME);
							// Only contexts whose name contains .GLOBAL are removed. Their three
							// links are disconnected first, and the objects are then deleted
							// together for each organization.
							if (name.contains(".GLOBAL")) {
								String objectId = (String) objectMap.get(DomainConstants.SELECT_ID);
								String orgRelId = (String) objectMap.get("from[" + strSymbolicRelationshipSecurityContextOrganization + "].id");
								String prjRelId = (String) objectMap.get("from[" + strSymbolicRelationshipSecurityContextProject + "].id");
								String roleRelId = (String) objectMap.get("from[" + strSymbolicRelationshipSecurityContextRole + "].id");
								DomainRelationship.disconnect(context, orgRelId);
								DomainRelationship.disconnect(context, prjRelId);
								DomainRelationship.disconnect(context, roleRelId);
								objectList.add(objectId);
							}
						}
					}

				}
				String[] objectArray = (String[]) objectList.toArray(new String[objectList.size()]);

				if (objectArray.length > 0)
					DomainObject.deleteObjects(context, objectArray);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	/**
	 * This utility is to update physical values to logical mapping for Document Release type default values.
	 *
	 * @param logicalAccces
	 * @return
	 */
	public static String updateLogicalMappingforDefaultTypes(String logicalAccces){
		// Maps mask names to the names used by the Document Release style policies: FULL to OWNER;
		// READ_WRITE, ADD, REMOVE and ADD_REMOVE to AUTHOR; READ to READER; BASIC to VIEWER.
		// Anything else, including null, is returned unchanged.
		if (DomainConstants.DOMAIN_ACCESS_MASK.FULL.toString().equals(logicalAccces)) {
			logicalAccces = DomainConstants.DOMAIN_ACCESS_MASK.OWNER.toString();
		}
		else if (DomainConstants.DOMAIN_ACCESS_MASK.READ_WRITE.toString().equals(logicalAccces) || DomainConstants.DOMAIN_ACCESS_MASK.ADD.toString().equals(logicalAccces) || DomainConstants.DOMAIN_ACCESS_MASK.REMOVE.toString().equals(logicalAccces) || DomainConstants.DOMAIN_ACCESS_MASK.ADD_REMOVE.toString().equals(logicalAccces)) {
			logicalAccces = DomainConstants.DOMAIN_ACCESS_MASK.AUTHOR.toString();
		}
		else if (DomainConstants.DOMAIN_ACCESS_MASK.READ.toString().equals(logicalAccces)) {
			logicalAccces = DomainConstants.DOMAIN_ACCESS_MASK.READER.toString();
		}else if (DomainConstants.DOMAIN_ACCESS_MASK.BASIC.toString().equals(logicalAccces)) {
			logicalAccces = DomainConstants.DOMAIN_ACCESS_MASK.VIEWER.toString();
		}

		return logicalAccces;
	}
	private static StringList getPolicyDomainAccessSettings(Context context,String policyName) throws Exception {
		// The list is cached under one key whatever policyName is; the shown caller always passes
		// Document Release.
		StringList defaultPolicyList = (StringList) CacheUtil.getCacheObject(context, KEY_CACHE_DEFAULT_POLICY_LIST);
		if (defaultPolicyList == null) {
			synchronized (DomainAccess.class){
				defaultPolicyList = (StringList) CacheUtil.getCacheObject(context, KEY_CACHE_DEFAULT_POLICY_LIST);
				if (defaultPolicyList == null) {
					String xmlData = MqlUtil.mqlCommand(context, "print page $1 select content dump", new String[] { "DomainAccess" });			
					SAXBuilder builder = new SAXBuilder();
					builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
					builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Element root = builder.build(new StringReader(xmlData)).getRootElement();
					List policyList = root.getChildren("policy");		
					Element logicalMapping = null;			
					StringList tempList1 = null;
					defaultPolicyList = new StringList();			
					for(int idx = 0; idx < policyList.size(); idx++){				
						logicalMapping = (Element)policyList.get(idx);				
						tempList1 = FrameworkUtil.splitString((logicalMapping.getTextTrim()), ",");
						// The first policy element whose name list contains policyName supplies
						// the whole list; when none matches, an empty list is cached and returned.
						if(tempList1.contains(policyName)){
							for(int jdx = 0; jdx < tempList1.size();jdx++){
								defaultPolicyList.add((String)tempList1.get(jdx));					
							}
							break;
						}
					}
					CacheUtil.setCacheObject(context, KEY_CACHE_DEFAULT_POLICY_LIST, defaultPolicyList);
				}
			}
		}		
		return 	defaultPolicyList;
	}
	public static void updateOwnershipOnClone(Context ctx, String fromId, String toId) throws Exception {
		// Copies from the merged summary of the source object, so the access values are logical
		// names, which createObjectOwnership maps back to masks through toId's policy.
		MapList ml = getAccessSummaryList(ctx, fromId);
		Iterator itr = ml.iterator();
		Map tempMap = null;
		String user = ctx.getUser();
		String defaultProject = PersonUtil.getDefaultProject(ctx, user);
		String defaultOrg = PersonUtil.getDefaultOrganization(ctx, user);
		String org = null;
		String project =null;
		String comment = null;
		String access = null;
		String name =null;
		while (itr.hasNext()) {
			tempMap = (Map) itr.next();
			org = (String)tempMap.get(DomainAccess.KEY_ACCESS_ORG);
			name = (String) tempMap.get(DomainAccess.KEY_ACCESS_NAME);
			project = (String)tempMap.get(DomainAccess.KEY_ACCESS_PROJECT);
			comment =  (String) tempMap.get(DomainAccess.KEY_ACCESS_COMMENT);
			access = (String) tempMap.get(DomainAccess.KEY_ACCESS_GRANTED);
			// Rows for persons and groups show a title under project, so using the row name
			// restores the stored project value: name user1_PRJ with project User One gives
			// user1_PRJ. Organization-only rows keep an empty project, which becomes "-".
			if (!(name.contains(project)) || name.contains("_PRJ")) {
				project = name;
			}
			// the primary ownership is not copied
			if (!"Primary".equals(comment)) {
				// Rows whose name came only from granting objects are copied too, as direct
				// organization and project ownership on toId.
				createObjectOwnership(ctx, toId, org, project, access,comment);
			}
		}
	}
	/**
	 * Returns whether objects of the given type inherit ownership through the given relationship, as set by the
	 * InheritOwnership property on the type. The result is cached per type and relationship.
	 *
	 * @param context
	 * @param typeName
	 * @param relName
	 * @return
	 * @throws Exception
	 */
	public static boolean allowTypeInheritOwnership(Context context, String typeName, String relName) throws Exception {
		boolean flag = true;
		// Without both a type and a relationship the answer is true and nothing is queried.
		if (UIUtil.isNotNullAndNotEmpty(relName) && UIUtil.isNotNullAndNotEmpty(typeName)) {
			relName = relName.replaceAll("\\s","");
			String attrName = "property[relationship_" + relName+ ".InheritOwnership].value";
			String ipmAttrName = "property[IPML." + "relationship_" + relName+ ".InheritOwnership].value";
			String typeNamePattern = relName + "_InheritOwnership";
			typeNamePattern = typeName.replaceAll("\\s", "") + "_" + typeNamePattern;
			// Results are cached per type and relationship, with spaces removed, under keys like
			// TypeA_RelB_InheritOwnership, so later property changes are not read while that cache
			// entry exists.
			String selResult = (String)CacheUtil.getCacheObject(context, typeNamePattern);
			if (selResult == null ) {
				selResult = MqlUtil.mqlCommand(context, "print type $1 select $2 $3 dump",new String[] { typeName, attrName, ipmAttrName });
				CacheUtil.setCacheObject(context, typeNamePattern, selResult);
			}
			// Inheritance is off only when the whole dump reads FALSE in any case; empty or any
			// other output leaves it on.
			flag = !("FALSE".equalsIgnoreCase(selResult));
		}
		return flag;
	}


	public static void copyDirectSOV(Context ctx, String fromId, String toId) throws Exception {
		// Uses the same merged summary as updateOwnershipOnClone.
		MapList ml = getAccessSummaryList(ctx, fromId);
		Iterator itr = ml.iterator();
		Map tempMap = null;
		String org = null;
		String project =null;
		String comment = null;
		String access = null;
		String name =null;
		while (itr.hasNext()) {
			tempMap = (Map) itr.next();
			org = (String)tempMap.get(DomainAccess.KEY_ACCESS_ORG);
			name = (String) tempMap.get(DomainAccess.KEY_ACCESS_NAME);
			project = (String)tempMap.get(DomainAccess.KEY_ACCESS_PROJECT);
			comment =  (String) tempMap.get(DomainAccess.KEY_ACCESS_COMMENT);
			access = (String) tempMap.get(DomainAccess.KEY_ACCESS_GRANTED);
			if (!(name.contains(project)) || name.contains("_PRJ")) {
				project = name;
			}
			// Any row carrying an inherited id is skipped, including a direct row that had
			// inherited details merged onto it in getAccessSummaryList.
			String inhId = (String) tempMap.get(DomainAccess.KEY_ACCESS_INHERITED_ID);
			// only direct, non-primary ownership is copied
			if (!"Primary".equals(comment) && inhId == null) {
				createObjectOwnership(ctx, toId, org, project, access,comment);
			}
		}
	}
	public static String getBranchUUIDFromCID(Context ctx, String cid) throws Exception {
		// Returns the branch uuid, which the modify branch commands take in place of the cid.
		return(MqlUtil.mqlCommand(ctx, "print bus $1 select $2 dump", new String[] { cid,	"branch.uuid" }));
	}
}
