/*
 * Converts a CompletionException into an operation result by handing its error JSON, together with
 * the NLS service, to the OperationResult base.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CompletionException;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.services.INLSService;

public class CompletionExceptionResult extends OperationResult implements IOperationResult {
    public CompletionExceptionResult( INLSService nlsSvc, CompletionException e ) {
       super( nlsSvc, e.getErrorJson() );
    }
 }
