// Stand-in for the platform's com.lanvebex.registry.client.RegistryClient: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

/**
 * The service registry: where the services of a platform (tenant) are. A service's URL comes from the
 * system property {@code enovia.standin.service.<service>.url} (pointing at this machine, e.g.
 * http://localhost:8080/eventpublishing); a service without that property is not registered.
 */
public class RegistryClient {
    public static final String URL_PROPERTY = "enovia.standin.service.%s.url";

    private static final RegistryClient INSTANCE = new RegistryClient();

    public static com.lanvebex.registry.client.RegistryClient getInstance() { return INSTANCE; }

    /** The platform {@code platform} with its service {@code service}: one platform with that service, or no platform when it is not registered. */
    public com.lanvebex.registry.client.PlatformsResult_IMPLIED getServicesByPlatformNoAuth(java.lang.String platform, java.lang.String service) {
        String url = System.getProperty(String.format(URL_PROPERTY, service), "");
        java.util.List<PlatformDTO> platforms = new java.util.ArrayList<>();
        if (!url.isEmpty()) platforms.add(new PlatformDTO(platform, java.util.List.of(new ServiceDTO(service, url))));
        return new PlatformsResult_IMPLIED(platforms);
    }
}
