/*
 * Fills icon URLs into expanded nodes for provider subclasses. updateNodes walks the nodes and
 * asks an icon service for each node's small icon, once per requested icon select. It then passes
 * each structure node to an optional callback. getIconRelativeUrl wraps a single pid and type in
 * the map shape the icon service takes.
 */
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

public class ExpandProviderBase {

    protected PCSLogger pcsLogger = new PCSLogger();

    /**
     * Returns at once, without logging, for an empty select list. Nodes that are not
     * IStructureObject are skipped and never reach the callback; every other node reaches it even
     * when no icon select matched.
     */
    protected void updateNodes(Context context, List<? extends IExpandNode> nodes, List<String> busSelects, Consumer<IStructureObject> onPCSNode) {
        // Only the icon-related selects ("thumbnail_2d", "icon", "type_icon_url") are filled in here
        if (busSelects.isEmpty())
            return;

        pcsLogger.StartSub("updateNodes");
        // A new icon service is built on each call, bound to the given context.
        DefaultIconService iconService = new DefaultIconService(context);

        for (var node : nodes) {
            if (!(node instanceof IStructureObject))
                continue;

            IStructureObject expInfoNode = (IStructureObject) node;

            for (var busSelect : busSelects) {
                // Each matching select makes its own icon-service call, so a request with both
                // "icon" and "thumbnail_2d" looks up the same pid and type twice.
                if (!busSelect.equals("thumbnail_2d") && !busSelect.equals("icon") && !busSelect.equals("type_icon_url"))
                    continue;

                // Fetch icon for node of interest
                expInfoNode.setAttribute(busSelect, getIconRelativeUrl(iconService, node.getPid(), node.getEnoviaType()));
            }

            if (onPCSNode != null)
                onPCSNode.accept(expInfoNode);
        }
        pcsLogger.StopSub("updateNodes");
    }

    private class TypeIconUrl extends ObjectWrapperAbstract {
        public TypeIconUrl(String type) {
            super(type);
        }

        /**
         * Returns null for any name; only the type given to the constructor is carried.
         */
        public List<String> getAttribute(String attributeName) {
            // We do not care about attributes, no need to fetch them
            return null;
        }

    }

    private String getIconRelativeUrl(IIconService iconService, String pid, String enoviaType) {
        Icon icon = null;
        Map objects = new HashMap<>();
        objects.put(pid, new TypeIconUrl(enoviaType));
        // Raw map: the icon service gets exactly one entry, keyed by the node's pid.
        Map<String, Icon> icons = iconService.getIcons(objects);
        // A null map or a missing entry gives an empty string, which updateNodes then stores as
        // the attribute value.
        if (icons == null) {
            return "";
        }
        icon = icons.get(pid);
        if(icon == null) {
            return "";
        }
        return icon.getSmall();
    }
}
