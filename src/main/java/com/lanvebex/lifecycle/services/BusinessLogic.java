/*
 * Runs knowledge business-logic rules on PLM objects: initialization rules for new or cloned
 * objects, and check or action rules fired at lifecycle entry points. The initialize methods read
 * the objects in one batch select and wrap each returned row in a kernel wrapper. They then pass
 * each wrapper, with a map of operation values, to initializeProxyWithBusinessLogic. The invoke
 * methods first consult a per-instance cache of whether a rule is deployed for the input's type
 * and entry point. They then build an entry, a session and an OpeningsParam by reflection and call
 * the validation or action step of OpeningsServices, turning failures into MatrixException with a
 * localized message.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.lwc.LWCKweKernelObjectWrapper;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.IPLMKweFactoryWithBLs;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.PCSLogger;
import com.matrixone.apps.domain.DomainObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessLogic implements IBusinessLogic {

	/**
	 * Debug log used by the initialization paths; it is created in the constructor, which does not
	 * keep the context.
	 */
	Logger _log ;
	public BusinessLogic(Context context )
	{
		_log = new Logger();
	}
	
	@Override
	public void initializeClones(Context context, BLInput[] inputs) throws Exception {
	}
	
	/**
	 * Initializes each clone in pidsOfClones with the cloning rules, passing the clone's kernel
	 * wrapper as CopyFrom and a target wrapper on which the rules run. When modifiedAttrsByPid is
	 * non-null, each successfully initialized PID gets the map of attributes the rules changed. A
	 * null operationDetail becomes "None", and idCloningString is passed only when it is non-null.
	 */
	public void initializeClones_2(Context context, String idCloningString, String operationDetail, String[] pidsOfClones,
			  Map<String,Map<String,IKweValue>> modifiedAttrsByPid) throws Exception {
		_log.Log("initializeClones 2");
		PCSLogger logger = new PCSLogger("BusinessLogic2");
		logger.StartSub("InitWrapper");

		// Columns fetched for all clones in the single batch call below; each returned row is
		// handed whole to the wrappers.
		StringList sl = new StringList();
		sl.add("physicalid");
		sl.add("contenturl");
		sl.add("branch");
		sl.add("branch.uuid");
		sl.add("logicalid");
		sl.add("majorid");
		sl.add("type");
		sl.add("name");
		sl.add("interface");
		sl.add("owner");
		sl.add("organization");
		sl.add("project");
		sl.add("originated");
		sl.add("modified");
		sl.add("reserved");
		sl.add("reservedby");
		sl.add("current");
		sl.add("policy");
		sl.add("description");
		sl.add("majorrevision");
		sl.add("locker");
		sl.add("ispublished");
		sl.add("isbestsofar");
		sl.add("locked");
		sl.add("policy");
		sl.add("minorrevision");
		sl.add("revision");
		sl.add("revindex");
		sl.add("cestamp");
		sl.add("updatestamp");
		sl.add("versionid");
		sl.add("attribute[].value");

		Map<String,LWCKweKernelObjectWrapper> dobjsRes = new HashMap<String,LWCKweKernelObjectWrapper>();
		Map<String,BusinessLogicLWTargetObjectWrapper> clonesRes = new HashMap<String,BusinessLogicLWTargetObjectWrapper>();

		com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf dictIc= new com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory().getDictionary();
		try
		{
			BusinessObjectWithSelectList boSelectList = BusinessObject.getSelectBusinessObjectData(context, pidsOfClones, sl);
			// A missing PID is only logged here; the second loop later skips any PID that has no
			// wrapper.
			if ( boSelectList.size() != pidsOfClones.length ) {
				_log.Log("ERROR: initializeClones step 1 / all PIDs are not existing");
			}

			for ( int i=0; i<boSelectList.size(); i++ ) {
				BusinessObjectWithSelect boSelect = (BusinessObjectWithSelect)boSelectList.get(i);
				String pid = (String)boSelect.getSelectData("physicalid");
				String contenturl = boSelect.getSelectData("contenturl");
				String buid = boSelect.getSelectData("branch.uuid");
				// Objects with both a content URL and a branch UUID are keyed as
				// contenturl/branchuuid, so "u" and "b" give "u/b"; all other objects are keyed by
				// their physical id.
				if ( !contenturl.isEmpty() && !buid.isEmpty() ) {
					pid = contenturl+"/"+buid;
				}
				String type = (String)boSelect.getSelectData("type");
				// The same row feeds two wrappers: ko represents the object as read, and the
				// target wrapper built on it is the object the rules initialize.
				LWCKweKernelObjectWrapper ko = new LWCKweKernelObjectWrapper(context, boSelect);
				dobjsRes.put(pid, ko);
				BusinessLogicLWTargetObjectWrapper boWrapper = new BusinessLogicLWTargetObjectWrapper(context, dictIc, type, ko);
				clonesRes.put(pid, boWrapper);
			}
		}
		catch ( Exception e ) {
			throw e;
		}
		logger.StopSub("InitWrapper");
		logger.StartSub("callBLInit");

		//////////////////////
		//2. Call for Initialize Business Logic
		// dobjs: db responses
		//Keys OperationDetail , OperationId , IdCloningString and CopyFrom
		IPLMKweFactoryWithBLs factory = KweInterfacesServices.getPLMKweFactoryWithBLs();
		
		// Values shared by every call in the loop are built once, and the operation id is always
		// "Cloning".
		IKweValueFactory valFactory = KweInterfacesServices.getKweValueFactory();
		// 1.1 prepare some objects that will be recurring in the calls
		IKweValue valueOperationId = valFactory.createString(context, "Cloning");
		if (operationDetail == null)
		{
			operationDetail = "None";
		}
		IKweValue valueOperationDetail = valFactory.createString(context, operationDetail);
		IKweValue valueIdCloningString = null;
		if (idCloningString != null) {
			valueIdCloningString = valFactory.createString(context, idCloningString);
		}

		// 1.2 for each unique firm object in input:
		for(String fcoId : pidsOfClones)
		{
			//extract the initialized clone unique firm object
			IKweInstance fcoClone = (IKweInstance) dobjsRes.get(fcoId);
			// fcoClone is the source given as CopyFrom and fcoCloneTo is the target the rules run
			// on; both were built from the same row.
			IKweInstance fcoCloneTo = (IKweInstance) clonesRes.get(fcoId);

			//BO is on db (otherwise it means the initialization failed )
			if (fcoClone == null || fcoCloneTo == null)
				continue;

			// 1.3 prepare variable data: CopyFrom
			try{
			//extract the instance corresponding to the initial object (needed only for CopyFrom key)
				com.lanvebex.knowledge_itfs.IKweInstance i3DXClone = fcoClone;
			Map<String,IKweValue> values = new HashMap<String,IKweValue>();
			IKweValue valueCopyFrom = valFactory.createValueFromInstance(context, i3DXClone);

			values.put("OperationId", valueOperationId);
			values.put("OperationDetail", valueOperationDetail);
			values.put("CopyFrom", valueCopyFrom);
			if (idCloningString != null) {
				values.put("IdCloningString", valueIdCloningString);
			}
			// Runs the initialization rules on the target wrapper with the prepared keys. The
			// wrapper's modified attributes are copied out only when the caller passed a map.
			factory.initializeProxyWithBusinessLogic(context, values, fcoCloneTo);
			if ( modifiedAttrsByPid != null )
			{
				modifiedAttrsByPid.put(fcoId, ((BusinessLogicLWTargetObjectWrapper)fcoCloneTo).getModifiedAttributes());
			}
			} catch (Throwable e) {
				// The error is printed and logged, then rethrown unless ADL_ODT_IN is set and
				// FORCE_INITIALIZECLONES_THROW is not. With ADL_ODT_IN alone set, the error is
				// ignored and the loop moves on to the next clone. With both set, the error is
				// rethrown and the loop stops, leaving later clones uninitialized.
				System.out.println("initializeClones_2 failed for " + fcoClone.getType() + " " + fcoId);
				System.out.println(e);
				_log.Log("initializeClones_2 failed for " + fcoClone.getType() + " " + fcoId);
				_log.Log( e.toString() );
				// Enable BL errors ignoring for ODT Cloning operations plus 'FORCE_INITIALIZECLONES_THROW' env var support:
				String adlOdtIn = System.getenv("ADL_ODT_IN");
				String forceInitializeClonesThrow = System.getenv("FORCE_INITIALIZECLONES_THROW");
				if ((adlOdtIn != null) && (forceInitializeClonesThrow == null)) {
					System.out.println("IGNORING this error in the ODT case");
				}
				else {
					throw e;
				}
			}
		}
		logger.StopSub("callBLInit");
		logger.Stop();
	}
    
	/**
	 * Runs the creation rules (OperationId "New", OperationDetail "Create") on each object in
	 * pids, reading only physicalid and type. A rule failure on one object is printed and the loop
	 * continues, so only the batch select can make this method throw.
	 */
	@Override
	public void initializeNew(Context context, String[] pids) throws Exception {
		_log.Log("initializeNew");
		PCSLogger logger = new PCSLogger("BusinessLogic2");

		StringList sl = new StringList();
		sl.add("physicalid");
		sl.add("type");
		// A HashSet, so objects are processed in hash order rather than in the order of pids.
		Set<IKweInstance> dobjsRes = new HashSet<IKweInstance> ();
		
		try
		{
			BusinessObjectWithSelectList boSelectList = BusinessObject.getSelectBusinessObjectData(context, pids, sl);
			for ( int i=0; i<boSelectList.size(); i++ ) {
				BusinessObjectWithSelect boSelect = (BusinessObjectWithSelect)boSelectList.get(i);
				LWCKweKernelObjectWrapper ko = new LWCKweKernelObjectWrapper(context, boSelect);
				dobjsRes.add((IKweInstance) ko);
			}
		}
		catch ( Exception e ) {
			throw e;
		}

		logger.StartSub("callBLInit");

		//2. Call for Initialize Business Logic
		IPLMKweFactoryWithBLs factory = KweInterfacesServices.getPLMKweFactoryWithBLs();
		
		IKweValueFactory valFactory = KweInterfacesServices.getKweValueFactory();
		// 1.1 prepare some objects that will be recurring in the calls
		IKweValue valueOperationId = valFactory.createString(context, "New");
		IKweValue valueOperationDetail = valFactory.createString(context, "Create");

		// 1.2 for each unique firm object in input:
		for(IKweInstance fco : dobjsRes)
		{
			try
			{
				Map<String,IKweValue> values = new HashMap<String,IKweValue>();
			values.put("OperationId", valueOperationId);
			values.put("OperationDetail", valueOperationDetail);
			factory.initializeProxyWithBusinessLogic(context, values, fco);
			} catch (Throwable e) {
				System.out.println("initializeNew failed");
				System.out.println(e);
			}
		}
		logger.StopSub("callBLInit");
		logger.Stop();
	}

	/**
	 * Returns the physical id of the object linked from pid through VPMRepInstance. With one
	 * linked object, that object is returned. With several, the first whose V_usage is "3DPart" is
	 * returned, or null if none matches. The result is also null when the MQL result is null.
	 */
	public static String get3DShapePathFrom3DPart(Context context, String pid) throws Exception
	{
		String ret = null;
		try {
			MQLCommand mql = new MQLCommand();
			mql.executeCommand(context, "print bus $1 select $2 dump $3",  new String[] {pid, "from[VPMRepInstance].to.physicalid", "|"});
			String busPidFromInstance = mql.getResult();
			if ( busPidFromInstance != null ) {
				// dump "|" joins the values with pipes, so "a|b" splits into two ids. An empty
				// result splits into a single empty string, which the single-entry branch returns.
				String[] busPid2List = busPidFromInstance.trim().split("\\|");
				if ( busPid2List != null && busPid2List.length > 0 ) {
					if ( busPid2List.length > 1 ) {
						//several reps: retrieve the one whose usage is 3DPart
						for ( String partPID : busPid2List) {
							mql = new MQLCommand();
							mql.executeCommand(context, "print bus $1 select $2 dump $3",  new String[] {partPID, "attribute[V_usage]", "|"});
							String usageValue = mql.getResult();
							if ( usageValue != null ) {
								// The usage value is the text after the last pipe, trimmed, before
								// it is compared with "3DPart".
								String strValue =  usageValue.substring(usageValue.lastIndexOf("|")+1).trim();
								if (strValue.compareTo("3DPart")==0) {
									return partPID;
								}
							}
						}
					}
					else {
						ret = busPid2List[0];
					}
				}
			}
		}
	    catch (Exception e){
	            throw e;
	        }
		return ret;
	}

	
	/*
	 * openings access part
	 */
	
	private Object createNewClassInstance(Class<?> classType,
			Class<?>[] classTypArray, Object[] initvalueArray)
			throws Exception {
		// getConstructor finds only a public constructor whose parameter types match classTypArray
		// exactly; otherwise it throws NoSuchMethodException.
		Constructor<?> constructor = classType.getConstructor(classTypArray);
		Object ret = constructor.newInstance(initvalueArray);
		return ret;
	}

	private static Hashtable<String, String> typePackageMap = new Hashtable<String, String>();

	
	/**
	 * Builds an IPMLEntry from the input object's bus id and a name of the form "package/type", so
	 * package "P" and type "T" give "P/T". Objects that are not of kind PLMEntity use "Class/T"
	 * and skip the MQL query. The current state is always set. The transition is set only for
	 * PLMEntity objects, from input._signature when it is non-empty and from getTransitionID
	 * otherwise.
	 */
	private Object getIPMLEntry(Context context, Class<?> IPMLEntry, BLInput input ) throws Exception
	{
		String type = input._type;
		boolean isRealOscar = input._bo.isKindOf(context, "PLMEntity");
		String ruleList = "";
		String fullName;
		// When the input carries no type, the type is read from the database through DomainObject.
		if (null == input._type || input._type.isEmpty())
	        {
	            DomainObject dom = new DomainObject(input._bo);
	            type = dom.getTypeName(context);
	        }
		String packageName = "";

		if (typePackageMap.contains(type)) {
			packageName = typePackageMap.get(type);

			fullName = packageName + "/" + type;
		} else {
			if (isRealOscar) {

				MQLCommand mqlcmd = new MQLCommand();
				mqlcmd.open(context);
				String cmd = "print type $1 select package dump";
				mqlcmd.executeCommand(context, cmd, new String[] { type });

				packageName = mqlcmd.getResult().trim();
				if (packageName == null || packageName.length() == 0) {
					// An empty package for a PLMEntity type raises an error carrying the MQL error
					// text.
					throw new MatrixException(mqlcmd.getError());
				}
				fullName = packageName + "/" + type;

			} else {
				fullName = "Class/" + type;
			}
		}
		String caOscarBusId = input._bo.getId(context);
		Object entry = createNewClassInstance(IPMLEntry, new Class[] {
				String.class, String.class }, new Object[] { caOscarBusId,
				fullName });

		String currentState = input._currentState;
		IPMLEntry.getMethod("setCurrentState", String.class).invoke(entry,
				currentState);

		if (isRealOscar) {
			if (null != input._signature && !input._signature.isEmpty())
			{
				IPMLEntry.getMethod("setTransition", String.class).invoke(entry,
						input._signature);
			}
			else
			{
				String tran = input.getTransitionID(context);
				IPMLEntry.getMethod("setTransition", String.class).invoke(entry, tran);
			}
		}

		return entry;
	}
	
	/**
	 * Assembles the OpeningsParam used by both steps, with event "ApplyEvent" and entryPoint
	 * naming the hook. It holds the entry from getIPMLEntry and the input object's identity
	 * columns wrapped with a session. That session writes into an in-memory stream that is not
	 * read afterwards.
	 */
	private Object getOpeningsParam(Context context, IKweBRServices brServices, BLInput input, String entryPoint) throws Exception
	{
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("logicalid");
		selects.add("majorid");
		selects.add("interface");
		selects.add("type");
		BusinessObjectWithSelect cabo =  input._bo.select(context, selects);
		// Classes are loaded by name, so a missing class shows up at run time as
		// ClassNotFoundException, which the invoke methods turn into MatrixException.
		Class<?> IPMLEntry = Class.forName("com.matrixone.ipml.commands.common.ekl.IPMLEntry");
		Class<?> PLMDataSetWriter = Class.forName("com.matrixone.plmql.cmd.stream.PLMDataSetWriter");
		Class<?> IPMLSession = Class.forName("com.matrixone.ipml.IPMLSession");
		Class<?> UObjectWithSelect = Class.forName("com.matrixone.ipml.util.UObjectWithSelect");
		Class<?> OpeningsParam = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");
		Object entry = this.getIPMLEntry(context, IPMLEntry, input);
		
		Object pldSetWriter = this.createNewClassInstance(PLMDataSetWriter, new Class[] {Context.class, OutputStream.class}, 
				new Object[] {context, new ByteArrayOutputStream()});
		Object session = this.createNewClassInstance(IPMLSession, new Class[] {Context.class, OutputStream.class},
				new Object[] {context, pldSetWriter});
		Object ctxBO =  this.createNewClassInstance(UObjectWithSelect, new Class[] {IPMLSession, BusinessObjectWithSelect.class},
				new Object[] {session, cabo});
		Object param = this.createNewClassInstance(OpeningsParam, new Class[] {IKweBRServices.class, String.class, String.class, Context.class, IPMLEntry, UObjectWithSelect},
				new Object[] {brServices, "ApplyEvent", entryPoint, context, entry, ctxBO});
		
		return param;
	}
	
	/**
	 * Invokes the static validationStep; an exception thrown by the rule arrives wrapped in
	 * InvocationTargetException, which the callers unwrap.
	 */
	private Object callOpeningsServicesValidationStep(Object param) throws Exception {
		Class<?> OpeningsSvc = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsServices");
		Class<?> OpeningsParam = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");   	
		Method usrOpeningPre = OpeningsSvc.getMethod("validationStep", OpeningsParam);  	
		Object result = usrOpeningPre.invoke(null, param);
		return result;
	}
	
	/**
	 * Same as the validation call, but invokes the static actionStep.
	 */
	private Object callOpeningsServicesActionStep(Object param) throws Exception{
		Class<?> OpeningsSvc = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsServices");
		Class<?> OpeningsParam = Class.forName("com.lanvebex.EKLEngine.openings.lib.OpeningsParam");   	
		Method usrOpeningPre = OpeningsSvc.getMethod("actionStep", OpeningsParam);  	
		Object result = usrOpeningPre.invoke(null, param);
		return result;
	}
	
	/* Check whether the BL rule is deployed or not on a type and cache the values
	 */
	private HashMap<String,Boolean> BLRuleDeployedOnType = new HashMap<String,Boolean>();	
		
	
	/**
	 * Cache key is the input's _type concatenated with hook, so type "T" and hook "H" give "TH".
	 * The overload below also checks and fills the same cache. The map belongs to this instance
	 * and is never cleared.
	 */
	private boolean isBLRuleDeployed(Context context, IKweBRServices brServices, BLInput input, String hook)
	{
		String typeName = input._type;
		String key = typeName+hook;
		boolean ret = false;
		if (BLRuleDeployedOnType.containsKey(key))
		{
				ret = BLRuleDeployedOnType.get(key);
		} else {
				ret = isBLRuleDeployed(context, brServices, typeName, hook);
				BLRuleDeployedOnType.put(key, ret);
		}
		return ret;
	}
	
	/**
	 * A rule counts as deployed when hasOpening returns 0 or more for the hook on the dictionary
	 * type. Both true and false results are cached, so later calls skip the dictionary lookup.
	 */
	private boolean isBLRuleDeployed(Context context, IKweBRServices brServices, String typeName, String hook)
	{
		boolean ret = false;
		String key = typeName+hook;
		if (BLRuleDeployedOnType.containsKey(key))
		{
				ret = BLRuleDeployedOnType.get(key);
		} else {
		IKweType kweTypeToCheck = KweInterfacesServices.getKweDictionary().findType(context, typeName);
		ret = brServices.hasOpening(context, hook, kweTypeToCheck, null) >= 0 ? true : false;
		BLRuleDeployedOnType.put(key, ret);
		}
		return ret;
	}
	
	/**
	 * Read once at class load. Only a value equal to "true", ignoring case, forces rules to run;
	 * an unset variable gives false.
	 */
	private static final boolean ODTForceBLEnv = Boolean.parseBoolean(System.getenv("ODT_ForceBLActive"));
	
	/**
	 * Runs the check rule for entryPoint, returning silently when no rule is deployed and forcing
	 * is off. A rule failure throws MatrixException whose message is the localized error text
	 * followed by each diagnostic parameter on its own line.
	 */
	@Override
	public void invokeBLCheck(Context context, BLInput input, String entryPoint)
			 throws MatrixException
	 {
			IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(context);
			
			if ( !isBLRuleDeployed(context, brServices, input, entryPoint) && !ODTForceBLEnv )
				return;
			
			try
			{
				Object param = getOpeningsParam(context, brServices, input, entryPoint);
				callOpeningsServicesValidationStep(param);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				Throwable t =  e.getCause();
				String messageCode="";
				List<String> messageParams = new ArrayList<String> ();
				try 
				{
					// The error code and parameters are read from the cause by reflection. If that
					// fails, the failure is printed and the empty code and list are kept.
					messageCode = (String)Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode").invoke(t);
					messageParams = (List<String>)Class.forName("com.matrixone.ipml.IPMLException").getMethod("getDiagnosticParams").invoke(t);
				} catch (Exception ex) {ex.printStackTrace();}
				
				String nlsmsg = NLSHelper.getNLSStringS(messageCode, context);
				
				// The generic rule-failure code is replaced by the check-specific message.
				if (messageCode.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
					nlsmsg = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", context);
				}
				
				for(String param : messageParams)
					nlsmsg += "\n" + param;
			throw new MatrixException(nlsmsg);
			}
			catch(Exception e)
			{
				// Any other failure, including reflection and class-loading errors, becomes a
				// MatrixException carrying the original message.
				e.printStackTrace();
				throw new MatrixException(e.getMessage());
			}
		}
	
	/**
	 * Action counterpart of invokeBLCheck, with the same skip rule and the same unwrapping of rule
	 * errors. PLM_RuleValidationFailed maps to the action-failed message, and other exceptions
	 * lose their text and get that generic message.
	 */
	@Override
	public void invokeBLAction(Context context, BLInput input, String entryPoint) throws MatrixException {
		
		IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(context);
		
		if ( !isBLRuleDeployed(context, brServices, input, entryPoint) && !ODTForceBLEnv )
			return;
		
		try 
		{
			Object param = getOpeningsParam(context, brServices, input, entryPoint);
			callOpeningsServicesActionStep(param);
		} 
		catch (java.lang.reflect.InvocationTargetException e)
		{
			Throwable t =  e.getCause();
			String messageCode="";
			List<String> messageParams = new ArrayList<String> ();
			try 
			{
				messageCode = (String)Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode").invoke(t);
				messageParams = (List<String>)Class.forName("com.matrixone.ipml.IPMLException").getMethod("getDiagnosticParams").invoke(t);
			} catch (Exception ex) {ex.printStackTrace();}
			
			String nlsmsg = NLSHelper.getNLSStringS(messageCode, context);
			
			if (messageCode.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
				nlsmsg = NLSHelper.getNLSStringS("bl.actionrule.execution.failed", context);
			}
			
			for(String param : messageParams)
				nlsmsg += "\n" + param;
		throw new MatrixException(nlsmsg);
		}
		catch(Exception e)
		{
			String nlsmsg = NLSHelper.getNLSStringS("bl.actionrule.execution.failed", context);
			throw new MatrixException(nlsmsg);
		}
	}

	/**
	 * Returns the Boolean from the validation step, or true when no rule is deployed and forcing
	 * is off. A rule error throws with the localized code text only, without diagnostic
	 * parameters. Any other exception, including a null result failing to unbox, gives the generic
	 * validation-failed message.
	 */
	@Override
	 public boolean invokeBLCheckWithReturn(Context context, BLInput input, String entryPoint)
			 throws MatrixException
	 {
			IKweBRServices brServices = KweInterfacesServices.getBRServicesWithCacheForCtx(context);
			
			if ( !isBLRuleDeployed(context, brServices, input, entryPoint) && !ODTForceBLEnv )
				return true;						
			boolean ret = false;
			try
			{
				Object param = getOpeningsParam(context, brServices, input, entryPoint);
				ret = (Boolean) callOpeningsServicesValidationStep(param);
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				Throwable t =  e.getCause();
				String messageCode="";
				try 
				{
					messageCode = (String)Class.forName("com.matrixone.ipml.IPMLException").getMethod("getErrorCode").invoke(t);
				} catch (Exception ex) {ex.printStackTrace();}
				
				String nlsmsg = NLSHelper.getNLSStringS(messageCode, context);
				
				if (messageCode.compareToIgnoreCase("PLM_RuleValidationFailed") == 0) {
					nlsmsg = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", context);
				}

			throw new MatrixException(nlsmsg);
			}
			catch(Exception e)
			{
				String nlsmsg = NLSHelper.getNLSStringS("bl.checkrule.validation.failed", context);
				throw new MatrixException(nlsmsg);
			}
			return ret;
		}
}
