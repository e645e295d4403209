/*
 * Checked MatrixException subtype that only carries a message and is visible only within its
 * package.
 */
package com.lanvebex.lifecycle.implementations;

import matrix.util.MatrixException;

class InvokeBLException extends MatrixException {

    public InvokeBLException(String message) {
        super(message);
    }

}
