/*
 * Exposes two POST endpoints under /clean that list the contents of one collaborative space and
 * then reassign chosen items to another space, owner and organization. cleanAnalyze reads the
 * space name and a default target from the body, queries every business object and relationship
 * whose project equals that name, and returns one entry for each, with a proposed target and an
 * action type. cleanMove takes object ids with their targets, checks each target name through MQL
 * list commands, and runs modify bus or modify connection. Both requests write the target values
 * into instance fields, and the search and move helpers read them from there.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Iterator;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/clean")
public class DeleteCollabSpaceWebServices extends RestService {

    
    private static final String _NAME_="name";
    private static final String _TYPE_="type";
    private static final String _PHYSICALID_="physicalid";
    /**
     * Read only for objects in the vplm_archive vault, where it supplies the parent id in place of
     * the VPMRepInstance parent.
     */
    private static final String _ORIGINAL_PHYSICALID_="attribute[ItfSnapshotOfIteration.V_originalPhysicalid]";
    private static final String _OWNER_="owner";
    private static final String _ORGANIZATION_="organization";
    private static final String _VAULT_="vault";
    /**
     * These four selects walk back over an incoming VPMRepInstance relationship to the object on
     * its from side, which the analysis treats as the parent.
     */
    private static final String _PARENT_PHYSICALID_="to[VPMRepInstance].from.physicalid";
    private static final String _PARENT_PROJECT_="to[VPMRepInstance].from.project";
    private static final String _PARENT_OWNER_="to[VPMRepInstance].from.owner";
    private static final String _PARENT_ORG_="to[VPMRepInstance].from.organization";
    /**
     * Relationship counterparts of the parent selects; the from side of a connection is treated as
     * its parent.
     */
    private static final String _FROM_PHYSICALID_="from.physicalid";
    private static final String _FROM_PROJECT_="from.project";
    private static final String _FROM_OWNER_="from.owner";
    private static final String _FROM_ORG_="from.organization";
    private static final String _VPLM_ARCHIVE_="vplm_archive";
    private static final String _VPLM_="vplm";
    private static final String _STAR_="*";
    private static final String _TITLE_="title";
    private static final String _ATTRIBUTE_TITLE_="attribute[Title]";
    private static final String _V_NAME_ = "attribute[PLMEntity.V_Name]";
    
    private static final String _PROJECT_ = "project";
    /**
     * Per-request state: each endpoint overwrites these before calling searchCollabSpace or
     * batchMove, which read the target fields rather than taking them as arguments.
     */
    private Context _context;
    private String _collabspace;
    private String _targetOwner;
    private String _targetCS;
    private String _targetOrg;
    
    /**
     * Filled from the ODTPOSTFIX body key only when LifecycleServices.isODT() is true.
     */
    String _pid = null;
    public static final Marker lOGGERMARKER = MarkerFactory.getMarker("ENOLifecycleWebServices");
    private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass().getName());

    /**
     * Returns the JSON built by searchCollabSpace; any exception, including a bad body or a
     * non-numeric limit, is logged and turned into a response by
     * LifecycleServices.getResponseFromException.
     */
    @POST
    @Path("/cleananalyze")
    @Consumes({MediaType.APPLICATION_JSON,"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
    public Response cleanAnalyze(@jakarta.ws.rs.core.Context HttpServletRequest hsr,String body,@DefaultValue("") @QueryParam("CS") String CS,@DefaultValue("0") @QueryParam("limit") String limit,@DefaultValue("0")  @QueryParam("pagenumber") String pagenumber) {

        try {
        	
            _log("IN cleanAnalyze");
            Context c = getMatrixContext(hsr);
            _context = c;
            JSONObject jsonObject1 = new JSONObject(body);
            JSONArray entree = jsonObject1.getJSONArray("data");
            // Used when no data entry carries csname; when several entries carry csname or target,
            // the last one wins.
            String colabname = "3DS Collab Space";
            for (int j = 0; j < entree.length(); j++) {
                JSONObject jo = entree.getJSONObject(j);
               
                if (jo.contains("csname")) {
                    colabname = jo.getString("csname");
                }
                
                if (jo.contains("target")) {
                    // The target value is a JSON string, not a nested object, so it is parsed a
                    // second time; cs, owner and org are lowercased before being stored.
                    JSONObject target1 = new JSONObject(jo.getString("target"));
                    _targetCS = target1.get("cs").toString().toLowerCase();
                    _targetOwner = target1.get("owner").toString().toLowerCase();
                    _targetOrg = target1.get("org").toString().toLowerCase();
                }
            }
            
            _log("cleanAnalyze - context:(%s/%s)", c.getUser(),
                    c.getRole());
            
            
            _collabspace=colabname;
            // Short.parseShort throws for values outside -32768..32767, which lands in the catch
            // below; the default "0" makes searchCollabSpace use its page size of 1000.
            short lim= Short.parseShort(limit);
            

            if (LifecycleServices.isODT()){
                if (jsonObject1.contains("ODTPOSTFIX")) {
                    _pid = jsonObject1.getString("ODTPOSTFIX");
                    _log("cleanAnalyze - ODTPOSTFIX:(%s)",_pid);
                }
            }

            String s= searchCollabSpace(_context,_collabspace,lim).toString();
        
        System.out.println("outputStr: "+s );
        return Response.ok(s, MediaType.APPLICATION_JSON_TYPE).build();
    }
    catch (Exception e) {
        e.printStackTrace();
        _logger.catching(e);
        return LifecycleServices.getResponseFromException(e);
    }
    }
    
        /**
         * Builds {report, results}: one results entry per business object, then one per
         * relationship, both filtered by project equal to the given name; report is always
         * returned as an empty array.
         */
        private JSONObject searchCollabSpace(Context ctx, String nameCollabSpace,int limit) throws MatrixException {
            JSONObject resultJM = new JSONObject();
            JSONArray results= new JSONArray();
            JSONArray report = new JSONArray();
            // Passed to both query iterators as their page size; a non-zero limit replaces it, so
            // limit=50 gives page 50.
            short page =1000;
            // Chooses the quote style for the where clause: a name with an apostrophe goes in
            // double quotes, others in single quotes, so O'Neil becomes "O'Neil" and Standard
            // becomes 'Standard'.
            String csLiteral = nameCollabSpace != null && nameCollabSpace.indexOf('\'') >= 0 ? "\"" + nameCollabSpace + "\"" : "'" + nameCollabSpace + "'";
            if (limit!=0)
                page= (short) limit;

            //do select business object
            Query bosQuery = new Query();
            try {
                // Name, type, revision and vault are all wildcards, so the project where clause is
                // the only filter.
                bosQuery.setBusinessObjectName(_STAR_);
                bosQuery.setBusinessObjectType(_STAR_);
                bosQuery.setBusinessObjectRevision(_STAR_);
                bosQuery.setVaultPattern(_STAR_);
                bosQuery.setWhereExpression(_PROJECT_ + " == " + csLiteral);
                // Every key read with getSelectData below has to be listed here, since the
                // iterator returns only the selects it was asked for.
                QueryIterator bosQueryIterator = bosQuery.getIterator(ctx, StringList.create(_NAME_,_TYPE_,_PHYSICALID_,_ORIGINAL_PHYSICALID_,_OWNER_,_ORGANIZATION_,_VAULT_,_V_NAME_,_TITLE_,_ATTRIBUTE_TITLE_,_PARENT_PHYSICALID_,_PARENT_PROJECT_,_PARENT_OWNER_,_PARENT_ORG_), page);
                for (Iterator current = bosQueryIterator.iterator(); current.hasNext();) {
                   
                    BusinessObjectWithSelect _bows = (BusinessObjectWithSelect) current.next();
                    JSONObject results1= new JSONObject();
                    JSONObject atts= new JSONObject();
                    JSONObject target1= new JSONObject();
                    String parentProjet="";
                    String parentOwner="";
                    String parentOrg="";
                    String ownerpid="";
                     String title= "";

                    
                    String type = _bows.getSelectData(_TYPE_);
                    String name = _bows.getSelectData(_NAME_);
                    String pid = _bows.getSelectData(_PHYSICALID_);
                    String owner = _bows.getSelectData(_OWNER_);
                    String org1 = _bows.getSelectData(_ORGANIZATION_);
                    String vau = _bows.getSelectData(_VAULT_);
                    String v_name = _bows.getSelectData(_V_NAME_);
                    String atname = _bows.getSelectData(_TITLE_);
                    String atname1 = _bows.getSelectData(_ATTRIBUTE_TITLE_);
                    
                    // Title precedence: V_Name, then attribute[Title], then the basic title
                    // select; if all are blank the title stays "".
                    if(v_name != null && !v_name.trim().isEmpty())
                    {
                    	title = v_name;
                    }
                    else if(atname1 != null && !atname1.trim().isBlank())
                    {
                    	title = atname1;
                    }
                    else if(atname != null && !atname.trim().isBlank())
                    {
                    	title = atname;
                    }
                    
                   String objid="businessobject";
                    
                    {
        			
        			results1.put("ObjectID", pid);
        			results1.put("basetype", objid);
        			results1.put("type", type);
        			
        			
                    System.out.println("BO: "+type+" / "+pid);
                    String attOriPid = "";
                    // The vault decides where the parent id comes from: the snapshot attribute for
                    // vplm_archive, the VPMRepInstance parent for every other vault.
                    if(vau.equalsIgnoreCase(_VPLM_ARCHIVE_))
                    {
                    	System.out.println("in vplm archive vault");
                    	attOriPid = _bows.getSelectData(_ORIGINAL_PHYSICALID_);
                    }else {
                    	
                        attOriPid = _bows.getSelectData(_PARENT_PHYSICALID_);
                    }
                
      
                try{
                   // A parent block is added only when a non-blank parent id was found.
                   if (null != attOriPid && !attOriPid .trim().isEmpty()){              	
                       JSONObject parent= new JSONObject();
                       // Project, owner and organization come from the VPMRepInstance selects even
                       // when the id came from the snapshot attribute.
                       parentProjet = _bows.getSelectData(_PARENT_PROJECT_);
                       // parentOwner holds the organization select and parentOrg the owner select;
                       // the puts below cross them again, so the owner key gets the parent's owner
                       // and org its organization.
                       parentOwner = _bows.getSelectData(_PARENT_ORG_);
                       parentOrg = _bows.getSelectData(_PARENT_OWNER_);
                       parent.put("id",attOriPid);
                       parent.put("owner", parentOrg);
                       parent.put("CS", parentProjet);
                       parent.put("org", parentOwner);
                       results1.put("parent", parent);                	

                
                    // Archived item whose parent lives in another space (case-insensitive
                    // compare): automove to the parent's space, owner and organization. If the
                    // parent is in the searched space, manualmove to the request target.
                    if (vau.equalsIgnoreCase(_VPLM_ARCHIVE_)&&   !parentProjet.equalsIgnoreCase(nameCollabSpace)){
                         target1.put("owner", parentOrg);
                         target1.put("cs", parentProjet);
                         target1.put("org", parentOwner);
                         results1.put("actiontype","automove");
                    }
                    else if (vau.equalsIgnoreCase(_VPLM_ARCHIVE_)&&  parentProjet.equalsIgnoreCase(nameCollabSpace)){
                        target1.put("owner", _targetOwner);
                        target1.put("cs", _targetCS);
                        target1.put("org", _targetOrg);
                        results1.put("actiontype","manualmove");
                   }
                }
            
            // Objects in the vplm vault and in any vault other than the two named ones always get
            // manualmove to the request target. An archived object without a parent id gets
            // neither branch, so it ends with an empty target and no actiontype.
            if(vau.equalsIgnoreCase(_VPLM_)){
                target1.put("owner", _targetOwner);
                target1.put("cs", _targetCS);
                target1.put("org", _targetOrg);
                results1.put("actiontype","manualmove");
           }
           else if(!vau.equalsIgnoreCase(_VPLM_)&&!vau.equalsIgnoreCase(_VPLM_ARCHIVE_)){
                target1.put("owner", _targetOwner);
                target1.put("cs", _targetCS);
                target1.put("org", _targetOrg);
                results1.put("actiontype","manualmove");
            }
                    results1.put("target", target1);
                    
                    atts.put("vault", vau);
                    atts.put("owner", owner);
                    // cs records the searched name, which the where clause guarantees matches the
                    // object's project.
                    atts.put("cs", nameCollabSpace);
                    atts.put("organization", org1);
                    atts.put("name", name);
                    atts.put("title", title);

           
                   
                    results1.put("attributes", atts);

                    results.put(results1);
                   }catch (Exception ee){
                       ee.printStackTrace();
                       target1.put("owner", _targetOwner);
                       target1.put("cs", _targetCS);
                       target1.put("org", _targetOrg);
                       results1.put("actiontype","manualmove");
                       
                       results1.put("target", target1);
                       
                       atts.put("vault", vau);
                       atts.put("owner", owner);
                       atts.put("cs", nameCollabSpace);
                       atts.put("organization", org1);
                       atts.put("name", name);
                       atts.put("title", title);

              
                      
                       results1.put("attributes", atts);

                       results.put(results1);

                   }
                    }
         	
                }

                bosQueryIterator.close();
            }catch (Exception rsa) {
                    rsa.printStackTrace();
            }
            finally {
                // Closes the query whether or not the scan succeeded.
                bosQuery.close(ctx);
            }
            //Do connection (relationship)
            RelationshipQuery relQuery = new RelationshipQuery();

        try {
            // Same project filter as for business objects, over every relationship type and vault.
            relQuery.setWhereExpression("project" + "==" + csLiteral);
            relQuery.setRelationshipType(_STAR_);
            relQuery.setVaultPattern(_STAR_);
            RelationshipQueryIterator rel1 = relQuery.getIterator(ctx, StringList.create(_NAME_,_TYPE_,_PHYSICALID_,_OWNER_,
                    _ORGANIZATION_,_VAULT_,_FROM_ORG_,_FROM_OWNER_,_FROM_PHYSICALID_,_FROM_PROJECT_), page);
            while (rel1.hasNext()) {
                RelationshipWithSelect rel = (RelationshipWithSelect) rel1.next();
                JSONObject results1= new JSONObject();
                JSONObject atts= new JSONObject();
                JSONObject target1= new JSONObject();
                
                String type = rel.getSelectData(_TYPE_);
                String name = rel.getSelectData(_NAME_);
                String pid = rel.getSelectData(_PHYSICALID_);
                String owner = rel.getSelectData(_OWNER_);
                String org1 = rel.getSelectData(_ORGANIZATION_);
                String vau = rel.getSelectData(_VAULT_);
                // Relationships have no title select, so their title attribute is always "".
                String atname = "";
                
                String objid="connection";
                
			
			results1.put("ObjectID", pid);
			results1.put("basetype", objid);
			results1.put("type", type);
			
                 String fromPID = rel.getSelectData(_FROM_PHYSICALID_);
                  String fromOrg = rel.getSelectData(_FROM_ORG_);
                  String fromProjet = rel.getSelectData(_FROM_PROJECT_);
                  String fromOwner = rel.getSelectData(_FROM_OWNER_);
                  System.out.println("REL: "+type+" / "+pid);
               
               try{
                   JSONObject parent= new JSONObject();
                   parent.put("id",fromPID);
                   parent.put("owner", fromOwner);
                   parent.put("CS", fromProjet);
                   parent.put("org", fromOrg);
                   results1.put("parent", parent);
                   // A connection whose from object has no project, or sits in the searched space,
                   // goes manualmove to the request target. Otherwise it automoves to the from
                   // object's values; for example, searching Alpha with from.project Beta gives
                   // target cs Beta.
                   if((null ==fromProjet)  ||(fromProjet.isEmpty()) || (fromProjet.equalsIgnoreCase(nameCollabSpace))) {
                    target1.put("owner", _targetOwner);
                    target1.put("cs", _targetCS);
                    target1.put("org", _targetOrg);
                    results1.put("actiontype","manualmove");
                    
                }
                else{
                    target1.put("owner", fromOwner);
                    target1.put("cs", fromProjet);
                    target1.put("org", fromOrg);
                    results1.put("actiontype","automove");

                   }
                   
                    results1.put("target", target1);
                    
                    atts.put("vault", vau);
                    atts.put("owner", owner);
                    atts.put("cs", nameCollabSpace);
                    atts.put("organization", org1);
                    atts.put("name", name);
                    atts.put("title", atname);

           
                   
                    results1.put("attributes", atts);

                    results.put(results1);

               }catch(Exception e){
                   e.printStackTrace();
                    target1.put("owner", _targetOwner);
                    target1.put("cs", _targetCS);
                    target1.put("org", _targetOrg);
                    results1.put("actiontype","manualmove");
                    
                    results1.put("target", target1);
                    
                    atts.put("vault", vau);
                    atts.put("owner", owner);
                    atts.put("cs", nameCollabSpace);
                    atts.put("organization", org1);
                    atts.put("name", name);
                    atts.put("title", atname);

           
                   
                    results1.put("attributes", atts);

                    results.put(results1);
               }
            

            }
            rel1.close();

        }catch (Exception rsa)
        {
        	rsa.printStackTrace();
        }
        finally {
            relQuery.close(ctx);
        }
        System.out.println(">> searchCollabSpace Building response...");
        resultJM.put("report", report);
        resultJM.put("results", results);

    return resultJM;


}
    
    /**
     * Reads data[].content[] items holding objectID, targetcs, targetowner and targetorg,
     * validates each target, then moves the item. The report array lists only failures, so an
     * empty report means every item was moved.
     */
    @POST
    @Path("/cleanmove")
    @Consumes({MediaType.APPLICATION_JSON,"application/ds-json"})
    @Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
    public Response cleanMove(@jakarta.ws.rs.core.Context HttpServletRequest hsr,String body,@DefaultValue("") @QueryParam("CS") String CS,@DefaultValue("0") @QueryParam("limit") String limit,@DefaultValue("0")  @QueryParam("pagenumber") String pagenumber) {
        try {
            Context c = getMatrixContext(hsr);
            JSONArray resultsa= new JSONArray();
            _context = c;
            JSONObject jsonObject1 = new JSONObject(body);
            JSONArray entree = jsonObject1.getJSONArray("data");
            String colabname = "3DS Collab Space";
            for (int j = 0; j < entree.length(); j++) {
                JSONObject jo = entree.getJSONObject(j);
               
                if (jo.contains("content")) {
                    
                    JSONArray ja= jo.getJSONArray("content");
                    for (int x=0;x<ja.length();x++){
                        String error="";
                        String er="";
                        String id=null;
                        
                            JSONObject conten= ja.getJSONObject(x);
                            String objectid=conten.get("objectID").toString();
                            // Each item overwrites the shared target fields before batchMove reads
                            // them; unlike cleanAnalyze, the values are not lowercased.
                            _targetCS = conten.get("targetcs").toString();
                            String errorClause = "list user $1";
                            // An empty or null result from the list command is taken to mean the
                            // name does not exist; the three checks append their messages, so a
                            // bad space and owner give "Invalid Collab Space. Invalid Owner. ".
                            String resultst = MqlUtil.mqlCommand(_context, errorClause, true, new String[]{_targetCS});
                            if (resultst == null || resultst.isEmpty()){
                                error ="Invalid Collab Space. ";
                            }
                            _targetOwner = conten.get("targetowner").toString();
                            String targetOrg=null;
                            errorClause = "list person $1";
                            resultst = MqlUtil.mqlCommand(_context, errorClause, true, new String[]{_targetOwner});
                            if (resultst == null || resultst.isEmpty()){
                                error=error+ "Invalid Owner. ";
                            }
                            _targetOrg = conten.get("targetorg").toString();
                            targetOrg=null;
                            errorClause = "list user $1";
                            resultst = MqlUtil.mqlCommand(_context, errorClause, true, new String[]{_targetOrg});
                            if (resultst == null || resultst.isEmpty()){
                                error=error+ "Invalid Organization. ";
                            }
                            JSONObject moveFailure= new JSONObject();
                            // Any validation message skips the move for this item and reports the
                            // object id together with the combined message.
                            if (!error.isEmpty() && null !=error){
                                moveFailure.put("objectid", objectid );
                                moveFailure.put("error", error);
                            }
                            else
                                moveFailure=batchMove(_context,objectid);
                            if (moveFailure.length()!=0) resultsa.put(moveFailure);
                            
                            
                        }
                    }
                }
            
            _log("cleanmove - context:(%s/%s)", c.getUser(),
                    c.getRole());
            
            
            _collabspace=colabname;

            JSONObject toReturn = new JSONObject();
            toReturn.put("report", resultsa);
       
        
            return Response.ok(toReturn.toString(), MediaType.APPLICATION_JSON_TYPE).build();
    }
    catch (Exception e) {
        _logger.catching(e);
        return LifecycleServices.getResponseFromException(e);
    }
    }

    /**
     * The collabspace argument carries the object id from the request. If that id resolves to an
     * existing business object it runs modify bus; otherwise it runs modify connection with the
     * same id. Project, organization and owner come from the target fields. Any exception is
     * caught and returned as {objectid, error}, with a null message shown as "null"; success
     * returns an empty object.
     */
    private JSONObject batchMove(Context ctx,String collabspace) throws MatrixException
{                JSONObject moveFailure= new JSONObject();
    String er="";
    try {
         BusinessObject bo= new BusinessObject(collabspace);
        if (null !=bo && bo.exists(ctx)){ // The given OID is for BO
            MqlUtil.mqlCommand(ctx, "modify bus $1 project $2 organization $3 owner $4", true,
                    new String[]{collabspace, _targetCS, _targetOrg, _targetOwner});
        }
        else if (!bo.exists(ctx)){ // The given OID is for Connection
            MqlUtil.mqlCommand(ctx, "modify connection $1 project $2 organization $3 owner $4", true,
                    new String[]{collabspace, _targetCS, _targetOrg, _targetOwner});

        }

    } catch (Exception sas){
        sas.printStackTrace();
        moveFailure.put("objectid", collabspace);
        moveFailure.put("error", String.valueOf(sas.getMessage()));
    }
    
    return moveFailure;
}
    
    /**
     * Authenticates the request, sets the application to VPLM, connects only if the context is not
     * already connected, then applies the request locale.
     */
    private Context getMatrixContext(HttpServletRequest hsr) throws Exception {
        Context c = getAuthenticatedContext(hsr, true);
        	c.setApplication("VPLM");
            if (!c.isConnected()) {
                c.connect();
            }
            LifecycleServices.setContextLocaleFromRequest(c, hsr);
        return c;
    }
    /**
     * Formats with String.format before handing the message to the single-message overload.
     */
    private void _log(String format, Object ... args)
    {
        _log(String.format(format,args));
    }

    private void _log(String message)
    {
        // Logs at info level under the lifecycle marker, and falls back to standard output when
        // there is no logger.
        if (_logger!=null){
            _logger.info(lOGGERMARKER, message);
        }
        else{
            System.out.println(message);
        }

    }
}
