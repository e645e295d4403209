// Stand-in for the platform's com.lanvebex.registry.client.PlatformDTO: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

public class PlatformDTO {
    public java.util.List<com.lanvebex.registry.client.ServiceDTO> getServices() { throw new UnsupportedOperationException("stand-in: PlatformDTO.getServices"); }
}
