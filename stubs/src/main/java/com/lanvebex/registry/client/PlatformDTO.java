// Stand-in for the platform's com.lanvebex.registry.client.PlatformDTO: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

/** A platform (tenant) of the registry and its services. */
public class PlatformDTO {
    private final String id;
    private final java.util.List<ServiceDTO> services;

    PlatformDTO(String id, java.util.List<ServiceDTO> services) {
        this.id = id;
        this.services = services;
    }

    public java.util.List<com.lanvebex.registry.client.ServiceDTO> getServices() { return services; }

    @Override
    public String toString() { return id + " " + services; }
}
