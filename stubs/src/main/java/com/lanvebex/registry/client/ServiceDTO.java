// Stand-in for the platform's com.lanvebex.registry.client.ServiceDTO: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

public class ServiceDTO {
    public java.lang.String getUrl() { throw new UnsupportedOperationException("stand-in: ServiceDTO.getUrl"); }
}
