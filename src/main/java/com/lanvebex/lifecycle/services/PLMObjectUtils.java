/*
 * Holds the session Context passed to the constructor together with a Logger created alongside it,
 * and offers no operations on them.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Logger;

import matrix.db.Context;

public class PLMObjectUtils
{
  private Context _context;
  Logger _log;

  public PLMObjectUtils(Context context)
  {
    _context = context;
    _log = new Logger();

  }
}
