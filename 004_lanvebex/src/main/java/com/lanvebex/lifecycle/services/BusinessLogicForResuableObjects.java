/*
 * Checks a batch of objects, given by physical id, against reusable-object business rules and
 * records a per-id answer in maps or sets that the caller supplies. Each public evaluation method
 * first loads the selectables it needs for all ids in one bulk query and keys the rows by the
 * physicalid read back. It then tests each object in one of three ways: a rule opening and
 * computation through the knowledge services, a computation script, or a plain project comparison.
 * computeRootsForReusableObjects builds the pid-to-root and parent-to-children maps that the
 * evaluation methods take as input. completeSubTreeWithReusableObjects uses that children map to
 * grow a set of roots into its subtree within the input set.
 */
package com.lanvebex.lifecycle.services;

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
import com.lanvebex.lifecycle.utils.Logger;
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

/**
 * Holds no state besides the logger, so each call depends only on its arguments and the context it
 * is given.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "restriction"
})
public class BusinessLogicForResuableObjects implements IBusinessLogicForReusableObjects{

    // Shared logger for entry markers, the row-count mismatch messages and bulk query failures
    // caught in each public method.
    Logger                _log = new Logger();

    // The context is ignored here; every method takes its own context.
    public BusinessLogicForResuableObjects(Context context)
    {
    }
    
    // Adds the physical id of each object whose type has a rule opening for its discipline and
    // policy; the set is only added to, never cleared. A failure for one object is printed and the
    // loop goes on, so the set can be partial.
    @Override
    public void hasOpeningForReusableObjects(Context context, String[] pids, Set<String> hasOpenings)
    {
        _log.Log("hasOpeningForReusableObjects");
        // The timing sections are bracketed by StartSub/StopSub and closed by Stop at the end of
        // the method.
        PCSLogger pcslogger = new PCSLogger("hasOpeningForReusableObjects");
        pcslogger.StartSub("hasOpening");
    	// Knowledge dictionary used to resolve the object types
        IKweDictionary dictionary   = KweInterfacesServices.getKweDictionary();
        
        // Needed fields to be retrieved from current business object
        StringList     fields       = new StringList();
        
        // physicalid keys the result, type is resolved to a knowledge type, and policy and the
        // discipline attribute feed the rule context.
        fields.add("physicalid");
        fields.add("type");
        fields.add("policy");
        fields.add("attribute[PLMEntity.V_discipline]");
        try {
            // Loop on each object to be validated
            StringList pidList = new StringList();
            // The bulk select takes a StringList, so the array is copied into one.
            for (String pid:pids) {
                pidList.add(pid);
            }
            BusinessObjectWithSelectList objectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, pidList, fields);
            // Fewer rows than ids means some ids did not resolve; this is only logged and the rows
            // that came back are still processed.
            if(objectsWithSelect.size()!=pidList.size())
            {
                _log.Log("ERROR: runValidationForReusableObjects step 1 / all PIDs are not existing");
            }
            // Rows are matched by the physicalid read back, not by position, so the order of the
            // returned rows does not matter.
            for (int i = 0; i < objectsWithSelect.size(); i++) {
                BusinessObjectWithSelect selBus = (BusinessObjectWithSelect) objectsWithSelect.get(i);
                String pid = selBus.getSelectData("physicalid");
                String type    = selBus.getSelectData("type");
                String dis = selBus.getSelectData("attribute[PLMEntity.V_discipline]");
                String cycle = selBus.getSelectData("policy");
                // Catching Throwable per object keeps an unknown type or a rule error from
                // stopping the other objects.
                try {
                    IKweType aType = dictionary.findType(context, type);
                    boolean hasOpening = _hasOpeningForReusable(context, aType, dis, cycle);
                    if(hasOpening) {
                        hasOpenings.add(pid);
                    }
                } catch (Throwable t) {
                    System.out.println("hasOpeningForReusableObjects failed for "+type+" "+pid);
                    System.out.println(t);
                }
            }
        } catch (Exception e) { _log.catching(e); }
        pcslogger.StopSub("hasOpening");
        pcslogger.Stop();
    }
    
    // Builds a rule context for the current user's role, organization and project, and returns
    // true when hasOpening returns zero or more. The security token class is loaded by name on
    // every call: its constructor takes the context and three no-argument getters supply the ids.
    private boolean _hasOpeningForReusable(Context context, IKweType type, String dis, String cycle) throws Exception{
        Class PLMSecurityToken = Class.forName("com.lanvebex.vplmsecurity.PLMSecurityToken");
        Constructor ctr = PLMSecurityToken.getConstructor(Context.class);
        Method getRoleId = PLMSecurityToken.getMethod("getRoleId", new Class[] {});
        Method getOrganizationId = PLMSecurityToken.getMethod("getOrganizationId", new Class[] {});
        Method getProjectId = PLMSecurityToken.getMethod("getProjectId", new Class[] {});
        Object token = ctr.newInstance(context);
        String userId = context.getUser();
        String roleId = (String)getRoleId.invoke(token, new Object[] {});
        String orgId = (String)getOrganizationId.invoke(token, new Object[] {});
        String projectId = (String)getProjectId.invoke(token, new Object[] {});
        // Rule services are fetched from a per-context cache.
        IKweBRServices brs = KweInterfacesServices.getBRServicesWithCacheForCtx(context);
        IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
        IKweDictionary dico = KweInterfacesServices.getKweDictionary();
        String propagationScope = "PLMAuthoringDefaultPropagationScope";
        // The context is created for the operation "ValidationForReusable" in the fixed
        // propagation scope, and the user, role, project and organization identify the caller to
        // the rule engine.
        IKweInstance opContext = brs.generateContext(context, "ValidationForReusable", propagationScope, userId, roleId, projectId, orgId);
        // Discipline is added as a dynamic String attribute before its value is set; for a null or
        // empty discipline the attribute is not created at all.
        if(dis!=null && !dis.isEmpty()) 
        {
            IKweDynamicAttributes dynAtt = (IKweDynamicAttributes) opContext;
            IKweType string = dico.findType(context, "String");
            dynAtt.addAttribute("Discipline", string);
            IKweValue discipline = vf.createString(context, dis);
            opContext.setValue(context, "Discipline", discipline);
        }
        // Unlike Discipline, Policy is set without an addAttribute call.
        if(cycle!=null && !cycle.isEmpty()) 
        {
            IKweValue cyc = vf.createString(context, cycle);
            opContext.setValue(context, "Policy", cyc);
        }
        boolean validation = false;
        // Any negative status means no opening: for example 0 or 1 gives true and -1 gives false.
        int hasOpeningStatus = brs.hasOpening(context, propagationScope, type, opContext);   
        if(hasOpeningStatus >= 0) validation = true;
        return validation;
    }
    
    // hasOpening tells whether a rule applies and validation holds the rule's answer; both start
    // false.
    private class ValidationResult
    {
        boolean                 validation                      = false;
        boolean                 hasOpening                      = false;
    }
    
    // iMapPids maps each object pid to its root pid, in the form computeRootsForReusableObjects
    // produces. Each object is loaded with full attributes, wrapped, and run through the rule.
    // Unlike hasOpeningForReusableObjects, any failure in an evaluation aborts the call with a
    // MatrixException, and entries already written stay in the output map.
    @Override
    public void runValidationForReusableObjects(Context context, Map<String, String> iMapPids, String transilientState, Map<String, Boolean> oIsValidatedByPid) throws MatrixException
    {
        _log.Log("runValidationForReusableObjects");
        PCSLogger pcslogger = new PCSLogger("runValidationForReusableObjects");
        pcslogger.StartSub("InitWrapper");
        
        // Needed fields to be retrieved from current business object
        StringList     fields       = new StringList();
        
        // The wide selectable set, including attribute[].value, lets the wrapper expose object
        // values such as V_discipline and policy, which the rule step reads later.
        fields.add("physicalid");
        fields.add("logicalid");
        fields.add("majorid");
        fields.add("type");
        fields.add("name");
        fields.add("interface");
        fields.add("owner");
        fields.add("organization");
        fields.add("project");
        fields.add("originated");
        fields.add("modified");
        fields.add("reserved");
        fields.add("reservedby");
        fields.add("current");
        fields.add("policy");
        fields.add("description");
        fields.add("majorrevision");
        fields.add("locker");
        fields.add("ispublished");
        fields.add("isbestsofar");
        fields.add("locked");
        fields.add("policy");
        fields.add("minorrevision");
        fields.add("revision");
        fields.add("revindex");
        fields.add("cestamp");
        fields.add("updatestamp");
        fields.add("versionid");
        fields.add("attribute[].value");   

        // Wrappers are keyed by physicalid, and roots are looked up in the same map, so a root is
        // found only when its pid is also a key of iMapPids.
        Map<String,IKweInstance> wrappers = new HashMap<String,IKweInstance>();
        try {
            StringList pidList = new StringList();
            for (String pid:iMapPids.keySet()) {
            	pidList.add(pid);
            } 
        	BusinessObjectWithSelectList objectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, pidList, fields);
            // If the bulk query throws, the error is logged, wrappers stays empty and every pid is
            // skipped below.
            if(objectsWithSelect.size()!=pidList.size()) _log.Log("ERROR: runValidationForReusableObjects step 1 / all PIDs are not existing");
            for (int i = 0; i < objectsWithSelect.size(); i++) {
            	BusinessObjectWithSelect selBus = (BusinessObjectWithSelect) objectsWithSelect.get(i);
                LWCKweKernelObjectWrapper wr = new LWCKweKernelObjectWrapper(context, selBus);
                wrappers.put(selBus.getSelectData("physicalid"), wr);
            }
        } catch (Exception e) { _log.catching(e); }
        pcslogger.StopSub("InitWrapper");
        pcslogger.StartSub("callValidationForReusableBL");
        for (String pid:iMapPids.keySet()) {
            String rootPid = iMapPids.get(pid);
            IKweInstance obj = wrappers.get(pid);
            IKweInstance root = wrappers.get(rootPid);
            // A pid that was not loaded is skipped and gets no output entry.
            if(null==obj)
            {
            	continue;
            }
            
            try {
                ValidationResult result = _runValidationForReusable(context, transilientState, obj, root);
                // Objects with no opening get no entry, so the caller can tell "no rule" (absent)
                // from "rule answered false".
                if(result.hasOpening) {
                    oIsValidatedByPid.put(pid, result.validation);
                }
            } catch (Throwable t) {
                System.out.println("_runValidationForReusable failed for "+obj.getType()+" "+pid);
                System.out.println(t);
                throw new MatrixException("Failed to execute Business Logic", t);
            }
        }
        pcslogger.StopSub("callValidationForReusableBL");
        pcslogger.Stop();
    }
    
    // Builds a cloning operation context for one wrapped object and, when a rule opening exists,
    // runs the computation service and turns its status into a ValidationResult; delta is the
    // caller's transilientState.
    private ValidationResult _runValidationForReusable(Context context, String delta, IKweInstance obj, IKweInstance root) throws Exception{
        Class PLMSecurityToken = Class.forName("com.lanvebex.vplmsecurity.PLMSecurityToken");
        Constructor ctr = PLMSecurityToken.getConstructor(Context.class);
        Method getRoleId = PLMSecurityToken.getMethod("getRoleId", new Class[] {});
        Method getOrganizationId = PLMSecurityToken.getMethod("getOrganizationId", new Class[] {});
        Method getProjectId = PLMSecurityToken.getMethod("getProjectId", new Class[] {});
        Object token = ctr.newInstance(context);
        String userId = context.getUser();
        String roleId = (String)getRoleId.invoke(token, new Object[] {});
        String orgId = (String)getOrganizationId.invoke(token, new Object[] {});
        String projectId = (String)getProjectId.invoke(token, new Object[] {});
        IKweBRServices brs = KweInterfacesServices.getBRServicesWithCacheForCtx(context);
        IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
        IKweDictionary dico = KweInterfacesServices.getKweDictionary();
        String propagationScope = "PLMAuthoringDefaultPropagationScope";
        IKweInstance opContext = brs.generateContext(context, "ValidationForReusable", propagationScope, userId, roleId, projectId, orgId);
        // add custom info to opContext
        if(null==delta || delta.isEmpty()){
            delta = "None";
        }
        IKweValue _delta = vf.createString(context, delta);
        opContext.setValue(context, "OperationId", vf.createString(context, "Cloning"));
        opContext.setValue(context, "OperationDetail", _delta);
        IKweValue cloneDesc = vf.createBoolean(context, true);
        // Propagate is added as a Boolean starting at true; the rule may overwrite it, and it is
        // read back after execution as the answer.
        IKweDynamicAttributes dynAtt = (IKweDynamicAttributes) opContext;
        IKweType bool = dico.findType(context, "Boolean");
        dynAtt.addAttribute("Propagate", bool);
        opContext.setValue(context, "Propagate", cloneDesc);
        // RootContext is always declared as an ObjectType attribute, but its value is set only
        // when a root wrapper was found.
        IKweType obtype = dico.findType(context, "ObjectType");
        dynAtt = (IKweDynamicAttributes) opContext;
        dynAtt.addAttribute("RootContext", obtype);
        if(null!=root) {
            IKweValue org = vf.createValueFromInstance(context, root);
            opContext.setValue(context, "RootContext", org);
        }
        String iDiscipline = "";

        // The discipline comes from the object's V_discipline value; a read failure is printed and
        // the discipline is treated as empty.
        IKweValue V_discipline = obj.getValue(context,"V_discipline");                    
        if((V_discipline!=null) && (!V_discipline.isNull())) {
            try {
                iDiscipline = V_discipline.stringValue();
            } catch(KweValueException e){
                e.printStackTrace();
            }
        }                    
        if(iDiscipline!=null && !iDiscipline.equals("")) 
        {
            IKweDynamicAttributes dynAtt1 = (IKweDynamicAttributes) opContext;
            IKweType string = dico.findType(context, "String");
            dynAtt1.addAttribute("Discipline", string);
            IKweValue discipline = vf.createString(context, iDiscipline);
            opContext.setValue(context, "Discipline", discipline);
        }
        
        opContext.setValue(context, "CustoType", null);
        // The object's own policy value is copied as is, not rebuilt as a string as in the opening
        // check.
        IKweValue policy = obj.getValue(context, "policy");
        if((policy!=null)) {
            opContext.setValue(context, "Policy", policy);
        }
        ValidationResult result = new ValidationResult();
        // When hasOpening is negative, both result flags stay false and no computation runs.
        int hasOpeningStatus = brs.hasOpening(context, propagationScope, obj.getType(), opContext);
        if(hasOpeningStatus >= 0) 
        {
             result.hasOpening = true;
             int status = 0;            
             status = brs.executeComputationService(context, propagationScope, obj, opContext);
                
             // Every negative status except -2 is a failure: the last error stack is joined as
             // "[m1; m2]" and thrown, and the caller wraps it into a MatrixException. For example,
             // errors "A" and "B" give "[A; B]".
             if (status < 0 && status != -2) {
                 List errorStack = brs.getLastErrorMessage().getErrors();
                 StringBuffer sbErrors = new StringBuffer("[");
                 for (int i=0; i<errorStack.size(); i++) {
                    if(i>0) sbErrors.append("; ");
                    sbErrors.append(((Throwable)errorStack.get(i)).getMessage());
                 }
                 sbErrors.append("]");
                 String errors = sbErrors.toString();
                 throw new Exception(errors);
             } else {       
                 // Status 0 or 1 takes the Propagate value as the rule left it, 3 or -2 counts as
                 // validated, and any other non-negative status such as 2 leaves validation false.
                 if(status == 0 || status == 1) {
                     result.validation = opContext.getValue(context, "Propagate").booleanValue();
                 } else if(status == 3 || status==-2) {
                     result.validation = true;
                 }
            }
        }
        return result;
    }
    
    // Holds the Propagate value returned by the computation script; it stays false by default.
    private class ComputationResult
    {
        boolean                 validation                      = false;
    }
    
    // Uses a computation script per object instead of the rule engine and loads only a few
    // selectables. Every loaded pid gets an output entry, whether true or false. Any failure
    // aborts the call with a MatrixException.
    @Override
    public void runComputationForReusableObjects(Context context, Map<String, String> iMapPids, String transilientState, Map<String, Boolean> oIsComputedByPid) throws MatrixException
    {
        _log.Log("runComputationForReusableObjects"); 
        PCSLogger pcslogger = new PCSLogger("runComputationForReusableObjects");
        pcslogger.StartSub("InitWrapper");
        
        // Needed fields to be retrieved from current business object
        StringList     fields       = new StringList();
        
        fields.add("physicalid");
        fields.add("type");
        fields.add("name");
        fields.add("policy");
        
        Map<String,BusinessObject> objs = new HashMap<String,BusinessObject>();
        try {
            StringList pidList = new StringList();
            for (String pid:iMapPids.keySet()) {
                pidList.add(pid);
            } 
            BusinessObjectWithSelectList objectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, pidList, fields);
            if(objectsWithSelect.size()!=pidList.size()) _log.Log("ERROR: runValidationForReusableObjects step 1 / all PIDs are not existing");
            for (int i = 0; i < objectsWithSelect.size(); i++) {
                BusinessObjectWithSelect selBus = (BusinessObjectWithSelect) objectsWithSelect.get(i);
                objs.put(selBus.getSelectData("physicalid"), selBus);
            }
        } catch (Exception e) { _log.catching(e); }
        pcslogger.StopSub("InitWrapper");
        pcslogger.StartSub("callComputationForReusableObjects");
        // A pid that was not loaded is skipped; its root may be null when rootPid is not among the
        // loaded ids.
        for (String pid:iMapPids.keySet()) {
            String rootPid = iMapPids.get(pid);
            BusinessObject obj = objs.get(pid);
            BusinessObject root = objs.get(rootPid);
            if(null==obj)
            {
            	continue;
            }
            try {
                ComputationResult result = _runComputationForReusable(context, transilientState, obj, root);
                oIsComputedByPid.put(pid, result.validation);
            } catch (Throwable t) {
                System.out.println("_runComputationForReusable failed for object "+pid);
                System.out.println(t);
                throw new MatrixException("Failed to execute Business Logic", t);
            }
        }
        pcslogger.StopSub("callComputationForReusableObjects");
        pcslogger.Stop();
    }
  
    @SuppressWarnings("deprecation")
    private ComputationResult _runComputationForReusable(Context context, String delta, BusinessObject obj, BusinessObject root) throws Exception{
        String scriptName = "compute_VDU" + "PLMAuthoringDefaultPropagationScope";
        ComputationResult result = new ComputationResult();
        I3DXComputationTrigger trigger = new I3DXComputationTrigger();
        Map prop = new HashMap();
        if(null==delta || delta.isEmpty()){
            delta = "None";
        }
        prop.put("OperationId", "Cloning");
        prop.put("OperationDetail", delta);
        // root may be null and is then stored as a null value.
        prop.put("RootContext", root);
        // Propagate starts as true; the script can return a different value in its result map.
        prop.put("Propagate", new Boolean(true));
        
        context.clearClientTasks();
        Map raw = trigger.invokeScript(context, scriptName, obj, prop);
        ClientTaskList list = context.getClientTasks();
        
        if(!list.isEmpty()){
            StringBuffer  sb     = new StringBuffer("[");
            int           size   = 1;
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                ClientTask task = (ClientTask)iterator.next();
                String data = task.getTaskData();
                int reason = task.getReason();
                System.out.println();
                System.out.println("*********** ClientTask / reason:"+reason+" data:"+data);
                System.out.println();
                // size acts as a first-item flag: the first task data gets no separator and each
                // later one is preceded by "; ", so data d1 and d2 give "[d1; d2]".
                if(size==0){
                    sb.append("; ");
                }
                size=0;
                sb.append(data);
            }
            sb.append("]");
            // Tasks are cleared before throwing so they do not carry over into the next object's
            // call or back to the caller.
            context.clearClientTasks();
            String errors = sb.toString();
            throw new Exception(errors);
        }

        context.clearClientTasks();
        // Only a Boolean under Propagate is used; a missing key or a value of another type leaves
        // the result false.
        if(raw.containsKey("Propagate")){
            Object valObj = raw.get("Propagate");
            if(null!=valObj && valObj instanceof Boolean){
                result.validation = (Boolean)valObj;
            }
        }        
        return result;
    }

    // Decides by project, without rules. When the root was loaded, the object passes if its
    // project equals the root's project, ignoring case. Otherwise the object's project is compared
    // with the last dot-separated part of the context role. A root that
    // computeRootsForReusableObjects mapped to itself is compared with itself and so always gets
    // true.
    @Override
    public void runDefaultForReusableObjects(Context context, Map<String, String> iMapPids, String transilientState, Map<String, Boolean> oIsValidatedByPid) throws MatrixException
    {
        _log.Log("runDefaultForReusableObjects"); 
        PCSLogger pcslogger = new PCSLogger("runDefaultForReusableObjects");
        pcslogger.StartSub("InitWrapper");
        
        // Needed fields to be retrieved from current business object
        StringList     fields       = new StringList();
        
        fields.add("physicalid");
        fields.add("type");
        fields.add("name");
        fields.add("policy");
        fields.add("project");
        
        Map<String,BusinessObject> objs = new HashMap<String,BusinessObject>();
        try {
            StringList pidList = new StringList();
            for (String pid:iMapPids.keySet()) {
                pidList.add(pid);
            } 
            BusinessObjectWithSelectList objectsWithSelect = BusinessObject.getSelectBusinessObjectData(context, pidList, fields);
            if(objectsWithSelect.size()!=pidList.size()) _log.Log("ERROR: runDefaultForReusableObjects step 1 / all PIDs are not existing");
            for (int i = 0; i < objectsWithSelect.size(); i++) {
                BusinessObjectWithSelect selBus = (BusinessObjectWithSelect) objectsWithSelect.get(i);
                objs.put(selBus.getSelectData("physicalid"), selBus);
            }
        } catch (Exception e) { _log.catching(e); }
        pcslogger.StopSub("InitWrapper");
        pcslogger.StartSub("callDefaultForReusableObjects");
        for (String pid:iMapPids.keySet()) {
            String rootPid = iMapPids.get(pid);
            BusinessObject obj = objs.get(pid);
            BusinessObject root = objs.get(rootPid);
            try {
                if(null!=root) {
                    String refPrj = root.getSelectData("project");
                    if(refPrj.equalsIgnoreCase(obj.getSelectData("project"))) {
                        oIsValidatedByPid.put(pid,true);
                    } else {
                        oIsValidatedByPid.put(pid,false);
                    }
                } else {
                    String thisPrj = obj.getSelectData("project");
                    // Example: a role "a.b.P1" gives "P1", which matches an object project "p1".
                    String[] userRoleIds = context.getRole().split("\\.");
                    if(userRoleIds[userRoleIds.length-1].equalsIgnoreCase(thisPrj)) {
                        oIsValidatedByPid.put(pid,true); 
                    } else {
                        oIsValidatedByPid.put(pid,false); 
                    }
                }
            } catch (Throwable t) {
                System.out.println("runDefaultForReusableObjects failed for object "+pid);
                System.out.println(t);
                throw new MatrixException("Failed to execute Business Logic", t);
            }
        }
        pcslogger.StopSub("callDefaultForReusableObjects");
        pcslogger.Stop();
    }
    
    // Expands each distinct input pid one level along PLMInstance relationships and keeps only
    // children that are also inputs. It records a child-to-parent link for each such child, then
    // walks the links upward to find each pid's root. For example, with inputs A, B and C where A
    // holds B and B holds C, C goes to B and then to A, so its root is A, and A maps to itself. If
    // two input parents hold the same child, the one expanded later wins.
    @Override
    public void computeRootsForReusableObjects(Context context, String[] pids, Map<String, String> oMapPids, Map<String, StringList> oMapChildren)
    {
        _log.Log("computeRootsForReusableObjects");   
        
        Set<String> inputPids = new HashSet<String>();
        for(String pid : pids) {
            // The set drops duplicate ids, so each pid is expanded once.
            if(!inputPids.contains(pid)) inputPids.add(pid);
        }
        Map<String,String> mapParents = new HashMap<String,String>();

        for(String inputPid : inputPids) {
            // A failed expansion is swallowed: that pid gets no children entry and links to no
            // children, but it can still appear as a child of another pid.
            try {
                BusinessObject parent = new BusinessObject(inputPid);
                DomainObject ppo = new DomainObject(parent);
                StringList intChildren = new StringList();
                StringList fields = new StringList();
                StringList relFields = new StringList();
                fields.add("physicalid");
                // The to-side object of each relationship found one level out is treated as a
                // child.
                Iterator it = ppo.expandSelect(context, "PLMInstance", "*", relFields, fields, false, true, (short)1).getRelationships().iterator();
                while(it.hasNext()) {
                    RelationshipWithSelect rs = (RelationshipWithSelect) it.next();
                    BusinessObject child = rs.getTo();
                    DomainObject childdo = new DomainObject(child);
                    String childPid = childdo.getInfo(context, "physicalid");
                    // Self-links and children outside the input set are ignored, so roots and
                    // children lists stay within the inputs.
                    if(!inputPid.equals(childPid) && inputPids.contains(childPid)) {
                        mapParents.put(childPid, inputPid);
                        intChildren.add(childPid);
                    }
                }
                // oMapChildren may be null when only the roots are wanted.
                if(null!=oMapChildren) {
                    oMapChildren.put(inputPid, intChildren);
                }
            } catch(Exception e) {
            }
        }
        
        for(String inputPid : inputPids) {
            String currentPid = inputPid;
            while(mapParents.containsKey(currentPid)) {
                String pid = mapParents.get(currentPid);
                // Parents are only ever recorded from input pids, so this check passes for each
                // recorded parent; the walk ends at the first pid with no recorded parent.
                if(inputPids.contains(pid)) {
                    currentPid = pid;
                } else {
                    break;
                }
            }
            // Every distinct input pid gets an entry, and a pid with no recorded parent maps to
            // itself.
            oMapPids.put(inputPid, currentPid);
        }
    }
    
    // Returns the roots plus every pid reachable through oMapChildren, depth first. With children
    // lists from computeRootsForReusableObjects, the result stays inside that call's input set.
    // The context is passed along but not used.
    public static Set<String> completeSubTreeWithReusableObjects(Context context, Set<String> roots, Map<String, StringList> oMapChildren) {
        Set<String> result = new HashSet<String>();
        for(String pid : roots) result.add(pid);
        for(String pid : roots) completeSubTreeWithReusableObjectsRec(context, pid, result, oMapChildren);
        return result;
    }
    
    private static void completeSubTreeWithReusableObjectsRec(Context context, String head, Set<String> fill, Map<String, StringList> oMapChildren) {
        StringList children = oMapChildren.get(head);
        // A pid with no children entry, such as a leaf or a pid whose expansion failed, ends the
        // recursion.
        if(null==children) return;
        for(Iterator it = children.iterator(); it.hasNext();) {
            String child = (String)it.next();
            // The visited check stops a child that is shared by two parents from being added or
            // expanded twice.
            if(!fill.contains(child)) {
                fill.add(child);
                completeSubTreeWithReusableObjectsRec(context, child, fill, oMapChildren);
            }
        }
    }
}
