/*
 * Stores the session Context given at construction and offers no operations on it.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;

public class PLMIDConverter
{
  private Context _context;

  public PLMIDConverter(Context context)
  {
    _context = context;
  }
}
