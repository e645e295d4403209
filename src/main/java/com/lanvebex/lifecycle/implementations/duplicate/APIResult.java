/*
 * Adapts an internal IOperationResult to the public IDuplicateResult API by forwarding results,
 * state and errors to the wrapped object, so a success and a thrown exception reach the caller
 * through the same interface.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.API.IDuplicateResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IOperationResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IResultItem;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.OperationState;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ResultErrorItem;

import java.util.List;

public class APIResult implements IDuplicateResult {
   private IOperationResult _res;

   public APIResult(IOperationResult res){
      _res = res;
   }

   /**
    * Turns a failure into a result object through ExceptionOperationResult, so API callers read
    * errors instead of catching them.
    */
   public APIResult(Exception ex){
      _res = new ExceptionOperationResult( ex );
   }
   @Override
   public List<IResultItem> getResult() {
      return _res.getResult();
   }

   @Override
   public OperationState getState() {
      return _res.getState();
   }

   @Override
   public List<ResultErrorItem> getErrors() {
      return _res.getErrors();
   }
   
}
