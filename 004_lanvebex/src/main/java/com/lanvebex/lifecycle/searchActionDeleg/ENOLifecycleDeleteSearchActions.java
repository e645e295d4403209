/*
 * Adds a single 'Delete' action to each object in a search result, but only when the client
 * application is 3DSpace or 3DDashboard. computeActions and getAllActions take the same path: they
 * read the context, objects and client id from the ActionsHelper, and in 3DSpace they skip any
 * object whose type hierarchy contains a blocked type according to isInvalidType. For every other
 * object they build a SearchAction with a per-application id, a localized title, an icon path and
 * a shared JavaScript handler, then add it to that object's ActionsPerObject. The two methods
 * differ in that computeActions marks the action single-select and resolves its strings per
 * object, while getAllActions marks it multi-select and resolves them once.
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

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ENOLifecycleDeleteSearchActions extends SearchActionDelegationAdp implements ISearchActionsDelegation {

    /** Logger. */
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(ENOLifecycleDeleteSearchActions.class);

    /**
     * Bundle read for the icon name and for any key other than the title key (see
     * getActionLocalizedTitle).
     */
    private static final String ENOLC_DELETE_RESOURCE_FILE = "emxENODeleteSearchAction";
    /**
     * The title is read from this bundle under the key "lifecycle.command.delete", not under
     * ENOLC_RESOURCE_DELETE_ACTION_TITLE.
     */
    private static final String ENOLC_RESOURCE_FILE = "emxENOLifecycleServicesStringResource";

    /**
     * Used only as a selector in getActionLocalizedTitle; the string itself is never looked up.
     */
    private static final String ENOLC_RESOURCE_DELETE_ACTION_TITLE = "ENOLifecycleDeleteSearchAction.Title";
    private static final String ENOLC_RESOURCE_DELETE_ACTION_ICON = "ENOLifecycleDeleteSearchAction.Icon";
    /**
     * Prefixed to the resolved icon name, for example "/common/images/" + iconName.
     */
    private static final String ENOLC_RESOURCE_DELETE_ACTION_ICON_URL_PATH = "/common/images/";
    private static final String ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS = "DS/DeleteActionHandler/DeleteActionHandler";
    /**
     * Action id used for 3DSpace; ENOLC_NEW_DELETE_ACTION_ID is used for 3DDashboard, and both
     * share the same JS handler.
     */
    private static final String ENOLC_OLD_DELETE_ACTION_ID="enovialifecycle_custo_delete_3DSpace";
    private static final String ENOLC_NEW_DELETE_ACTION_ID="enovialifecycle_custo_newdelete_3DSpace";


    public ENOLifecycleDeleteSearchActions() {
        super();
    }

    @Override
    public void computeActions(ActionsHelper actionsHelper) {
        LOGGER.entry("computeActions");
        Context context = actionsHelper.getContext();
        List<ObjectInfo> objectInfos = actionsHelper.getObjects();
        // Only the language is kept, so a context locale of fr_CA resolves resources as fr.
        Locale locale = new Locale(context.getLocale().getLanguage()); // mapping to user's language

        // The id is read from applicativeInfo.clientAppInfo.identifier; any value other than the
        // two names below leaves every object without the action.
        String sClientAppID = actionsHelper.getRequestDataJson()
                .getJsonObject("applicativeInfo").getJsonObject("clientAppInfo").getString("identifier");

        // 3DSpace and 3DDashboard
        // In 3DSpace, the delete action is not displayed for Part, Part Specification, CAD Model, CAD Drawing, Drawing Print and Sketch
        if (sClientAppID.equals("3DSpace") || sClientAppID.equals("3DDashboard")) {
            for (ObjectInfo obj : objectInfos) {
                ActionsPerObject aPO = obj.getActionObject();
                List<String> typeHierarchy = obj.get_typeHierarchy();
                boolean bFlagFound = false;
                // The type filter runs only for 3DSpace; in 3DDashboard every object gets the
                // action.
                if( !sClientAppID.equals("3DDashboard")) {
                    for (int i = 0; i < typeHierarchy.size(); i++) {

                        // Every entry of the hierarchy is checked, ancestors included, and the
                        // loop stops at the first blocked one: a hierarchy of [X, Part] is
                        // blocked, while an empty hierarchy leaves the flag false and the action
                        // is added.
                        bFlagFound = isInvalidType(typeHierarchy.get(i));
                        if( bFlagFound == true) break;
                    }
                    //If we found one invalid type, then continue, else add this action
                    if( true == bFlagFound) continue;
                }
                try {
                    // Title and icon are resolved again for each object here, whereas
                    // getAllActions resolves them once before its loop.
                    String sTitle = getActionLocalizedTitle(context, locale, ENOLC_RESOURCE_DELETE_ACTION_TITLE);
                    String iconName = getActionLocalizedTitle(context, locale, ENOLC_RESOURCE_DELETE_ACTION_ICON);
                    SearchAction searchAction = null;
                    // One of the two branches always matches, because the enclosing if admits only
                    // these two ids.
                    if (sClientAppID.equals("3DSpace")) {
                        // Create the action object with the modified id
                        searchAction= new SearchAction(ENOLC_OLD_DELETE_ACTION_ID,
                                "", sTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
                    } else if (sClientAppID.equals("3DDashboard")) {
                        // Create the action object with the modified id
                        searchAction= new SearchAction(ENOLC_NEW_DELETE_ACTION_ID,
                                "", sTitle, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
                    }

                    //Set its icon
                    searchAction.setIconImage(ENOLC_RESOURCE_DELETE_ACTION_ICON_URL_PATH + iconName);

                    //Define if it's a multi-selection action
                    searchAction.set_multisel(false);

                        // The exceptions are caught per object, so a failed add is logged and the
                        // loop goes on to the next object.
                        aPO.addAction(searchAction);
                }
                catch (ActionAlreadyAddedException | InvalidActionException e) {
                    LOGGER.error("Error while adding 3DSearch local action 'Delete' for VPMReference.",e);
                }
            }
        }

        LOGGER.exit();
    }

    @Override
    public boolean considerParentTypesImplementations() {
        return false;
    }

    /**
     * Returns the lifecycle bundle's "lifecycle.command.delete" entry when given the title key,
     * and otherwise looks the key up in the delete bundle.
     */
    private String getActionLocalizedTitle(Context context, Locale locale, String sKey) {
        //The title comes from the lifecycle resource file, everything else from the delete resource file
        if (sKey.equals( ENOLC_RESOURCE_DELETE_ACTION_TITLE)) {
            return EnoviaResourceBundle.getProperty(context, ENOLC_RESOURCE_FILE, locale, "lifecycle.command.delete");
        }
        return EnoviaResourceBundle.getProperty(context, ENOLC_DELETE_RESOURCE_FILE, locale, sKey);
    }


    @Override
    public void getAllActions(ActionsHelper actionsHelper) {

        Context context = actionsHelper.getContext();
        List<ObjectInfo> objectInfos = actionsHelper.getObjects();
        Locale locale = new Locale(context.getLocale().getLanguage()); // mapping to user's language

        String sClientAppID = actionsHelper.getRequestDataJson()
                .getJsonObject("applicativeInfo").getJsonObject("clientAppInfo").getString("identifier");

        // Resolved once and shared by every object in the loop.
        String iconName = getActionLocalizedTitle(context,locale, ENOLC_RESOURCE_DELETE_ACTION_ICON);
        String title = getActionLocalizedTitle(context,locale, ENOLC_RESOURCE_DELETE_ACTION_TITLE);

        // 3DSpace and 3DDashboard
        // In 3DSpace, the delete action is not displayed for Part, Part Specification, CAD Model, CAD Drawing, Drawing Print and Sketch
        if (sClientAppID.equals("3DSpace") || sClientAppID.equals("3DDashboard")) {
            for (int i = 0; i < objectInfos.size(); i++) {
                ActionsPerObject aPO = objectInfos.get(i).getActionObject();

                // The type check sits inside the try, so the continue below skips the object
                // without reaching addAction.
                try {
                    List<String> typeHierarchy = objectInfos.get(i).get_typeHierarchy();
                    boolean bFlagFound = false;
                    if( !sClientAppID.equals("3DDashboard")) {
                        for (int j = 0; j < typeHierarchy.size(); j++) {

                            bFlagFound = isInvalidType( typeHierarchy.get(j));
                            if( bFlagFound == true) break;
                        }
                        //If we found one invalid type, then continue, else add this action
                        if( true == bFlagFound) continue;
                    }

                    SearchAction searchAction = null;

                    if (sClientAppID.equals("3DSpace")) {
                        // Create the action object with the modified id
                        searchAction= new SearchAction(ENOLC_OLD_DELETE_ACTION_ID,
                                "", title, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
                    } else if (sClientAppID.equals("3DDashboard")) {
                        searchAction= new SearchAction(ENOLC_NEW_DELETE_ACTION_ID,
                                "", title, ENOLC_RESOURCE_DELETE_ACTION_HANDLER_3DSPACE_SOURCE_JS);
                    }

                    //Set its icon
                    searchAction.setIconImage(ENOLC_RESOURCE_DELETE_ACTION_ICON_URL_PATH + iconName);

                    //Define if it's a multi-selection action
                    searchAction.set_multisel(true);

                    // Each object keeps its own ActionsPerObject, so a failure here affects only
                    // the object at index i.
                    aPO.addAction(searchAction);


                }
                catch (ActionAlreadyAddedException | InvalidActionException e) {
                    LOGGER.error("Error while adding 3DSearch local action 'Delete' for VPMReference.",e);
                }
            }
        }

        LOGGER.exit();
    }
    //Check if the wanted type is invalid or not
    private boolean isInvalidType(String sType) {
        boolean bInvalid = false;
        //Check if the type is part, cad, spec, etc..
        if( null != sType && !sType.isEmpty()) {
            if( sType.equalsIgnoreCase("Part")) {
                bInvalid = true;
            }else if( sType.equalsIgnoreCase("Part Specification")) {
                bInvalid = true;
            }else if( sType.equalsIgnoreCase("CAD Model")) {
                bInvalid = true;
            }else if( sType.equalsIgnoreCase("CAD Drawing")) {
                bInvalid = true;
            }else if( sType.equalsIgnoreCase("Drawing Print")) {
                bInvalid = true;
            }else if( sType.equalsIgnoreCase("Sketch")) {
                bInvalid = true;
            }
        } else {
            //A missing or empty type is treated as invalid
            bInvalid = true;
        }
        return bInvalid;
    }
}
