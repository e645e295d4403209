package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Commits on close by default, or aborts when built with abortOnClose. Only a transaction this
 * object started is committed or aborted.
 */
public class Transaction implements AutoCloseable
{
    private boolean isStarted = false;
    private IContext context;
    protected boolean commitOnClose = true;

    /**
     * Transaction with parameter forcing abort on close.
     *
     * @param context
     * @param joinActive
     * @param abortOnClose
     * @throws MatrixException
     */
    public Transaction(IContext context, boolean joinActive, boolean abortOnClose) throws MatrixException
    {
        // With joinActive true and a transaction already active, nothing is started, and close
        // does nothing.
        this(context, joinActive);

        this.commitOnClose = !abortOnClose;
        this.context = context;
    }

    /**
     * Transaction can handle an Context object without IContext interface
     *
     * @param mq
     * @throws MatrixException
     */
    public Transaction(Context mq) throws MatrixException
    {
        // Always starts a transaction; there is no joining here.
        this.context = new DefaultContext(mq);
        this.Start();
    }

    /**
     * New transaction object.
     *
     * @param context
     *            to be used.
     * @param joinActive
     *            if true, no transaction is started when the context is already in a transaction.
     * @throws MatrixException
     */
    public Transaction(IContext context, boolean joinActive) throws MatrixException
    {
        this.context = context;

        if (!joinActive || !this.context.isTransactionActive())
        {
            this.Start();
        }
    }

    /**
     * Transaction can handle an Context object without IContext interface
     *
     * @param mq
     * @param joinActive
     * @throws MatrixException
     */
    public Transaction(Context mq, boolean joinActive) throws MatrixException
    {
        this(new DefaultContext(mq), joinActive);
    }

    /**
     * Transaction with parameter forcing abort on close.
     *
     * @param mq
     * @param joinActive
     * @param abortOnClose
     * @throws MatrixException
     */
    public Transaction(Context mq, boolean joinActive, boolean abortOnClose) throws MatrixException
    {
        this(mq, joinActive);

        // Set after the delegate constructor may already have started the transaction; it changes
        // only what close does.
        this.commitOnClose = !abortOnClose;
    }

    /**
     * Starting a transaction on the Context. Does nothing if this transaction is already started.
     *
     * @throws MatrixException
     */
    public void Start() throws MatrixException
    {
        if (this.isStarted)
            return;
        // Passes true, whereas ReadOnlyTransaction passes false.
        this.context.start(true);

        this.isStarted = true;
    }

    /**
     * Commit the transaction. Returns true without committing if this transaction was not started.
     *
     * @return boolean
     * @throws MatrixException
     */
    public boolean Commit() throws MatrixException
    {
        if (!this.isStarted)
            return true;

        // If commit throws, isStarted stays true, so a later Abort or close still acts on it.
        boolean ret = this.context.commit();

        // Cleared so that close after an explicit Commit does not commit again.
        this.isStarted = false;
        return ret;
    }

    /**
     * Abort the transaction on top of Context object transaction stack.
     *
     * @throws MatrixException
     */
    public void Abort() throws MatrixException
    {

        if (!this.isStarted)
            return;

        // Acts on the transaction on top of the context's stack, which must be the one this object
        // started.
        this.context.abort();
        this.isStarted = false;
    }

    public IContext getIContext()
    {
        return context;
    }

    /**
     * @return Context object.
     */
    public Context getContext()
    {
        return context.get();
    }

    @Override
    public void close() throws Exception
    {
        // After an explicit Commit or Abort this does nothing more.
        if (commitOnClose)
            this.Commit();
        else
        {
            this.Abort();
        }
    }
}
