/*
 * Turns business-object revisions into JSON entries for REST responses, with the subclass choosing
 * between two branches through isIRPC(). One branch takes the display name from PLM entity
 * attributes and the thumbnail from a derived representation. The other computes out-of-date,
 * duplicate and revised-from criteria and takes the thumbnail from a ThumbnailViewable object.
 * getMatrixContext fills the attribute-select fields that getRevisionsSelectClause and
 * getAttributeListJSON read, so it must run before them for each request. The keys requested by
 * getRevisionsSelectClause are the ones getAttributeListJSON expects to find in its revMap.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.fcs.common.ImageRequestData;
import com.matrixone.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Subclasses supply the branch switch and the base URL that the image service uses to build
 * thumbnail links.
 */
abstract class AttributesHelper extends RestService implements Constants{

	
	/**
	 * Used as the type of the business object looked up by physical id in getDerivedObjectId.
	 */
	private final static String DERIVED_REPRESENTATION_TYPE =  "PLMDerivedObjRepresentation";
	private final static String IRPC_THUMBNAIL_FORMAT = "format[6].file.name";
	/**
	 * getObjectThumbnailURL uses the text between the brackets as the file format name, so this
	 * select gives the format "THUMBNAIL".
	 */
	private final static String ER_THUMBNAIL_FORMAT = "format[THUMBNAIL].file.name";
	
	/**
	 * True selects the PLM entity branch in both getAttributeListJSON and
	 * getRevisionsSelectClause; false selects the branch with the criteria.
	 */
	abstract protected boolean isIRPC();
	abstract protected String getBaseURL();
	
	protected final static String NODE_ID = "nId";

	/**
	 * These selects stay null until getMatrixContext assigns them, and every call rewrites them on
	 * this shared instance.
	 */
	protected String PLMENTITY_VNAME =null;
	protected String PLMENTITY_EXTERNALID =null;
	protected String TITLE =null;
	protected String V_DERIVEDFROM_ATTRIBUTE =null;
	protected String MCADINTEG_CLONED_FROM_ATTRIBUTE =null;
	protected String MCADINTEG_SOURCE_OBJECT_ATTRIBUTE =null;
	protected String IS_LAST_IRPC_REVISION_ATTRIBUTE =null;
	protected String IEF_NEW_REVISED_FROM_ATTRIBUTE =null;
	/**
	 * String.split takes a regular expression, and the character class matches a literal '|', so
	 * "idA|rest" splits into "idA" and "rest".
	 */
	protected final static String MCADINTEG_CLONED_FROM_SEPARATOR = "[|]"; 
	protected final static String MCADINTEG_SOURCE_OBJECT_SEPARATOR = "[|]";

	/**
	 * The result starts as the type's large icon, or the default image path. For objects that are
	 * neither 3DShape nor VPMDECCgrViewable it then uses the first 3DShape child; otherwise it
	 * uses the object itself. A derived representation of that object, found by physical id,
	 * replaces the fallback only when it yields a non-null URL.
	 */
	protected String getIRPCThumbnailUrl(Context context,DomainObject object) throws Exception{
		
		String thumbnailUrl = null;
		//first get type's large icon
		String type = object.getInfo(context, "type");
		String s = null;
		
		if(type!=null)
			s=ENOAttributesResourcesServices.getTypeIconProperty(context,type, ENOAttributesResourcesServices.IconSize.LARGE);
		
		// The icon lookup can return the literal text "null", which is handled the same as a
		// missing icon.
		if(s!=null && !s.equals("null"))
			thumbnailUrl=s;
		else //use some default
			thumbnailUrl = "/webapps/W3DSpace/assets/img/big/I_DefaultThumbnail.png";
		
		
		//try to override with image preview if exists
		if(!object.isKindOf(context, "3DShape") && !object.isKindOf(context, "VPMDECCgrViewable")){
			String shape3DId = get3DShapeChildId(context, object);

			if(shape3DId!=null){
				//get PLMDerivedObjRepresentation from physical id
				String objectId = getDerivedObjectId(context, new DomainObject(shape3DId), DERIVED_REPRESENTATION_TYPE);
				if(objectId!=null){
					String url = getObjectThumbnailURL(context, objectId, IRPC_THUMBNAIL_FORMAT);
					if(url!=null)
						thumbnailUrl = url;
				}
			}
		}else{
			//get PLMDerivedObjRepresentation from physical id
			String objectId = getDerivedObjectId(context, object, DERIVED_REPRESENTATION_TYPE);
			if(objectId!=null){
				String url = getObjectThumbnailURL(context, objectId, IRPC_THUMBNAIL_FORMAT);
				if(url!=null)
					thumbnailUrl = url;
			}
		}
	
		return thumbnailUrl;
	}
	
	/**
	 * Looks up an object whose type is derivedRepType, whose name is the source's physicalid and
	 * whose revision is empty, in the source's vault. It returns that object's id only if it
	 * exists, and null otherwise.
	 */
	private String getDerivedObjectId(Context context,DomainObject objectRep, String derivedRepType) throws Exception{
		String derivedObjId = null;
		
		//get to PLMDerivedObjRepresentation from physical id
		String physicalid = objectRep.getInfo(context, "physicalid");
		BusinessObject busObj = new BusinessObject(derivedRepType, physicalid , "", objectRep.getVault());
		if(busObj!=null && busObj.exists(context))
			derivedObjId = busObj.getObjectId(context);
		
		return derivedObjId;
	}
	
	/**
	 * Follows relationships of any type in the from direction for one level, keeping only 3DShape
	 * objects. It returns the id of the first map in the result, or null when nothing is found.
	 */
	private String get3DShapeChildId(Context context,DomainObject object) throws Exception{
		String childId = null;
		StringList busSelects = new StringList();
		busSelects.add("id");
		
	    MapList relBusObjPageList = object.getRelatedObjects(context, 
	    		"*",                          // relationship pattern
				"3DShape",                    // object pattern
				busSelects, // object selects
				new StringList(), // relationship selects
				false,                       // to direction
				true,        				   // from direction
				(short) 1,                    // recursion level
				"", // object where clause
				"",
				0);       
	    
	    if(relBusObjPageList!=null && relBusObjPageList.size()>0){
	    	Hashtable AerIds = (Hashtable)relBusObjPageList.get(0);
	    	if(AerIds!=null && AerIds.containsKey("id")){
	    		childId = (String)AerIds.get("id");
	    	}
	    }
	    
	    return childId;
	}
	
	/**
	 * Starts from the same icon-or-default fallback as the IRPC variant, then looks at the first
	 * ThumbnailViewable reached through Viewable. Only a non-empty URL from that object replaces
	 * the fallback.
	 */
	protected String getERThumbnailUrl(Context context,DomainObject object) throws Exception{
		String thumbnailUrl = null;
		
		//first get type's large icon
		String type = object.getInfo(context, "type");
		String s = null;
		if(type!=null)
			s=ENOAttributesResourcesServices.getTypeIconProperty(context, type, ENOAttributesResourcesServices.IconSize.LARGE);
		
		if(s!=null && !s.equals("null"))
			thumbnailUrl=s;
		else //use some default
			thumbnailUrl = "/webapps/W3DSpace/assets/img/big/I_DefaultThumbnail.png";
		
		//get all ThumbnailViewable objects related through a Viewable relationship.
		MapList thumbnailViewableList = object.getRelatedObjects(context, 
				"Viewable",  		// relationship pattern
				"ThumbnailViewable", // object pattern
				new StringList("id"),// object selects
				DomainConstants.EMPTY_STRINGLIST, 	// relationship selects
				false,              // to direction
				true,        		// from direction
				(short) 1,          // recursion level
				"" , 				// object where clause
				"", 				// relationship where clause
			    0);

		if(!thumbnailViewableList.isEmpty()){
			Iterator iter = thumbnailViewableList.iterator();
			if(iter.hasNext()){
				//get the 1st viewable
				String thumbnailId = (String)((Hashtable)iter.next()).get("id");

				//check if THUMBNAIL exists
				String url = getObjectThumbnailURL(context, thumbnailId, ER_THUMBNAIL_FORMAT);
				if(url!=null && !url.isEmpty())
					thumbnailUrl = url;
					
			}
		}
		
		return thumbnailUrl;
	}
	
	/**
	 * Reads every file name stored under formatSelect. When the first name is not blank, it wraps
	 * the object id, the format name found between the brackets and that file name in one proxy.
	 * It asks ImageRequestData for image URLs against getBaseURL() and returns the first one. In
	 * every other case it returns null.
	 */
	private String getObjectThumbnailURL(Context context,String objectId, String formatSelect) throws Exception{
		String thumbnailURL=null;
		
		DomainObject bus = new DomainObject(objectId);
		StringList formatList = bus.getInfoList(context, formatSelect);
		
		if(formatList.size()>0){
			if(!((String)formatList.get(0)).trim().equals("")){
					if (formatSelect != null && formatSelect.contains("format")) {
						//format name is the text between the brackets
						int beginIndex = formatSelect.indexOf("[") +1;
						int endIndex = formatSelect.indexOf("]");
						String formatName = "";
						
						// indexOf returns -1 when a bracket is missing, which makes beginIndex 0
						// and causes this check to skip the request.
						if (beginIndex > 0 && endIndex > 0) {
							formatName = formatSelect.substring(beginIndex, endIndex);
							String fileFormat = formatName;
							ArrayList<BusinessObjectProxy> busProxies = new ArrayList<BusinessObjectProxy>();
							busProxies.add(new BusinessObjectProxy(objectId, fileFormat,
									(String) formatList.get(0), false, false));
			
							String[] imageURLS = ImageRequestData.getImageURLS(context, getBaseURL(), busProxies);
							if (imageURLS.length > 0)
								thumbnailURL = imageURLS[0];
						}
					}
			}
		}
		
		return thumbnailURL;
	}
	
	/**
	 * revMap must hold the values of the selects from getRevisionsSelectClause. objectToClone
	 * supplies the policy, the thumbnail and any attribute values that are read directly. Criteria
	 * that are not computed are written as null.
	 */
	protected JSONObject getAttributeListJSON(Context context, Map revMap, String objectId, DomainObject objectToClone) 
			throws Exception  {
	
		JSONObject attributObject= new JSONObject();

		String duplicate_criteria = null;
		String out_of_date = null;
		String revisedFrom_criteria = null;
		String revisedFrom = null;
		boolean islast = false;
		
		String current = "";
		String minorOrder="";
		String type="";
		String name="";

		name = (String) revMap.get("name");
		
		attributObject.put( "id", objectId);
		
		type=(String)revMap.get("type");
		minorOrder=(String)revMap.get("minororder");
		String revision = "";
		// Workspace and workspace vault entries are given an empty revision rather than their
		// stored one.
		if (!(type.equals(DomainConstants.TYPE_WORKSPACE) || type.equals(DomainConstants.TYPE_WORKSPACE_VAULT))){
			revision=(String)revMap.get("revision");
		}
						
		attributObject.put( "revision", revision);
		attributObject.put( "majorrevision", (String)revMap.get("majorrevision"));
		current = (String)revMap.get("current");
		// The label key joins policy and state and turns spaces into underscores, so policy "My
		// Policy" with state "In Work" gives "emxFramework.State.My_Policy.In_Work".
		String current_nls = NLSHelper.getNLSStringFrameworkS(("emxFramework.State." + objectToClone.getPolicy(context) + "." + current).replace(" ","_"), context);
		attributObject.put("current", current_nls);
		attributObject.put("majororder",(String)revMap.get("majororder"));
		attributObject.put("minororder",minorOrder);
		
		attributObject.put("type",(String)revMap.get("type"));
		attributObject.put("name",name);
		attributObject.put( "ispublished", Boolean.parseBoolean((String)revMap.get("ispublished")));
		String displayName = null;
							
		if(isIRPC()){
			
			attributObject.put("V_DerivedFrom", (String)revMap.get(V_DERIVEDFROM_ATTRIBUTE));
			
			String vname = (String)revMap.get(PLMENTITY_VNAME);
			String externalId = (String)revMap.get(PLMENTITY_EXTERNALID);

			//displayName
			displayName = name;

			// The display name is V_Name if it is non-blank, else the external id if non-blank,
			// else the object name.
			if(vname!=null && !vname.trim().isEmpty())
				displayName = vname;
			else if(externalId!=null && !externalId.trim().isEmpty())
				displayName = externalId;
						
			//thumbnail
			attributObject.put("thumbnail", getIRPCThumbnailUrl(context, objectToClone));
			
		}else{

			String bestsofar = (String)revMap.get("bestsofar");
			String last_rev = (String)revMap.get("last");
			
			//islast
			islast =  Boolean.parseBoolean((String)revMap.get("islast"));

			// When bestsofar equals last, the published flag of the last revision decides the
			// label. Otherwise revision labels are compared as strings, so bestsofar "B" against
			// revision "A" gives not_latest_published.
			if(!islast){
				if(bestsofar.equals(last_rev)){
					//depends on whether the last revision is published

					Boolean isPublished = false;

					BusinessObject lastRevision = objectToClone.getLastRevision(context);
					if(lastRevision!=null && lastRevision.exists(context)){
						DomainObject lastRev = new DomainObject(lastRevision.getObjectId());
						isPublished = Boolean.parseBoolean(lastRev.getInfo(context, "ispublished"));
					}
						
					if(isPublished)
						out_of_date = "not_latest_published";
					else
						out_of_date = "not_latest";
				}else if (bestsofar.compareTo(revision)>0){
					out_of_date = "not_latest_published";
				}else{
					out_of_date = "not_latest";
				}
			}else{ //latest version
				out_of_date = "latest";
			}
							
			//duplicate: only when the attribute select is set
			if(MCADINTEG_CLONED_FROM_ATTRIBUTE!=null && !MCADINTEG_CLONED_FROM_ATTRIBUTE.isEmpty()){
				String duplicated_objectId = null;
				String duplicateOf = objectToClone.getInfo(context, MCADINTEG_CLONED_FROM_ATTRIBUTE);
				if(duplicateOf!=null && !duplicateOf.trim().isEmpty()){
				
					// Only the id before the first '|' is kept as the source object.
					String[] split = duplicateOf.split(MCADINTEG_CLONED_FROM_SEPARATOR);
					if(split!=null && split.length>0){
						duplicated_objectId=split[0];
						//check that objectId exist
						DomainObject dup = new DomainObject(duplicated_objectId);
						// A source that is missing or fails the access check counts as not
						// duplicated; only a reachable source is checked for newer revisions.
						if(dup==null || !dup.exists(context) || !dup.checkAccess(context, (short) 0))
							duplicate_criteria =  "not_duplicated";
						else{
							//check if newer revision
							duplicate_criteria = getERDuplicateOrNewRevisedFromCriteria(context, duplicated_objectId,true);
						}
					}
				}else{
					duplicate_criteria = "not_duplicated";
				}
			}
			
			//revised: only when the attribute select is set
			if(IEF_NEW_REVISED_FROM_ATTRIBUTE!=null && !IEF_NEW_REVISED_FROM_ATTRIBUTE.isEmpty()){				
				revisedFrom = objectToClone.getInfo(context, IEF_NEW_REVISED_FROM_ATTRIBUTE);
				if(revisedFrom!=null && !revisedFrom.trim().isEmpty()){
					
					//check that objectId exist
					DomainObject rev = new DomainObject(revisedFrom);
					if(rev==null || !rev.exists(context) || !rev.checkAccess(context, (short) 0))
						revisedFrom_criteria = "not_revisionFrom";
					else{
						//check if newer revision
						revisedFrom_criteria = getERDuplicateOrNewRevisedFromCriteria(context, revisedFrom, false);
					}
					
				}else{
					revisedFrom_criteria = "not_revisionFrom";
				}
			}
			// This is the raw attribute value, or null when the select is not configured, and it
			// is sent even for workspace types.
			attributObject.put("revisedFrom", revisedFrom);
			
			//displayName
			String title = (String)revMap.get(TITLE);
			displayName = name;

			if(title!=null && !title.trim().isEmpty())
				displayName = title;				
			
			//thumbnail
			attributObject.put("thumbnail", getERThumbnailUrl(context, objectToClone));
		
			
			// Workspace types still run the lookups above, but all three criteria are then cleared
			// to null.
			if(type.equals(DomainConstants.TYPE_WORKSPACE) || type.equals(DomainConstants.TYPE_WORKSPACE_VAULT)){
				out_of_date = null;
				duplicate_criteria = null;
				revisedFrom_criteria = null;
			}

		}
		
		// In the IRPC branch all three criteria are still at their initial null.
		attributObject.put("duplicate_criteria",duplicate_criteria);
		attributObject.put("revisedFrom_criteria",revisedFrom_criteria);
		attributObject.put("out_of_date",out_of_date);
		attributObject.put("displayName",displayName);
		
		return attributObject;
	}	
	
	/**
	 * In the IRPC branch the four attribute selects are added without any check, so before
	 * getMatrixContext has run they are null entries. The two optional ER selects are added only
	 * when they are non-empty.
	 */
	protected StringList getRevisionsSelectClause(){
		
		StringList busSelectsRev = new StringList();
		busSelectsRev.addElement("id");
		busSelectsRev.addElement("physicalid");
		busSelectsRev.addElement("type");
		busSelectsRev.addElement("revision");
		busSelectsRev.addElement("vault");
		busSelectsRev.addElement("majorrevision");
		busSelectsRev.addElement("current");
		busSelectsRev.addElement("majorid");	
		busSelectsRev.addElement("majororder");
		busSelectsRev.addElement("minororder");				
		busSelectsRev.addElement("versionid");
		busSelectsRev.addElement("logicalid");
		busSelectsRev.addElement("name");
		busSelectsRev.addElement("ispublished");
		busSelectsRev.addElement("bestsofar");
		busSelectsRev.addElement("last");
		
		if(isIRPC()){
			busSelectsRev.addElement(PLMENTITY_EXTERNALID);				
			busSelectsRev.addElement(PLMENTITY_VNAME);
			busSelectsRev.addElement(V_DERIVEDFROM_ATTRIBUTE);
			busSelectsRev.addElement(IS_LAST_IRPC_REVISION_ATTRIBUTE);			
		}else{
			busSelectsRev.addElement(TITLE);
			if(MCADINTEG_CLONED_FROM_ATTRIBUTE!=null && !MCADINTEG_CLONED_FROM_ATTRIBUTE.isEmpty())
				busSelectsRev.addElement(MCADINTEG_CLONED_FROM_ATTRIBUTE);
			if(IEF_NEW_REVISED_FROM_ATTRIBUTE!=null && !IEF_NEW_REVISED_FROM_ATTRIBUTE.isEmpty())
				busSelectsRev.addElement(IEF_NEW_REVISED_FROM_ATTRIBUTE);
			busSelectsRev.addElement("firstminor");
			busSelectsRev.addElement("minorrevision");
			busSelectsRev.addElement("islast");
			
		}
	
		return busSelectsRev;
	}
	
	/**
	 * The result starts as "duplicated" or "revisionFrom". If the object is not its last revision,
	 * "_newer_exists" is added. The best-so-far revision is then found by type, name and revision
	 * in the same vault. If that revision is published and compares greater than the object's own
	 * revision, for example "C" against "A", the result becomes "_newer_published_exists".
	 */
	protected String getERDuplicateOrNewRevisedFromCriteria(Context context,String objectId, boolean isDuplicate) throws MatrixException{
		String str = (isDuplicate?"duplicated":"revisionFrom");
		
		//get DomainObject	    
		DomainObject dup = DomainObject.newInstance(context, objectId);		

		// The object is closed at the end only if this call opened it, which leaves an
		// already-open object as it was.
		boolean opened = dup.openObject(context);		
	
		//test islast ?
		if(!Boolean.parseBoolean(dup.getInfo(context,"islast"))){
			str = (isDuplicate?"duplicated_newer_exists":"revisionFrom_newer_exists");
			String bestsofar = dup.getInfo(context,"bestsofar");
			
			//test bestsofar ispublished
			MapList list = DomainObject.findObjects(context,
					dup.getInfo(context,"type"),  //type you are searching for             
					dup.getInfo(context,"name"),     //name of the object                          
					bestsofar,	 //best so far revision for the object in question                    
					"*",        //any owner, the best so far revision may belong to another user
					dup.getVault(),        //vault the object exists in                                   
					(String)null,        //no where clause                                             
					false,               //no latest revision expansion, a specific revision is passed in
					new StringList("ispublished"));

			if(!list.isEmpty()){
				Iterator iter = list.iterator();

				Map first = (Map)iter.next();
				if(first.containsKey("ispublished")){
					Boolean isPublished = Boolean.parseBoolean((String)first.get("ispublished"));
					//compare bestsofar to current one 
					String revision = dup.getInfo(context,"revision");
					if(bestsofar.compareTo(revision)>0 && isPublished)
						str = (isDuplicate?"duplicated_newer_published_exists":"revisionFrom_newer_published_exists");
				}
			}
		}
		
		if(opened)//close dup
			dup.close(context);
		
		return str;		
	}
	
	/**
	 * The method is synchronized because it writes the instance's select fields. The context is
	 * authenticated by the inherited RestService call and set to the VPLM application before the
	 * selects are resolved.
	 */
	protected synchronized Context getMatrixContext(HttpServletRequest request) throws Exception{
		
		Context context= null;

		context= authenticate(request);
		context.setApplication("VPLM");
	    
		//attribute selects used by the revision queries
		PLMENTITY_VNAME = DomainObject.getAttributeSelect("PLMEntity.V_Name");

		PLMENTITY_EXTERNALID = DomainObject.getAttributeSelect("PLMEntity.PLM_ExternalID");
		TITLE = DomainObject.getAttributeSelect("Title");
		V_DERIVEDFROM_ATTRIBUTE = DomainObject.getAttributeSelect("PLMReference.V_DerivedFrom");
		MCADINTEG_CLONED_FROM_ATTRIBUTE = DomainObject.getAttributeSelect("MCADInteg-ClonedFrom");
		MCADINTEG_SOURCE_OBJECT_ATTRIBUTE = DomainObject.getAttributeSelect("MCADInteg-SourceObj");
		IS_LAST_IRPC_REVISION_ATTRIBUTE = DomainObject.getAttributeSelect("PLMReference.V_isLastVersion");
		IEF_NEW_REVISED_FROM_ATTRIBUTE = DomainObject.getAttributeSelect("IEF-NewRevisedFrom");
		
		return context;
	}
	
}
