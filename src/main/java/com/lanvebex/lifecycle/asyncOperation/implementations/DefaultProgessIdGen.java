/*
 * Builds progress identifiers by adding a fixed prefix to a random UUID string.
 */
package com.lanvebex.lifecycle.asyncOperation.implementations;

import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgessIdGen;

import java.util.UUID;

public class DefaultProgessIdGen implements IProgessIdGen {
  @Override
  public String generate() {
    return "LCM_PRG_" + UUID.randomUUID().toString();
  }
}
