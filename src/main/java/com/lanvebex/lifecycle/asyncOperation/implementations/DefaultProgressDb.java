/*
 * Stores key/value strings as MQL data objects, running MqlUtil commands with the context given at
 * construction. write checks whether a data object with the key is listed and then modifies it or
 * adds it. Metadata lives in a sibling object named key plus "-meta", and delete removes both
 * objects.
 */
package com.lanvebex.lifecycle.asyncOperation.implementations;

import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressDb;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class DefaultProgressDb implements IProgressDb {

  private Context context;
  ILogger logger = new Logger();

  /**
   * Constructor
   * @param context the user context
   */
  public DefaultProgressDb(Context context) {
    this.context = context;
  }

  @Override
  public void write(String key, String value) throws FrameworkException {
    List<String> args = new ArrayList<String>();
    String command = "";
    // Chooses mod when the object already exists and add otherwise, so the same call both creates
    // and updates a key.
    if (this.exists(key)) {
        command = "mod dataobject $1 value \"$2\"";
    } else {
        command = "add dataobject $1 value \"$2\"";
    }
    args.add(key);
    args.add(value);
    MqlUtil.mqlCommand(context, command, args);
  }

  @Override
  public String read(String key) throws FrameworkException {
    List<String> args = new ArrayList<String>();
    // The dump keyword makes MQL return only the selected value, without a field label.
    String command = "print dataobject $1 select $2 $3";
    args.add(key);
    args.add("value");
    args.add("dump");
    return MqlUtil.mqlCommand(context, command, args);
  }

  @Override
  public boolean delete(String key) {
    try {
      if (this.exists(key)) {
        List<String> args = new ArrayList<String>();
        String command = "delete dataobject $1";
        args.add(key);
        MqlUtil.mqlCommand(context, command, args);
      }
      if (this.exists(key + "-meta")) {
        List<String> args = new ArrayList<String>();
        String command = "delete dataobject $1";
        args.add(key + "-meta");
        MqlUtil.mqlCommand(context, command, args);
      }
      return true;
    } catch (FrameworkException e) {
      logger.catching(e);
      return false;
    }
  }

  private boolean exists(String key) throws FrameworkException {
    List<String> args = new ArrayList<String>();
    String command = "list dataobject $1";
    args.add(key);
    // Any non-empty output from the listing counts as present.
    return MqlUtil.mqlCommand(context, command, args).length() > 0;
  }

  @Override
  public void writeMeta(String key, String value) throws FrameworkException {
    this.write(key + "-meta", value);
  }

  @Override
  public String readMeta(String key) throws FrameworkException {
    // Returns an empty string when no meta object exists, without attempting the read.
    if (!this.exists(key + "-meta"))
      return "";
    return read(key + "-meta");
  }

}
