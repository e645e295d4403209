/*
 * Adds a Delete search action to each object in a search request from 3DSpace or 3DDashboard.
 * computeActions and getAllActions both read the client app identifier from
 * applicativeInfo.clientAppInfo.identifier in the request JSON. For 3DSpace only, they skip any
 * object whose type hierarchy holds an excluded or empty type name, as judged by isInvalidType.
 * They then attach a SearchAction whose id depends on the app and whose font icon and handler
 * module are shared. computeActions marks the action single-selection and getAllActions marks it
 * multi-selection, with the title resolved through getActionLocalizedTitle from resource bundles.
 */
package com.lanvebex.lifecycle.searchActionDeleg;

import com.lanvebex.search_navigate.delegation.ActionAlreadyAddedException;
import com.lanvebex.search_navigate.delegation.ISearchActionsDelegation;
import com.lanvebex.search_navigate.delegation.InvalidActionException;
import com.lanvebex.search_navigate.delegation.SearchActionDelegationAdp;
import com.lanvebex.search_navigate.delegation.utils.ActionsHelper;
import com.lanvebex.search_navigate.delegation.utils.ActionsPerObject;
import com.lanvebex.search_navigate.delegation.utils.ObjectInfo;
import com.lanvebex.search_navigate.delegation.utils.SearchAction;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;
import java.util.Locale;

import jakarta.json.JsonObject;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENOLifecycleDeleteSearchActions extends SearchActionDelegationAdp implements ISearchActionsDelegation {
	/**
	 * Used for entry and exit tracing and for logging actions that could not be added.
	 */
	private static final XLogger					LOGGER										= XLoggerFactory.getXLogger(ENOLifecycleDeleteSearchActions.class);

	// Resource bundle for the delete action
	private static final String						ENOLC_DELETE_RESOURCE_FILE					= "emxENODeleteSearchAction";
	/**
	 * Only the title lookup uses this bundle; every other key goes to ENOLC_DELETE_RESOURCE_FILE.
	 */
	private static final String						ENOLC_RESOURCE_FILE							= "emxENOLifecycleServicesStringResource";

	// Action resources
	private static final String						ENOLC_RESOURCE_DELETE_ACTION_TITLE			= "ENOLifecycleDeleteSearchAction.Title";
	/**
	 * getActionLocalizedTitle has no special case for this key, so it is looked up as is in the
	 * delete bundle.
	 */
	private static final String						ENOLC_RESOURCE_DELETE_ACTION_ICON			= "ENOLifecycleDeleteSearchAction.Icon";

	// Action icon
	private static final String						ENOLC_RESOURCE_DELETE_ACTION_FONTICON		= "trash";

	// URL relative path to the folder containing actions images
	private static final String						ENOLC_RESOURCE_DELETE_ACTION_ICON_URL_PATH	= "/common/images/";

	// 3DSpace source file for the action
	private static final String						ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS	= "DS/DeleteActionHandler/DeleteActionHandler";
	// Action ids for 3DSpace and 3DDashboard
	private static final String						ENOLC_OLD_DELETE_ACTION_ID						= "enovialifecycle_custo_delete_3DSpace";
	/**
	 * Used for 3DDashboard, while 3DSpace gets ENOLC_OLD_DELETE_ACTION_ID; both ids share the same
	 * font icon and handler module.
	 */
	private static final String						ENOLC_NEW_DELETE_ACTION_ID						= "enovialifecycle_custo_newdelete_3DSpace";
	
	/**
	 * Implementation of {@link ISearchActionsDelegation#computeActions(ActionsHelper)}
	 */
	@Override
	public void computeActions(ActionsHelper ishelper) {
		// Paired with LOGGER.exit at the end; an exception thrown before that point leaves the
		// exit unlogged.
		LOGGER.entry("computeActions");

		// Useful variables
		Context context = ishelper.getContext();
		List<ObjectInfo> toInspect = ishelper.getObjects();
		// Keeps only the language, so a country variant is dropped: a fr_CA context locale becomes
		// plain fr for the bundle lookups.
		Locale userLocale = new Locale(context.getLocale().getLanguage());
		// The request must carry applicativeInfo.clientAppInfo.identifier; the jakarta
		// getJsonObject returns null and getString throws when a key is absent.
		JsonObject applicativeInfo 	= ishelper.getRequestDataJson().getJsonObject("applicativeInfo");		
		JsonObject clientAppInfo 	= applicativeInfo.getJsonObject("clientAppInfo");
		String aAppID 				= clientAppInfo.getString("identifier");

		// Any other client app gets no action at all; the method only logs its exit.
		if (aAppID.equals("3DSpace") || aAppID.equals("3DDashboard")) {
			// Adding action per object
			for (ObjectInfo objectToAdd : toInspect) {
				// Getting action to add action in
				ActionsPerObject action2add = objectToAdd.getActionObject();
				// Raw list whose elements are cast to String one by one below.
				List toTest = objectToAdd.get_typeHierarchy();
                boolean ignoreObject = false;
				// Type filtering does not apply to 3DDashboard
				if( !aAppID.equals("3DDashboard") ) {
	                // One excluded type anywhere in the hierarchy drops the object, e.g. a
	                // hierarchy of a custom type under Part is skipped once Part is reached.
	                for(int i=0; i<toTest.size();i++ ) {
	                	String type = (String)toTest.get(i);
	                	if( isInvalidType(type)) {
	                		ignoreObject = true;
	                		break;
	             		
	                	}
	                }
	                // Moves on to the next object without adding an action.
	                if( ignoreObject == true ) continue;  
                
                }
				// Only the two exceptions from addAction are caught, so a failing resource lookup
				// ends the whole method.
				try {
					// Action Title
					String theTitle = getActionLocalizedTitle(context, userLocale, ENOLC_RESOURCE_DELETE_ACTION_TITLE);

					// Icon path
					String theIcon = getActionLocalizedTitle(context, userLocale, ENOLC_RESOURCE_DELETE_ACTION_ICON);
					// aAppID is one of the two accepted values here, so exactly one branch below
					// assigns the action.
					SearchAction newAction = null;

					if (aAppID.equals("3DSpace")) {
						newAction = new SearchAction(ENOLC_OLD_DELETE_ACTION_ID, ENOLC_RESOURCE_DELETE_ACTION_FONTICON, theTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
					} else 	if (aAppID.equals("3DDashboard")) {
						newAction = new SearchAction(ENOLC_NEW_DELETE_ACTION_ID, ENOLC_RESOURCE_DELETE_ACTION_FONTICON, theTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
					}

					// Set whether the action is multiple selection friendly
					newAction.set_multisel(false);

					// A rejected or already added action is logged and the loop goes on with the
					// next object.
					action2add.addAction(newAction);
				} catch (ActionAlreadyAddedException | InvalidActionException e) {
					// The same message is logged whatever the object's type.
					LOGGER.error("Error while adding 3DSearch local action 'Delete' for VPMReference.", e);
				}
			}
		}

		LOGGER.exit();
	}

	/**
	 * In this delegate, is says that the delegation has no parent/child/godchildren implementations so they will not be
	 * invoked.
	 */
	@Override
	public boolean considerParentTypesImplementations() {
		// Constant answer; it reads nothing from the request or the objects.
		return false;
	}

	/**
	 * Returns a translated version of the given key
	 * 
	 * @param context
	 *            User context
	 * @param locale
	 *            User locale
	 * @param key
	 *            Key to translate
	 * @return the translated key
	 */
	private String getActionLocalizedTitle(Context context, Locale locale, String key) {
		// The title is read from the lifecycle services resource file
		if( key.equals(ENOLC_RESOURCE_DELETE_ACTION_TITLE))
		{
			// The title comes from the fixed key lifecycle.command.delete, not from the key passed
			// in.
			return EnoviaResourceBundle.getProperty(context, ENOLC_RESOURCE_FILE, locale, "lifecycle.command.delete");
		}
		// Any other key, here only the icon key, is read from the delete bundle unchanged.
		return EnoviaResourceBundle.getProperty(context, ENOLC_DELETE_RESOURCE_FILE, locale, key);
	}
	
	/**
	 * True for null, empty, or a case-insensitive whole-name match with one of six type names;
	 * "part" matches, "Part Family" does not.
	 */
	private boolean isInvalidType(String type) {
		boolean ignoreObject=false;
		
		// A null or empty entry in the hierarchy counts as excluded, so it drops the object.
		if( (null == type) || type.isEmpty() ) {
			ignoreObject = true;
		} else {
		    	 if( type.equalsIgnoreCase("Part")) {
		    			ignoreObject = true;		 		
		    	  } else if( type.equalsIgnoreCase("Part Specification")) {
		    		  	ignoreObject = true;
		    	  } else if( type.equalsIgnoreCase("CAD Model") ) {
		    		  ignoreObject = true;
		    	  } else if( type.equalsIgnoreCase("CAD Drawing")) {
		    		  ignoreObject = true;
		    	  } else if( type.equalsIgnoreCase("Drawing Print")) {
		    		  ignoreObject = true;
		    	  } else if( type.equalsIgnoreCase("Sketch")) {
		    		  ignoreObject = true;
		    	  }	
	    	  }
		// False for every name outside the six listed.
		return ignoreObject;
	}

	/**
	 * Same filtering as computeActions, but the action is marked multi-selection and no entry
	 * trace is logged.
	 */
	@Override
	public void getAllActions(ActionsHelper ishelper) {

		// Useful variables
		Context context = ishelper.getContext();
		// Unlike computeActions, the title is resolved once before the loop, so a failing lookup
		// stops the method before any action is added.
		List<ObjectInfo> toInspect = ishelper.getObjects();
		Locale userLocale = new Locale(context.getLocale().getLanguage());
		JsonObject applicativeInfo 	= ishelper.getRequestDataJson().getJsonObject("applicativeInfo");		
		JsonObject clientAppInfo 	= applicativeInfo.getJsonObject("clientAppInfo");
		String aAppID 				= clientAppInfo.getString("identifier");
		String theTitle = getActionLocalizedTitle(context, userLocale, ENOLC_RESOURCE_DELETE_ACTION_TITLE);

		// Icon path
		String theIcon = getActionLocalizedTitle(context, userLocale, ENOLC_RESOURCE_DELETE_ACTION_ICON);

		// Other client apps leave every object without the action.
		if (aAppID.equals("3DSpace") || aAppID.equals("3DDashboard")) {
			// Adding action per object
			for (int i=0; i< toInspect.size(); i++) {
				ObjectInfo objectToAdd = toInspect.get(i);
				// Getting action to add action in
				ActionsPerObject action2add = objectToAdd.getActionObject();
				try {
					// Same element as objectToAdd, read again by index.
					List toTest =   ((ObjectInfo)toInspect.get(i)).get_typeHierarchy();
	                boolean ignoreObject = false;
					// Type filtering does not apply to 3DDashboard
	                if( !aAppID.equals("3DDashboard") )
	                {
	                    // The check runs per hierarchy entry and stops at the first excluded type.
	                    for(int j=0; j<toTest.size();j++) {
	                            String type = (String)toTest.get(j);
	                            if( isInvalidType(type) ) {
	                              ignoreObject = true;
	                              break;
	                            }
	                    }
	                    // This continue is inside the try and simply skips to the next index.
	                    if( ignoreObject == true ) continue;                     
	                }
					
					SearchAction newAction = null;
					if (aAppID.equals("3DSpace")) {
						
						// 3DSpace case
						newAction = new SearchAction(ENOLC_OLD_DELETE_ACTION_ID, ENOLC_RESOURCE_DELETE_ACTION_FONTICON, theTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
					} else if (aAppID.equals("3DDashboard"))  {
						
						// 3DDashboard case
						newAction = new SearchAction(ENOLC_NEW_DELETE_ACTION_ID, ENOLC_RESOURCE_DELETE_ACTION_FONTICON, theTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);						
					}

					// Set whether the action is multiple selection friendly
					newAction.set_multisel(true);

					// Each kept object gets its own multi-selection action; failures are logged
					// per object.
					action2add.addAction(newAction);
				} catch (ActionAlreadyAddedException | InvalidActionException e) {
					LOGGER.error("Error while adding 3DSearch local action 'Delete' for VPMReference.", e);
				}
			}
		}

		// Logged with no matching entry call in this method.
		LOGGER.exit();
	}

}
