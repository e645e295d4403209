/*
 * Exposes a matrix Context together with its connection status, a connect step, and user and role
 * strings.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IContext {
    boolean isConnected();
    void connect() throws MatrixException;
    String getUser();
    String getRole();

    Context get();
}
