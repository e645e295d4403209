// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCServices: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

/** Light-weight change log: the stand-in keeps no change history service; events are logged. */
public class LWCServices {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LWCServices.class);

    public static void beginUserfact(matrix.db.Context context, java.lang.String name, java.lang.String detail) {
        LOG.debug("LWC begin userfact {} {}", name, detail);
    }

    public static void endUserfact(matrix.db.Context context) {
        LOG.debug("LWC end userfact");
    }

    public static void logEvents(matrix.db.Context context, java.util.List events) {
        LOG.info("LWC events {}", events);
    }
}
