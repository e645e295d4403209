package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import java.util.Collection;
import java.util.List;

//! Performs a clone request as well as all its derivative clone request
public interface ICloneIRPC {

    void setKeepConfig(boolean keepConfig) throws Exception;

    //! Do a clone on the line, simply
    List<ICloneResult> Clone(Collection<ICloneBO> lines) throws Exception;

    //! Do a clone on the lines, and all lines clones, also known as derivative
    List<ICloneResult> Clone(Collection<ICloneBO> root, Collection<ICloneRel> derivativeLine) throws Exception;
}
