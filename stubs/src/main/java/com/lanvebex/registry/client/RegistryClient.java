// Stand-in for the platform's com.lanvebex.registry.client.RegistryClient: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

public class RegistryClient {
    public static com.lanvebex.registry.client.RegistryClient getInstance() { throw new UnsupportedOperationException("stand-in: RegistryClient.getInstance"); }
    public com.lanvebex.registry.client.PlatformsResult_IMPLIED getServicesByPlatformNoAuth(java.lang.String a0, java.lang.String a1) { throw new UnsupportedOperationException("stand-in: RegistryClient.getServicesByPlatformNoAuth"); }
}
