/*
 * Exposes duplication as static entry points. Each one builds a JSON request with
 * CreateDupPayload, runs it through DuplicateService inside a transaction on the caller's context
 * and wraps the outcome in an APIResult. Results are filtered by the strategy from
 * createStrategyContainer, which keeps every basic clone result. No exception leaves either entry
 * point: failures come back as an APIResult built from the exception.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.API.DuplicateOptions;
import com.lanvebex.lifecycle.API.IDuplicateResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.populateOperationResultStrategy;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.lifecycle.utils.Transaction;

import java.util.Collection;

import matrix.db.Context;

public class DuplicateAPI{

   @Deprecated
   public static IDuplicateResult duplicate(Context ctx, Collection<String> physicalIds, String prefix) {
      try {
         // Ensures we are connected before trying to do anything with the context
         if( !ctx.isConnected()){
            // Only this entry point connects the context itself; duplicateWithOptions does not.
            ctx.connect();
         }
         
         try (Transaction trx = new Transaction(ctx, true)) {
            try {
               DuplicateService svc = new DuplicateService("API");
               return new APIResult( 
                  svc.executeDuplicate( new DefaultContext(ctx) 
                                       , CreateDupPayload.createPayload(physicalIds, prefix, new BOServices(ctx), null)
                                       , createStrategyContainer() ) ); 
            } catch(Exception ex){
               // The transaction is aborted on any failure inside the duplicate, before the
               // exception is turned into a result.
               trx.Abort();
               return new APIResult(ex);
            }
         }
      }catch(Exception ex){
         // Catches failures outside the inner block, such as connecting the context or opening or
         // closing the transaction.
         return new APIResult(ex);
      }
   }

   public static IDuplicateResult duplicateWithOptions(Context ctx, Collection<String> physicalIds, DuplicateOptions options) {
      try {
         try (Transaction trx = new Transaction(ctx, true)) {
            try {
               DuplicateService svc = new DuplicateService("API");
               return new APIResult( 
                  svc.executeDuplicate( new DefaultContext(ctx) 
                                       , CreateDupPayload.createPayload(physicalIds, new BOServices(ctx), options)
                                       , createStrategyContainer() ) ); 
            } catch(Exception ex){
               trx.Abort();
               return new APIResult(ex);
            }
         }
      }catch(Exception ex){
         return new APIResult(ex);
      }
   }


   /**
    * Registers APIPopulateOperationResultStrategy under the populateOperationResultStrategy key,
    * so the service keeps every basic clone result.
    */
   public static SvcContainer createStrategyContainer() {
      SvcContainer container = new SvcContainer();
      container.registerInstance(populateOperationResultStrategy.class, new APIPopulateOperationResultStrategy() );
      return container;
   }
}
