package com.lanvebex.lifecycle.asyncOperation.interfaces;

import com.matrixone.apps.domain.util.FrameworkException;

/**
 * Key/value store for progress. Metadata for a key is read and written separately through
 * writeMeta and readMeta.
 */
public interface IProgressDb {

  /**
   * Write value for key in the Database.
   *
   * @param key
   * @param value
   * @throws FrameworkException
   */
  public void write(String key, String value) throws FrameworkException;

  /**
   * Read Value associated to the key in the Database
   *
   * @param key
   * @return Value
   * @throws FrameworkException
   */
  public String read(String key) throws FrameworkException;

  /**
   * Delete the Key / Value in the Database
   *
   * @param key
   * @return true if deleted. The expected behavior is to return true if not found.
   * @throws FrameworkException
   */
  public boolean delete(String key) throws FrameworkException;

  /**
   * Write meta data associated to a Key
   * @param key
   * @param value
   * @throws FrameworkException
   */
  public void writeMeta(String key, String value) throws FrameworkException;

  /**
   * Read meta data associated to a Key
   * @param key
   * @return meta data
   * @throws FrameworkException
   */
  public String readMeta(String key) throws FrameworkException;
}
