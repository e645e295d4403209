/*
 * Parses transaction history text into a map of per-object event lists. parseHistory splits the
 * text into blocks that start with "id=". It builds a key from the id and the text between "type="
 * and "triggerName=", then passes the text after "history=" to parseEvents. parseEvents splits
 * each "- user:" entry into a name, a timestamp and trailing text joined by underscores, and uses
 * the session datetime format to decide how many colons to step over. The first user it finds is
 * also stored as the global RPE value USER, so parsing changes the context.
 */
package com.lanvebex.lifecycle.utils;

import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.HashMap;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.StringList;

public class TransactionTriggerUtil {
	public static final String TRANS_HISTORY_OBJECT_DELIMITER = "id=";
	public static final String TRANS_HISTORY_TYPE_DELIMITER = "type=";
	public static final String TRANS_HISTORY_TRIGGER_DELIMITER = "triggerName=";
	public static final String TRANS_HISTORY_HISTORY_START_DELIMITER = "history=";
	public static final String DEFAULT_DATE_FORMAT = "moy/dom/yr4 h12:min:sec mer";
	public static final String TRANS_HISTORY_EVENT_DELIMITER = "- user:";
	public static final String TRANS_HISTORY_TIME_DELIMITER1 = "AM";
	public static final String TRANS_HISTORY_TIME_DELIMITER2 = "PM";

	/**
	 * Returns one string for each "- user:" marker. Each pass consumes the text up to and past the
	 * marker, so the loop ends once no marker remains.
	 */
	public static StringList parseEvents(Context context, String transHistoryEvents)
			throws Exception {
		StringList eList = new StringList();
		String eventString = "";

		String userString = "";
		String timestamp1String = "";
		String timestamp2String = "";

		boolean ampm = false;
		int format = 2;
		int eventIndex = 0;
		int timeDelimIndex = 0;
		String dateTimeFormat = Environment.getValue(context, "MX_NORMAL_DATETIME_FORMAT");
		if ((dateTimeFormat == null) || ("".equals(dateTimeFormat)) || ("null".equals(dateTimeFormat))) {
			dateTimeFormat = "moy/dom/yr4 h12:min:sec mer";
		}
		if (dateTimeFormat.indexOf("mer") >= 0) {
			ampm = true;
		}
		// The colon count sets format: no colon gives 0, one gives 1, and more gives 2. The
		// default format has two colons, so format is 2 and the colon loop below runs three times.
		int index1 = dateTimeFormat.indexOf(":");
		if (index1 == -1) {
			format = 0;
		} else if (index1 == dateTimeFormat.lastIndexOf(":"))
			format = 1;
		else {
			format = 2;
		}

		while ((eventIndex = transHistoryEvents.indexOf("- user:")) != -1) {
			eventString = transHistoryEvents.substring(0, eventIndex).trim();
			// Keeps only the last line before the marker as the event name.
			int newLineIndex = eventString.lastIndexOf("\n");
			eventString = transHistoryEvents.substring(newLineIndex + 1, eventIndex).trim();
			transHistoryEvents = transHistoryEvents.substring(eventIndex + "- user:".length());
			int timeIndex = transHistoryEvents.indexOf("time:");
			if (timeIndex != -1) {
				// Only the first entry's user is read and published.
				if (userString.equals("")) {
					userString = transHistoryEvents.substring(0, timeIndex).trim();
					PropertyUtil.setGlobalRPEValue(context, "USER", userString);
				}

				// step over the colons of the time value to find where the timestamp ends
				timeDelimIndex = timeIndex + 4;
				int colonIndex = timeDelimIndex;
				timestamp1String = transHistoryEvents;
				// Each pass drops the text up to the next colon and advances timeDelimIndex by the
				// same amount, so after format+1 passes it points past the colons of the time
				// value.
				for (int i = 0; i <= format; i++) {
					timestamp1String = timestamp1String.substring(colonIndex + 1, timestamp1String.length());
					colonIndex = timestamp1String.indexOf(":");
					timeDelimIndex += colonIndex + 1;
					if (i == format) {
						timestamp1String = transHistoryEvents.substring(timeIndex + 5, timeDelimIndex);
					}
				}
				int amIndex = -1;
				int pmIndex = -1;
				// When the format has a meridiem, AM is searched first and PM only when AM is
				// absent.
				if (ampm) {
					amIndex = timestamp1String.indexOf("AM") == -1 ? timestamp1String.indexOf("PM") : timestamp1String
							.indexOf("AM");
					pmIndex = transHistoryEvents.indexOf("AM") == -1 ? transHistoryEvents.indexOf("PM")
							: transHistoryEvents.indexOf("AM");
				}
				int lastColonIndex = amIndex == -1 ? timestamp1String.lastIndexOf(":") : amIndex - 1;
				int lastColonIndex2 = amIndex == -1 ? transHistoryEvents.lastIndexOf(":") : pmIndex + 4;
				// Keeps two characters after the last colon, which closes the final time field.
				timestamp2String = timestamp1String.substring(0, lastColonIndex + 3).trim();

				eventString = eventString + "_" + timestamp2String + "_"
						+ transHistoryEvents.substring(lastColonIndex2).trim();
				System.out.println("adding event=" + eventString);
				eList.add(eventString);
			} else {
				// Entries without "time:" keep only their name.
				eList.add(eventString);
			}
		}
		return eList;
	}

	/**
	 * Maps each object key to its events joined with "|". Null or empty input returns an empty
	 * map.
	 */
	public static HashMap parseHistory(Context context, String history) throws Exception {
		HashMap map = new HashMap();
		if (UIUtil.isNullOrEmpty(history)) {
			return map;
		}
		try {
			int index = 0;
			String objectAttrs = null;
			String attrName = "";

			StringList eventList = new StringList();

			do {
				index = history.indexOf(TRANS_HISTORY_OBJECT_DELIMITER);
				if (index != -1) {
					// Stores the previous block before a new one starts; the last block is stored
					// after the loop.
					if (objectAttrs != null) {
						map.put(objectAttrs, FrameworkUtil.join(eventList, "|"));
					}

					eventList = new StringList();
					int delimIndex1 = history.indexOf(TRANS_HISTORY_TYPE_DELIMITER);

					if (delimIndex1 != -1) {
						String objectDelim = TRANS_HISTORY_OBJECT_DELIMITER;
						String typeDelim = TRANS_HISTORY_TYPE_DELIMITER;
						objectAttrs = history.substring(index + objectDelim.length(), delimIndex1).trim();
						history = history.substring(delimIndex1 + typeDelim.length());
					}

					int delimIndex2 = history.indexOf(TRANS_HISTORY_TRIGGER_DELIMITER);

					int delimIndex3 = history.indexOf(TRANS_HISTORY_HISTORY_START_DELIMITER);
					attrName = history.substring(0, delimIndex2).trim();
					if (objectAttrs != null) {
						// The key becomes the id text, an underscore, and the text before
						// "triggerName=".
						objectAttrs = objectAttrs + "_" + attrName;
					}
					history = history.substring(delimIndex3 + TRANS_HISTORY_HISTORY_START_DELIMITER.length());

					// the next object block, if any, starts on a new line
					index = history.indexOf("\nid=");
					String transEvents = "";
					if (index != -1) {
						transEvents = history.substring(0, index);
						history = history.substring(index);
					} else {
						transEvents = history;
					}
					eventList = parseEvents(context, transEvents);
				}
			} while (index != -1);

			// If the text never contained "id=", this stores the joined empty list under a null
			// key.
			map.put(objectAttrs, FrameworkUtil.join(eventList, "|"));

		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed, then the exception is rethrown so callers still see it.
			throw e;
		}
		return map;
	}
}
