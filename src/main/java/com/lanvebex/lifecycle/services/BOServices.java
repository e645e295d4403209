package com.lanvebex.lifecycle.services;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.StringUtil;
import com.matrixone.apps.domain.DomainObject;

import java.util.Iterator;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Provides services on Business objects
 *
 */
public class BOServices implements IBOServices {

	/** Context used to execute mql commands */
	private Context _context;

	/**
	 * Constructor
	 * 
	 * @param context Context to be used to execute mql commands
	 */
	public BOServices(Context context) {
		_context = context;		
	}

	/**
	 * Synchronizes PLM External ID attribute and TNR on the given PLMID list
	 */
	public void SynchPLMExternalIDWithTNR(List<EnoviaID> businessObjectIDs) throws Exception {
		
		// For each PLM Object
		for (EnoviaID businessObjectID : businessObjectIDs) {
			BusinessObject businessObject = _open(businessObjectID);
			String externalID = _getExternalID(businessObject);
			// Renames only when the external ID is non-empty and differs from the name. Type,
			// revision, vault and policy are passed back unchanged.
			if (!businessObject.getName().equals(externalID) && !StringUtil.isNullOrEmpty(externalID)) {
				businessObject.change(_context, businessObject.getTypeName(), externalID, businessObject.getRevision(),
						businessObject.getVault(), businessObject.getPolicy().getName());
			}
			// Closed on every pass of the loop, because _open opens a new handle for each ID.
			businessObject.close(_context);
		}
	}

	/**
	 * Gets PLM External ID attribute from the given BusinessObject
	 */	
	private String _getExternalID(BusinessObject businessObject) throws MatrixException {
		// External ID lives in the PLMEntity.PLM_ExternalID attribute.
		Attribute attributeExternalId = businessObject.getAttributeValues(_context, "PLMEntity.PLM_ExternalID");
		return attributeExternalId.getValue();
	}

	/**
	 * Gets the attribute value on the given PLMID
	 */	
	public String getAttributeValue(EnoviaID businessObjectID, String attributeName) throws Exception {
		BusinessObject businessObject = _open(businessObjectID);
		return businessObject.getAttributeValues(_context, attributeName).getValue();
	}

	/**
	 * Sets the attribute value on the given PLMID
	 */		
	public void setAttributeValue(EnoviaID businessObjectID, String attributeName, String attributeValue) throws Exception {
		BusinessObject businessObject = _open(businessObjectID);
		businessObject.setAttributeValue(_context, attributeName, attributeValue);
	}

	/**
	 * Gets the name on the given PLMID
	 */	
	public String getName(EnoviaID businessObjectID) throws Exception {
		return _open(businessObjectID).getName();
	}
	
	/**
	 * Opens the business object of the given PLMID
	 */	
	private BusinessObject _open(EnoviaID businessObjectID) throws Exception {
		// The EnoviaID's string form is used as the object id.
		BusinessObject businessObject = new DomainObject(businessObjectID.toString());
		businessObject.open(_context);
		return businessObject;
	}

	/**
	 * Checks if type is a PLM Type
	 */	
	public boolean isPLMEntity(EnoviaID businessObjectID) throws Exception {
		String sTypeName = _open(businessObjectID).getTypeName();
        
		IPLMDictionaryCoreFactory iPLMDictionaryCoreFactory = new IPLMDictionaryCoreFactory();
		// The lookup may yield null, and then the loop below is skipped and the method returns
		// false.
		IPLMDictionaryCoreEntityItf iPLMDictionaryCoreEntityItf = iPLMDictionaryCoreFactory.getDictionary().getClass(
				_context, sTypeName /* type */);

		// Walks from the type's dictionary class up through its parents. Returns true at the first
		// VPMReference, VPMRepReference or PLMEntity, and false once the parent chain ends.
		while (iPLMDictionaryCoreEntityItf != null) {

			String sClassificationName = iPLMDictionaryCoreEntityItf.getName();
			if (sClassificationName.equals("VPMReference"))
				return true;

			if (sClassificationName.equals("VPMRepReference"))
				return true;

			if (sClassificationName.equals("PLMEntity"))
				return true;

			iPLMDictionaryCoreEntityItf = iPLMDictionaryCoreEntityItf.getParent(_context);
		}
		return false;
	}

	/**
	 * Checks if BO has business interface
	 */		
	public boolean hasInterface(EnoviaID businessObjectID, String interfaceName) throws Exception {
		for (Iterator iterator = _open(businessObjectID).getBusinessInterfaces(_context).iterator(); iterator.hasNext();) {
			BusinessInterface bi = (BusinessInterface) iterator.next();
			// Interface names are compared exactly, including case.
			if (bi.getName().equals(interfaceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the type name on the given PLMID
	 */	
	public String getType(EnoviaID businessObjectID) throws Exception {
		return _open(businessObjectID).getTypeName();
	}
}
