/*
 * Builds the basic duplicate operation from the context and logger captured at construction. Each
 * createNLVBasic call returns a new NLVBasicDuplicate wired with a fresh BOServices on that same
 * context and a fresh IRPCNameGenerator, so no service instances are shared between calls.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IDuplicateAPIFactory;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.utils.ILogger;

import matrix.db.Context;

public class DefaultDuplicateAPIFactory implements IDuplicateAPIFactory {
   private Context _context;
   private ILogger _logger;

   public DefaultDuplicateAPIFactory(Context ctx, ILogger logger){
      _context= ctx;
      _logger = logger;
   }


   @Override
   public IBasicDuplicate createNLVBasic() {
      return new NLVBasicDuplicate(_context
                                 , _logger
                                 , new BOServices( _context )
                                 , new IRPCNameGenerator() );
   }
   
}
