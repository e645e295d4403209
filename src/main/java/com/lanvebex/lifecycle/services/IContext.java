/*
 * Wraps a database Context with connection and transaction control: connect, start with or without
 * a transaction, commit, abort, shut down and clone.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IContext{
    boolean isConnected();
    void connect() throws MatrixException;
    void start(boolean isTransaction) throws MatrixException;
    boolean isTransactionActive() throws MatrixException;
    String getUser();
    String getRole();
    Context get();
    boolean commit() throws MatrixException;
    void abort() throws MatrixException;
    void shutdown() throws MatrixException;
    IContext clone();
}
