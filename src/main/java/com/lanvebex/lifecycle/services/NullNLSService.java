/*
 * Implements INLSService by returning each key unchanged, with no lookup.
 */
package com.lanvebex.lifecycle.services;

public class NullNLSService implements INLSService
{
  @Override
  public String get(String key) {
    return key;
  }
}
