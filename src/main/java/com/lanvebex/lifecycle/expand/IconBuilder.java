/*
 * Groups structure objects by the icon they should show and records each object's position under
 * that icon. add() reads the object's attribute map and picks an effective type in three ordered
 * steps, each overriding the previous one: a VPMReference with usage 3DPart, the embedded
 * component flag, then the first interface whose Discipline property is TRUE. The first object of
 * each effective type creates its IconData, fetching the small icon URL through
 * LifecycleAttributes.getIcons, and later objects of that type reuse it.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.lifecycle.services.LifecycleAttributes;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class IconBuilder {
	private Context context = null;
	private String _baseURL = null;
	/**
	 * Effective type to its icon group; an entry is created once and afterwards only gains
	 * positions.
	 */
	private HashMap<String,IconData> typeToIcon = new HashMap<String,IconData> ();
	private HashMap<String,Boolean> interfaceToDiscipline = new HashMap<String,Boolean> ();
	public IconBuilder(Context context_, String baseURL_) {
		context = context_;
		_baseURL = baseURL_;
	}
	public void add(IStructureObject obj,int pos) 
	{
		Map<String, String> data = obj.getAttributeMap();
	    // Objects with no attribute map or no type attribute are skipped.
	    if(data!= null && data.containsKey("type") )
		{
			String type = data.get("type");
			String embedded = data.get("attribute[XCADEmbeddedCmp.V_IsEmbeddedComponent]");

	    	String interfaceAtt = data.get("interface");

			String[] interfs = null;
			if( interfaceAtt != null && interfaceAtt.isEmpty() == false )
			{
				// The interface attribute holds several names separated by the \007 control
				// character.
				interfs = interfaceAtt.split("\007");
			}	    		
			
			if(interfs==null)	    		
				interfs = new String[]{};
			
			String usage = "";
			if(data.containsKey("attribute[PLMEntity.V_usage]")) {
				usage = data.get("attribute[PLMEntity.V_usage]");
			}
			
			if( type.contentEquals("VPMReference") && usage.equals("3DPart") ) {
				type="3DPart";
				if( typeToIcon.containsKey(type)  == false ) {
					String icon = _baseURL + "/snresources/images/icons/small/I_3DPart.png";
					String thumbnail = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
					typeToIcon.put("3DPart", new IconData(icon,thumbnail));
				}
			}
			// Runs after the 3DPart rule, so the embedded flag wins over it.
			if( embedded != null && embedded.isEmpty() == false  &&  embedded.equals("TRUE") )
	    	{
				type="EmbeddedComponent";
				if( typeToIcon.containsKey(type)  == false ) {
					String icon = _baseURL + "/snresources/images/icons/small/I_EmbeddedComponent.png";
					String thumbnail = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
					typeToIcon.put("EmbeddedComponent", new IconData(icon,thumbnail));
				}
	    	}
			if( interfs.length > 0 ) // auxiliary
			{				
				// Only the first discipline interface is used; each name is queried through MQL
				// only the first time it is seen.
				for(String interf : interfs)
				{
					if( interfs != null && interf.isEmpty() == false &&  isIterfacePrimaryType(interf) )
					{
						type = interf;
						break;
					}
				}
			}

			if( typeToIcon.containsKey(type)  == false ) {
				// When the lookup finds nothing, the icon URL is just the base URL.
				String icon = _baseURL + getIconRelativeUrl(context, obj.getPid() , type);
				String thumbnail = _baseURL + "/snresources/images/icons/large/iconLargeDefault.png";
				typeToIcon.put(type, new IconData(icon,thumbnail));
			}
			
			// Positions go into a set as strings, so adding one twice records it once.
			typeToIcon.get(type).add( Integer.toString(pos) );
		}
	}
	public Collection<IconData> getIcons(){
		return typeToIcon.values();
	}
	
	/** ********************************
	 	FETCH ICON URLS
	******************************** */ 
	private class TypeIcUrl extends ObjectWrapperAbstract{
		public TypeIcUrl(String id) {
			super(id);
		}
		@Override
		public List<String> getAttribute(String attributeName){
			return null;
		}
	}

	/**
	 * Looks up the Icon stored under the object id in the map from LifecycleAttributes.getIcons
	 * and returns its small URL, or "" when the map or entry is missing.
	 */
	private String getIconRelativeUrl(Context context_,String id, String type){
		String res = null;
		
		var objectList = new HashMap<String, ObjectWrapperAbstract>();
		objectList.put(id,new TypeIcUrl(type) );

			
		var typeIcUrl = LifecycleAttributes.getIcons(context_, objectList);
		
		if( typeIcUrl == null )
			return "";
			
		
		Icon icon = (Icon) typeIcUrl.get(id);
		
		if(icon==null)
			return "";
				

		return icon.getSmall();
	}
	
	 /**
	  * Pairs the interface's comma-split property names and values by index; the last "Discipline"
	  * name picks the value, which must equal "TRUE", e.g. names A,Discipline with values x,TRUE
	  * give true. A missing property or value, or a FrameworkException, gives false, and every
	  * answer is cached.
	  */
	 private boolean isIterfacePrimaryType(String interfaceName){

	    	if ( this.interfaceToDiscipline.containsKey(interfaceName) )
	    		return this.interfaceToDiscipline.get(interfaceName);
	    	
	    	try
	    	{
	    		String interfpropName = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump", new String[]{interfaceName, "property.name"});
	    		String interfpropValue = MqlUtil.mqlCommand(context, "print interface $1 select $2 dump", new String[]{interfaceName, "property.value"});
	    		
	    		String[] interfpropNames = interfpropName.split(",");
	    		String[] interfpropValues = interfpropValue.split(",");
	    		
	    		int propIndex = -1;
	    		for(int i = 0; i<interfpropNames.length; i++)
	    		{
	    			if( interfpropNames[i].equals("Discipline") )
	    			{
	    				propIndex = i;
	    			}
	    		}
	    		if( propIndex >= 0 && propIndex < interfpropValues.length )
	    		{
	    			String interfpropValueName = interfpropValues[propIndex];
	    			Boolean result = false;
	    			if(interfpropValueName.equals("TRUE") )
	    			{ 
	    				result = true;
	    			}
	    			
	    			this.interfaceToDiscipline.put(interfaceName, result);
	    			return result;
	    		}
	    	}
	    	catch (FrameworkException e) {
	    		System.out.println("DataAnalyzeResource FrameworkException " + e.toString() );
	    		e.printStackTrace();	    		
	        }
	        
	    	Boolean result = false;
	    	this.interfaceToDiscipline.put(interfaceName, result);
	    	return result;
	    }
	
}
