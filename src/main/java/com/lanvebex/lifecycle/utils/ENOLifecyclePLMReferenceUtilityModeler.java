/*
 * Thin modeler over PLMCoreAbstractModeler that opens, deletes, expands and commits PLM entities
 * under its own security token. String IDs are converted with the inherited M1ID2PLMID before
 * opening. PLM identifiers are converted back with PLMID2M1ID before navigation. Deleting by
 * string ID goes through getPLMxEntityDef and then the entity overload, which checks the entity's
 * type before calling the inherited delete.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.PLMJCoreData.data.query.PLMQuerySelect;
import com.lanvebex.vplm.commit.CommitReport;
import com.lanvebex.vplm.data.PLMxJExpandSet;
import com.lanvebex.vplm.data.PLMxJResultSet;
import com.lanvebex.vplm.data.PLMxNavigateRelation;
import com.lanvebex.vplm.data.interfaces.IPLMSecurityToken;
import com.lanvebex.vplm.modeler.PLMCoreAbstractModeler;
import com.lanvebex.vplm.modeler.PLMxLifeCycleSecurityToken;
import com.lanvebex.vplm.modeler.entity.PLMxEntityDef;
import com.lanvebex.vplm.modeler.entity.PLMxReferenceEntity;
import com.lanvebex.vplm.modeler.entity.PLMxRepresentationEntity;
import com.lanvebex.vplm.modeler.exception.PLMxModelerException;

import java.util.ArrayList;

/**
 * this class is simulating the PLM Core Modeler
 * PLM Part functions.
 */
public class ENOLifecyclePLMReferenceUtilityModeler extends PLMCoreAbstractModeler {

    /**
     * Throws PLMxModelerException for null and for any entity that is neither a reference nor a
     * representation. Otherwise it deletes and returns true, so failures surface only as
     * exceptions.
     */
    public boolean deletePLMReference(PLMxEntityDef iEntity) throws PLMxModelerException {
        if (null == iEntity) {
            throw new PLMxModelerException("ProductOperations : DeletePart", "Input null");
        }
        if (!(iEntity instanceof PLMxReferenceEntity) && !(iEntity instanceof PLMxRepresentationEntity)) {
            throw new PLMxModelerException("ProductOperations : DeletePart", "Input entity must be a Reference or a Representation");
        }
        delete(iEntity);
        return true;

    }

    /**
     * Delete a Product.
     * @param iId id of the reference to delete
     * @return true if part deleted
     * @throws Exception when failed to open or delete the reference
     */
    public boolean deletePLMReference(String iId) throws Exception {
        // read an existing part, then delete it
        PLMxEntityDef oReference = getPLMxEntityDef(iId);
        // A null from getPLMxEntityDef lands in the overload's null check and throws there.
        return deletePLMReference(oReference);
    }

    
    public PLMxEntityDef getPLMxEntityDef(String identifier) throws Exception {
        ArrayList<String> vuIDs = new ArrayList<String>();
        vuIDs.add(identifier);
        // Only element 0 of the converted array is opened.
        PLMxEntityDef pc = openProductEntityWithPublicAttributes(M1ID2PLMID(vuIDs)[0]);
        return pc;
    }
    
    /**
     * Only commit what is in the current session.
     */
    public CommitReport flushThisSession() throws PLMxModelerException {
        return flushSession();
    }
    
    /**
     * Opens a PLMxEntityDef using the internal id.
     */
    protected PLMxEntityDef openProductEntityWithPublicAttributes(String internalId) throws PLMxModelerException {

        PLMxEntityDef oXXX = null;

        try {
            //
            // Issue query to get Part unknown type
            //

            String[] ids = new String[] {
                internalId
            };
            PLMxJResultSet prodsRs = getProperties(ids, null);

            if (prodsRs == null) {
                throw new PLMxModelerException("openProductEntity", "getProperties error - null resultset");
            }

            if (prodsRs.isErrorStatus()) {
                throw new PLMxModelerException("openProductEntity", "getProperties error : " + prodsRs.getErrorStatus());
            }

            int nbRows = prodsRs.getTotalRows();

            // Exactly one row is required, so an ID that matches nothing or matches several
            // entities fails here instead of yielding an arbitrary row.
            if (nbRows != 1) {
                throw new PLMxModelerException("openProductEntity", "getProperties error : wrong number of rows:" + nbRows);
            }

            // If next() yields no row despite the count, null is returned.
            if (prodsRs.next()) {
                oXXX = prodsRs.extractEntityFromRow();
            }

            return oXXX;
        } catch (PLMxModelerException thrownException) {
            // The stack trace is printed and the same exception is rethrown, so callers still
            // receive it.
            thrownException.printStackTrace();
            //And propagate exception
            throw thrownException;
        }
    }

    /**
     * Returns null instead of throwing when the entity is null, when its PLM identifier is null or
     * blank, or when the conversion gives no ID. Otherwise it navigates from the first converted
     * ID with the given selections, relations and depth.
     */
    public PLMxJExpandSet expandOnRelationships(PLMxEntityDef iEntity, PLMQuerySelect[] iTOBESelected,  PLMxNavigateRelation[] iTOBENavigated, int iLevel) throws Exception 
    {
        if (null == iEntity) 
            return null;
        String PLMID = iEntity.getPLMIdentifier();
        if (null == PLMID || PLMID.trim().isEmpty())
            return null;
            ArrayList<String> plmIDs = new ArrayList<String>();
            plmIDs.add(PLMID);
            String[] vuIDs = PLMID2M1ID(plmIDs);
            if (null == vuIDs || vuIDs.length == 0) 
                return null;
            return navigate(vuIDs[0],iTOBESelected,iTOBENavigated,iLevel);
    }
    
    public String getModelerPackageName() {
        return "ENOLifecyclePLMReferenceUtilityModeler";
    }

    public String getModelerName() {
        return "ENOLifecyclePLMReferenceUtilityModeler";
    }
    
    protected IPLMSecurityToken getSecurityToken() 
    {
       // Returns the shared static lifecycle token instead of creating one per call.
       return PLMxLifeCycleSecurityToken.token;
    }

}
