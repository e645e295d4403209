/*
 * Builds the JSON payloads that the platform notification service takes, as an "items" array
 * holding one NOTIF_UI entry. getJSONObject handles lifecycle events: args[0] is the object id and
 * args[1] the event or state name. It finds the object's subscribers, builds a localized object
 * label, a result text and the collaborative-space title, then adds a link action and an icon.
 * getJSonForBackgroundNotif reports the outcome of a background operation to the single user in
 * args[2]. Both return null when args is too short or no user is found. Each constructor replaces
 * the static NotificationService that buildIcon and get3DNotificationsURL read.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.enovia.bps.notifications.NotificationService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENO3DNotificationJSON {
	private static final XLogger _log = XLoggerFactory.getXLogger("ENO3DNotification");
	/**
	 * Both builder methods append to this list and never clear it, so an instance keeps the users
	 * it has already collected.
	 */
	private List<String> usersToNotify = null;
	/**
	 * The prefix and suffixes wrap the event name to form NLS keys, e.g. event "Promoted" gives
	 * "eno3dnotification.Promoted.message" and "eno3dnotification.Promoted.mail.subject".
	 */
	private static final String notificationMessagePrefix = "eno3dnotification.";
	private static final String notificationMessageSuffix = ".message";
	private static final String notificationDetailsSuffix = ".details";
	private static final String notificationMailSubjectSuffix = ".mail.subject";
	private static final String _nlsFile = "emxENO3DNotification";
	private String _notificationService = null;
	/**
	 * The second constructor does not assign this field, so instances built with it send this
	 * default as the appID.
	 */
	private String _appID = "ENOLCMI_AP";
	private Context _context = null;
	private String[] args = null;
	/**
	 * Static and reassigned by every constructor, so all instances use the service created by the
	 * most recent construction.
	 */
	static NotificationService _BPS_NS = null;
	// Build JSON Object "MESSAGE_EVENT"
	private static final String REVISION = "Revision";
	private static final String REVISED = "Revised";
	private static final String OBJECT = "object";
	/**
	 * Regex for a literal pipe; subscriber entries are split on it and only the text before the
	 * first pipe is kept as the user name.
	 */
	private static final String SPLIT = "\\|";
	private static final String ITEMS = "items";
	private static final String NOTIF_UI = "NOTIF_UI";
	private static final String MAIL_SUBJECT = "mail_subject";
	private static final String NLS = "nls";
	private static final String MSG = "msg";
	private static final String MESSAGE = "message";
	private static final String FROM_USER_NAME = "FROM_USER_NAME";
	private static final String USERS_TARGET = "users_target";
	private static final String PLATFORMID = "platformID";
	private static final String RESULT_MSG = "RESULT_MSG";
	private static final String COLLAB_SPACE = "COLLAB_SPACE";
	private static final String OBJECT_DISPLAY_NAME = "OBJECT_DISPLAY_NAME";
	private static final String MSG_DETAILS = "MSG_DETAILS";
	private static final String ACTIONS = "actions";
	private static final String ICON = "icon";
	private static final String SERVICE = "service";
	private static final String APPID = "appID";
	private static final String NOTIFICATIONID = "notificationID";

	/**
	 * These three schema names are resolved once and then shared by all instances; the class lock
	 * in getJSONObject guards their lazy set-up.
	 */
	private static String _typePnOProject = null;
	private static String _attributeTitle = null;
	private static String _projectTitleAttributeSelector = null;

	private HashMap<String, String> _srcTargetIdMap = null;

	public ENO3DNotificationJSON(Context context, String[] args, String notificationService, String appId) {
		_context = context;
		usersToNotify = new StringList();
		this.args = args;
		this._notificationService = notificationService;
		this._appID = appId;
		_BPS_NS = new NotificationService(context);
	}

	/**
	 * srcTargetIdMap maps the main object id to a source object id, and getJSONObject reads the
	 * revision of that source object for the result text.
	 */
	public ENO3DNotificationJSON(Context context, String[] args, String notificationService, String appId,
			HashMap srcTargetIdMap) {
		_context = context;
		usersToNotify = new StringList();
		this.args = args;
		this._notificationService = notificationService;
		this._srcTargetIdMap = srcTargetIdMap;
		_BPS_NS = new NotificationService(context);
	}

	public JsonObject getJSONObject() throws Exception {

		_log.entry(getClass().getName(), "ENO3DNotificationJSON::getJSONObject");

		JsonObject out = null;

		// Needs args[0] (object id) and args[1] (event name); with fewer entries nothing is built
		// and null is returned.
		if (args.length > 1) {

			// Afin d'avoir les users interessés par l'evenement ainsi que ceux
			// ayant des subscriptions
			// s'ils possèdent aussi une subscription sur cet évènement
			String event = "Promoted";
			// Any event name containing "Revision" or "Revise", e.g. "MajorRevision", is matched
			// against the "Revised" subscription event; every other name uses "Promoted".
			if (this.args[1].contains(REVISION) || this.args[1].contains("Revise"))
				event = REVISED;

			// Times the subscriber lookup only for the debug log line below.
			long start = System.currentTimeMillis();

			// Recherche des users interessés
			StringList userList = SubscriptionUtil.getSubscribersListByObject(_context, this.args[0], event, false,
					OBJECT);

			long end = System.currentTimeMillis();
			_log.debug("<=========== getSubscribersListByObject  id:" + this.args[0] + "  event:" + event + "  #users: "
					+ userList.size() + "  Elapsed: " + (end - start) + " ms");

			// No subscribers means no payload: out stays null and the method returns null.
			if (null != userList && userList.isEmpty() == false) {

				// Recherche du sujet de la notification

				String strMainId = this.args[0];
				DomainObject objFinalObj = new DomainObject(strMainId);

				// The object is opened before its type name and revision are read below.
				objFinalObj.open(_context);

				for (Iterator iterator = userList.iterator(); iterator.hasNext();) {

					// On iter sur les userlist
					String userName = (String) iterator.next();
					String[] userNameSplitted = userName.split(SPLIT);
					usersToNotify.add(userNameSplitted[0]);

				}

				// Construction de
				// "Obj 'typeName' title / name/ evolution - dit: ...."
				String displayNamePattern = (String) NLSHelper.getNLSStringS("event.object.displayName", _nlsFile,
						_context);
				// The type's display name comes from the framework NLS default lookup keyed by the
				// internal type name.
				String objectType = objFinalObj.getTypeName();
				String objectTypeDisplayName = NLSHelper.getNLSStringDefault(objectType, _context);
				String objectTitle = objFinalObj.getAttributeValue(_context, "Title");
				// The title falls back from the Title attribute to PLMEntity.V_Name and then to
				// the object name, so an object with neither attribute still gets a label.
				if (objectTitle == null || objectTitle.isEmpty())
					objectTitle = objFinalObj.getAttributeValue(_context, "PLMEntity.V_Name");
				if (objectTitle == null || objectTitle.isEmpty())
					objectTitle = objFinalObj.getName(_context);
				String objectRev = objFinalObj.getRevision();
				// The NLS pattern's {0}, {1} and {2} placeholders receive the type display name,
				// the title and the revision, in that order.
				String objectDisplayName = MessageFormat.format(displayNamePattern,
						new String[] { objectTypeDisplayName, objectTitle, objectRev });

				// Récupère le state de destination "ex : Version 'valeur' validé"
				String tmpEvent = this.args[1];
				// Revision events are normalized so that they share one NLS key,
				// "event.MajorRevision.result"; any other event reads "event.<args[1]>.result".
				if (tmpEvent.contains(REVISION) || tmpEvent.contains("Revise"))
					tmpEvent = "MajorRevision";
				String msgForResult = NLSHelper.getNLSStringS("event." + tmpEvent + ".result", _nlsFile, _context);

				String resultMsg = "";
				// An NLS value of "current" means the object's current state is shown, localized
				// through its policy. Any other value shows the revision of the mapped source
				// object, and the text stays empty when the map has no entry for this id.
				if(msgForResult.equals("current")) {
					resultMsg = getNLStringForStateName(_context, objFinalObj.getPolicy(_context).getName(),
							objFinalObj.select(_context, "current", false));
				} else {
					// Get the source object mapped to the main object
					String lastSrcBoId = _srcTargetIdMap.get(strMainId );
					if( lastSrcBoId != null ) {
						BusinessObject lastSrcBo = new BusinessObject( lastSrcBoId );
						lastSrcBo.open(_context);
						resultMsg = lastSrcBo.getRevision();
						System.out.println("lastSrcBo:" + lastSrcBo.getObjectId(_context));
						System.out.println("resultMsg:" + resultMsg);
					}
				}
				// Recherche du project
				
				synchronized( ENO3DNotificationJSON.class ) {
					if( _typePnOProject == null ) {
						_typePnOProject = PropertyUtil.getSchemaProperty(_context, "type_PnOProject");
					}
					if( _attributeTitle == null ) {
						_attributeTitle = PropertyUtil.getSchemaProperty(_context, "attribute_Title");
					}
					if( _projectTitleAttributeSelector == null ) {
						// The selector reads the Title attribute of the project object linked to
						// this object, and that title is sent as COLLAB_SPACE.
						_projectTitleAttributeSelector = "project.object["+_typePnOProject+"].attribute["+_attributeTitle+"]";
					}
				}
				String projectTitle = objFinalObj.select(_context, new StringList(_projectTitleAttributeSelector ))
						.getSelectData(_projectTitleAttributeSelector);

				// Message
				String externMsg = notificationMessagePrefix + event + notificationMessageSuffix;

				System.out.println("=========================");
				System.out.println("FROM_USER_NAME:" + PersonUtil.getFullName(_context));
				System.out.println("externMsg:" + externMsg);
				System.out.println("OBJECT_DISPLAY_NAME:" + objectDisplayName);
				System.out.println("RESULT_MSG:" + resultMsg);
				System.out.println("COLLAB_SPACE:" + projectTitle);
				
				System.out.println("=========================");

				// Unlike the message key, the mail subject key carries only FROM_USER_NAME as
				// data.
				String mailSubject = notificationMessagePrefix + event + notificationMailSubjectSuffix;

				JsonArrayBuilder usersBuilder = Json.createArrayBuilder();
				for (String user : usersToNotify) {
					usersBuilder.add(user);
				}

				String tenantId = _context.getTenant();
				// A blank or missing tenant becomes "OnPremise". The payload holds one item with
				// the mail subject, the target users, the platformID, the NLS message with its
				// data, the link action and the icon, and the service appID with the notification
				// id.
				String platformID = "OnPremise";

				if (tenantId != null && !tenantId.trim().isEmpty())
					platformID = tenantId;

				// @formatter:off
				out = Json.createObjectBuilder().add(ITEMS, Json.createArrayBuilder().add(Json.createObjectBuilder()
						.add("type", NOTIF_UI).add(MAIL_SUBJECT, Json.createObjectBuilder()
								.add(NLS, Json.createObjectBuilder().add(MSG, mailSubject).add("data",
										Json.createObjectBuilder().add(FROM_USER_NAME, PersonUtil.getFullName(_context)))))
						.add(USERS_TARGET, usersBuilder.build()).add(PLATFORMID, platformID)
						.add(MESSAGE,
								Json.createObjectBuilder()
										.add(NLS,
												Json.createObjectBuilder().add(MSG, externMsg)
														.add("data", Json.createObjectBuilder()
																.add(FROM_USER_NAME, PersonUtil.getFullName(_context))
																.add(OBJECT_DISPLAY_NAME, objectDisplayName)
																.add(RESULT_MSG, resultMsg)
																.add(COLLAB_SPACE, projectTitle))
														.build())
										.add(ACTIONS, buildActionsFor3DNotif(_context, objFinalObj))
										.add(ICON, buildIcon(_context, _appID)))
						.add(SERVICE, Json.createObjectBuilder().add(APPID, _appID)
								.add(NOTIFICATIONID, _notificationService).build())
						.build())).build();
				// @formatter:on

			}
		}

		_log.exit(getClass().getName());
		return out;
	}

	/**
	 * Builds a key such as policy "Personal Workspace" with state "In Work" giving
	 * "emxFramework.State.Personal_Folder.In_Work", since the policy is renamed and spaces become
	 * underscores. When the lookup throws or returns an empty value, the raw state name is
	 * returned.
	 */
	String getNLStringForStateName(Context ctx, String policyName, String state) {
		String result = null;
		if(policyName.equals("Personal Workspace"))
			policyName = "Personal Folder";
		String nlsKey = ("emxFramework.State." + policyName + "." + state).replace(" ", "_");
		try {
			result = NLSHelper.getNLSStringFrameworkS(nlsKey, ctx);
		} catch (Exception e) {

		}
		if (result == null || result.isEmpty())
			result = state;
		return result;
	}

	/**
	 * Reads the shared static service, so the URL comes from the most recently constructed
	 * instance's context.
	 */
	public String get3DNotificationsURL() {
		String nURL = _BPS_NS.get3DNotificationsURL();
		_log.info("The notifications url reported by the _BPS_NS is: " + nURL);
		return nURL;
	}

	/**
	 * The notificationId parameter receives the appID from both callers. When the service reports
	 * a non-empty Swym URL, the icon switches to type "login", carrying the current user name.
	 */
	private static JsonObject buildIcon(Context context, String notificationId) throws Exception {
		String SWYMURL = _BPS_NS.get3DSwymURL();

		JsonObject out = Json.createObjectBuilder().add("type", "appID").add("data", notificationId).build();

		if (SWYMURL != null && !SWYMURL.isEmpty())
			out = Json.createObjectBuilder().add("type", "login").add("data", context.getUser()).build();
		return out;
	}

	/**
	 * Returns a one-element array holding a "link" action that opens the object in the dashboard
	 * through a GET to a 3DXContent URI.
	 */
	private static JsonArray buildActionsFor3DNotif(Context context, DomainObject objFinalObj) throws Exception {

		StringList list = new StringList();
		list.add("physicalid");

		list.add(DomainObject.SELECT_TYPE);
		// physicalid and type are fetched in one call and go into the content item below.
		Map info = objFinalObj.getInfo(context, list);

		String physicalId = (String) info.get("physicalid");
		String objectType = (String) info.get(DomainObject.SELECT_TYPE);

		JsonArrayBuilder actionsBuilder = Json.createArrayBuilder();

		JsonObjectBuilder objectOutBuilder = Json.createObjectBuilder();

		objectOutBuilder.add("type", "link");

		JsonObjectBuilder optionsBuilder = Json.createObjectBuilder();

		JsonObjectBuilder eventBuilder = Json.createObjectBuilder();
		eventBuilder.add("type", "url");

		JsonObjectBuilder optionsUrlBuilder = Json.createObjectBuilder();
		optionsUrlBuilder.add("service", "3DDashboard");

		String URI = "/#app:ENOLCMI_AP/content:X3DContentId=";

		JsonObjectBuilder objectContentBuilder = Json.createObjectBuilder();
		objectContentBuilder.add("protocol", "3DXContent");
		objectContentBuilder.add("version", "");
		objectContentBuilder.add("source", "");
		objectContentBuilder.add("widgetId", "");

		JsonObjectBuilder dataBuilder = Json.createObjectBuilder();

		JsonArrayBuilder dataItemsBuilder = Json.createArrayBuilder();

		JsonObjectBuilder dataItemsObjectBuilder = Json.createObjectBuilder();

		String tenantId = context.getTenant();
		// The envId follows the same rule as platformID, falling back to "OnPremise" when there is
		// no tenant.
		if (tenantId != null && !tenantId.isEmpty())
			dataItemsObjectBuilder.add("envId", tenantId);
		else
			dataItemsObjectBuilder.add("envId", "OnPremise");

		dataItemsObjectBuilder.add("serviceId", "3DSpace");

		dataItemsObjectBuilder.add("objectId", physicalId);
		dataItemsObjectBuilder.add("objectType", objectType);
		dataItemsBuilder.add(dataItemsObjectBuilder);
		dataBuilder.add("items", dataItemsBuilder);
		objectContentBuilder.add("data", dataBuilder);

		String objectContent = objectContentBuilder.build().toString();
		// The content JSON is URL-encoded and appended after "X3DContentId="; the single-argument
		// encode uses the platform default charset and turns spaces into '+'.
		URI = URI + URLEncoder.encode(objectContent);

		optionsUrlBuilder.add("uri", URI);

		optionsUrlBuilder.add("type", "GET");

		eventBuilder.add("options", optionsUrlBuilder);

		optionsBuilder.add("event", eventBuilder);

		objectOutBuilder.add("options", optionsBuilder);

		actionsBuilder.add(objectOutBuilder);

		return actionsBuilder.build();

	}

	/**
	 * Expects args[0] as the operation, args[1] as the status, args[2] as the target user and an
	 * optional args[3] with details. Fewer than three entries returns null.
	 */
	public JsonObject getJSonForBackgroundNotif(Context context) throws Exception {

		JsonObject out = null;
		String tenantId = context.getTenant();
		String platformID = "OnPremise";
		if (tenantId != null && !tenantId.trim().isEmpty())
			platformID = tenantId;
		String notifGuessEvent;

		if (this.args.length > 2) {

			// Operation names map to lower-case key segments; an unrecognised name, or a null
			// args[0], falls through to "lifecycle".
			if (this.args[0].equals("NewMajorRevision") || this.args[0].equals("NewRevisionFrom")) {
				notifGuessEvent = "revise";
			} else if (this.args[0].equals("Duplicate")) {
				notifGuessEvent = "duplicate";
			} else if (this.args[0].equals("NewBranch")) {
				notifGuessEvent = "newbranch";
			} else if (this.args[0].equals("ChangeMaturity")) {
				notifGuessEvent = "changematurity";
			} else if (this.args[0].equals("Delete")) {
				notifGuessEvent = "delete";
			} else {
				notifGuessEvent = "lifecycle";
			}

			String status = this.args[1];
			StringList userList = new StringList();
			// Only one user is targeted, but it still goes through the pipe split, so "jdoe|extra"
			// notifies "jdoe".
			userList.add(this.args[2]);
			String msgDetails = "";
			// A null args[3] leaves the details empty rather than null, so MSG_DETAILS is always a
			// string.
			if (this.args.length > 3) {
				if (this.args[3] != null)
					msgDetails = this.args[3];
			}

			if (null != userList && userList.isEmpty() == false) {

				for (Iterator iterator = userList.iterator(); iterator.hasNext();) {

					// On iter sur les userlist
					String userName = (String) iterator.next();
					String[] userNameSplitted = userName.split(SPLIT);
					usersToNotify.add(userNameSplitted[0]);

				}

				// Example: operation "Delete", status "failure" and non-empty details give
				// "eno3dnotification.delete.background.failure.message.details".
				String externMsg = notificationMessagePrefix + notifGuessEvent + ".background." + status
						+ notificationMessageSuffix;

				// Only a failure status that has details selects the ".details" variant; every
				// other status keeps the plain message key.
				if ("failure".equals(status))
					if (msgDetails != null && !msgDetails.isEmpty())
						externMsg += notificationDetailsSuffix;

				_log.debug("externMsg:" + externMsg);

				// This payload carries no mail subject and no actions, only the users, platformID,
				// message, icon and service.
				JsonArrayBuilder usersBuilder = Json.createArrayBuilder();
				for (String user : usersToNotify) {
					usersBuilder.add(user);
					_log.debug("target user:" + user);
				}

				// @formatter:off
				out = Json.createObjectBuilder()
						.add(ITEMS, Json.createArrayBuilder()
								.add(Json.createObjectBuilder().add("type", NOTIF_UI)
										.add(USERS_TARGET, usersBuilder.build()).add(PLATFORMID, platformID)
										.add(MESSAGE, Json.createObjectBuilder().add(NLS, Json.createObjectBuilder()
												.add(MSG, externMsg)
												.add("data", Json.createObjectBuilder()
														.add(FROM_USER_NAME, PersonUtil.getFullName(_context))
														.add(MSG_DETAILS, msgDetails))
												.build())
												.add(ICON, buildIcon(_context, _appID)).build())
										.add(SERVICE, Json.createObjectBuilder().add(APPID, _appID)
												.add(NOTIFICATIONID, _notificationService).build())
										.build()))
						.build();
				// @formatter:on

			}
		}

		return out;

	}

}
