/*
 * Declares a class with no members, so it carries no state or behaviour.
 */
package com.lanvebex.rest.service.response;

public class ProviderCapabilitesSerializer {
}
