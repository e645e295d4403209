// Stand-in for the platform's com.lanvebex.registry.client.PlatformsResult_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

public class PlatformsResult_IMPLIED {
    public java.util.List getPlatforms() { throw new UnsupportedOperationException("stand-in: PlatformsResult_IMPLIED.getPlatforms"); }
}
