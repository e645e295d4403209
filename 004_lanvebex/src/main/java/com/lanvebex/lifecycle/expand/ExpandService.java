/*
 * Builds a federated expand result from a request payload. The command string is parsed into an
 * operation type, and an Expander is created over this service's container. The Expander receives
 * the first id, options derived from the payload and the requested selectables, and its structure
 * objects are wrapped in an ExpandFederatedResult. The container is either a clone of the shared
 * Container with the database context registered as IContext, or one injected by a test. An
 * ExpandException becomes an error result, and the logger is stopped whether the call returns or
 * throws.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.lifecycle.appContainer.Container;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.OperationTypeFromString;
import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedErrorResult;
import com.lanvebex.lifecycle.extensibility.expand.ExpandFederatedResult;
import com.lanvebex.lifecycle.extensibility.expand.Expander;
import com.lanvebex.lifecycle.extensibility.expand.ExpanderOptions;
import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.rest.service.lifecycle.payload.federatedExpand;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ExpandService {
  private SvcContainer container;

  public ExpandService(Context context) {
    container = Container.getInstance().clone();
    // Wraps the raw database context so that components resolving IContext from this container get
    // it.
    container.registerInstance(IContext.class, new DefaultContext(context));
  }

  /**
   * allows test through injecting service SvcContainer should contain at least IContext
   * implementation
   */
  public ExpandService(SvcContainer container) {
    // The injected container must already resolve IContext, because the Expander built in
    // expandFederated works only through this container.
    this.container = container;
  }

  public ExpandFederatedResult expandFederated(federatedExpand expandFederated)
      throws MatrixException, ExpandException {
    PCSLogger logger = new PCSLogger("ExpandFederated");
    try {
      // The command text decides which operation the Expander performs, so the same payload shape
      // serves several operations.
      OperationType command = OperationTypeFromString.parse(expandFederated.command);
      var expander = new Expander(container, command);
      expander.setPCSLogger(logger);

      List<IStructureObject> results = new ArrayList<>();
      // Only ids[0] is read, so ids must hold at least one entry or the array access throws before
      // any expansion starts.
      results = expander.expand(
          EnoviaID.parse(expandFederated.ids[0]),
          expandOptionsFromPayload(expandFederated),
          expandFederated.select_bo,
          expandFederated.select_rel);
      return new ExpandFederatedResult(results);
    } catch (ExpandException ex) {
      // Error detail is chosen in order of precedence: inner exception first, then message, then
      // the bare code. For example, an exception carrying both a message and an inner exception
      // reports only the inner exception.
      if (ex.innerException != null) {
        return new ExpandFederatedErrorResult(ex.errorCode, ex.innerException);
      } else if (ex.errorMessage != null) {
        return new ExpandFederatedErrorResult(ex.errorCode, ex.errorMessage);
      } else {
        return new ExpandFederatedErrorResult(ex.errorCode);
      }
    } finally {
      logger.Stop();
    }
  }

  private static ExpanderOptions expandOptionsFromPayload(federatedExpand fedExpand) {
    // A null or empty filter is passed on as "", so ExpanderOptions never receives null for the
    // filter.
    return new ExpanderOptions(
        fedExpand.authoring,
        StringUtil.isNullOrEmpty(fedExpand.filter) ? "" : fedExpand.filter);
  }
}
