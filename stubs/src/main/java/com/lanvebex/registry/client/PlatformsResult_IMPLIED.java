// Stand-in for the platform's com.lanvebex.registry.client.PlatformsResult_IMPLIED: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

/** The platforms a registry query found. */
public class PlatformsResult_IMPLIED {
    private final java.util.List<PlatformDTO> platforms;

    PlatformsResult_IMPLIED(java.util.List<PlatformDTO> platforms) { this.platforms = platforms; }

    public java.util.List getPlatforms() { return platforms; }
}
