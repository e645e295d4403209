/*
 * Opens a transaction on the Context with start(false) only when none is active. On close it
 * commits only a transaction it opened itself, leaving any surrounding transaction untouched.
 */
package com.lanvebex.lifecycle.utils;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ReadOnlyTransaction implements AutoCloseable
{
    private Context _context;
    private boolean isStarted = false;

    public ReadOnlyTransaction(Context context) throws MatrixException
    {
        this._context = context;
        if (!_context.isTransactionActive())
        {
            Start();
        }
    }

    private void Start() throws MatrixException
    {
        this._context.start(false);
        isStarted = true;
    }

    @Override
    public void close() throws Exception
    {
        if (isStarted)
            this._context.commit();
    }
}
