/*
 * Chooses the completion implementation for a duplicate run. When the NLV_CALL_POSTPROCESS
 * environment variable is set, with any value, it returns a NullCompletion; otherwise it returns
 * an NLVCompletion bound to the stored context. The check is repeated on every create call.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletionFactory;

import matrix.db.Context;

/**
 * Default implementation of ICompletionFactory
 */
public class DefaultCompletionFactory implements ICompletionFactory {

   private Context context;

   /**
    * Ctor
    * 
    * @param context current context
    */
   public DefaultCompletionFactory(Context context) {
      this.context = context;
   }

   @Override
   public ICompletion create() {
      if( null != System.getenv("NLV_CALL_POSTPROCESS")){
         return new NullCompletion();
      }else{
         return new NLVCompletion(context);
      }
   }

}
