/*
 * Duplicates business objects together with chosen relations through one batch addVersions call.
 * clone resolves the context from the service container, drops repeated IDs and builds one
 * add-version request per object. Each request holds duplicate and spin-off intents, the relations
 * and relation types to copy, the composee types to exclude and an optional new title. After the
 * batch runs, deletePLMConnectionsPatch removes duplicated attached presentations that no owner
 * relation covers, and getResult turns the remaining requests into clone results. setKeepConfig
 * and setExcludeComposeeTypes change state kept on the instance, so they must be called before
 * clone and stay in effect for later calls.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAttribute;
import com.lanvebex.enovia.versioning.util.ENOVersioningOptions;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IClone2;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.DefaultEnoviaDerivedTypeInfo;
import com.lanvebex.lifecycle.services.DefaultTypeToTitleAttribute;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.IEnoviaDerivedTypeInfo;
import com.lanvebex.lifecycle.services.ITypeToTitleAttribute;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.apps.domain.DomainObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import matrix.db.Context;

public class NLVClone implements IClone2 {
  private Logger logger = new Logger();
  protected SvcContainer svcContainer;

  /**
   * Shared across clone calls: setKeepConfig writes the configuration option here, and clone adds
   * its own fixed options before each batch.
   */
  protected ENOVersioningOptions cloneOpts = new ENOVersioningOptions();

  /**
   * Empty until setExcludeComposeeTypes replaces it, and the same set is attached to every
   * request.
   */
  private Set<String> excludeComposeeTypes = new HashSet<>();



  public NLVClone(SvcContainer svcContainer) {

    this.svcContainer = svcContainer;
  }

  @Override
  public List<ICloneResult> clone(Collection<ICloneBO> objects) throws Exception {
    // A missing context aborts the call before any request is built.
    IContext   _ctx = svcContainer.resolve(IContext.class);
    if(_ctx == null){
      logger.Log("NLVClone.clone() - Context is null");
      throw new Exception("Context is null");
    }
    matrix.db.Context     ctx = _ctx.get();
    // Resolved once per call and reused for each object's title lookup.
    ITypeToTitleAttribute tta = getTypeToTitleAttribute(ctx);

    // remove duplicates
    Map<String, ICloneBO>      doDistinct    = new HashMap<>();
    List<DuplicationObject>    duplications  = new ArrayList<>();
    for (ICloneBO object : objects) {
      // Keyed by getID, so the later of two entries with the same ID wins. getResult also uses
      // this map to find the input object for each source ID.
      doDistinct.put(object.getID(), object);
    }
    for(ICloneBO obj : doDistinct.values()){
      // Each ICloneBO must wrap a DuplicationObject, as NLVCloneBO does; otherwise this cast
      // throws ClassCastException.
      DuplicationObject duo = (DuplicationObject) obj.getObject();
      duplications.add(duo);
    }

    logger.Log("NLVClone.Clone - input BO count:%d",objects.size());
    logger.Log("NLVClone.Clone - distinct BO count:%d",doDistinct.size());

    PCSLogger relOfInterestLogger = new PCSLogger("Duplicate - clone");

    // Shared across all objects, so a relation listed under several objects is requested only
    // once, by the first object processed; HashMap iteration order decides which object that is.
    Set<String> inputObjectIds = new HashSet<>(); // relations already requested for duplication
    try {


      // cloning
      IVersioningServices versionServices = VersioningFactory.getVersioningServices();

      Map<String, IRequestAddVersion> versionRequests = new HashMap<>();
      // Physical IDs of objects reached through owner relations marked duplicate or reuse.
      // deletePLMConnectionsPatch keeps presentations whose source is in this set.
      Set<String> ownerIds = new HashSet<>();

      for (DuplicationObject object : duplications) {

        String pid = object.physicalid.toString();

        Map<String, ENOVersioningSemanticRelationType> intents = new HashMap<>();
        intents.put((String) null, ENOVersioningSemanticRelationType.DUPLICATE);
        intents.put(pid, ENOVersioningSemanticRelationType.SPINOFF);
        IRequestAddVersion request = versionServices.newRequestAddVersion(null, intents);

        // set relations to be duplicated
        Set<String> relToDup    = new HashSet<>();  // set of relations to duplicate
        Set<String> reltypesToDup   = new HashSet<>();  // set of rel type
        for (DuplicationRelation rel : object.relations) {
          // Owner relations are never added to the relations to copy; they only feed ownerIds, and
          // any other operation on them is ignored.
          if( rel.type.contains("VPLMrel/PLMConnection/V_Owner") ) {
            if( (rel.operation.equals("duplicate")) || (rel.operation.equals("reuse")) ) {
              String connectedObjectId = rel.physicalid.toString();
              ownerIds.add(connectedObjectId);
            }
          }
          else {
            // The type is recorded before the exclude check, so an excluded relation still adds
            // its type while its ID stays out of relToDup.
            reltypesToDup.add(rel.type);
            if ( rel.operation.equals("exclude") ) {
              continue;
            }
            String relIds = rel.physicalid.toString();
            if (!inputObjectIds.contains(relIds)) {
              relToDup.add(relIds);
              inputObjectIds.add(relIds);
            }
          }
        }
        // Skipped when the object has no non-owner relations, which leaves the request's relation
        // settings untouched.
        if (!reltypesToDup.isEmpty()) {
          request.setRelsToDuplicate(relToDup, reltypesToDup);
        }

        if (!excludeComposeeTypes.isEmpty()) {
          logger.Log("Composee types to exclude: %s", new String[] {String.join(", ", excludeComposeeTypes)});
          request.setComposeeToExclude(excludeComposeeTypes);
        }

        // set title attribute if one was given
        if (!StringUtil.isNullOrEmpty(object.title)) {
          // Without a title, the clone's title attribute is left to the versioning services.
          setCloneTitle(ctx, tta, object.title, object, request);
        }

        versionRequests.put(pid, request);

        logger.Log("NLVClone - cloning");
        logger.Log("PID:%s", new String[] { pid });
        logger.Log("Relations:%s", new String[] { String.join(", ",relToDup) });
        logger.Log("Reltypes:%s", new String[] { String.join(", ",reltypesToDup) });

        logger.Log("AddVersionRequest:%s", request);

      }

      // Set on every call, so these four options hold for each batch whatever earlier calls did,
      // while options set by setKeepConfig are kept.
      cloneOpts.setPrefix(null);
      cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_FILE_COPY, true);
      cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_INITIALIZATION_BL, true);
      cloneOpts.setFormatOptionValue(ENOVersioningOptions.ENOVersioningFormatOption.WITH_COPY_FROM, true);

      logger.Log("NLVClone - addVersions. pfx:%s opts:%s", new String[] {"",cloneOpts.toString()});

      logVGInput(versionRequests);

      versionServices.addVersions(ctx, cloneOpts, versionRequests);

      logger.Log("NLVClone - addVersions - completed ");

      // Runs before the output log and the results, so requests whose new object is deleted here
      // appear in neither.
      deletePLMConnectionsPatch(ctx, versionRequests, ownerIds);

      logVGOutput(versionRequests);

      List<ICloneResult> result = getResult(doDistinct, versionRequests);
      relOfInterestLogger.Stop();
      logger.Log("CreateResult - count:%d", result.size());

      return result;
    }
    catch (Exception e) {
      // The exception is logged and then rethrown unchanged.
      logger.catching(e);
      throw e;
    }
  }

  /**
   * Reuses a registered ITypeToTitleAttribute if there is one. Otherwise it builds a default one
   * over the container's derived-type info, creating that info from the context if needed, and
   * registers it so later calls reuse it.
   */
  private ITypeToTitleAttribute getTypeToTitleAttribute(Context ctx) {
    ITypeToTitleAttribute result;

    if(svcContainer.isRegistered(ITypeToTitleAttribute.class))
      result = svcContainer.resolve(ITypeToTitleAttribute.class);
    else {
      IEnoviaDerivedTypeInfo typeInfo = this.svcContainer.resolve(IEnoviaDerivedTypeInfo.class, () -> {
        return new DefaultEnoviaDerivedTypeInfo(ctx);
      });

      result = new DefaultTypeToTitleAttribute(typeInfo);
      svcContainer.registerInstance(ITypeToTitleAttribute.class, result);
    }

    return result;
  }


  /**
   * The type comes from the object or, when that is empty, from the database. If no title
   * attribute is known for that type, the request is left unchanged and only a log line is
   * written.
   */
  private void setCloneTitle(Context context, ITypeToTitleAttribute tta, String title, DuplicationObject object, IRequestAddVersion request)
      throws Exception
  {
    String typeId = object.type;
    if (StringUtil.isNullOrEmpty(object.type))
      typeId = new BOServices(context).getType(object.physicalid);
    Optional<String> titleAtt = tta.getTitleAtt(typeId);
    if (!titleAtt.isPresent()) {
      logger.Log(String.format("No title attribute found for type:\"%s\"", typeId));
      return;
    }

    Map<String, ENOVersioningAttribute> attributes = new HashMap<>();
    ENOVersioningAttribute item = new ENOVersioningAttribute((short) 1, title);
    attributes.put(titleAtt.get(), item);

    request.putAttributeValues(attributes);
  }

  /**
   * Skipped when there are more than 20 requests, so exactly 20 are still logged.
   */
  private void logVGOutput(Map<String, IRequestAddVersion> versionRequests) {
    if (versionRequests.size() > 20)
      return;
    for (Map.Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {
      IRequestAddVersion item = entry.getValue();
      String id1 = item.getCopyFromId();
      String id2 = item.getNewVersionId();
      char reason = item.getReason();
      char type = item.getType();
      this.logger.Log("duplicated pid: " + id1 + " => " + id2 + ", type: " + type + ", reason: " + reason);
      for (Map.Entry<String, ENOVersioningSemanticRelationType> entry2 : item.getVersionIntents().entrySet())
        this.logger.Log("                " + (String)entry2.getKey() + " - " + entry2.getValue());
    }
  }

  /**
   * Uses the same limit as logVGOutput: more than 20 requests means nothing is logged.
   */
  private void logVGInput(Map<String, IRequestAddVersion> versionRequests) {
    if (versionRequests.size() > 20)
      return;
    for (Map.Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {
      this.logger.Log("before pid: " + (String)entry.getKey());
      for (Map.Entry<String, ENOVersioningSemanticRelationType> entry2 : (entry.getValue()).getVersionIntents().entrySet())
        this.logger.Log("            " + (String)entry2.getKey() + " - " + entry2.getValue());
    }
  }

  /**
   * Deletes a new object when four things hold: it is a business object ('B'), the reason is 'E'
   * or 'S', the first value of its request's "type" attribute is DIFAttachedPresentation, and its
   * source ID is not in ownerIds. For example, a presentation copied from source p1 is deleted
   * when no owner relation to p1 was marked duplicate or reuse, and kept when one was. The
   * matching requests are then removed from versionRequests, which the caller reads afterwards.
   */
  private void deletePLMConnectionsPatch(Context ctx, Map<String, IRequestAddVersion> versionRequests, Set<String> ownerIds) throws Exception {
    Set<String> idsToRemove = new HashSet<>();
    for (IRequestAddVersion item : versionRequests.values()) {
      String id1Orig    = item.getCopyFromId();
      String id2New     = item.getNewVersionId();
      char   type       = item.getType();
      if(type!='B')
        continue;
      char reason = item.getReason();
      if(reason!= 'E' && reason!= 'S')
        continue;
      Map<String, ENOVersioningAttribute> attValues = item.getAttributeValues();
      // Requests with no attribute map or no "type" entry are never deleted.
      if(attValues == null)
        continue;
      ENOVersioningAttribute attType = attValues.get("type");
      if(attType == null)
        continue;
      String presType = attType.getFirstValue();
      if(presType==null || presType.equals("DIFAttachedPresentation")==false)
        continue;
      if(ownerIds.contains(id1Orig)==true)
        continue;
      idsToRemove.add(id2New);
    }
    if(idsToRemove.isEmpty()==false){
      logger.Log("list of DIFAttachedPresentation to delete: " + idsToRemove.toString());
      String[] strToRemove = new String[idsToRemove.size()];
      idsToRemove.toArray(strToRemove);
      DomainObject.deleteObjects(ctx, strToRemove);
      // Removing through values() edits the caller's map itself.
      versionRequests.values().removeIf(r -> idsToRemove.contains(r.getNewVersionId()));
    }
    else {
      logger.Log("NO DIFAttachedPresentation shared found ");
    }
  }

  /**
   * Takes effect on the next clone call, because cloneOpts is read only when addVersions runs, and
   * stays set for later calls.
   */
  @Override
  public void setKeepConfig(boolean isKeepConfig) {
    this.cloneOpts.setAuthoringOptionValue(ENOVersioningOptions.ENOVersioningAuthoringOption.WITH_CONFIGURATION, isKeepConfig);
  }

  /**
   * Only 'B' and 'R' requests give results, and any other type is skipped. The input object is
   * looked up by source ID and is null when the source was not one of the inputs. The boolean is
   * true when the reason is 'R' or 'C'.
   */
  private List<ICloneResult> getResult(Map<String, ICloneBO> mapCloneBO, Map<String, IRequestAddVersion> versionRequests) {
    logger.Log("NLVClone - get results");

    List<ICloneResult> obj = new ArrayList<ICloneResult>();

    for (Map.Entry<String, IRequestAddVersion> entry : versionRequests.entrySet()) {

      IRequestAddVersion item = entry.getValue();
      ICloneBO bo = mapCloneBO.get(item.getCopyFromId());

      if (item.getType() == 'B') {

        ICloneResult result = new NLVCloneResultBO(bo, item.getCopyFromId(), item.getNewVersionId(), item.getReason() == 'R' || item.getReason() == 'C');
        obj.add(result);

      } else if (item.getType() == 'R') {
        ICloneResult result = new NLVCloneResultRel(bo, item.getCopyFromId(), item.getNewVersionId(), item.getReason() == 'R' || item.getReason() == 'C');
        obj.add(result);
      }

    }

    return obj;
  }

  /**
   * A null argument keeps the current set. Otherwise the set is replaced, each recognized alias is
   * swapped for the type names it covers, and other names pass through. For example,
   * {"PrimaryCapableResourceLink", "X"} becomes {"DELLmiCandidateResourcesCnx",
   * "DELAsmProcessCanUseCnx", "X"}.
   */
  @Override
  public void setExcludeComposeeTypes(String[] composeeTypesToExclude) {
    if(composeeTypesToExclude != null) {
      this.excludeComposeeTypes = new HashSet<>(Arrays.asList(composeeTypesToExclude));
      if(!excludeComposeeTypes.isEmpty()) {
        if(excludeComposeeTypes.contains("OutputLinkFromMBOMToEBOM")) {
          excludeComposeeTypes.remove("OutputLinkFromMBOMToEBOM");
          excludeComposeeTypes.add("DELFmiProcessPrereqMaterializationCnx");
        }
        if(excludeComposeeTypes.contains("PrimaryCapableResourceLink")) {
          excludeComposeeTypes.remove("PrimaryCapableResourceLink");
          excludeComposeeTypes.add("DELLmiCandidateResourcesCnx");
          excludeComposeeTypes.add("DELAsmProcessCanUseCnx");
        }
        if(excludeComposeeTypes.contains("HowToLink")) {
          excludeComposeeTypes.remove("HowToLink");
          excludeComposeeTypes.add("PLMReqSpecifyHowToCnxAbstract");
        }
        if(excludeComposeeTypes.contains("ImplementLinkFromRoutings")) {
          excludeComposeeTypes.remove("ImplementLinkFromRoutings");
          excludeComposeeTypes.add("MfgProductionPlanning");
        }
        if(excludeComposeeTypes.contains("OutputLinkFromRoutingsToEBOM")) {
          excludeComposeeTypes.remove("OutputLinkFromRoutingsToEBOM");
          excludeComposeeTypes.add("DELLmiProductionSystemOutputCnxToProduct");
        }
        if(excludeComposeeTypes.contains("OutputLinkFromRoutingsToMBOM")) {
          excludeComposeeTypes.remove("OutputLinkFromRoutingsToMBOM");
          excludeComposeeTypes.add("DELLmiProductionSystemOutputCnxToMBOM");
        }
        if(excludeComposeeTypes.contains("ImplementLinkFromResource")) {
          excludeComposeeTypes.remove("ImplementLinkFromResource");
          excludeComposeeTypes.add("PLMDELProdSysImplCnx");
        }
      }
    }
  }
}
