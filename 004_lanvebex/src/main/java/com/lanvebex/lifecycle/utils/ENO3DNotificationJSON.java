/*
 * Builds the JSON payloads that a 3DNotification service consumes for lifecycle events on a
 * 3DSpace object. The constructor stores the context, the argument array, the notification id and
 * the app id. It also replaces the class-wide NotificationService that buildIcon reads.
 * getJSONObject reads args[0] as an object id and args[1] as an event name, gathers subscribers,
 * display data and the collab space, and nests them with the output of buildActionsFor3DNotif and
 * buildIcon into one items entry. getJSonForBackgroundNotif builds a leaner entry for a single
 * user from an operation name and a background type. Both methods append to usersToNotify and
 * return null when args is too short.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.NLSHelper;
import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.enovia.bps.notifications.NotificationService;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("nls")
public class ENO3DNotificationJSON {

	private final static XLogger _log = XLoggerFactory.getXLogger("ENO3DNotification");

	// Initialize users to notify.
	private List<String> usersToNotify = null;

	/**
	 * This prefix and the two suffixes below frame the NLS keys sent in the payload; for example,
	 * event "Promoted" yields eno3dnotification.Promoted.message and
	 * eno3dnotification.Promoted.mail.subject.
	 */
	private final static String notificationMessagePrefix = "eno3dnotification."; //$NON-NLS-1$

	private final static String notificationMessageSuffix = ".message"; //$NON-NLS-1$

	private final static String notificationMailSubjectSuffix = ".mail.subject"; //$NON-NLS-1$

	/**
	 * Resource bundle name passed to NLSHelper for the object display name pattern and the event
	 * result lookup.
	 */
	private final static String _nlsFile = "emxENO3DNotification"; //$NON-NLS-1$

	private Context _context = null;

	private String[] args = null;

	/**
	 * Class-wide rather than per instance: each constructor call replaces it, and the static
	 * buildIcon reads whichever value was set last.
	 */
	static NotificationService _BPS_NS = null;

	private static final String REVISION = "Revision";
	private static final String REVISED = "Revised";
	private static final String OBJECT = "object";
	/**
	 * Regex for a literal pipe; entries are cut at the first '|' and only the leading part is kept
	 * as the user name.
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

	private static final String ACTIONS = "actions";
	private static final String ICON = "icon";
	private static final String SERVICE = "service";

	private static final String APPID = "appID";
	private static final String NOTIFICATIONID = "notificationID";

	// Lazily resolved schema names shared by all instances
	private static String _typePnOProject = null;
	private static String _attributeTitle = null;
	/**
	 * Built from the two schema names above inside the synchronized block of getJSONObject; once
	 * set, all instances reuse it for the life of the class.
	 */
	private static String _projectTitleAttributeSelector = null;

	/**
	 * Class constructor
	 * @param context Current 3DSpace ematrix context.
	 */
	public ENO3DNotificationJSON(Context context, String[] args, String notificationService, String appID) {
		super();

		_context = context;
		// Starts empty for each instance and is never cleared, so every call to either builder on
		// the same instance appends to it.
		usersToNotify = new StringList();
		this.args = args;
		_notificationService = notificationService;
		_appID = appID;
		// Overwrites the static service that all instances share; buildIcon calls get3DSwymURL on
		// it.
		_BPS_NS = new NotificationService(context);
	}

	private String _notificationService = null;

	/**
	 * Field initializers run before the constructor body, so this default is always replaced by
	 * the appID argument, even when that argument is null.
	 */
	private String _appID = "ENOLCMI_AP";

	/**
	 * Retrieve formated JSON for the 3DNotification
	 * @return the JSON
	 * @throws Exception
	 */
	@SuppressWarnings("static-access")
	public JsonObject getJSONObject() throws Exception {
		_log.entry(this.getClass().getName(), "ENO3DNotificationJSON::getJSONObject");
		JsonObject returnedJSONObject = null;

		// args[0] is the object id and args[1] is the event name; with fewer than two entries
		// nothing is built and null is returned.
		if (args.length > 1) {

			String arg = "Promoted";
			// Get the type name to handle Major Revision
			if (args[1].contains(REVISION)) {
				// Any event name containing "Revision" is treated as a revise event, e.g.
				// "MajorRevision" becomes "Revised". Every other name uses "Promoted", and this
				// value picks both the subscription event and the message keys.
				arg = REVISED;
			}

			long time = System.currentTimeMillis();
			// Subscribers of this object for the chosen event; a null or empty result skips the
			// payload and null is returned.
			StringList users = SubscriptionUtil.getSubscribersListByObject(_context, args[0], arg, false, OBJECT);
			_log.info("<=========== getSubscribersListByObject " + "Elapsed : "
					+ (System.currentTimeMillis() - time) + " ms");

			if ((null != users) && !users.isEmpty()) {

				DomainObject domObj = new DomainObject(args[0]);
				domObj.open(_context);

				for (Iterator iter = users.iterator(); iter.hasNext();) {
					String name = ((String) iter.next());
					// Keeps the text before the first pipe, e.g. "userA|extra" becomes "userA"; an
					// entry without a pipe is kept whole.
					usersToNotify.add(name.split(SPLIT)[0]);
				}

				String strMessage = NLSHelper.getNLSStringS("event.object.displayName", _nlsFile, _context);
				String type = NLSHelper.getNLSStringDefault(domObj.getTypeName(), _context);
				String title = domObj.getAttributeValue(_context, "Title");
				// The display title falls back from Title to PLMEntity.V_Name and then to the
				// object name; each fallback is tried only when the previous value is null or
				// empty.
				if (title == null || title.isEmpty()) {
					title = domObj.getAttributeValue(_context, "PLMEntity.V_Name");
				}
				if (title == null || title.isEmpty()) {
					title = domObj.getName(_context);
				}
				// Passes type, title and revision to the localized pattern as arguments 0, 1 and
				// 2.
				String objectDisplayName = MessageFormat.format(strMessage, type, title, domObj.getRevision());

				// "current or Major Revision String"
				String resultMsg = NLSHelper.getNLSStringS("event." + args[1] + ".result", _nlsFile, _context);

				String revOrState = "";
				// The bundle value for event.<args[1]>.result selects the detail shown. The
				// literal "current" gives the localized current state; any other value gives the
				// revision of the last entry in the major revision list.
				if (resultMsg.equals("current")) {
					revOrState = getNLStringForStateName(_context, domObj.getPolicy(_context).getName(), domObj.select(_context, "current", false));
				} else {
					// get Revision
					BusinessObjectList majorRevision = domObj.getMajorRevisions(_context);
					BusinessObject boLatestRev = (BusinessObject) majorRevision.elementAt(majorRevision.size() - 1);
					boLatestRev.open(_context);
					revOrState = boLatestRev.getRevision();
				}

				// Locks on the class so concurrent instances resolve the shared schema names once;
				// each name is set only while it is still null.
				synchronized (ENO3DNotificationJSON.class) {
					if ( _typePnOProject==null ) {
						_typePnOProject = PropertyUtil.getSchemaProperty(_context, "type_PnOProject");
					}
					if ( _attributeTitle==null ) {
						_attributeTitle = PropertyUtil.getSchemaProperty(_context, "attribute_Title");
					}
					if ( _projectTitleAttributeSelector==null ) {
						_projectTitleAttributeSelector = "project.object[" + _typePnOProject + "].attribute[" + _attributeTitle + "]";
					}
				}
				
				// get Collab Space
				StringList slSelect = new StringList();
				slSelect.add(_projectTitleAttributeSelector);
				// Reads the collab space title through the selector, shaped like
				// project.object[<project type>].attribute[<title attribute>].
				String collabSpace = domObj.select(_context, slSelect).getSelectData(_projectTitleAttributeSelector);

				String mailSub = notificationMessagePrefix + arg + notificationMailSubjectSuffix;

				// Full name of the context user, sent as the sender in both the mail subject data
				// and the message data.
				String fromUserName = PersonUtil.getFullName(_context);

				String mesageEvent = notificationMessagePrefix + arg + notificationMessageSuffix;

				JsonArrayBuilder jsonArrayHelperBuilder = Json.createArrayBuilder();
				for (String elementListHelperBuilder : usersToNotify) {
					jsonArrayHelperBuilder.add(elementListHelperBuilder);
				}

				// get PlatformId, OnPremise by default
				String envId = _context.getTenant();
				// Uses the context tenant, or OnPremise when the tenant is null or blank after
				// trimming.
				String platformId = "OnPremise";
				if (envId != null && !envId.trim().isEmpty()) {
					platformId = envId;
				}

				// The single items entry holds the mail subject key, the target users, the
				// platform id, the message key with its data, one link action and an icon, plus a
				// service block with appID and notificationID.
				JsonObjectBuilder rjob =
						Json.createObjectBuilder()
								.add(ITEMS,
										Json.createArrayBuilder()
												.add(Json.createObjectBuilder()
														.add("type", NOTIF_UI)
														.add(MAIL_SUBJECT,
																Json.createObjectBuilder()
																		.add(NLS, Json.createObjectBuilder()
																				.add(MSG, mailSub)
																				.add("data", Json.createObjectBuilder()
																						.add(FROM_USER_NAME, fromUserName)
																				)
																		)
														)
														.add(USERS_TARGET, jsonArrayHelperBuilder.build())
														.add(PLATFORMID, platformId)
														.add(MESSAGE,
																Json.createObjectBuilder()
																		.add(NLS, Json.createObjectBuilder()
																				.add(MSG, mesageEvent)
																				.add("data", Json.createObjectBuilder()
																						.add(FROM_USER_NAME, fromUserName)
																						.add(OBJECT_DISPLAY_NAME, objectDisplayName)
																						.add(RESULT_MSG, revOrState)
																						.add(COLLAB_SPACE, collabSpace)
																				).build()
																		)
																		.add(ACTIONS, buildActionsFor3DNotif(_context, domObj))
																		.add(ICON, buildIcon(_context, _appID)))
														.add(SERVICE, Json.createObjectBuilder()
																.add(APPID, _appID)
																.add(NOTIFICATIONID, _notificationService).build())
												)
								);

				returnedJSONObject = rjob.build();
			}
		}
		return returnedJSONObject;
	}


	/**
	 * Localizes a state through the framework key emxFramework.State.<policy>.<state>, with spaces
	 * turned into underscores; for example, policy Personal Workspace and state In Work give
	 * emxFramework.State.Personal_Folder.In_Work.
	 */
	String getNLStringForStateName(Context i_context,
								   String i_policyName,
								   String i_StateName
	) {
		// States of the Personal Workspace policy are looked up under the Personal Folder key.
		if (i_policyName.equals("Personal Workspace")) {
			i_policyName = "Personal Folder";
		}
		String state_nls_key = "emxFramework.State." + i_policyName + "." + i_StateName;
		state_nls_key = state_nls_key.replace(" ", "_");

		String nls_string = null;
		// Lookup errors are ignored; a failed, null or empty result falls back to the raw state
		// name.
		try {
			nls_string = NLSHelper.getNLSStringFrameworkS(state_nls_key, i_context);
		}
		catch (Exception e) {
		}

		if (nls_string == null || nls_string.isEmpty()) {
			nls_string = i_StateName;
		}

		return nls_string;
	}

	/**
	 * Defaults to an app icon keyed by appId; when the shared service reports a non-empty 3DSwym
	 * URL, it switches to the login of the context user instead.
	 */
	private static JsonObject buildIcon(Context context, String appId) throws Exception {
		String url = _BPS_NS.get3DSwymURL();
		JsonObject jsonIcon = Json.createObjectBuilder()
				.add("type", APPID).add("data", appId).build();

		if (url != null && !url.isEmpty()) {
			jsonIcon = Json.createObjectBuilder()
					.add("type", "login").add("data", context.getUser()).build();
		}
		return jsonIcon;
	}

	/**
	 * Returns a one-element array holding a link action whose URL event opens the object through
	 * 3DDashboard.
	 */
	private static JsonArray buildActionsFor3DNotif(Context context, DomainObject domainObject) throws Exception {
		StringList slst = new StringList();
		slst.add("physicalid");
		slst.add("type");

		// Fetches physicalid and type in one call; together they identify the object inside the
		// encoded content URI.
		Map infoActivity = domainObject.getInfo(context, slst);

		String physicalId = (String)infoActivity.get("physicalid");
		String type = (String)infoActivity.get("type");

		// Create the JsonArray and start populating
		JsonArrayBuilder jsonArrayAction = Json.createArrayBuilder();
		// Create the JsonObject for the JsonArrayBuilder
		JsonObjectBuilder jsonObjectAction = Json.createObjectBuilder();
		jsonObjectAction.add("type", "link");
		// Create the options JsonObject
		JsonObjectBuilder jsonBuilderOptions = Json.createObjectBuilder();
		// Create the event JsonObject
		JsonObjectBuilder jsonBuilderEvent = Json.createObjectBuilder();
		jsonBuilderEvent.add("type", "url");
		// Create the options JsonObject
		JsonObjectBuilder jsonBuilderOptionsOptions = Json.createObjectBuilder();
		jsonBuilderOptionsOptions.add("service", "3DDashboard");

		// Create the URI JsonObject
		String uri = "";

		// Uses the fixed id ENOLCMI_AP rather than the instance's _appID, so the prefix is always
		// /#app:ENOLCMI_AP/content:X3DContentId=.
		String sAppID = "/#app:" + "ENOLCMI_AP";
		String sView = "/content:";
		String sAllContent = "X3DContentId=";

		uri = sAppID + sView + sAllContent;

		// Create URi
		JsonObjectBuilder uriBuilder = Json.createObjectBuilder();
		uriBuilder.add("protocol", "3DXContent");// Protocol
		uriBuilder.add("version", "");// Version
		uriBuilder.add("source", "");
		uriBuilder.add("widgetId", "");

		// Data
		JsonObjectBuilder JBEJsonObjectdataDatas = Json.createObjectBuilder();//data

		JsonArrayBuilder jsonArrayDataJsonArray = Json.createArrayBuilder();
		JsonObjectBuilder jsonObjectDataDatas = Json.createObjectBuilder();
		// get PlatformId
		String envId = context.getTenant();
		// Unlike getJSONObject, only a null or empty tenant falls back to OnPremise, so a
		// whitespace-only tenant is kept.
		if (envId != null && !envId.isEmpty()) {
			jsonObjectDataDatas.add("envId", envId);
		}
		else {
			jsonObjectDataDatas.add("envId", "OnPremise");
		}

		jsonObjectDataDatas.add("serviceId", "3DSpace");
		jsonObjectDataDatas.add("objectId", physicalId);
		jsonObjectDataDatas.add("objectType", type);
		jsonArrayDataJsonArray.add(jsonObjectDataDatas);
		JBEJsonObjectdataDatas.add("items", jsonArrayDataJsonArray);
		uriBuilder.add("data", JBEJsonObjectdataDatas);

		// The content descriptor with protocol, version, source, widgetId and data.items is
		// serialized and then form-encoded by URLEncoder, so it can follow X3DContentId= in the
		// URI.
		String dataString = uriBuilder.build().toString();

		uri = uri + URLEncoder.encode(dataString);

		jsonBuilderOptionsOptions.add("uri", uri);
		jsonBuilderOptionsOptions.add("type", "GET");

		jsonBuilderEvent.add("options", jsonBuilderOptionsOptions);

		jsonBuilderOptions.add("event", jsonBuilderEvent);

		jsonObjectAction.add("options", jsonBuilderOptions);

		jsonArrayAction.add(jsonObjectAction);

		// Shape of the result: [{type: link, options: {event: {type: url, options: {service, uri,
		// type: GET}}}}].
		return jsonArrayAction.build();
	}


	/**
	 * Uses the passed context only for the tenant; the sender name still comes from the context
	 * given to the constructor.
	 */
	public JsonObject getJSonForBackgroundNotif(Context context)  throws Exception {
		JsonObject returnedJSONObject = null;
		// get PlatformId, OnPremise by default
		String envId = context.getTenant();
		String platformId = "OnPremise";
		if (envId != null && !envId.trim().isEmpty()) {
			platformId = envId;
		}

		// Needs args[0] as the operation, args[1] as the background type and args[2] as the target
		// user; with fewer than three entries, null is returned.
		if (args.length > 2) {
			// 3DMessaging message Type
			String msgType = "lifecycle";
			// Maps the operation name to a message type, e.g. NewRevisionFrom becomes revise and
			// Delete becomes delete; unrecognized names keep lifecycle.
			if (args[0].equals("NewMajorRevision")
					||args[0].equals("NewRevisionFrom")) {
				msgType ="revise";
			}
			else if (args[0].equals("Duplicate")) {
				msgType ="duplicate";
			}
			else if (args[0].equals("NewBranch")) {
				msgType ="newbranch";
			}
			else if (args[0].equals("ChangeMaturity")) {
				msgType ="changematurity";
			}
			else if (args[0].equals("Delete")) {
				msgType ="delete";
			}

			// Notification type
			String backgroudMsgType = args[1];

			StringList users = new StringList();
			// There is only one target user, taken from args[2] and cut at the first pipe like a
			// subscriber entry.
			String user =  args[2];
			users.add(user);
			if ((null != users) && !users.isEmpty()) {
				for (Iterator iter = users.iterator(); iter.hasNext();) {
					String name = ((String) iter.next());
					usersToNotify.add(name.split(SPLIT)[0]);
				}

				// Key example: args Delete, done and userA give
				// eno3dnotification.delete.background.done.message.
				String externMsg 	= notificationMessagePrefix+ msgType +".background."+backgroudMsgType+notificationMessageSuffix;
				_log.debug( "externMsg:"+ externMsg );

				JsonArrayBuilder jsonArrayHelperBuilder = Json.createArrayBuilder();
				for (String elementListHelperBuilder : usersToNotify) {
					jsonArrayHelperBuilder.add(elementListHelperBuilder);
					_log.debug( "target user:"+ elementListHelperBuilder );
				}

				// Leaner than the entry from getJSONObject: it has no mail subject and no actions,
				// always uses the app-id icon regardless of 3DSwym, and carries only the sender
				// name as message data.
				JsonObjectBuilder rjob =
						Json.createObjectBuilder()
								.add(ITEMS,
										Json.createArrayBuilder()
												.add(Json.createObjectBuilder()
														.add("type", NOTIF_UI)
														.add(USERS_TARGET, jsonArrayHelperBuilder.build())
														.add(PLATFORMID, platformId)
														.add(MESSAGE,
																Json.createObjectBuilder()
																		.add(NLS, Json.createObjectBuilder()
																				.add(MSG, externMsg)
																				.add("data", Json.createObjectBuilder()
																						.add(FROM_USER_NAME, PersonUtil.getFullName(_context))
																				)
																		)
																		.add(ICON, Json.createObjectBuilder()
																				.add("type", APPID).add("data", _appID).build())
														)
														.add(SERVICE, Json.createObjectBuilder()
																.add(APPID, _appID)
																.add(NOTIFICATIONID, _notificationService).build())
												)
								);

				returnedJSONObject = rjob.build();
			}
		}
		return returnedJSONObject;
	}

}
