/*
 * Tracks one task's progress in memory and saves it under a single key through an IProgressDb.
 * Each update method changes the held ProgressData and then rewrites the whole record with
 * write(). setResult and setError instead store a small JSON object under the same key, replacing
 * the progress record without changing curData, so getCurrent still returns the last progress
 * values.
 */
package com.lanvebex.lifecycle.asyncOperation.implementations;

import com.lanvebex.lifecycle.asyncOperation.ProgressData;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressDb;
import com.matrixone.apps.domain.util.FrameworkException;

public class DefaultProgress implements IProgress {
  private IProgressDb progressDb;
  private String dbKey;
  /**
   * Starts empty so that updateMessage, updateProgress and updateTotalObjects can be called before
   * any update(); update() replaces it with the caller's own object.
   */
  ProgressData curData = new ProgressData();

  public DefaultProgress(IProgressDb progressDb, String dbKey) {
    this.progressDb = progressDb;
    this.dbKey = dbKey;
  }

  @Override
  public void update(ProgressData curData) throws FrameworkException {
    this.curData = curData;
    this.write();
  }

  @Override
  public void setResult(String result) throws FrameworkException {
    String json = String.format("{\r\n"
      + "\"result\":\"%s\"\r\n"
    + "}", escape(result));
    progressDb.write(dbKey, json);
  }

  @Override
  public void setError(String error) throws FrameworkException {
    String json = String.format("{\r\n"
      + "\"error\":\"%s\"\r\n"
    + "}", escape(error));
    progressDb.write (dbKey, json);
  }

  private void write() throws FrameworkException {
    progressDb.write (dbKey, this.curData.toString());
  }

  /**
   * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
   * doubled again; CR, LF and tab are removed rather than escaped. Example: a"b becomes a\"b. A
   * null text throws NullPointerException.
   */
  String escape(String text) {
    return text.replace("\\", "\\\\")
               .replace("\"", "\\\"")
               .replace("\r", "")
               .replace("\n", "")
               .replace("\t", "");
  }

  @Override
  public void updateMessage(String message) throws FrameworkException {
    curData.message = message;
    this.write();
  }

  @Override
  public void updateProgress(int current, int total) throws FrameworkException {
    curData.current = current;
    curData.total = total;
    this.write();
  }
  @Override
  public void updateTotalObjects(int totalObjects) throws FrameworkException {
    curData.totalObjects = totalObjects;
    this.write();
  }

  @Override
  public ProgressData getCurrent() throws FrameworkException {
    return this.curData;
  }
}
