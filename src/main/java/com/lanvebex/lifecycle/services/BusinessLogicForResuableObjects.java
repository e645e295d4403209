/*
 * Decides, for batches of object physical ids, whether each object should be propagated, by
 * consulting two kinds of business logic: the compute_DefaultPropagationScope script, checked once
 * per type, and the PLMAuthoringDefaultPropagationScope business rule, checked once per type,
 * discipline and policy. computeRootsForReusableObjects maps each id to its topmost referencer
 * inside the batch, and completeSubTreeWithReusableObjects grows a set of roots with every id
 * reachable in the referencing map that it fills. runOpeningsForReusableObjects takes a map of
 * source id to used-in id, runs the computation path first and sends only the ids left without a
 * result to the validation path. Both paths write Boolean decisions into the caller's
 * resultPropagate map, while hasOpeningForReusableObjects only reports which ids have either kind
 * of opening, without running anything.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.kwe.I3DXComputationOpening;
import com.lanvebex.i3dx.kwe.I3DXComputationTrigger;
import com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.matrixone.apps.domain.DomainObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.ClientTask;
import matrix.db.ClientTaskList;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The caches used by these methods are local variables, so they last for one call; the only state
 * kept between calls is in the maps and sets the caller passes in.
 */
public class BusinessLogicForResuableObjects implements IBusinessLogicForReusableObjects {

	/**
	 * Shared static logger; the log calls tag their messages with the marker below so that they
	 * can be filtered together.
	 */
	private static final XLogger _log = XLoggerFactory.getXLogger(BusinessLogicForResuableObjects.class.getSimpleName());
	private static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");

	/**
	 * Keeps no state: the Context given here is unused, and each method works with the Context
	 * passed to it.
	 */
	public BusinessLogicForResuableObjects(Context ctx) {
	}
	
	/**
	 * Adds to openingPids each id whose object has no content URL and has a computation opening or
	 * a validation opening. It never removes or clears entries, so the set may already hold ids.
	 * Errors are printed rather than thrown, so a failure leaves the set only partly filled.
	 */
	public void hasOpeningForReusableObjects(Context ctx, String[] pids, Set<String> openingPids) {
		_log.info(lOGGERMARKER,"hasOpeningForReusableObjects");
		PCSLogger pcsLogger = new PCSLogger("hasOpeningForReusableObjects");
		pcsLogger.StartSub("hasOpening");
		try {
			IKweDictionary oDictionary = KweInterfacesServices.getKweDictionary();

			// The type drives the computation cache, and type, discipline and policy together
			// build the validation cache key.
			StringList businessSelectsForCheck = new StringList();
			businessSelectsForCheck.add("physicalid");
			businessSelectsForCheck.add("type");
			businessSelectsForCheck.add("policy");
			businessSelectsForCheck.add("contenturl");
			businessSelectsForCheck.add("branch.uuid");
			businessSelectsForCheck.add("attribute[PLMEntity.V_discipline]");
			StringList lBOPids = new StringList();
			for (String id : pids) {
				lBOPids.add(id);
			}
			// One batched read for all ids; objects that cannot be read are simply absent from the
			// result, which the size check below only logs.
			BusinessObjectWithSelectList selectdata = BusinessObject.getSelectBusinessObjectData(ctx, lBOPids,
					businessSelectsForCheck);
			if (selectdata.size() != lBOPids.size()) {
				_log.error(lOGGERMARKER, "ERROR: runValidationForReusableObjects step 1 / all PIDs are not existing");
			}
			// typeCache holds the computation answer per type name, and validationCache holds the
			// validation answer per type|discipline|policy key, so objects sharing those values
			// cost a single check.
			Map<String, Boolean> typeCache = new HashMap<String, Boolean>();
			Map<String, Boolean> validationCache = new HashMap<String, Boolean>();
			IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx);
			for (int i = 0; i < selectdata.size(); i++) {
				BusinessObjectWithSelect sw = (BusinessObjectWithSelect) selectdata.get(i);

				String pid = sw.getSelectData("physicalid");
				String type = sw.getSelectData("type");
				String contenturl = sw.getSelectData("contenturl");
				if (contenturl == null || contenturl.isEmpty()) {
					// only objects without a content URL are handled
					try {
						Boolean hasOpening_compute = false;
						// The computation check depends only on the type here, so the first object
						// of a type decides for all later objects of that type in this call.
						if (typeCache.containsKey(type)) {
							hasOpening_compute = typeCache.get(type);
							_log.debug(lOGGERMARKER, "hasOpeningForReusableObjects hasOpeningForComputeReusable:"
									+ hasOpening_compute + " already checked for type " + type);
						} else {
							hasOpening_compute = _hasOpeningForComputeReusable(ctx, sw);
							typeCache.put(type, hasOpening_compute);
							_log.info(lOGGERMARKER, "hasOpeningForReusableObjects hasOpeningForComputeReusable:"
									+ hasOpening_compute + " computed for type " + type);
						}
						// The validation opening is consulted only when the computation check says
						// no, so an object with a computation opening is added without any
						// validation lookup.
						if (hasOpening_compute) {
							openingPids.add(pid);
						} else {
							String discipline = sw.getSelectData("attribute[PLMEntity.V_discipline]");
							String policy = sw.getSelectData("policy");
							// Null parts become the text null, e.g. type Part, no discipline and
							// policy P give the key Part|null|P, which keeps such objects apart
							// from those that have a discipline.
							String key = type + "|" + discipline + "|" + policy;
							Boolean hasOpening_validation = false;
							if (validationCache.containsKey(key)) {
								hasOpening_validation = validationCache.get(key);
								_log.debug(lOGGERMARKER, "hasOpeningForReusableObjects hasOpeningForReusable:"
										+ hasOpening_validation + " already checked for key " + key);
							} else {
								// The dictionary turns the type name into the knowledge type that
								// the opening lookup expects.
								IKweType kweType = oDictionary.findType(ctx, type);
								hasOpening_validation = _hasOpeningForValidationReusable(ctx, brServices, kweType, discipline,
										policy);
								validationCache.put(key, hasOpening_validation);
								_log.info(lOGGERMARKER, "hasOpeningForReusableObjects hasOpeningForReusable for type: " + type 
								        + ", discipline: " + discipline + ", policy: " + policy + " returned: " + hasOpening_validation);
							}
							if (hasOpening_validation) {
								openingPids.add(pid);
							}
						}
					} catch (Throwable e) {
						// A failure for one object is printed and the loop moves on; that object
						// is not added and no validation answer is cached for its key.
						System.out.println("hasOpeningForReusableObjects failed for " + type + " " + pid);
						System.out.println(e);
					}
				}
			}
		} catch (Exception e) {
			// A failure outside the per-object try, such as in the batched read, ends the whole
			// scan; ids added before it stay in openingPids.
			System.out.println(e);
		}
		// The timing sections are closed after the catch, so they are stopped even when an
		// exception was caught.
		pcsLogger.StopSub("hasOpening");
		pcsLogger.Stop();
	}
	
	/**
	 * Computation runs first and stores results for ids whose type has a computation opening; the
	 * rest go to validation. An exception from the computation run propagates before validation
	 * starts.
	 */
	public void runOpeningsForReusableObjects( Context ctx, Map<String, String> rootPids, String operationType,
    Map<String, Boolean> resultPropagate)  throws MatrixException	{
		runComputationForReusableObjects(ctx, rootPids, operationType, resultPropagate);
		Map<String, String> newRootPids = new HashMap<String, String>();
		// Keys without an entry are those the computation run skipped, or that the caller had not
		// already filled. A stored false still counts as handled and keeps the id out of
		// validation.
		for (String pid : rootPids.keySet()) {
			if (!resultPropagate.containsKey(pid)) {
				newRootPids.put(pid, rootPids.get(pid));
			}
		}
		// Validation is not called at all when every id already has a result.
		if (!newRootPids.isEmpty()) {
			runValidationForReusableObjects(ctx, newRootPids, operationType, resultPropagate);
		}
	}
	
	/**
	 * Works in three phases: find the ids with a validation opening, load wrapper instances for
	 * them and their used-in objects, then run the rule per id. Keys of rootPids are source ids
	 * and values are used-in ids, which may be null or empty.
	 */
	public void runValidationForReusableObjects( Context ctx, Map<String, String> rootPids, String operationType,
	Map<String, Boolean> resultPropagate)  throws MatrixException	{
    _log.info(lOGGERMARKER,"runValidationForReusableObjects");
	PCSLogger pcsLogger = new PCSLogger("runValidationForReusableObjects");
	
	pcsLogger.StartSub("HasOpening");
	Set<String> openingPids = new HashSet<String>();
	StringList lBOPids = new StringList();
	for (String id : rootPids.keySet()) {
		lBOPids.add(id);
	}
	// Ids whose object has a content URL never enter openingPids, so they are never validated
	// here.
	_hasOpeningValidationForReusable(ctx, lBOPids, openingPids);
	pcsLogger.StopSub("HasOpening");
	
	pcsLogger.StartSub("InitWrapper");
	// Each LWCKweKernelObjectWrapper below is built from the values selected by this list together
	// with the Context.
	StringList businessSelectsForCheck_1 = new StringList();
		businessSelectsForCheck_1.add("physicalid");
		businessSelectsForCheck_1.add("logicalid");
		businessSelectsForCheck_1.add("majorid");
		businessSelectsForCheck_1.add("type");
		businessSelectsForCheck_1.add("name");
		businessSelectsForCheck_1.add("interface");
		businessSelectsForCheck_1.add("owner");
		businessSelectsForCheck_1.add("organization");
		businessSelectsForCheck_1.add("project");
		businessSelectsForCheck_1.add("originated");
		businessSelectsForCheck_1.add("modified");
		businessSelectsForCheck_1.add("reserved");
		businessSelectsForCheck_1.add("reservedby");
		businessSelectsForCheck_1.add("current");
		businessSelectsForCheck_1.add("policy");
		businessSelectsForCheck_1.add("description");
		businessSelectsForCheck_1.add("majorrevision");
		businessSelectsForCheck_1.add("locker");
		businessSelectsForCheck_1.add("ispublished");
		businessSelectsForCheck_1.add("isbestsofar");
		businessSelectsForCheck_1.add("locked");
		businessSelectsForCheck_1.add("policy");
		businessSelectsForCheck_1.add("minorrevision");
		businessSelectsForCheck_1.add("revision");
		businessSelectsForCheck_1.add("revindex");
		businessSelectsForCheck_1.add("cestamp");
		businessSelectsForCheck_1.add("updatestamp");
		businessSelectsForCheck_1.add("versionid");
		businessSelectsForCheck_1.add("attribute[].value");

	Map<String, LWCKweKernelObjectWrapper> wrapperCache = new HashMap<String, LWCKweKernelObjectWrapper>();
	try {
		Set<String> allBOPids = new HashSet<String>();
		// Only ids that passed the opening check are loaded, plus their non-empty used-in ids; a
		// used-in id is loaded even without an opening of its own, since it is only passed on as
		// RootContext.
		for (Map.Entry<String, String> entry : rootPids.entrySet()) {
			if (openingPids.contains(entry.getKey())) {
				allBOPids.add(entry.getKey());
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					allBOPids.add(entry.getValue());
				}
			}
		}
		StringList lBOPids_1 = new StringList();
		for (String id : allBOPids) {
			lBOPids_1.add(id);
		}
		// As in the other batched reads, a missing id is only logged; its source stays absent from
		// wrapperCache and is skipped below.
		BusinessObjectWithSelectList selectdata = BusinessObject.getSelectBusinessObjectData(ctx, lBOPids_1, businessSelectsForCheck_1);
		if (selectdata.size() != lBOPids_1.size()) {
			_log.error(lOGGERMARKER, "ERROR: runValidationForReusableObjects step 1 / all PIDs are not existing");
		}
       
        for (int i = 0; i < selectdata.size(); i++) {
            BusinessObjectWithSelect objectwithselect_1 = (BusinessObjectWithSelect) selectdata.get(i);
			String pid = objectwithselect_1.getSelectData("physicalid");
			// Keyed by physicalid, matching how both keys and values of rootPids are looked up
			// later.
			wrapperCache.put(pid, new LWCKweKernelObjectWrapper(ctx, objectwithselect_1));
		}

	} catch (Exception e) {
		// A failure here leaves wrapperCache partly or fully empty, and the ids missing from it
		// are then skipped without a result.
		System.out.println(e);
	}
	pcsLogger.StopSub("InitWrapper");
	
	pcsLogger.StartSub("callValidationForReusableBL");
	// One BR service for this Context, handed to every per-object validation call.
	IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx);
    int skipped = 0;
	for (String pid : rootPids.keySet()) {
		// Only ids with an opening run; the rest are counted for one summary log line.
		if (openingPids.contains(pid)) {
		String usedPid = rootPids.get(pid);
		IKweInstance source = wrapperCache.get(pid);
		IKweInstance usedIn = null;
		if (usedPid != null && !usedPid.isEmpty()) {
			// A used-in id that failed to load gives null, and the rule then runs without a
			// RootContext value.
			usedIn = wrapperCache.get(usedPid);
		}
		// Ids with an opening but no loaded wrapper are neither validated nor counted in skipped.
		if (source != null) {
			// run the validation business logic for this object
			try {
				boolean validation = _runValidationForReusable(ctx, operationType, brServices, source, usedIn);
				resultPropagate.put(pid, validation);
			} catch (Throwable e) {
				System.out.println("_runValidationForReusable failed for " + source.getType() + " " + pid);
				System.out.println(e);
				// Unlike the opening checks, a failing rule stops the whole run; results already
				// stored for earlier ids remain in resultPropagate.
				throw new MatrixException("Failed to execute Business Logic", e);
			}
		}
		}
		else {
			skipped++;
		}
	}
	// E.g. five ids of which two have an opening log a count of 3.
	if (skipped > 0) {
		_log.info(lOGGERMARKER, String.format("runValidationForReusableObjects PLMAuthoringDefaultPropagationScope no opening found for %d objects", skipped));
	}
	pcsLogger.StopSub("callValidationForReusableBL");
	
	pcsLogger.Stop();
  }

/**
 * Runs the compute_DefaultPropagationScope script for each source id whose type has a computation
 * opening and stores its Propagate result; ids of other types get no entry, which is what lets
 * runOpeningsForReusableObjects hand them to validation.
 */
public void runComputationForReusableObjects( Context ctx, Map<String, String> rootPids, String operationType,
    Map<String, Boolean> resultPropagate) throws MatrixException {
	_log.info(lOGGERMARKER,"runComputationForReusableObjects");
	PCSLogger pcsLogger = new PCSLogger("runComputationForReusableObjects");
	pcsLogger.StartSub("InitWrapper");
	StringList businessSelectsForCheck = new StringList();
	businessSelectsForCheck.add("physicalid");
	// Only the type is read from the selection; the loaded object itself is what gets passed to
	// the script.
	businessSelectsForCheck.add("type");

	Map<String, BusinessObject> wrapperCache = new HashMap<String, BusinessObject>();
	try {
		Set<String> allBOPids = new HashSet<String>();
		for (Map.Entry<String, String> entry : rootPids.entrySet()) {
				// Used-in ids are loaded too, so they can be passed to the script as RootContext.
				allBOPids.add(entry.getKey());
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					allBOPids.add(entry.getValue());
				}
		}
		StringList lBOPids = new StringList();
		for (String id : allBOPids) {
			lBOPids.add(id);
		}
		BusinessObjectWithSelectList selectdata = BusinessObject.getSelectBusinessObjectData(ctx, lBOPids, businessSelectsForCheck);
		if (selectdata.size() != lBOPids.size()) {
			_log.error(lOGGERMARKER, "ERROR: runComputationForReusableObjects step 1 / all PIDs are not existing");
		}
       for (int i = 0; i < selectdata.size(); i++) {
			BusinessObjectWithSelect objectwithselect = (BusinessObjectWithSelect) selectdata.get(i);
			String pid = objectwithselect.getSelectData("physicalid");
			wrapperCache.put(pid, objectwithselect);
		}
	} catch (Exception e) {
		// A load failure is logged and leaves the missing ids out of wrapperCache; those sources
		// are then skipped without a result.
		_log.catching(e);
	}
	pcsLogger.StopSub("InitWrapper");
	
	pcsLogger.StartSub("callComputationForReusableObjects");
	Map<String, Boolean> typeCache = new HashMap<String, Boolean>();
	for (String pid : rootPids.keySet()) {
		String usedPid = rootPids.get(pid);
		BusinessObject source = wrapperCache.get(pid);
		// An unloaded source gets no entry, so the caller sends it on to validation.
		if (source == null) {
			continue;
		}
		BusinessObject usedIn = null;
		if (usedPid != null && !usedPid.isEmpty()) {
			// Null when the used-in id failed to load; the RootContext parameter is then left out.
			usedIn = wrapperCache.get(usedPid);
		}
		String type = (String) source.getSelectData("type");
		Boolean hasOpening_compute = false;
		// One opening check per type in this call, e.g. ten sources of one type cost a single
		// check.
		if (typeCache.containsKey(type)) {
			hasOpening_compute = typeCache.get(type);
			_log.debug(lOGGERMARKER, "runComputationForReusableObjects hasOpening:"
					+ hasOpening_compute + " already checked for type " + type);
		} else {
			// !!!! that may fail
			try {
				// The helper turns its own exceptions into false, so a failed check is cached as
				// no opening for the whole type.
				hasOpening_compute = _hasOpeningForComputeReusable(ctx, source);
				typeCache.put(type, hasOpening_compute);
				_log.info(lOGGERMARKER, "runComputationForReusableObjects hasOpening:" + hasOpening_compute 
				      + " computed for type " + type);
		   } catch (Exception e) {
				System.out.println("hasOpening() failed for object " + pid);
				System.out.println(e);
				throw new MatrixException("Failed to execute Business Logic", e);
		   }
		}
		
		try {
      // A false Propagate result is still stored, which marks the id as handled.
      if (hasOpening_compute) {
			boolean validation = _runComputationForReusable(ctx, operationType, source, usedIn);
			resultPropagate.put(pid, validation);
      }
      else {
      	_log.debug(lOGGERMARKER, "invokeScript compute_DefaultPropagationScope no opening found");
      }
		}
		catch (MatrixException e) {
			// A MatrixException, including the one raised when the script leaves a matching client
			// task, is rethrown unchanged and any other failure is wrapped; either way the loop
			// stops and earlier results stay.
			System.out.println("_runComputationForReusable failed for object " + pid);
			throw e;
	    } catch (Throwable e) {
			System.out.println("_runComputationForReusable failed for object " + pid);
			System.out.println(e);
			throw new MatrixException("Failed to execute Business Logic", e);
	    }
	}
	
	pcsLogger.StopSub("callComputationForReusableObjects");
	
	pcsLogger.Stop();
  }

/**
 * Validation-only form of the scan in hasOpeningForReusableObjects: same batched read, content URL
 * filter and type|discipline|policy cache, but with no computation check, so an id is added only
 * when the rule has an opening.
 */
private void _hasOpeningValidationForReusable(Context ctx, StringList lBOPids, Set<String> openingPids) {
_log.info(lOGGERMARKER,"_hasOpeningForReusable");
		try {
			IKweDictionary oDictionary = KweInterfacesServices.getKweDictionary();

			StringList businessSelectsForCheck = new StringList();
			businessSelectsForCheck.add("physicalid");
			businessSelectsForCheck.add("type");
			businessSelectsForCheck.add("policy");
			businessSelectsForCheck.add("contenturl");
			businessSelectsForCheck.add("branch.uuid");
			businessSelectsForCheck.add("attribute[PLMEntity.V_discipline]");
			BusinessObjectWithSelectList selectdata = BusinessObject.getSelectBusinessObjectData(ctx, lBOPids,
					businessSelectsForCheck);
			if (selectdata.size() != lBOPids.size()) {
				_log.error(lOGGERMARKER, "ERROR: _hasOpeningForReusable step 1 / all PIDs are not existing");
			}
			Map<String, Boolean> validationCache = new HashMap<String, Boolean>();
			IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx);
			for (int i = 0; i < selectdata.size(); i++) {
				BusinessObjectWithSelect sw = (BusinessObjectWithSelect) selectdata.get(i);

				String pid = sw.getSelectData("physicalid");
				String type = sw.getSelectData("type");
				String contenturl = sw.getSelectData("contenturl");
				if (contenturl == null || contenturl.isEmpty()) {
					// only objects without a content URL are handled
					try {
						String discipline = sw.getSelectData( "attribute[PLMEntity.V_discipline]");
						String policy = sw.getSelectData("policy");
						String key = type + "|" + discipline + "|" + policy;
						Boolean hasOpening_validation = false;
						if (validationCache.containsKey(key)) {
							hasOpening_validation = validationCache.get(key);
							_log.debug(lOGGERMARKER, "_hasOpeningForReusable hasOpeningForReusable:"
									+ hasOpening_validation + " already checked for key " + key);
						} else {
							IKweType kweType = oDictionary.findType(ctx, type);
							hasOpening_validation = _hasOpeningForValidationReusable(ctx, brServices, kweType, discipline,
									policy);
							validationCache.put(key, hasOpening_validation);
							_log.info(lOGGERMARKER, "_hasOpeningForReusable hasOpeningForReusable for type: " + type 
							        + ", discipline: " + discipline + ", policy: " + policy + " returned: " + hasOpening_validation);
						}
						if (hasOpening_validation) {
							openingPids.add(pid);
						}
					} catch (Throwable e) {
						// The object is left out of openingPids, so
						// runValidationForReusableObjects counts it as skipped instead of failing.
						System.out.println("hasOpeningForReusableObjects failed for " + type + " " + pid);
						System.out.println(e);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
}

/**
 * Builds a BR context for the ValidationForReusable operation in the
 * PLMAuthoringDefaultPropagationScope scope and asks whether the given type has an opening there;
 * every failure, including of the reflective calls, is thrown to the caller.
 */
private boolean _hasOpeningForValidationReusable(Context ctx, IKweBRServices brServices, IKweType kweType, String discipline, String policy)
throws Exception {
Class<?> tokenClass = null;
String operationId = "ValidationForReusable";

// The token class is loaded by name and called through reflection, so this class has no
// compile-time dependency on it; its role, organization and project ids feed generateContext.
tokenClass = Class.forName("com.lanvebex.vplmsecurity.PLMSecurityToken");
Constructor<?> construct = tokenClass.getConstructor(new Class[] { matrix.db.Context.class });
Method methodRole = tokenClass.getMethod("getRoleId");
Method methodOrga = tokenClass.getMethod("getOrganizationId");
Method methodProj = tokenClass.getMethod("getProjectId");
Object mySecurityCtx = construct.newInstance(new Object[] { ctx });

String userName = ctx.getUser();
String userRole = (String) methodRole.invoke(mySecurityCtx, new Object[0]);
String userOrg = (String) methodOrga.invoke(mySecurityCtx, new Object[0]);
String userProj = (String) methodProj.invoke(mySecurityCtx, new Object[0]);

IKweValueFactory oValueFactory = KweInterfacesServices.getKweValueFactory();
IKweDictionary oDictionary = KweInterfacesServices.getKweDictionary();

String scopeName = "PLMAuthoringDefaultPropagationScope";
// A fresh context is generated on each call; callers cache the answer by type, discipline and
// policy, the only inputs that change between calls.
IKweInstance theContext = brServices.generateContext(ctx, operationId, scopeName, userName, userRole, userProj, userOrg);

// Discipline is a dynamic attribute, so it is added before its value is set; when empty it is not
// added at all.
if (discipline != null && !discipline.isEmpty()) {
	IKweDynamicAttributes dynamicAttributes = (IKweDynamicAttributes) theContext;
	IKweType disciplineType = oDictionary.findType(ctx, "String");
	dynamicAttributes.addAttribute("Discipline", disciplineType);
	IKweValue disciplineValue = oValueFactory.createString(ctx, discipline);
	theContext.setValue(ctx, "Discipline", disciplineValue);
}

// Set only when non-empty; unlike Discipline, no attribute is added for it here.
if (policy != null && !policy.isEmpty()) {
	IKweValue policyValue = oValueFactory.createString(ctx, policy);
	theContext.setValue(ctx, "Policy", policyValue);
}

boolean hasOpening = false;
_log.info(lOGGERMARKER,"hasOpening PLMAuthoringDefaultPropagationScope");
// Any return of zero or more counts as an opening, e.g. 0 gives true and -1 gives false.
int returnValue = brServices.hasOpening(ctx, scopeName, kweType, theContext);
if (returnValue >= 0) {
	hasOpening = true;
}
_log.info(lOGGERMARKER,"hasOpening PLMAuthoringDefaultPropagationScope result=" + hasOpening);
return hasOpening;
}

/**
 * Exceptions are printed and turned into false, so callers cannot tell a failed check from a
 * missing opening.
 */
private boolean _hasOpeningForComputeReusable(Context ctx, BusinessObject source) throws Exception {
	try {
		String methodName = "compute_DefaultPropagationScope";
		I3DXComputationOpening trig = new I3DXComputationOpening();
		_log.info(lOGGERMARKER,"hasOpening compute_DefaultPropagationScope");
		boolean hasOpening_compute = trig.hasOpening(ctx, methodName, source);
		_log.info(lOGGERMARKER,"hasOpening compute_DefaultPropagationScope result=" + hasOpening_compute);
		return hasOpening_compute;
	} catch (Exception e) {
	    e.printStackTrace();
		System.out.println("I3DXComputationOpening.hasOpening(\"compute_DefaultPropagationScope\") call failed: "
				+ e.getMessage());
	}
	return false;
}

/**
 * Runs the propagation-scope BR on one source instance: the context is preset with Propagate true,
 * the rule may change it, and the value is read back afterwards.
 */
private boolean _runValidationForReusable(Context ctx, String operationId, IKweBRServices brServices,
			IKweInstance source, IKweInstance usedIn) throws Exception {

	Class<?> tokenClass = null;
	boolean validation = false;
	// The same reflective token lookup as in _hasOpeningForValidationReusable, repeated on each
	// call.
	tokenClass = Class.forName("com.lanvebex.vplmsecurity.PLMSecurityToken");
	Constructor<?> construct = tokenClass.getConstructor(new Class[] { matrix.db.Context.class });
	Method methodRole = tokenClass.getMethod("getRoleId");
	Method methodOrga = tokenClass.getMethod("getOrganizationId");
	Method methodProj = tokenClass.getMethod("getProjectId");
	Object mySecurityCtx = construct.newInstance(new Object[] { ctx });

	String userName = ctx.getUser();
	String userRole = (String) methodRole.invoke(mySecurityCtx, new Object[0]);
	String userOrg = (String) methodOrga.invoke(mySecurityCtx, new Object[0]);
	String userProj = (String) methodProj.invoke(mySecurityCtx, new Object[0]);

	IKweValueFactory oValueFactory = KweInterfacesServices.getKweValueFactory();
	IKweDictionary oDictionary = KweInterfacesServices.getKweDictionary();

	String scopeName = "PLMAuthoringDefaultPropagationScope";
	// The context is always generated for ValidationForReusable; the caller's operationId only
	// reaches the rule as OperationDetail below.
	IKweInstance theContext = brServices.generateContext(ctx, "ValidationForReusable", scopeName, userName, userRole,
			userProj, userOrg);

	// Null or empty becomes None, e.g. an empty operationId is sent as None.
	if (operationId == null || operationId.isEmpty()) {
		operationId = "None";
	}
	IKweValue defaultOperationId = oValueFactory.createString(ctx, operationId);

	IKweValue cloningValue = oValueFactory.createString(ctx, "Cloning");

	theContext.setValue(ctx, "OperationId", cloningValue);
	theContext.setValue(ctx, "OperationDetail", defaultOperationId);

	// Propagate a true by default
	IKweValue propagate = oValueFactory.createBoolean(ctx, true);
	IKweDynamicAttributes dynamicAttributes = (IKweDynamicAttributes) theContext;
	IKweType booleanType = oDictionary.findType(ctx, "Boolean");
	dynamicAttributes.addAttribute("Propagate", booleanType);
	theContext.setValue(ctx, "Propagate", propagate);

	// RootContext
	IKweType typeObjectType = oDictionary.findType(ctx, "ObjectType");
	// RootContext is always declared but is given a value only when a used-in instance is known.
	dynamicAttributes.addAttribute("RootContext", typeObjectType);
	if (usedIn != null) {
		IKweValue rootContextValue = oValueFactory.createValueFromInstance(ctx, usedIn);
		theContext.setValue(ctx, "RootContext", rootContextValue);
	}

	// Discipline taken from the source's V_discipline, when set
	String customExtCatCadObject = "";
	// A missing or null V_discipline, or one that cannot be read as a string, leaves the text
	// empty, and Discipline is then not added.
	IKweValue vdisciplineValue = source.getValue(ctx, "V_discipline");
	if (vdisciplineValue != null && !vdisciplineValue.isNull()) {
		try {
			customExtCatCadObject = vdisciplineValue.stringValue();
		} catch (KweValueException e) {
			e.printStackTrace();
		}
	}

	IKweValue customTypeValue;
	if (customExtCatCadObject != null && !customExtCatCadObject.equals("")) {
		IKweType stringtype = oDictionary.findType(ctx, "String");
		dynamicAttributes.addAttribute("Discipline", stringtype);
		customTypeValue = oValueFactory.createString(ctx, customExtCatCadObject);
		theContext.setValue(ctx, "Discipline", customTypeValue);
	}

	// CustoType is always cleared; the policy is copied only when the source has one
	theContext.setValue(ctx, "CustoType", null);
	IKweValue customTypeObject = source.getValue(ctx, "policy");
	if (customTypeObject != null) {
		theContext.setValue(ctx, "Policy", customTypeObject);
	}

	// Run the BR
	_log.info(lOGGERMARKER,"executeComputationService PLMAuthoringDefaultPropagationScope");
	// Return codes decide the result: any negative value except -2 throws with the collected
	// messages, 0 or 1 read Propagate back, 3 and -2 give true, and any other value, such as 2,
	// leaves false.
	int returnValue = brServices.executeComputationService(ctx, scopeName, source, theContext);
	if (returnValue < 0 && returnValue != -2) {

		// Messages are joined in brackets, e.g. two errors with messages A and B give the
		// exception text [A; B].
		List<?> errors = brServices.getLastErrorMessage().getErrors();
		StringBuffer lBuffer = new StringBuffer("[");
		for (int ind = 0; ind < errors.size(); ind++) {
			if (ind > 0) {
				lBuffer.append("; ");
			}
			Throwable myErr = (Throwable) errors.get(ind);
			lBuffer.append(myErr.getMessage());
		}
		lBuffer.append("]");
		String errorMessage = lBuffer.toString();
		throw new Exception(errorMessage);
	} 
	_log.info(lOGGERMARKER,"executeComputationService PLMAuthoringDefaultPropagationScope done");
	if (returnValue == 0 || returnValue == 1) {
		// Propagate was declared and set to true above, so a rule that leaves it alone yields
		// true.
		IKweValue propagateValue = theContext.getValue(ctx, "Propagate");
		validation = propagateValue.booleanValue();
		_log.info(lOGGERMARKER,"executeComputationService PLMAuthoringDefaultPropagationScope validation=" + validation);
	} else if (returnValue == 3 || returnValue == -2) {
	  validation = true;
	}
	return validation;
}

/**
 * Invokes compute_DefaultPropagationScope through I3DXComputationTrigger with the same inputs as
 * the BR path, passed as a parameter map, and returns the Propagate entry of the result map.
 */
private boolean _runComputationForReusable(Context ctx, String operationId, BusinessObject source, BusinessObject usedIn) throws Exception {
	String methodName = "compute_DefaultPropagationScope";
	boolean validation = false;

	I3DXComputationTrigger trig = new I3DXComputationTrigger();

	Map<String, Object> parameters = new HashMap<String,Object>();
	
	if (operationId == null || operationId.isEmpty()) {
		operationId = "None";
	}
	// OperationId is fixed to Cloning and the caller's operation goes into OperationDetail,
	// mirroring the BR context.
	parameters.put("OperationId", "Cloning");
	parameters.put("OperationDetail", operationId);
	if (usedIn != null) {
		parameters.put("RootContext", usedIn);
	}
	// Propagate is sent as true, but only the returned map decides the result: without a Boolean
	// Propagate in it, false is returned.
	parameters.put("Propagate", true);
	// Clearing first means the client tasks inspected below come only from this script run.
	ctx.clearClientTasks();
	_log.info(lOGGERMARKER,"invokeScript " + methodName );
	Map<?, ?> results = trig.invokeScript(ctx, methodName, source, parameters);
    ClientTaskList clientTasks = ctx.getClientTasks();
	if (!clientTasks.isEmpty()) {
		boolean found = false;
			for(java.util.Iterator<?> clientTaskIt = clientTasks.iterator(); clientTaskIt.hasNext();) {
				ClientTask clientTask = (ClientTask) clientTaskIt.next();
				String taskData = clientTask.getTaskData();
				int oldProtocole = clientTask.getReason();
				System.out.println();
				System.out.println("*********** ClientTask / reason:" + oldProtocole + " body:" + taskData);
				System.out.println();
				// Every task is printed; any one whose data contains this marker text makes the
				// run fail with MatrixException after the loop.
				if (taskData.contains("#FSMP#")) {
					found = true;
				}
			}
		if (found) {
			throw new MatrixException("Failed to execute Business Logic");
		}
		else {
		   _log.info(lOGGERMARKER,"invokeScript " + methodName + " done");
		}
	}
	
	// A null or non-Boolean Propagate value, such as the text true, also leaves false.
	if (results.containsKey("Propagate")) {
		Object valObj = results.get("Propagate");
		if (valObj != null && valObj instanceof Boolean) {
			validation = ((Boolean) valObj).booleanValue();
			_log.info(lOGGERMARKER,"invokeScript " + methodName + " validation=" + validation);
		}
	}

	return validation;
}

/**
 * Fills rootPids with, for each distinct id in pids, the highest batch id reached by walking back
 * through one-level PLMInstance expansions; when referencingByPids is not null it also receives,
 * per id, the batch ids found one level from it.
 */
public void computeRootsForReusableObjects(Context ctx, String[] pids, Map<String, String> rootPids,
	Map<String, StringList> referencingByPids) {
   _log.info(lOGGERMARKER,"computeRootsForReusableObjects");
	// Duplicates in pids are dropped, so each id is expanded once.
	Set<String> allPids = new HashSet<String>();
	for (String id : pids) {
		if (!allPids.contains(id)) {
			allPids.add(id);
		}
	}
	Map<String, String> oneReferenceByPids = new HashMap<String, String>();
	for (String pid : allPids) {
		// An object that cannot be expanded gets no referencing list and is not recorded as any
		// id's referencer.
		try {
			// Expands one level of PLMInstance relationships to objects of any type and reads the
			// physicalid at the to end of each relationship.
			DomainObject domain = new DomainObject(new BusinessObject(pid));
			StringList referencingPids = new StringList();
			StringList relSelects = new StringList();
			StringList busSelects = new StringList();
			busSelects.add("physicalid");
			for (Iterator<?> itr = domain.expandSelect(ctx, "PLMInstance", "*", relSelects, busSelects, false,
					true, (short) 1).getRelationships().iterator(); itr.hasNext();) {
				RelationshipWithSelect rws = (RelationshipWithSelect) itr.next();
				BusinessObject bo = rws.getTo();
				DomainObject referencingDomain = new DomainObject(bo);
				String refId = referencingDomain.getInfo(ctx, "physicalid");
				// Self-references and ids outside the batch are ignored, so roots and referencing
				// lists hold batch ids only.
				if (!pid.equals(refId)) {
					if (!allPids.contains(refId)) {
						continue;
					}
					// Each found id keeps one referencer; when several batch ids reach the same
					// id, the last expansion in set order wins.
					oneReferenceByPids.put(refId, pid);
					referencingPids.add(refId);
				}
			}
			if (referencingByPids != null) {
				referencingByPids.put(pid, referencingPids);
			}
		} catch (Exception exc) {
			// skip
		}
	}
	// now compute roots
	for (String pid : allPids) {
		// Example: batch A, B, C where A's expansion finds B and B's finds C; C then maps to B and
		// B to A, so C climbs C, B, A and gets root A, as do B and A.
		String referencing = pid;
		String root = referencing;
		while (true) {
			if (oneReferenceByPids.containsKey(referencing)) {
				referencing = oneReferenceByPids.get(referencing);
				if (allPids.contains(referencing)) {
					root = referencing;
					continue;
				}
			}
			break;
		}
		rootPids.put(pid, root);
	}
}

/**
 * Returns a new set of the given roots plus every id reachable from them through
 * referencingByPids, e.g. roots {A} with A to [B] and B to [C] give {A, B, C}; rootPids itself is
 * not changed.
 */
public static Set<String> completeSubTreeWithReusableObjects(Context ctx, Set<String> rootPids,
			Map<String, StringList> referencingByPids) {
	// add sub reusable objects
	Set<String> totalPids = new HashSet<String>();
	for (String pid : rootPids) {
	    totalPids.add(pid);
	}
	for (String pid : rootPids) {
	    completeSubTreeWithReusableObjectsRec(ctx, pid, totalPids, referencingByPids);
	}
	return totalPids;
}

/**
 * Depth-first walk: an id is added before its own list is visited and is never visited twice, so
 * shared children and cycles end the recursion.
 */
private static void completeSubTreeWithReusableObjectsRec(Context ctx, String pid, Set<String> totalPids,
			Map<String, StringList> referencingByPids) {

	// No list means a leaf, e.g. an id whose expansion failed in computeRootsForReusableObjects.
	StringList referencingPids = referencingByPids.get(pid);
	if (referencingPids == null) {
	    return;
	}
	for (Iterator<?> iterator = referencingPids.iterator(); iterator.hasNext();) {
	   String refPid = (String) iterator.next();
	   if (!totalPids.contains(refPid)) {
		totalPids.add(refPid);
		completeSubTreeWithReusableObjectsRec(ctx, refPid, totalPids, referencingByPids);
	    }
	}
}
}
