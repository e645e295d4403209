/*
 * Implements the basic duplicate entry point by pulling its collaborators out of a `SvcContainer`
 * once, at construction. It takes a logger, an `ICloneIRPC` clone service (which `NLVClone`
 * implements) and an `ICloneBOFactory`.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBOFactory;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneIRPC;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.SvcContainer;

import java.util.List;

public class i3dxBasicDuplicate implements IBasicDuplicate {

    /**
     * All three are assigned only in the constructor and never replaced afterwards.
     */
    private ILogger _logger;
    private ICloneIRPC _cloneIRPC;
    private ICloneBOFactory _cloneBOFactory;

    public i3dxBasicDuplicate(SvcContainer container) {
        _logger = container.resolve(ILogger.class);
        _cloneIRPC = container.resolve(ICloneIRPC.class);
        _cloneBOFactory = container.resolve(ICloneBOFactory.class);
    }

    @Override
    public List<ICloneResult> clone(List<IObject> objs, String title) throws Exception {
        return null;
    }
}
