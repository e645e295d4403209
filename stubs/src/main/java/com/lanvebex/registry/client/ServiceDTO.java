// Stand-in for the platform's com.lanvebex.registry.client.ServiceDTO: a small working replacement, not the platform's code.
package com.lanvebex.registry.client;

/** A service of a platform: its name and URL. */
public class ServiceDTO {
    private final String name, url;

    ServiceDTO(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public java.lang.String getUrl() { return url; }

    @Override
    public String toString() { return name + "=" + url; }
}
