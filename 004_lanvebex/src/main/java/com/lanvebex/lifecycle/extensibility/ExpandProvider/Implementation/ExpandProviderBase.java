package com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.expand.IStructureObject;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.services.DefaultIconService;
import com.lanvebex.lifecycle.services.IIconService;
import com.lanvebex.lifecycle.utils.PCSLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import matrix.db.Context;

public class ExpandProviderBase 
{
    /* Base class for expand providers:
       call its methods from your provider class which is extending this base class
    */

    protected PCSLogger pcsLogger = new PCSLogger();

    /**
     * Will perform a default update on passed nodes.
     * Use this to update the main nodes of builtin and custom Generic / ProductExpand providers
     * If specific updates are needed, pass them as "func"
     * @param mxContext mxContext
     * @param expandedNodes the list of nodes resulting from an expand
     * @param attributes the bus attributes you asked for
     * @param func custom update applied to each node, may be null
     */
    protected void updateNodes(Context mxContext, List<? extends IExpandNode> expandedNodes, List<String> attributes, Consumer<IStructureObject> func) {
        if (attributes.isEmpty()) {
            return; // "computed" attributes are empty
        }
        pcsLogger.StartSub("updateNodes");
        IIconService iconService = new DefaultIconService(mxContext);
        for (IExpandNode expandedNode : expandedNodes) {
            if (!(expandedNode instanceof IStructureObject)) {
                continue;
            }
            IStructureObject node = (IStructureObject)expandedNode;
            //set icons in case they are requested
            for (String att : attributes) {
                if (att.equals("thumbnail_2d") || att.equals("icon") || att.equals("type_icon_url")) {
                    node.setAttribute(att, getIconRelativeUrl(iconService, expandedNode.getPid(), expandedNode.getEnoviaType()));
                }
            }
            if (func != null) {
                func.accept(node); //custom updates
            }
        }
        pcsLogger.StopSub("updateNodes");
    }

    //note: getIcons takes a Map<String /*pid*/, ObjectWrapperAbstract>
    // describing the objects; here only the type name is wrapped
    private class TypeIconUrl extends ObjectWrapperAbstract {
        public TypeIconUrl(String name) {
            super(name);
        }
        @Override
        public List<String> getAttribute(String name) {
            return null;
        }
    }
    private String getIconRelativeUrl(IIconService iconService, String pid, String type) {
        String result = "";
        ObjectWrapperAbstract wrappedType = null;
        wrappedType = new TypeIconUrl(type);
        Map<String, ObjectWrapperAbstract> map = new HashMap<String, ObjectWrapperAbstract>();
        map.put(pid, wrappedType);
        Map<String, Icon> icons = iconService.getIcons(map);
        if (icons == null) {
            return result;
        }
        Icon icon = icons.get(pid);
        if (icon != null) {
            result = icon.getSmall();
        }
        return result;
    }
}
