/*
 * Maps clone requests onto I3DXDuplicationEngine and wraps what it returns as ICloneResult
 * objects. Each Clone overload first passes the business-object inputs through
 * CloneBODistinctFilter. It then unwraps every input to the engine's own input type via getObject
 * and runs the engine with the stored context, timed by a PCSLogger. Finally it pairs each engine
 * output with its originating input by ID. The overload that takes relationships calls
 * executeCopy, and the other calls executeClone.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.i3dx.command.I3DXDuplicationEngine;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneIRPC;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRel;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IRPCClone implements ICloneIRPC {

    /**
     * The context given here is passed unchanged to every engine call.
     */
    public IRPCClone(Context context){
        _context = context;
    }

    private Context _context;
 private Logger _logger = new Logger();

 @Override
 public List<ICloneResult> Clone(Collection<ICloneBO> boList, Collection<ICloneRel> relList) throws MatrixException {
  Collection<ICloneBO> distinctBOcollection = CloneBODistinctFilter.filter(boList);
  Collection<I3DXCloneReviseBoInput> bos = CreateBOList(distinctBOcollection);
  Collection<I3DXCloneReviseRelInput> rels = CreateRelList(relList);
  _logger.Log("I3DXDuplicationEngine.executeCopy - input count:%d", boList.size());
  _logger.Log("I3DXDuplicationEngine.executeCopy - distinct count:%d", distinctBOcollection.size());
  PCSLogger pcsLogger = new PCSLogger("Duplicate - clone");
  // Stop is reached only if the engine call returns normally.
  List<I3DXCloneReviseOutput> outList = I3DXDuplicationEngine.executeCopy(_context, bos, rels);
  pcsLogger.Stop();
  _logger.Log("CreateResult - count:%d", outList.size());
  // Results are matched against the unfiltered boList. When two inputs share an ID, the one met
  // later in iteration takes the map slot.
  return CreateResult(boList, outList);
 }

 @Override
    public List<ICloneResult> Clone(Collection<ICloneBO> boList) throws MatrixException {
     Collection<ICloneBO> distinctBOcollection =  CloneBODistinctFilter.filter(boList);
     Collection<I3DXCloneReviseBoInput> bos = CreateBOList(distinctBOcollection);
     _logger.Log("I3DXDuplicationEngine.executeClone - input count:%d", boList.size());
  _logger.Log("I3DXDuplicationEngine.executeClone - distinct count:%d", distinctBOcollection.size());
     PCSLogger pcsLogger = new PCSLogger("Duplicate - clone");
     List<I3DXCloneReviseOutput> outList = I3DXDuplicationEngine.executeClone(_context, bos);
     pcsLogger.Stop();
     _logger.Log("CreateResult - count:%d", outList.size());
     // Here the filtered collection is used for matching, unlike the overload above.
     return CreateResult(distinctBOcollection, outList);
    }

    /**
     * Indexes the inputs by getID, then walks the engine outputs in order. It emits a BO result or
     * a Rel result for each output of those two kinds and skips any other kind. An output whose
     * source PID matches no input ID gets a null source BO.
     */
    private List<ICloneResult> CreateResult(Collection<ICloneBO> originInput, List<I3DXCloneReviseOutput> outputCollection) {
     Map<String, ICloneBO> originInputMap = new HashMap<String,ICloneBO>();
     for(ICloneBO originInputElement : originInput){
  originInputMap.put(originInputElement.getID(), originInputElement);
     }
     List<ICloneResult> list = new ArrayList<ICloneResult>();
        for(Object outElement : outputCollection) {
     I3DXCloneReviseOutput bo = (I3DXCloneReviseOutput)outElement;
            if(bo.getKind() == I3DXCloneReviseOutput.Kind.BUSINESS_OBJECT){
             String sourcePid = bo.getSourcePid();
             ICloneBO sourceBO = originInputMap.get(sourcePid);
             list.add(new IRPCCloneResultBO(sourcePid, bo.getTargetPid(), sourceBO));
            }
            else if(bo.getKind() == I3DXCloneReviseOutput.Kind.RELATIONSHIP){
             String sourcePid = bo.getSourcePid();
             ICloneBO sourceBO = originInputMap.get(sourcePid);
             // Relationship outputs are looked up in the same business-object map, so sourceBO is
             // null unless some business-object input has that ID.
             list.add(new IRPCCloneResultRel(sourcePid, bo.getTargetPid(), sourceBO));
            }
        }

        return list;
    }

    private Collection<I3DXCloneReviseRelInput> CreateRelList(Collection<ICloneRel> relList) {
     Collection<I3DXCloneReviseRelInput> rels = new ArrayList<I3DXCloneReviseRelInput>();
     for(ICloneRel rel: relList){
      // Each getObject result must actually be an I3DXCloneReviseRelInput, or the cast throws
      // ClassCastException.
      rels.add((I3DXCloneReviseRelInput)rel.getObject());
     }
     return rels;
    }

    private Collection<I3DXCloneReviseBoInput> CreateBOList(Collection<ICloneBO> boList) {
     Collection<I3DXCloneReviseBoInput> bos = new ArrayList<I3DXCloneReviseBoInput>();
     for(ICloneBO bo: boList){
      bos.add((I3DXCloneReviseBoInput)bo.getObject());
     }
     return bos;
    }

}
