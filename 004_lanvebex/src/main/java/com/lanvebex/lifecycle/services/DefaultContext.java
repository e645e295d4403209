/*
 * Adapts one Context to IContext by forwarding every call to it unchanged. get returns the same
 * instance that was passed in.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DefaultContext implements  IContext
{
  private Context _context;

  public DefaultContext(Context context) {
    _context = context;
  }

  @Override
  public Context get()
  {
    return _context;
  }

  @Override
  public boolean isConnected() {
    return _context.isConnected();
  }

  @Override
  public void connect() throws MatrixException {
    _context.connect();
  }

  @Override
  public String getUser() {
    return _context.getUser();
  }

  @Override
  public String getRole() {
    return _context.getRole();
  }
}
