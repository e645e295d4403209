/*
 * One error from an operation: a message and, when known, the id it concerns; a null id is stored
 * as Optional.empty().
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.utils.EnoviaID;

import java.util.Optional;

public class ResultErrorItem {
    public ResultErrorItem(String msg, EnoviaID id) {
        errorMessage = msg;
        errorItem = Optional.ofNullable(id);
    }
    public String errorMessage;
    public Optional<EnoviaID> errorItem;
}
