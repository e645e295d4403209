/*
 * Sorts the objects of a lifecycle command request (Delete, Duplicate, NewMajorRevision,
 * NewRevisionFrom, ChangeMaturity) into groups by the implementation class that will run the
 * command, and reports the objects that cannot take part. FilterObjectsByImplementation drives the
 * work: it prefetches missing attributes, resolves each object's type, checks representation
 * once-instantiability and dictionary availability, then asks getImplementation for a class name
 * built from the command and the first type in the hierarchy that has a matching class. Objects
 * sharing a class name share a group. Representation-child helpers, an aggregated-rep maturity
 * filter, a generic expansion, and security-context role checks for VPLM command access are also
 * exposed.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.JSONPath;
import com.lanvebex.lifecycle.utils.JSONPathParser;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.Predicate;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.matrixone.apps.cache.CacheManager;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpansionWithSelect;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class LifecycleCommandManager {
	
	private static Logger _logger = new Logger();

	/**
	 * Parallel to commandLookup: the entry at index i here is localized with the key at the same
	 * index there, e.g. "Duplicate" at index 1 uses "lifecycle.command.duplicate", so both arrays
	 * must change together.
	 */
	private static final String[] commandList = {"Delete", "Duplicate", "NewMajorRevision", "NewRevisionFrom", "ChangeMaturity" };
	private static final String[] commandLookup = { "lifecycle.command.delete", "lifecycle.command.duplicate",
			"lifecycle.command.newMajorRevision", "lifecycle.command.NewRevisionFrom", "lifecycle.command.changeMaturity" };
	/**
	 * Selectable for the type's non-linear versioning property; completeWithAttributes prefetches
	 * it and its value becomes availabilityAvailability, which can turn on the _NLR implementation
	 * in getImplementation.
	 */
	private static final String NLVtypePropertySelectable = "type.property[IPML.NonLinearVersioningAvailability].value";

	
	/**
	 * Returns the same class name whatever implementation is passed; it is only attached as "api"
	 * to new groups for commands other than NewMajorRevision, NewRevisionFrom and Duplicate.
	 */
	private static String getApi(String implementation) throws Exception{
		String api = "com.lanvebex.lifecycle.services.ServerAPI_BusinessObject";
		return api;
	}
	/**
	 * Passing a null resolver makes each object's class come from getImplementation with a cache
	 * local to one call.
	 */
	public static JSONObject FilterObjectsByImplementation(Context context, JSONObject parameters, String command ) throws Exception {		
		return FilterObjectsByImplementation(context, parameters, command, null);

	}
	   
	/**
	 * Reads parameters.data, an array of objects keyed by "physicalid" plus optional prefetched
	 * selectables and "typeoverride", and returns {results: [{implementation, api?, objects}],
	 * report: [...], status}. Status turns to "failure" as soon as any report entry is added;
	 * report errorcodes are 1 for objects with no type, 2 for types where the command is
	 * unavailable, 3 for once-instantiable representations. A non-null getImplementation replaces
	 * the class lookup for every object and also receives the number of objects in the request.
	 */
	public static JSONObject FilterObjectsByImplementation(Context context, JSONObject parameters, String command, IGetImplementation getImplementation ) throws Exception {
		_logger.Log("FilterObjectsByImplementation - cmd:%s", command);
		JSONObject FilterObjectsByImplementation = new JSONObject();
		JSONArray implementationsJA = new JSONArray();
		JSONArray reportJA = new JSONArray();
		
		Optional<String> oRootType = Optional.empty();
		String status = "success";
		
    	// Title inserted into error messages: the raw command name, unless the command matches an
    	// entry of commandList ignoring case, in which case the localized string at the same index
    	// of commandLookup replaces it.
    	String commandTitle = command;
    	if (command.equals("NewMajorRevision")) commandTitle = "New Revision";
    	for (int i=0, length=commandList.length;i < length ;i++) {
    		if (command.equalsIgnoreCase(commandList[i])) {
				 commandTitle = NLSHelper.getNLSStringS(commandLookup[i], context);
				 break;
			 }
    	}    	
    	// For Duplicate one root type governs every object; a type lookup that throws yields "",
    	// which _getRootType skips when looking for a root.
    	if (command.equals("Duplicate")) {
    		oRootType = _getRootType(parameters, lclsid -> {
				try {
					return getAttribute(context, lclsid.toString(), "type");
				} catch (MatrixException exc) {
					return "";
				}
    		});
    	}

    	_logger.Log("FilterObjectsByImplementation - rootType:%s", oRootType.isPresent() ? oRootType.get() : "No Root");
		
		// Without a "data" array nothing is grouped or reported and the response is empty results,
		// empty report and "success".
		if (parameters.contains("data")) {
			JSONArray data = (JSONArray) parameters.get("data");
			if (data != null) {
				
				// Fetches the attributes used below in one call for the whole array before the
				// per-object lookups.
				completeWithAttributes(context, data);

				JSONArray unsupportedFamilyPhysicalIDsJA = new JSONArray();
				JSONArray unsupported3DPartPhysicalIDsJA = new JSONArray();
				JSONArray notFoundPhysicalIDsJA = new JSONArray();
				// Maps "type@@command" to a class name for the duration of this call only, so
				// repeated types skip the dictionary walk.
				HashMap<String, String> implementationCache = new HashMap<String, String>();
				// Physical ids of once-instantiable representations; pruned after the loop of
				// those found as children of other requested objects.
				List<String> no3DPartPIDs = new ArrayList<String>();
				List<AggregatedRepChild> aggReps = new ArrayList<AggregatedRepChild>();
				
				for (int i = 0, length = data.length(); i < length; i++) {
					JSONObject clsid= data.getJSONObject(i);
					// Entries without a non-empty "physicalid" are skipped silently: they appear
					// neither in results nor in report.
					if (clsid != null && clsid.contains("physicalid")) {
						String id = (String)clsid.get("physicalid");						
						if (id != null && !id.isEmpty()) {					
		// If a cid: was sent, the implementation is resolved from its type only
							if (id.contains("cid:")) {
								// A cid: entry is resolved from its own type with an empty NLV
								// value and no availability check, and always opens a new group
								// without an "api" key, even if another group already has the same
								// class.
								String type = getAttribute(context, clsid, "type");
								String implementation = "";
								if (getImplementation != null) {
									implementation = getImplementation.get(context, type, "", command, data.length());
								}
								else
									implementation = getImplementation(context, type, "", command, implementationCache);
								
								_logger.Log("FilterObjectsByImplementation - implementation:%s", implementation);
								
								JSONObject families = new JSONObject();
								families.put("implementation", implementation);
								JSONArray familyPhysicalIDs = new JSONArray();
								familyPhysicalIDs.put(clsid);
								families.put("objects", familyPhysicalIDs);
								implementationsJA.put(families);
	 						}
		// If pid was sent then do all the work involving getting info and childs.	 				
							else {
								String type = getAttribute(context, clsid, "type");
								/// The type override could differ from the actual type.
								String initType = getTypeOverride(clsid);
				
								// Precedence for the type used to pick an implementation: the
								// Duplicate root type, then a non-empty typeoverride, then the
								// object's actual type.
								String typeToGetImplementationFrom = type;
								
								if (oRootType.isPresent())
									typeToGetImplementationFrom = oRootType.get();
								else if (!StringUtil.isNullOrEmpty(initType))
									typeToGetImplementationFrom = initType;
								
								// Holds the value returned by getNotOnceInstantiable; false
								// therefore means the object is a once-instantiable
								// representation. It stays true when a root type or typeoverride
								// applies.
								boolean isOnceInstantiable = true;
			
				                /// Filled by the once instantiable check and reused for the aggregated rep children.
				                ArrayList<DomainObject>			domainObjects		= new ArrayList<DomainObject>();
				                ArrayList<RelationshipWithSelect>	relationships		= new ArrayList<RelationshipWithSelect>();

								if (!oRootType.isPresent() && StringUtil.isNullOrEmpty(initType))
								{
									// Representation references are tested on their own
									// V_isOnceInstantiable value; other types go through the
									// expansion that also records their once-instantiable
									// children.
									if (isClassKindOf(context, typeToGetImplementationFrom, "PLMCoreRepReference")) {
										isOnceInstantiable = getNotOnceInstantiable(context, clsid, command);
									} else isOnceInstantiable = getNotOnceInstantiable(context, clsid, command, domainObjects, relationships);
								}
								// Duplicate accepts once-instantiable representations and flags
								// the input object, which travels into results, with
								// IsOnceInstantiable = true.
								if (!isOnceInstantiable && command.equals("Duplicate")) {
									isOnceInstantiable = true;
									clsid.put("IsOnceInstantiable", true);
								}

								String usage = getAttribute(context, clsid, "attribute[PLMEntity.V_usage]");

								// A once-instantiable representation is set aside as unsupported
								// for every command except Delete, unless its usage is Kinematics;
								// those exceptions continue to the availability check.
								if (!isOnceInstantiable && !command.equals("Delete") && !usage.equals("Kinematics")) {
									no3DPartPIDs.add(id);
								}
								else if (typeToGetImplementationFrom.length() > 0) {
									boolean availability = getAvailability(context, typeToGetImplementationFrom, command);
									// A type not available for NewMajorRevision is still accepted
									// if it allows NewMinorRevision.
									if (command.equals("NewMajorRevision") && availability == false) {
										availability = getAvailability(context, typeToGetImplementationFrom, "NewMinorRevision");
									}
									_logger.Log("FilterObjectsByImplementation - type:%s, available:%s", typeToGetImplementationFrom, availability);
		//							Report not supported according availability
									if (availability == true) {
										
										// Read per object, from the prefetched key when present or
										// by a single-object query otherwise.
										String availabilityAvailability = getAttribute(context, clsid, NLVtypePropertySelectable);
										
										String implementation = "";
										if (getImplementation != null) {
											implementation = getImplementation.get(context, typeToGetImplementationFrom, availabilityAvailability, command, data.length());
										}
										else
											implementation = getImplementation(context, typeToGetImplementationFrom, availabilityAvailability, command, implementationCache);

										_logger.Log("FilterObjectsByImplementation - implementation:%s", implementation);
									
									// Group objects by implementation
									boolean found = false;
									// Linear search by class name: the object is appended to the
									// first group with an equal implementation, e.g. two parts
									// both resolving to ..._Delete_VPMReference end up in one
									// "objects" array.
									for (int j = 0; j < implementationsJA.length(); j++) {
										JSONObject implementationJO = implementationsJA.getJSONObject(j);
										if (implementationJO != null && implementationJO.contains("implementation")
												&& implementation.equals((String) implementationJO.get("implementation"))) {
											found = true;
											JSONArray familyPhysicalIDs = implementationJO.getJSONArray("objects");
											if (familyPhysicalIDs != null) {
												familyPhysicalIDs.put(clsid);
												implementationJO.put("objects", familyPhysicalIDs);
											}
											break;
										}
									}
									if (!found) {
										JSONObject families = new JSONObject();
										families.put("implementation", implementation);
										if (!command.equals("NewMajorRevision") && !command.equals("NewRevisionFrom") && !command.equals("Duplicate")) {
											String api = getApi(implementation);
											families.put("api", api);
										}
										JSONArray familyPhysicalIDs = new JSONArray();
										familyPhysicalIDs.put(clsid);
										families.put("objects", familyPhysicalIDs);
										implementationsJA.put(families);
									}						
									// Records this object's once-instantiable representation
									// children so that the pruning below does not report a
									// representation that was requested together with its parent.
									if (command.equals("NewMajorRevision") || command.equals("ChangeMaturity")) {
										aggReps.addAll(getRepChildrenImpl(context, id, domainObjects, relationships));
									}
									} 
								    else if (!availability) {
										unsupportedFamilyPhysicalIDsJA.put(id);
									}
								}
								else {
									// Reached when the type string is empty, which getAttribute
									// returns for any failed lookup.
									notFoundPhysicalIDsJA.put(id);
								}
							}
						}
					}
					
				}
				// List.remove(Object) drops only the first matching id, so an id listed twice in
				// data is still reported once.
				for (AggregatedRepChild aggChild : aggReps)
					no3DPartPIDs.remove(aggChild.pid);

				for (String pid : no3DPartPIDs)
					unsupported3DPartPhysicalIDsJA.put(pid);
				
				// The message template is filled first with the first unsupported id only and then
				// with the command title; all unsupported ids still go into "physicalids".
				if (unsupportedFamilyPhysicalIDsJA.length() > 0) {
					JSONObject unsupportedFamilyPhysicalIDsJO = new JSONObject();
					unsupportedFamilyPhysicalIDsJO.put("physicalids", unsupportedFamilyPhysicalIDsJA);
					status = "failure";

					String error = MessageUtil.substituteMessageArgs(context, MessageUtil.substituteValues(
							context, 
							NLSHelper.getNLSStringS("lifecycle.command.notsupported", context), 
							(String) unsupportedFamilyPhysicalIDsJA.get(0), 
							MessageUtil.getLocale(context).getLanguage()), 
							new Object[] { commandTitle }, MessageUtil.getLocale(context));
					
					String vaultFolderName = NLSHelper.getNLSStringS("lifecycle.command.folder", context);
			        String wkspVaultName = NLSHelper.getNLSStringS("lifecycle.command.engWorkspace", context);
			        // Only one branch runs, and the order matters because "Workspace" is contained
			        // in both longer terms; checking it first would replace part of them.
			        if (error.contains("ENOWSP_WorkspaceRef")) {
			        	error = error.replace("ENOWSP_WorkspaceRef", wkspVaultName);
			        } else if (error.contains("Workspace Vault")) {
			        	error = error.replace("Workspace Vault", vaultFolderName);
			        } else if (error.contains("Workspace")) {
			        	error = error.replace("Workspace", vaultFolderName);
			        }
					unsupportedFamilyPhysicalIDsJO.put("error", error);
					unsupportedFamilyPhysicalIDsJO.put("errorcode", 2);
					reportJA.put(unsupportedFamilyPhysicalIDsJO);
				}
				if(unsupported3DPartPhysicalIDsJA.length()>0){
					JSONObject unsupported3DPartPhysicalIDsJO = new JSONObject();
					unsupported3DPartPhysicalIDsJO.put("physicalids", unsupported3DPartPhysicalIDsJA);
					status = "failure";
					unsupported3DPartPhysicalIDsJO.put("error", 
							MessageUtil.substituteMessageArgs(context,
									NLSHelper.getNLSStringS("lifecycle.command.notsupported3dpart", context),new Object[] {commandTitle}, MessageUtil.getLocale(context)));
					unsupported3DPartPhysicalIDsJO.put("errorcode", 3);
					reportJA.put(unsupported3DPartPhysicalIDsJO);
				}
				if (notFoundPhysicalIDsJA.length() > 0) {
					JSONObject notFoundPhysicalIDsJO = new JSONObject();
					notFoundPhysicalIDsJO.put("physicalids", notFoundPhysicalIDsJA);
					status = "failure";
					
					String error = NLSHelper.getNLSStringS("family.error.notFound", context);
					String subTitle = NLSHelper.getNLSStringS("family.error.subtitle.notFound", context);
					String title = NLSHelper.getNLSStringS("family.error.title.notFound", context);
					
					notFoundPhysicalIDsJO.put("title", title);
					notFoundPhysicalIDsJO.put("subtitle", subTitle);
					notFoundPhysicalIDsJO.put("error", error);
					notFoundPhysicalIDsJO.put("errorcode", 1);
					reportJA.put(notFoundPhysicalIDsJO);
				}
			}
		}
		// "results" and "report" are always present, possibly empty.
		FilterObjectsByImplementation.put("results", implementationsJA);
		FilterObjectsByImplementation.put("report", reportJA);
		FilterObjectsByImplementation.put("status", status);
		return FilterObjectsByImplementation;
	}
	/**
	 * Get the typeoverride from provided JSONObject
	 * @param clsid {@code JSONObject}
	 * @return {@code String}
	 */
	private static String getTypeOverride(JSONObject clsid)
	{
		// Null both when the key is absent and when reading it fails; the caller treats null like
		// an empty override.
		if (clsid.contains("typeoverride"))
		{
			try {
				return clsid.getString("typeoverride");
			} catch (MatrixException e) {
				e.printStackTrace();
				return null;
			} 
		}
		return null;
	}
	
	/**
	 * Mapped from one element of "data" by JSONPathParser through the annotations; both fields are
	 * optional, so isRoot stays false when "isRootNode" is absent.
	 */
	public static class InputObject {
		@JSONPath(path = "physicalid", type = "id", optional = true)
		public EnoviaID physicalid;

		@JSONPath(path = "isRootNode", type = "bool", optional = true)
		public boolean isRoot;
	}

	public static class ServiceInput {
		@JSONPath(path = "data", type = "array", arrayType = InputObject.class)
		public InputObject[] objects;

		/**
		 * When present, this value wins over any root-marked object in _getRootType.
		 */
		@JSONPath(path = "rootType", optional = true)
		public String rootType;
	}

	/**
	 * Returns the explicit rootType when given; otherwise the resolved type of the first object
	 * marked as root whose resolver result is non-empty. A parse failure is logged and yields an
	 * empty Optional, as does a request with no usable root.
	 */
	public static Optional<String> _getRootType(JSONObject jsonData, Function<EnoviaID, String> typeResolver) {
		try {
			ServiceInput si = JSONPathParser.parse(jsonData, ServiceInput.class);
			if (si.rootType != null)
				return Optional.of(si.rootType);

			// Find the root object
			for (InputObject io : si.objects) {
				if (io.isRoot) {
					String type = typeResolver.apply(io.physicalid);
					if (type != null && !type.isEmpty())
						return Optional.of(type);
				}
			}
		} catch (Exception exc) {
			_logger.catching(exc);
		}
		return Optional.empty();

	}

	/**
	 * Collects every selectable among type, V_usage and the NLV property that at least one object
	 * lacks, each added at most once through its flag, and asks LifecycleAttributes for them over
	 * all objects in a single call. Any failure, including an Error, is logged and ignored, so
	 * filtering proceeds with per-object lookups.
	 */
	private static void completeWithAttributes(Context context, JSONArray data) {
		try {			
			ArrayList<String> attributes = new ArrayList<String>();
			boolean hasType = false;
			boolean hasUsage = false;
			boolean hasNLV = false;
			
			JSONObject JO = new JSONObject();
			JSONArray physicalids = new JSONArray();
			
			for (int i = 0, length = data.length(); i < length; i++) {
				
				JSONObject clsid = data.getJSONObject(i);
				physicalids.put(clsid);
				
				JO.put("data", physicalids);
				
				// List.add returns true, so the flag is set the first time a missing selectable is
				// queued.
				if (!hasType && !clsid.contains("type")) {
					hasType = attributes.add("type");
				}
				if (!hasUsage && !clsid.contains("attribute[PLMEntity.V_usage]")) {
					hasUsage = attributes.add("attribute[PLMEntity.V_usage]");
				}
				if (!hasNLV && !clsid.contains(NLVtypePropertySelectable)) {
					hasNLV = attributes.add(NLVtypePropertySelectable);
				}

			}
			
			if (attributes.size() > 0) {
				JSONArray jsarray = new JSONArray();
				attributes.forEach( a -> {jsarray.put(a);});
				JO.put("attributes", jsarray);			
				LifecycleAttributes araa= new LifecycleAttributes();
				araa.getAttributes(context, JO);
			}			
		}
		catch (Exception e) {
			_logger.catching(e);
		}catch (Throwable e) {
			_logger.Log(e.toString());
		}
	}

	/**
	 * Expands from the object with the four-argument isRepOnceInstantiable, which fills dObjects
	 * and rs with once-instantiable children in matching order. Nothing is expanded when the
	 * object lacks a V_usage key or a physicalid; the result then stays true.
	 */
	private static boolean getNotOnceInstantiable(Context context, JSONObject clsid, String command, 
			ArrayList<DomainObject> dObjects, ArrayList<RelationshipWithSelect> rs)
	{
		boolean notOnceInstantiable = true;
		
		try {
			if (clsid.contains("attribute[PLMEntity.V_usage]") && clsid.contains("physicalid")) {
				String pid = clsid.getString("physicalid");
				DomainObject pidDmo = new DomainObject(pid);		
				notOnceInstantiable = !isRepOnceInstantiable(context, pidDmo, dObjects, rs);		
			}
		}
		catch (Exception e) {
			_logger.catching(e);
			// Clearing both lists keeps them empty and of equal size after a failure, so no
			// partial child list reaches getRepChildrenImpl.
			dObjects.clear();
			rs.clear();
		}
		
		return notOnceInstantiable;
	}
	
	/**
	 * Returns true without touching the database for a DraftingRepresentation under
	 * ChangeMaturity; otherwise the negation of the object's V_isOnceInstantiable being exactly
	 * "TRUE". A missing V_usage or physicalid key, or any error, leaves the result at true.
	 */
	private static boolean getNotOnceInstantiable(Context context, JSONObject clsid, String command)
	{
		boolean notOnceInstantiable = true;
		
		try {
			String usage = "";
			if (clsid.contains("attribute[PLMEntity.V_usage]") && clsid.contains("physicalid")) {
				String pid = clsid.getString("physicalid");
				DomainObject pidDmo = new DomainObject(pid);		
				usage = clsid.getString("attribute[PLMEntity.V_usage]");
				if (command.equalsIgnoreCase("ChangeMaturity") && usage.equalsIgnoreCase("DraftingRepresentation"))
					notOnceInstantiable = true;
				else notOnceInstantiable = !isRepOnceInstantiable(context, pidDmo);
			}
		}
		catch (Exception e) {
			_logger.catching(e);
		}
		
		return notOnceInstantiable;
	}
	
	/**
	 * Wrapping the id in a fresh object guarantees the attribute is queried, since the new object
	 * holds no prefetched keys.
	 */
	private static String getAttribute(Context context, String pid, String attribute) throws MatrixException {
		JSONObject clsid = new JSONObject();
		clsid.put("physicalid", pid);		
		return getAttribute(context, clsid, attribute);
	}
	
		/**
		 * Returns the value stored on the object when the key is present; otherwise queries it for
		 * this single object, adding "type" to the request for other attributes, and reads it from
		 * the first returned entry. Any exception, or an empty answer, yields "".
		 */
		private static String getAttribute(Context context, JSONObject clsid, String attribute) {
			String result = "";
			try {
				if (clsid.contains(attribute)) {
					result = clsid.getString(attribute);
				}
				else {
					JSONObject JO = new JSONObject();				
					JSONArray data = new JSONArray();
					data.put(clsid);
					
					JO.put("data", data);
					
					JSONArray attributes = new JSONArray();
					attributes.put(attribute);
					JO.put("attributes", attributes);
					if (!attribute.equals("type"))
						attributes.put("type");
					
					LifecycleAttributes araa= new LifecycleAttributes();
					JSONArray attrs = araa.getAttributes(context, JO);
					
					if (attrs != null && attrs.length() > 0) {
						JSONObject attributeMap = attrs.getJSONObject(0);
						if (attributeMap != null)
							result = attributeMap.getString(attribute);
					}
				}
			} catch (Exception e) {
			}
			return result;
		}

	/**
	 * Class.forName loads and initializes the class; a missing class or a linkage problem counted
	 * by the caught errors gives false, while other throwables such as an initializer failure
	 * propagate.
	 */
	private static boolean doesClassExist(String className) {
		Boolean found = null;
		try {
			found = Class.forName(className) != null ? Boolean.TRUE : Boolean.FALSE;
		} 
		catch (NoClassDefFoundError e) {
			found = Boolean.FALSE;
		}
		catch (ClassNotFoundException e) {
			found = Boolean.FALSE;
		}
		catch (AbstractMethodError e) {
			found = Boolean.FALSE;
		} 
		return found.booleanValue();
	}

	private static String getImplementation(Context context, String type, String availabilityAvailability, String command, HashMap<String, String> cache) throws MatrixException {
		// The key ignores availabilityAvailability, e.g. type "VPMReference" with command "Delete"
		// is cached as "VPMReference@@Delete".
		String key = type + "@@" + command;
		String value = cache.get(key);
		if (null != value) return value;
		
		value = getImplementation(context, type, availabilityAvailability, command);
		
		cache.put(key, value);
		return value;
	}

	/**
	 * Returns a fully qualified class name under the LifecycleServices_ namespace, or "default".
	 * An _NLR class is tried first when enabled; otherwise the dictionary class of the type and
	 * then each parent is tried as <namespace><command>_<Name> and
	 * <namespace><command>_<Name>_default with spaces removed from the name. When no level
	 * matches, Duplicate and ChangeMaturity fall back to _BusinessObject.
	 */
	public static String getImplementation(Context context, String type, String availabilityAvailability, String command) throws MatrixException  {
		String implementation = "";
		String namespace = "com.lanvebex.lifecycle.implementations.LifecycleServices_";
		String className = command;
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		IPLMDictionaryCoreEntityItf interfaze = dictionary.getClass(context, type);

		String optionString = "UseNLRImplementation." + command;		
		String optionKey = "emxENOLifecycleServicesOptions";

			// Per-command option such as "UseNLRImplementation.Delete" from the
			// emxENOLifecycleServicesOptions bundle.
			String option = EnoviaResourceBundle.getProperty(context, optionKey, context.getLocale(), optionString).trim();

// User Env Var. override...
		String env = System.getenv("LCS_UseNLRImpl");
		// A non-empty LCS_UseNLRImpl environment variable replaces the bundle value for every
		// command.
		if (env != null && !env.isEmpty()) option = env;
		
		int useNLR = 0;
		// For NewRevisionFrom, ALL is cancelled for MCAD Model and MCAD Drawing types: the empty
		// option forces useNLR to 0 below.
		if (command.equals("NewRevisionFrom") && option.equalsIgnoreCase("ALL")) {
			int onlyMcads = 0;
			if (interfaze.isKindOf(context, "MCAD Model")) onlyMcads = 1;
			if (interfaze.isKindOf(context, "MCAD Drawing")) onlyMcads = 1;	
			if (onlyMcads != 0) option = "";
		}
		// The type's NLV value enables NLR when it is non-empty and neither NONE nor EVOLUTION;
		// the option below can override it.
		if (availabilityAvailability != null)
			if (availabilityAvailability.length() > 0) {
				if (!availabilityAvailability.equals("NONE") &&
					!availabilityAvailability.equals("EVOLUTION")) {

					useNLR = 1;
				}
		}

		// Option outcome: equal to the property key, empty or NONE gives 0; ALL gives 1;
		// TYPE_NLV_AVAILABLE keeps the value from the NLV check; anything else gives 0.
		if (option.equalsIgnoreCase(optionString) || option.isEmpty() || option.equalsIgnoreCase("NONE")) 
			useNLR = 0;
		else if (option.equalsIgnoreCase("ALL"))
			useNLR = 1;
		else if (option.equalsIgnoreCase("TYPE_NLV_AVAILABLE")) {
		}
		else useNLR = 0;
		
		// The _NLR class is used only if it can be loaded; otherwise the ordinary hierarchy lookup
		// runs.
		if (useNLR != 0) {
			className = namespace + command + "_NLR";
			if (doesClassExist(className)) {
					return className;
			}
		}

		int isRequirement = 0;
		String sAttr = "";			
		
		// A type counts as a requirement when its OWNING_APPLICATION property is exactly
		// "Requirements" or its parent's application contains "Requirement"; an MQL failure is
		// printed and leaves isRequirement at 0.
		String sCommand = "print type \"" + type + "\" select property[OWNING_APPLICATION].value dump;";
		try {
			sAttr = MqlUtil.mqlCommand(context,sCommand);
			if (sAttr != null && sAttr.equals("Requirements")) isRequirement = 1;
			else {
				String app = getParentApplicationType(context, type);
				int indx = app.indexOf("Requirement");
				if (indx > -1) isRequirement = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Walk up the type hierarchy until an implementation class is found
		className = null;
		while (interfaze != null) {
			String name = interfaze.getName();
		
			// Only for non-requirement types is the DOCUMENTS class name mapped to the Document
			// implementation.
			if (isRequirement == 0 && name.equals("DOCUMENTS"))
				name = "Document";
				// E.g. command "Delete" at dictionary class "VPM Reference" tries
				// com.lanvebex.lifecycle.implementations.LifecycleServices_Delete_VPMReference,
				// then the same name with _default, then moves to the parent class.
				className = namespace + command + "_" + name.replace(" ", "");
				if (doesClassExist(className)) {
					break;
				}
				else {
					className = namespace + command + "_" + name.replace(" ", "") + "_default";
					if (doesClassExist(className)) {
						break;
					} else {
						className = null;
						interfaze = interfaze.getParent(context);
					}
				}
		}
		if (className == null) {
			// Delete, NewMajorRevision and NewRevisionFrom end as "default" when no class matches
			// at any level.
			if (command.equals("Duplicate") || command.equals("ChangeMaturity")) 
				className = namespace + command + "_BusinessObject";
			else 
				className = "default";
		}
		implementation = className;
		
		return implementation;
	}
	/**
	 * Any failure, including an unknown type, yields false.
	 */
	public static boolean isClassKindOf(Context context, String type, String referenceType) {
		boolean result = false;
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		try {
			IPLMDictionaryCoreClassItf dictionaryCoreClassItf = dictionary.getClass(context, type);
			result = dictionaryCoreClassItf.isKindOf(context, referenceType);
		} catch (Exception e) {
			_logger.catching(e);
			result = false;
		}
		return result;
	}

	/**
	 * Decides whether the command is offered for the type. Fixed rules come first: workspace
	 * references never, MCAD Model always, Delete always on Workspace, Workspace Vault and MCAD
	 * Drawing, no revisions on MCAD Drawing, and no revisions or Duplicate on Change Action.
	 * Otherwise the IPML.<command>Availability property decides, walking up the parent classes;
	 * when nothing decides, only NewMinorRevision is refused.
	 */
	private static boolean getAvailability(Context context, String type, String command) {
		boolean availability = true;
		String key = null;
		
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		try {
			IPLMDictionaryCoreClassItf interfaze = dictionary.getClass(context, type);	
			if(interfaze.isKindOf(context, "ENOWSP_WorkspaceRef")){
				return false;
			}
			if(interfaze.isKindOf(context, "MCAD Model")){
				return true;
			}
			else if(command.equals("Delete") && (interfaze.isKindOf(context, "Workspace")|| interfaze.isKindOf(context, "Workspace Vault") || interfaze.isKindOf(context, "MCAD Drawing") )){

				return true;
			}else if((command.equals("NewMajorRevision") || command.equals("NewMinorRevision")) && interfaze.isKindOf(context, "MCAD Drawing") ){
				return false;
			}else if((command.equals("NewMajorRevision") || command.equals("NewMinorRevision") || command.equals("Duplicate")) && interfaze.isKindOf(context, "Change Action") ){
				return false;
			}
			
			if (interfaze != null) {
				// For non-PLMEntity types, Delete and ChangeMaturity skip the property and rely on
				// the fixed rules and the parents.
				if (interfaze.isKindOf(context, "PLMEntity") || !(command.equals("Delete") || command.equals("ChangeMaturity"))) 
{
					key = interfaze.getPropertyValue(context, "IPML." + command + "Availability");
					if (key != null) {
						// E.g. IPML.DuplicateAvailability = "Yes" allows Duplicate; any other
						// value refuses it; a missing property continues the search.
						return key.equals("Yes");
					}
				}
				if (type.equals("Simulation Document") && command.equals("NewMinorRevision")) 
				{
					return true;
				}
				// Recursion goes by parent name, so each level reapplies the fixed rules above
				// with the parent's kind.
				IPLMDictionaryCoreEntityItf parent = interfaze.getParent(context);
				if (parent != null)
					return getAvailability(context, parent.getName(), command);
			}
		} catch (Exception e) {
			_logger.catching(e);
		}
		
		{
			// Reached after an exception or at a class with no parent and no deciding property.
			if (command.equals("NewMinorRevision"))
				availability = false;
			else availability = true;
		}
		
		return availability;
	}

	/**
	 * Clears both lists, then expands one level in both directions over PLMCoreRepInstance to
	 * PLMCoreRepReference objects whose V_isOnceInstantiable is TRUE, adding the object at the
	 * other end of each relationship and the relationship at the same index, so dObjects.get(i)
	 * pairs with rs.get(i).
	 */
	private static boolean isRepOnceInstantiable(Context context, DomainObject dmo, ArrayList<DomainObject> dObjects, ArrayList<RelationshipWithSelect> rs)
	{
		try {
			if (null != dObjects) dObjects.clear();
			if (null != rs) rs.clear();
			
			String relationshipPattern = "PLMCoreRepInstance";
			String id = "PLMCoreRepReference";
			StringList objectSelects = new StringList();
			StringList relationshipSelects = new StringList();
			
			objectSelects.add("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
			objectSelects.add("attribute[PLMEntity.V_usage]");
			
			ExpansionWithSelect e = dmo.expandSelect(context, relationshipPattern, id, objectSelects, relationshipSelects, true, true, (short)1, "attribute[PLMCoreRepReference.V_isOnceInstantiable] == TRUE", "");
			RelationshipWithSelectList rl = e.getRelationships();
			for (Iterator ri = rl.iterator(); ri.hasNext();) {
				RelationshipWithSelect rs_ = (RelationshipWithSelect)ri.next();
				DomainObject dmo_ = new DomainObject(rs_.getTo().getObjectId(context));
				dObjects.add(dmo_);
				rs.add(rs_);
			}
		}
		catch (Exception e) {
			_logger.catching(e);
		}
		return false;
	}
	
	/**
	 * True only when the attribute value is exactly "TRUE"; a read failure is logged and gives
	 * false.
	 */
	private static boolean isRepOnceInstantiable(Context context, DomainObject dmo) {	
		boolean response = false;
		try {
			String once = dmo.getInfo(context, "attribute[PLMCoreRepReference.V_isOnceInstantiable]");
			if (once.equals("TRUE"))
				response = true;
		}
		catch (Exception ce) {
			_logger.catching(ce);
		}
		return response;
	}
	
	public static ArrayList<DomainObject> getRepChildren(Context context, DomainObject parentDmo) {
		return getRepChildren(context, parentDmo, null);
	}

	/**
	 * Returns only the DomainObjects of the once-instantiable representation children; the
	 * caller's filter drops an object by returning true, and XCADAssemblyRepReference children are
	 * always dropped.
	 */
	public static ArrayList<DomainObject> getRepChildren(Context context, DomainObject parentDmo, Predicate<DomainObject> filter) {
		ArrayList<AggregatedRepChild> aggRepList = getRepChildrenImpl(context, "PLMCoreRepInstance", parentDmo,
				dobj -> {
					if (filter != null && filter.test(dobj))
						return true;

					if (dobj.getTypeName().equalsIgnoreCase("XCADAssemblyRepReference"))
						return true;

					return false;
				});	
		ArrayList<DomainObject> elems = new ArrayList<DomainObject>();
		for (AggregatedRepChild aggRep : aggRepList) {
			elems.add(aggRep.domainObject);	
		}
		return elems;
	}

	public static ArrayList<AggregatedRepChild> getRepChildrenImpl(Context context, String pid) throws MatrixException {
		return getRepChildrenImpl(context, "PLMCoreRepInstance", pid);
	}

	public static ArrayList<AggregatedRepChild> getRepChildrenImpl(Context context, String relationshipPattern, String pid) throws MatrixException {
		// The physical id is wrapped directly in a BusinessObject and no filter is applied.
		return getRepChildrenImpl(context, relationshipPattern, new DomainObject(new BusinessObject(pid)), null);
	}

	/**
	 * Expands one level from the parent in the from direction to PLMCoreRepReference objects,
	 * keeping a child only when it is not the parent itself, the filter does not reject it, its
	 * relationship is not "Vaulted Objects", and its V_isOnceInstantiable is "TRUE". Failures are
	 * logged and the children gathered so far are returned.
	 */
	public static ArrayList<AggregatedRepChild> getRepChildrenImpl(Context context, String relationshipPattern, DomainObject parentDmo, Predicate<DomainObject> filter) 	{
		ArrayList<AggregatedRepChild> aggReps = new ArrayList<AggregatedRepChild>();
		try {
			String id = "PLMCoreRepReference";
			StringList objectSelects = new StringList();
			StringList relationshipSelects = new StringList();
			relationshipSelects.add("physicalid");

			ExpansionWithSelect e = parentDmo.expandSelect(context, relationshipPattern, id, objectSelects, relationshipSelects, false, true, (short)1);
			RelationshipWithSelectList rl = e.getRelationships();
			String parentId = parentDmo.getObjectId(context);
			for (Iterator ri = rl.iterator(); ri.hasNext();)
			{
				RelationshipWithSelect rs = (RelationshipWithSelect)ri.next();
				
				DomainObject dmo = new DomainObject(rs.getTo().getObjectId(context));

				String toPhysicalId = dmo.getInfo(context, "physicalid");
				
				if (toPhysicalId.equalsIgnoreCase(parentId))
					continue;
				
				// A filter result of true means skip this child.
				if (filter != null && filter.test(dmo) == true)
					continue;
				
				if (rs.getTypeName().equalsIgnoreCase("Vaulted Objects"))
					continue;
				
				if (dmo.getAttributeValue(context, "PLMCoreRepReference.V_isOnceInstantiable").equals("TRUE")) {
					AggregatedRepChild aggRep = new AggregatedRepChild();
					
					aggRep.domainObject = dmo;
					aggRep.pid = toPhysicalId;
					aggRep.type = dmo.getTypeName();
					aggRep.relPid = rs.getSelectData("physicalid");
					aggRep.relType = rs.getRelationshipType().getName();
					aggReps.add(aggRep);
				}
			}
		} 
		catch (Exception ce) {
			_logger.catching(ce);
		}

		return aggReps;
	}

	/**
	 * Turns the paired lists filled by the four-argument isRepOnceInstantiable into
	 * AggregatedRepChild records, dropping an entry whose physical id equals parentId (case
	 * ignored).
	 */
	public static ArrayList<AggregatedRepChild> getRepChildrenImpl(Context context,
			String parentId,
			ArrayList<DomainObject> dmos, ArrayList<RelationshipWithSelect> rs) 	{
		ArrayList<AggregatedRepChild> aggReps = new ArrayList<AggregatedRepChild>();
		try {
			int size1 = dmos.size();
			// Lists of different length cannot be paired by index, so nothing is returned.
			if (size1 != rs.size()) return aggReps;

			for (int i = 0; i < size1; i++) {
				RelationshipWithSelect rs_ = rs.get(i);
				DomainObject dmo_ = dmos.get(i);

				String id = dmo_.getInfo(context, "physicalid");
				if (!id.equalsIgnoreCase(parentId))	{
					AggregatedRepChild aggRep = new AggregatedRepChild();
					aggRep.domainObject = dmo_;
					aggRep.pid = id;
					aggRep.type = dmo_.getTypeName();
					aggRep.relPid = rs_.getSelectData("physicalid");
					aggRep.relType = rs_.getRelationshipType().getName();
					aggReps.add(aggRep);
				}
			}
		} 
		catch (Exception ce) {
			_logger.catching(ce);
		}
		
		return aggReps;
	}

	public static Predicate<DomainObject> createAggRepMaturityFilter(Context context, HashMap<String, Integer> maturityCache, HashMap<String, String> policyTypeCache) {
		// With an empty parent type the filter uses each object's own type as the policy cache
		// key.
		return createAggRepMaturityFilter(context, maturityCache, policyTypeCache, "");
	}

	// Filters out private objects and objects whose policy has at most one visible state
	public static Predicate<DomainObject> createAggRepMaturityFilter(Context context, HashMap<String, Integer> maturityCache, HashMap<String, String> policyTypeCache, String pd_parentType)	{
		// The returned predicate answers true to exclude an object: VPLM_PRIVATE policies and
		// policies with at most one visible state are excluded. Policy names are cached per type,
		// a non-empty pd_parentType stands in for every object's type, and counts are cached per
		// policy; either cache may be null. A MatrixException keeps the object.
		return (dobj) -> {
			try {
				String type = pd_parentType;
				if (null == type || type.trim().isEmpty()) type = dobj.getTypeName();
				
				String policy = "";
				if (null != policyTypeCache && policyTypeCache.containsKey(type)) {
					policy = policyTypeCache.get(type);
				} else {
					policy = dobj.getPolicy(context).getName();
					if (null != policyTypeCache) policyTypeCache.put(type, policy);
				}

				if (policy.equals("VPLM_PRIVATE")) 
					return true;
				
				// Visible states are raw states minus hidden ones when raw is larger, else raw: 5
				// states with 2 hidden gives 3 (kept), 2 states with 1 hidden gives 1 (excluded),
				// 2 states with 2 hidden stays 2 (kept).
				Integer maturityCount = 0;
				if (null != maturityCache && maturityCache.containsKey(policy)) {
					maturityCount = maturityCache.get(policy);
				} else {
					@SuppressWarnings("unchecked")
					List<String> hiddenStates = (List<String>) CacheManager.getInstance().getValue(context, CacheManager._entityNames.HIDDEN_STATES, new String[] { policy });

					int rawPolicyStatesCount = PolicyStateList.getPolicyStatesCount(context, policy);
					int hiddenStatesCount = hiddenStates.size();
					if (rawPolicyStatesCount > hiddenStatesCount) {
						maturityCount = rawPolicyStatesCount - hiddenStatesCount;
					} else maturityCount = rawPolicyStatesCount;

					if (null != maturityCache) maturityCache.put(policy, maturityCount);
				}

				if (maturityCount > 1) return false;
			} catch (MatrixException e) { _logger.catching(e); return false;}

			return true;
		};
	}

    /**
     * Returns the physical ids of objects reached from mo in the from direction down to
     * recurseToLevel, under the given patterns and where clauses. The start object is left out,
     * and unless isIncludePlmPrivate is true so are objects under the VPLM_PRIVATE policy and
     * those reached through LPPrivateRepInstance or a relationship type derived from it. Any error
     * is printed and the ids gathered so far are returned.
     */
    public static ArrayList<String> expand(Context context,
        		                           String relPattern,
        		                           String typePattern,
        		                           DomainObject mo,
        		                        		short recurseToLevel,
        		                        		String objectWhere,
        		                        		String relWhere,
        		                        		boolean isIncludePlmPrivate)
    {
    	ArrayList<String> objectIds = new ArrayList<String>();
    	
    	try {
	        StringList objectSelects = new StringList();
	        StringList relSelects = new StringList();
	        
	       	relSelects.add("physicalid");
	       	
	        boolean getTo                = false;
	        boolean getFrom                = true;
	        ExpansionWithSelect e = mo.expandSelect(context, relPattern, typePattern, objectSelects, relSelects, getTo, getFrom, recurseToLevel,
	            objectWhere, relWhere);
	        
	        RelationshipWithSelectList rl = e.getRelationships();
	        
            String parentId = mo.getObjectId(context);
	        for (Iterator ri = rl.iterator(); ri.hasNext();)
	        {
	        	RelationshipWithSelect rs = (RelationshipWithSelect)ri.next();

	        	DomainObject dmo = new DomainObject(rs.getTo().getObjectId(context));		        	 
	        	String toPhysicalId = dmo.getInfo(context, "physicalid");
	        	
	        	if (toPhysicalId.equalsIgnoreCase(parentId))
				{
				}
				else {
	        		String policy = dmo.getPolicy(context).getName();
	        		if (!policy.equals("VPLM_PRIVATE") || isIncludePlmPrivate)
					{					
		                String relName = rs.getTypeName();
		                
						// The relationship type's parents are read so that subtypes of
						// LPPrivateRepInstance are treated like it.
						RelationshipType relType = new RelationshipType(relName);
						StringList relTypeParents = relType.getParents(context);
						
						if (!(relName.equals("LPPrivateRepInstance") || relTypeParents.contains("LPPrivateRepInstance")) || isIncludePlmPrivate)
						{
		                    objectIds.add(toPhysicalId);
						}
					}                		
				}
	        }
    	}
    	catch (Exception ce) {
    		ce.printStackTrace();
    	}    		

		return objectIds;
    }

	public static StringList getVplmCommandRoles(Context context, String commandName) throws MatrixException 
	 {
     	String roles;
    	// MQL lists the command's users separated by "|", e.g. "VPLMCreator|VPLMAdmin" becomes a
    	// two-element list.
    	roles = MqlUtil.mqlCommand(context, true, "print command " + commandName + " select user dump |", true);
        
        System.out.println("print command " + commandName + " select user : " + roles);
         
        return new StringList(roles.split("\\|"));
	 }
    
    public static String extractRoleFromSecCtx(String ctx) 
    {
    	return extractFromSecCtx(ctx, 0);
    }
    
    public static String extractCSFromSecCtx(String ctx) 
    {
    	return extractFromSecCtx(ctx, 2);
    }
    
    // Returns a dot-separated part of a "ctx::" security context; with more than three parts, index 2 takes the last one
    private static String extractFromSecCtx(String ctx, int which) 
    {
    	String value = "";
    	
    	if (ctx == null || ctx.startsWith("ctx::") == false) return value;
    	
        String[] contexts = ctx.substring(5).split("[\\.]"); 
        
        if (contexts.length == 3) value = contexts[which];
        else if (contexts.length > 3) 
        {
        	if (which == 0)
        		value = contexts[which];
        	else if (which == 2)
        		value = contexts[contexts.length-1];
        }    	
    	return value;
    }
    
    /**
     * Compares the role taken from the session's security context with the command's user list.
     * The response is {"status": "success"} when the role is listed, or when it is not but the
     * connection is ODT and NOVPLMCommandAccessForODT is set; otherwise {"status": "error"}.
     */
    public static JSONObject checkVplmCommandAccess(Context context, String commandName) throws MatrixException 
    {
    	StringList roles = getVplmCommandRoles(context, commandName);
	    String currentRole = extractRoleFromSecCtx(context.getRole());
	    
	    boolean odtConnection = false;
	    
		// ODT
		if (roles.contains(currentRole) == false && LifecycleServices.isODT()) 
		{
			String odtPerson = System.getenv("NOVPLMCommandAccessForODT");
			if (odtPerson != null)
				odtConnection = true; // it is an ODT connection
		}
		
		if (roles.contains(currentRole) == false) 
		{
			// person not in vplm command access (ODT only)
			if (odtConnection == false) 
			{
				JSONObject response =  new JSONObject();
				response.put("status", "error");
						
				System.out.println("checkVplmCommandAccess returning " + response.toString());
				return response;
			}
		}
		
		JSONObject response =  new JSONObject();
		response.put("status", "success");
				
		System.out.println("checkVplmCommandAccess returning " + response.toString());
		return response;
    }
    
    // This function will fetch the parent application type of the class passed
	private static String getParentApplicationType(Context context, String type){
		
		// Returns "" when the type or its parent cannot be found or a lookup fails.
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		String parentAppType = "";
		IPLMDictionaryCoreClassItf classItf = null;
		try {
			classItf = dictionary.getClass(context, type);
			if (classItf == null)
				return parentAppType;
			IPLMDictionaryCoreEntityItf parent = classItf.getParent(context);
			if (parent == null)
				return parentAppType;
			String className = parent.getName();
			
			// The OWNING_APPLICATION property of the type's direct parent is returned as soon as
			// MQL gives a non-null answer.
			String sCommand = "print type \"" + className + "\" select property[OWNING_APPLICATION].value dump;";
			String sAttr = "";
			try {
				sAttr = MqlUtil.mqlCommand(context, sCommand);
				
				if(sAttr == null) {
					getParentApplicationType(context, className);
				} else {
					return sAttr;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception e) {

			_logger.catching(e);
		}
		
		return parentAppType;
		
	}
	
}
