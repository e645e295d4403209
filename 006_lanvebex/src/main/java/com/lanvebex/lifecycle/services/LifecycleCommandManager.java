/*
 * Sorts the objects that a lifecycle command targets into groups, one per implementation class
 * that will run the command, and reports the objects that are refused.
 * FilterObjectsByImplementation first fills in each object's missing type and usage attributes. It
 * then applies the 3D-part authorization rule and the dictionary availability rules, and resolves
 * an implementation class name by probing class names up the dictionary class hierarchy. Each
 * group also gets a server API class name, and refused physical ids go into localized failure
 * reports. The remaining helpers expand a product structure through a modeler session, filter
 * representation children by their instantiation flag, and gather entity definitions for a whole
 * expanded tree.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.PLMJCoreData.data.interfaces.PLMJExpandNodeIF;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.service.PLMIDAnalyser;
import com.lanvebex.vplm.modeler.PLMCoreAccess;
import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.interfaces.IPLMCoreExpand;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import matrix.db.Context;
import matrix.db.ExpandRelationship;
import matrix.util.MatrixException;

public class LifecycleCommandManager {
    /**
     * Parallel to commandLookup: the match index found here is used to read that array, so both
     * must keep the same length and order.
     */
    private static final String[] commandList = {"Delete",
            "Duplicate", "NewMajorRevision", "NewRevisionFrom",
            "ChangeMaturity"};
    
    private static final String[] commandLookup = {"lifecycle.command.delete",
            "lifecycle.command.duplicate", "lifecycle.command.newMajorRevision", 
            "lifecycle.command.NewRevisionFrom", "lifecycle.command.changeMaturity"};    

    /**
     * Returns the business object API unless the implementation name exactly equals one of the
     * listed Duplicate classes; any other name, including the literal "default" from
     * getImplementation, keeps the business object API.
     */
    private static String getApi(String implementation) throws Exception {
        String api = "com.lanvebex.lifecycle.services.ServerAPI_BusinessObject";    	
    	if(implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_CATIAEmbeddedComponent_default") || 
    			implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_MCADAssembly_default") ||
    		    implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_MCADDrawing") || 
    		    implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_CATAnalysis") ||
    		    implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_MCADModel_default")) {
    		api = "com.lanvebex.lifecycle.services.ServerAPI_DEC";
    	}
    	if(implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_PLMReference_default") || 
    			implementation.equals("com.lanvebex.lifecycle.implementations.LifecycleServices_Duplicate_VPMReference_default")) {
    		api = "com.lanvebex.lifecycle.services.ServerAPI_PLMCoreModeler";
    	}             
        return api;    	
    }
        
	/**
	 * Returns JSON with "results" (groups of implementation, api and objects), "report" (entries
	 * of physicalids plus error) and "status". Objects without a non-empty physicalid are neither
	 * grouped nor reported. A request without "data" yields empty arrays and status "success".
	 */
	public static JSONObject FilterObjectsByImplementation(Context context, JSONObject json, String command) throws Exception {
		JSONObject result = new JSONObject();
		JSONArray results = new JSONArray();
		JSONArray reports = new JSONArray();
		String status = "success";
		String label = command;
		if(command.equals("NewMajorRevision"))
			label = "New Revision";
		// The match is case-insensitive; a command not in the list keeps its raw name (or "New
		// Revision") as the label in error messages.
		int nLength = commandList.length;
        for(int i = 0; i < nLength; i++){
          if(command.equalsIgnoreCase(commandList[i])){
            label = NLSHelper.getNLSStringS(commandLookup[i], context);
            break;
          }
        }

		
		if(json.contains("data")) {
			JSONArray data = (JSONArray)json.get("data");
			if(data != null) {
				JSONArray lowArray = new JSONArray();
               JSONArray highArray = new JSONArray();				
				for(int i = 0; i < data.length(); i++) {
					JSONObject object = data.getJSONObject(i);
					if(object != null) {
					   // The returned object is the same instance with type and usage filled in,
					   // so the getAttribute and getAuthorization calls below read them without
					   // another lookup.
					   object = completeWithAttributes(context, object);
					   if(object.contains("physicalid")) {
					      String physicalId = (String)object.get("physicalid");
	                      if(physicalId != null && !physicalId.isEmpty()){
	        				if(getAuthorization(context, object, command)) {
	        				  String type = getAttribute(context, object, "type");
	        				  // When the request options carry the advanced-duplicate flag, every
	        				  // non-CATProduct type is treated as CATProduct for availability and
	        				  // implementation lookup, whatever the command.
	        				  if(!type.equals("CATProduct")) {
	        				    if(isAdvancedDuplicate(json))
	                      type="CATProduct";
	        				  }
	                  
        				    boolean bSupported = getAvailability(context, type, command);
	                     // An object whose type refuses a major revision is still accepted when a
	                     // minor revision is available for it.
	                     if(command.equals("NewMajorRevision") && bSupported==false) {
	                         bSupported = getAvailability(context, type, "NewMinorRevision");
	                  }
        				    if(bSupported) {
        				      String implementation = getImplementation(context, type, command);
        				      // Linear search for a group with the same implementation; for
        				      // example, three objects resolving to X and one to Y give two
        				      // groups, X holding its three objects in input order.
        				      int found = 0;
        				      for (int j = 0; j < results.length(); j++) {
        				        JSONObject resultObject = results.getJSONObject(j);
        				        if(resultObject != null && resultObject.contains("implementation")
        				            && implementation.equals((String)resultObject.get("implementation"))) {
        				          found = 1;
        				          JSONArray objects = resultObject.getJSONArray("objects");
        				          if(objects != null) {
        				            objects.put(object);
        				            resultObject.put("objects", objects);
        				          }
        				          break;
        				        }
        				      }
        				      if(found == 0) {
        				        JSONObject resultObject = new JSONObject();
        				        resultObject.put("implementation", implementation);
        				        resultObject.put("api", getApi(implementation));
        				        JSONArray objects = new JSONArray();
        				        objects.put(object);
        				        resultObject.put("objects", objects);
        				        results.put(resultObject);
        				      }
        				    }
        				    else if(!bSupported)
							  lowArray.put(physicalId);

        				} else {
						  highArray.put(physicalId);
        				}
	                      }
					   } // End if(object.contains("physicalid"))
					} // End if(object != null)
				} // End for
				if(lowArray.length() > 0) {
					JSONObject object = new JSONObject();
					object.put("physicalids", lowArray);
					status = "failure";
         // Only the first unsupported physical id is substituted into the message, even when
         // physicalids lists several.
         String arg1=(String)lowArray.get(0);
         String arg2=NLSHelper.getNLSStringS("lifecycle.command.notsupported", context);
         String arg3=label;
         String strErrMsg = MessageUtil.substituteMessageArgs(context,MessageUtil.substituteValues(context,arg2,arg1,MessageUtil.getLocale(context).getLanguage()),new Object[] {arg3},MessageUtil.getLocale(context));
         // "Workspace Vault" is replaced before "Workspace"; the reverse order would leave
         // "<folder> Vault" behind.
         arg1=NLSHelper.getNLSStringS("lifecycle.command.folder", context);
         strErrMsg=strErrMsg.replace("Workspace Vault",arg1);
         strErrMsg=strErrMsg.replace("Workspace",arg1);
					object.put("error", strErrMsg);
					reports.put(object);
				}

            // This report uses its own message carrying only the label; both reports can be
            // present, and either one sets status to "failure".
            if (highArray.length() > 0)
            {
               JSONObject object = new JSONObject();
               object.put("physicalids", highArray);
               status = "failure";
               object.put("error", MessageUtil.substituteMessageArgs(context, NLSHelper.getNLSStringS("lifecycle.command.notsupported3dpart", context), new Object[] {label}, MessageUtil.getLocale(context)));
               reports.put(object);
            }
            
			} // End if(data != null)
		}
		result.put("results", results);
		result.put("report", reports);
		result.put("status", status);

		return result;
	}
	
	/**
	 * True only when an option with key "advanced" contains a "usingAdvancedDuplicate" entry,
	 * whose value is not read. Missing options or any parsing exception give false.
	 */
	private static boolean isAdvancedDuplicate(JSONObject json) {
	  try
	  {
	     JSONArray options = json.getJSONArray("options");
	     for(int i=0; i < options.length(); i++) {
	        JSONObject option=options.getJSONObject(i);
	        if(option.getString("key").equals("advanced")==true) {
	           if(option.contains("usingAdvancedDuplicate"))
	             return true;
	        }
	     }
	  } catch(Exception e)
	  {
	  }
	  return false;
	}
	
	/**
	 * Requests only the attributes the object lacks, out of type and V_usage, and writes their
	 * values back into the same object. Any exception returns the object as it stands, possibly
	 * partly completed.
	 */
	private static JSONObject completeWithAttributes(Context context, JSONObject json) {
		try {
			ArrayList<String> arrayList = new ArrayList<String>();
			if (json.contains("type") == false) {
				arrayList.add("type");
			}
			if (json.contains("attribute[PLMEntity.V_usage]") == false) {
				arrayList.add("attribute[PLMEntity.V_usage]");
			}
			// When both attributes are already present, no lookup is made.
			if (arrayList.size() > 0) {
				String message = "";
				JSONObject inJson = new JSONObject();
		     	JSONArray data = new JSONArray();
		     	data.put(json);
				inJson.put("data", data);	
				JSONArray attributes = new JSONArray();
				int i = 0;
				for (i = 0; i < arrayList.size(); i++) {
					attributes.put(arrayList.get(i));
				}
				inJson.put("attributes", attributes);
				// One object is sent, so only the first result row is read.
				JSONArray results = new LifecycleAttributes().getAttributes(context, inJson);
              if(results!=null && results.length()>0) {
     				JSONObject result = results.getJSONObject(0);
     				if (result != null) {
     					for (i = 0; i < arrayList.size(); i++) {
     						String value = result.getString(arrayList.get(i));
     						json.put(arrayList.get(i), value);
     					}
     				}
              }
			}
		} catch(Exception e) {
		}
		return json;
	}	
	
	/**
	 * Defaults to authorized: only a 3DShape whose usage is 3DPart is refused, and only for
	 * ChangeMaturity and Delete. An exception is printed and leaves the object authorized.
	 */
	private static boolean getAuthorization(Context context, JSONObject json, String command) {
		boolean bAuthorized = true;
		try {			
				boolean bOK = false;
				String type = getAttribute(context, json, "type");
				if(type.equals("3DShape")) {
				   String usage = getAttribute(context, json, "attribute[PLMEntity.V_usage]");
					if(usage!=null) {
						if(usage.equals("3DPart")) {
							bOK = true;
						}
					}
				}
				if(bOK==true) {
					// 3D parts can't be deleted or have their maturity changed
					if(command.equals("ChangeMaturity") || command.equals("Delete")) {
							bAuthorized = false;
					}
				}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bAuthorized;
	}

	/**
	 * Reads the attribute from the object when present, else asks LifecycleAttributes for that
	 * single attribute. The empty-string start value is kept when no row comes back or the lookup
	 * throws.
	 */
	private static String getAttribute(Context context, JSONObject json, String attribute) {
		String value = "";
		try {
			if (json.contains(attribute) == true) {
				value = json.getString(attribute);
			} else {
				JSONObject inJson = new JSONObject();
				JSONArray inData = new JSONArray();
				inData.put(json);
				inJson.put("data", inData);
				JSONArray attributes = new JSONArray();
				attributes.put(attribute);
				inJson.put("attributes", attributes);
				JSONArray results = new LifecycleAttributes().getAttributes(context, inJson);
              if(results!=null && results.length()>0) {
     				JSONObject jsonObject = results.getJSONObject(0);
     				if (jsonObject != null) {
     					value = jsonObject.getString(attribute);
     				}
              }
			}
		} catch (Exception e) {
		}
		return value;
	}

	/**
	 * Probes implementation class names by reflection; linkage and loading errors count as absent.
	 * Class.forName also initializes a class that it finds.
	 */
	private static boolean doesClassExist(String name) {
		Class<?> c = null;
		try {
			c = Class.forName(name);
			if (c != null) {
				return true;
			} else {
				return false;
			}
		} catch (java.lang.NoClassDefFoundError e_1) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (java.lang.AbstractMethodError msgErr) {
			return false;
		}
	}

	/**
	 * Walks from the type's dictionary class up through its parents, trying
	 * LifecycleServices_<command>_<name> and then the same name with _default. For example,
	 * Duplicate on class "VPM Reference" tries ..._Duplicate_VPMReference, then
	 * ..._Duplicate_VPMReference_default. With no match, Duplicate falls back to _BusinessObject
	 * and other commands return "default".
	 */
	private static String getImplementation(Context context, String type, String command) throws MatrixException {
		String base = "com.lanvebex.lifecycle.implementations.LifecycleServices_";
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		IPLMDictionaryCoreEntityItf entityItf = dictionary.getClass(context, type);
		while(entityItf != null) {
			String name = entityItf.getName();
			// Spaces are removed because a Java class name cannot contain them.
			name = name.replace(" ", "");
			String className = base + command + "_" + name;
			if(doesClassExist(className))
				return className;
			className += "_default";
			if(doesClassExist(className)) {
                return className;
            }
			entityItf = entityItf.getParent(context);
		}
      if (command.equals("Duplicate"))
         return base + command+ "_BusinessObject";
   
		return "default";
	}
	
	// Special cases are handled before the dictionary availability property is read
	private static boolean getAvailability(Context context, String type, String command) {
		// Rules in order: MCAD Model kinds are always available, Delete is allowed on Workspace,
		// Workspace Vault and MCAD Drawing kinds, and revisions are refused on MCAD Drawing kinds.
		// Otherwise the dictionary property decides, with "Yes" meaning available. An unset
		// property recurses to the parent class, and a missing parent or any exception means
		// available.
		IPLMDictionaryCoreClassItf classItf = null;	
		IPLMDictionaryCoreFactory factory = new IPLMDictionaryCoreFactory();
		IPLMDictionaryCoreItf dictionary = factory.getDictionary();
		try {
			classItf = dictionary.getClass(context, type);
			if(classItf.isKindOf(context, "MCAD Model"))
				return true;
			if(command.equals("Delete") && (classItf.isKindOf(context, "Workspace") || classItf.isKindOf(context, "Workspace Vault") || classItf.isKindOf(context, "MCAD Drawing")))
				return true;
			if((command.equals("NewMajorRevision") || command.equals("NewMinorRevision")) && classItf.isKindOf(context, "MCAD Drawing"))
				return false;
			if(classItf == null)
				return true;
			// For example, the Delete command reads the property "IPML.DeleteAvailability".
			String value = classItf.getPropertyValue(context, "IPML." + command + "Availability");
			if(value != null)
				return value.equals("Yes");
			else {
				IPLMDictionaryCoreEntityItf entityItf = classItf.getParent(context);
				if(entityItf == null)
					return true;
				return getAvailability(context, entityItf.getName(), command);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}
	
	//////////////////////////////////////////
	// Sub-level functions
	    
	public static PLMJExpandNodeIF expand(Context context, PLMxEntityDef entityDef) {
      // Returns the root of the expanded tree, or null when entityDef is null or any step throws;
      // the root can be passed to getWholeStructure.
      PLMJExpandNodeIF PLMJExpandNodeIF = null;				

      try
      {
       PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
       session.openSession();

       // This modeler name selects the product navigation implementation used for the expansion.
       String expandMode = "com.lanvebex.vplm.productNav.implementation.VPLMProductNav";

       IPLMCoreExpand coreExpandItf = (IPLMCoreExpand)session.getModeler(expandMode);
       
       if(entityDef != null) {     
        PLMJExpandNodeIF = coreExpandItf.expand(entityDef.getPLMIdentifier(), -1, 2).getRoot();
       } 
      }
      catch (Exception e) {}
		return PLMJExpandNodeIF;   
	}

   /**
    * Expands the object one level and reads each related object's physical id,
    * V_isOnceInstantiable and V_usage. Level 0 keeps TRUE or FALSE, level 1 only TRUE, and level 2
    * only TRUE with usage 3DPart; any other level returns an empty list.
    */
   public static ArrayList<DomainObject> getRepChildren(Context context, DomainObject object, int level) {
      ArrayList<DomainObject> children = new ArrayList<DomainObject>();
      try
      {
       ExpandRelationship rel = null;

       Iterator i = object.expand(context, (short) 1, "", "").getRelationships().iterator();
        
       while (i.hasNext()) {
        rel = (ExpandRelationship) i.next();
        String sRepRefId = rel.getTo().getObjectId(context);    
        DomainObject repRefObj = new DomainObject(sRepRefId);
        String physicalId = repRefObj.getInfo(context,"physicalid");

        JSONObject data = new JSONObject();
        data.put("physicalid", physicalId);
        JSONObject jsonArg = new JSONObject();
        JSONArray attributes = new JSONArray();
        JSONArray datas = new JSONArray();
        datas.put(data);
        jsonArg.put("data", datas);
        attributes.put("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
        attributes.put("attribute[PLMEntity.V_usage]");
        jsonArg.put("attributes", attributes);
        JSONArray objects = new JSONArray();
        objects = new LifecycleAttributes().getAttributes(context, jsonArg);
        String isOnceInstantiable = "TRUE";
        String usage = "";
        // These reads replace the start values; an empty result makes getJSONObject(0) throw,
        // which is caught below and ends the scan, returning the children kept so far.
        isOnceInstantiable = objects.getJSONObject(0).getString("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
        usage = objects.getJSONObject(0).getString("attribute[PLMEntity.V_usage]");

        if(level==0) {
           if(isOnceInstantiable.equals("TRUE") || isOnceInstantiable.equals("FALSE"))
             children.add(repRefObj);           
        } else if(level==1) {
           if(isOnceInstantiable.equals("TRUE"))
             children.add(repRefObj);
        } else if(level==2) {
           if(isOnceInstantiable.equals("TRUE") && usage.equals("3DPart")) {
             children.add(repRefObj);
           }
        }
       }
      }
      catch(Exception e)
      {
       e.printStackTrace();   
      }
      return children;
   }

   /**
    * Collects entities depth-first in pre-order, adding each child's entity before its
    * descendants. Each recursive call has its own catch, so a failure loses only the rest of that
    * level.
    */
   public static ArrayList<PLMxEntityDef> getWholeStructure(Context context, PLMJExpandNodeIF node) {
      ArrayList<PLMxEntityDef> entityDefs = new ArrayList<PLMxEntityDef>();
      
      try
      {
         
      PLMCoreModelerSession session = PLMCoreModelerSession.getPLMCoreModelerSessionFromContext(context);
      // Each recursion level fetches the session from the context and opens it again.
      session.openSession();
      PLMCoreAccess coreAccess = (PLMCoreAccess)(Object)session.getVPLMAccess();
      
      Enumeration children = node.getChildren();
      while (children != null && children.hasMoreElements()) {
       PLMJExpandNodeIF child = (PLMJExpandNodeIF) children.nextElement();
       PLMxEntityDef entityDef = null;
       String type = PLMIDAnalyser.getTypeName(child.getPLMID());
       // The query names the type read from the child's PLMID and filters on that PLMID; only the
       // first row is extracted.
       PLMxJResultSet rs = coreAccess.searchRefOrRep("SELECT T0.* FROM " + type + " T0 WHERE T0.PLMID IN [" + child.getPLMID() + "];", false, 0, -1);
       if (rs.next()) { entityDef = rs.extractEntityFromRow(); }
       if(entityDef!=null) entityDefs.add(entityDef);

       // Recurse into the child's sub-structure
       ArrayList<PLMxEntityDef> lower = getWholeStructure(context, child);
       for(int h=0;h<lower.size();h++) entityDefs.add(lower.get(h));
      }
      }
      catch(Exception e)
      {}
      return entityDefs;
   }
   
}
