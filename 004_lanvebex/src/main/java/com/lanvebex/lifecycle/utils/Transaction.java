package com.lanvebex.lifecycle.utils;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The Class Transaction.
 */
public class Transaction implements AutoCloseable {

    private boolean _isStarted = false;
    private Context _context;

    /** The commit on close. */
    protected boolean _commitOnClose = true;

    /**
     * Instantiates a new transaction.
     *
     * @param context the context
     * @throws MatrixException the matrix exception
     */
    public Transaction(Context context) throws MatrixException
    {
        _context = context;
        Start();
    }

    /**
     * Instantiates a new transaction.
     *
     * @param context the context
     * @param joinExisting the join existing
     * @throws MatrixException the matrix exception
     */
    public Transaction(Context context, boolean joinExisting) throws MatrixException
    {
        _context = context;

        if(!joinExisting || !context.isTransactionActive()) {
            Start();
        }
    }

    /**
     * Instantiates a new transaction.
     *
     * @param context the context
     * @param joinExisting the join existing
     * @param abortOnClose the abort on close
     * @throws MatrixException the matrix exception
     */
    public Transaction(Context context, boolean joinExisting, boolean abortOnClose) throws MatrixException
    {
        this(context, joinExisting);
        _commitOnClose = !abortOnClose;
    }

    /**
     * Start.
     *
     * @throws MatrixException the matrix exception
     */
    public void Start() throws MatrixException
    {
        if (_isStarted)
            return;

        _context.start(true);
        _isStarted = true;
    }

    /**
     * Commit.
     *
     * @return true, if successful
     * @throws MatrixException the matrix exception
     */
    public boolean Commit() throws MatrixException
    {
        if (!_isStarted)
            return true;

        boolean res = _context.commitWithCheck();
        _isStarted = false;

        return res;
    }

    /**
     * Abort.
     *
     * @throws MatrixException the matrix exception
     */
    public void Abort() throws MatrixException
    {
        if (!_isStarted)
            return;

        _context.abort();
        _isStarted = false;
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    public Context getContext() {
        return _context;
    }

    /* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws Exception {
        if(_commitOnClose) {
            Commit();
        } else {
            Abort();
        }
    }
}
