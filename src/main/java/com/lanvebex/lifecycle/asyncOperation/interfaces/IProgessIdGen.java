package com.lanvebex.lifecycle.asyncOperation.interfaces;

/**
 * Callers rely on uniqueness; the default puts a random UUID after a fixed prefix.
 */
public interface IProgessIdGen {
  /**
   * Return a String (hopefully an uniq one.)
   * @return the generated id
   */
  public String generate();
}
