package com.lanvebex.lifecycle.asyncOperation.interfaces;

import com.lanvebex.lifecycle.asyncOperation.ProgressData;
import com.matrixone.apps.domain.util.FrameworkException;

/**
 * Reports progress for one running task. Both setResult and setError mark the task finished, so
 * one of them should be the last call.
 */
public interface IProgress {

  /**
   * Update the current status.
   * @param data the new status message.
   */
  public void update (ProgressData data) throws FrameworkException ;

  /**
   * Update the Message part of the status.
   * @param message
   * @throws FrameworkException
   */
  public void updateMessage (String message) throws FrameworkException ;

  /**
   * Update the current position (current out of total) of the task being executed.
   * @param current
   * @param total
   * @throws FrameworkException
   */
  public void updateProgress (int current, int total) throws FrameworkException ;

  /**
   * Update the total object Field
   * @param totalObjects
   * @throws FrameworkException
   */
  public void updateTotalObjects (int totalObjects) throws FrameworkException;
  /**
   * Set the result of the task. this will mark the task has finished.
   * @param result
   * @throws FrameworkException
   */
  public void setResult (String result) throws FrameworkException ;

  /**
   * Set the error encurred during the task execution. this will make the task finished.
   * @param error
   * @throws FrameworkException
   */
  public void setError (String error) throws FrameworkException ;

  /**
   * return the current status data.
   * @return
   * @throws FrameworkException
   */
  public ProgressData getCurrent() throws FrameworkException;

}
