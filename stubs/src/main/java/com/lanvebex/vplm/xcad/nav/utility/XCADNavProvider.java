// Stand-in for the platform's com.lanvebex.vplm.xcad.nav.utility.XCADNavProvider: a small working replacement, not the platform's code.
package com.lanvebex.vplm.xcad.nav.utility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.vplm.xcad.nav.interfaces.IVPLMXCADDependencyLinkNav;

import standin.Store;

/**
 * XCAD dependency links on the store: the connections from an object whose relationship type is the link type
 * asked (for example "assemblyDisplayConfig"), kept when their attribute V_CADOrigin is absent or is the CAD asked.
 */
public class XCADNavProvider {

    static final class DependencyLinkNav implements IVPLMXCADDependencyLinkNav {
        @Override
        public Map<String, Map<String, Map<String, String>>> getPointedObjectsBulk(matrix.db.Context context, List ids, String cadOrigin, String linkType) {
            Store store = Store.get();
            Map<String, Map<String, Map<String, String>>> result = new LinkedHashMap<>();
            for (Object x : ids) {
                String id = String.valueOf(x);
                Store.Obj o = store.obj(id);
                if (o == null) continue;
                Map<String, Map<String, String>> pointed = new LinkedHashMap<>();
                for (Store.Rel r : store.relsFrom(o)) {
                    if (!r.type.equals(linkType)) continue;
                    String origin = r.attributes.get("V_CADOrigin");
                    if (origin != null && !origin.isEmpty() && cadOrigin != null && !origin.equalsIgnoreCase(cadOrigin)) continue;
                    Store.Obj to = store.obj(r.to);
                    Map<String, String> info = new LinkedHashMap<>();
                    info.put("physical id", to.physicalid);
                    info.put("type", to.type);
                    pointed.put(r.physicalid, info);
                }
                if (!pointed.isEmpty()) result.put(id, pointed);
            }
            return result;
        }
    }

    public static com.lanvebex.vplm.xcad.nav.interfaces.IVPLMXCADDependencyLinkNav getXCADDependencyLinkNav(java.lang.String version) {
        return new DependencyLinkNav();
    }
}
