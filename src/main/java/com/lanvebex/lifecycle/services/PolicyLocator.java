/*
 * Finds policy names through MQL: fromType asks for the policies a type allows and returns the
 * first, and fromID prints the policy of one business object. Both return null when the MQL
 * command fails, so callers can tell failure apart from an empty answer.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class PolicyLocator implements IPolicyLocator
{
  private Context context;

  public PolicyLocator(Context context)
  {
    this.context = context;
  }

  @Override
  public String fromType(String type)
  {
    try
    {
      // The type name is wrapped in single quotes so a name with spaces stays one token; the
      // output is split on commas below.
      final String cmd = "print type '" + type + "' select Policy dump;";
      final String result = MQLCommand.exec(context, cmd);
      final String[] pols = result.split(",");
      // split drops trailing empty strings, so the length is zero only for output made of commas
      // alone; empty output gives one empty string, which is returned as is.
      if (pols.length <= 0)
        return "";
      return pols[0];
    }
    catch (MatrixException e)
    {
      return null;
    }

  }

  @Override
  public String fromID(EnoviaID id)
  {
    try
    {
      // Returns the raw MQL output, with the ID inserted through its string form.
      return MQLCommand.exec(context, "print bus " + id + " select policy dump;");
    }
    catch (MatrixException e)
    {
      return null;
    }
  }

}
