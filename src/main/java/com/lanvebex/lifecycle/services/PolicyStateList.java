package com.lanvebex.lifecycle.services;

import java.util.ArrayList;
import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.List;
import matrix.util.MatrixException;

/**
 * A list of PolicyState entries built by parsing `print policy ... dump |` output. The static
 * factories below fill it one state at a time.
 */
public class PolicyStateList extends List<PolicyState>
{
  private static final long serialVersionUID = 7242417299180328070L;
  
  /**
   * Passed to MQL as the dump separator and reused as the split pattern. It is escaped before
   * splitting because a bare "|" is regex alternation and would split between every character.
   */
  private static final String BAR = "|";
 
  /**
   * Create a PolicyState object from a given Policy
   * 
   * @param context          the Context
   * @param stateName        the state name 
   * @param policyName       the policy name 
   * @param signature        the signature (optional)
   * @param collection       the Policy States Collection the created PolicyState will be added into
   * 
   * {@link #createPolicyState(Context, String, String, String, PolicyStateList)}
   * <p><b>Exceptions:</b> {@link MatrixException} if the operation fails (returns false).
   * @return a boolean flag to know if found or not
   */
  public static boolean createPolicyState(Context context, String stateName, String policyName, String signature, PolicyStateList collection) { 
    String         policyStringCmd     = "print policy $1 select $2 dump $3";
    boolean        out                 = false;
    
    // A null collection returns false before any query runs.
    if (null == collection) return out;
    
    String            sParsedValues  = null;
    ArrayList<String> policySelects  = new ArrayList<String>();
    
    // $1 is the policy name, $2 is the "state" selectable and $3 is the separator. The result is
    // the ordered state list, e.g. "A|B|C".
    policySelects.addAll(Arrays.asList(policyName, "state", BAR));

    MQLCommand mqlCmd = new MQLCommand();
    try{
      mqlCmd.executeCommand(context, policyStringCmd, policySelects);
      sParsedValues = mqlCmd.getResult();
      if (null == sParsedValues || sParsedValues.trim().isEmpty())return out;

      String[] transitionList = sParsedValues.split("\\"+  BAR);

      // A policy with a single state adds nothing here and returns false, even when stateName
      // matches it.
      if (transitionList.length == 1)  return out;

      // The loop does not stop at the first match, so a name that appears twice in the dump adds
      // two entries.
      for (int i = 0 ; i < transitionList.length ; i++) {
        String sCurrentTransition = transitionList[i].trim();

        if (sCurrentTransition.equals(stateName)) {

          // Neighbours come from dump order. For "A|B|C", state B gets from=A and to=C. The first
          // state has an empty from and the last an empty to.
          String  sFromTransition  = i > 0 ? transitionList[i - 1].trim() : "";
          String  sToTransition    = i ==  transitionList.length - 1 ? "": transitionList[i + 1].trim();

          String        policyCmd       = "print policy $1 select $2 $3 dump $4";
          
          // Both selectables are dumped together. The pairing below takes the first half of the
          // tokens as signature names and the second half as branch targets. For "S1|S2|B1|B2",
          // count=2 gives S1→B1 and S2→B2.
          String        selectableName  = "state["+ sCurrentTransition +"].signature";
          String        promoteRequires = selectableName +".branch";

          MQLCommand policyCommand  = new MQLCommand();

          ArrayList<String> policyOptions = new ArrayList<String>();

          policyOptions.addAll(Arrays.asList(policyName, selectableName, promoteRequires));

          policyOptions.add(BAR);

          policyCommand.executeCommand(context,policyCmd, policyOptions);
          String branchResult = policyCommand.getResult();

          PolicyState currentPolicyState  = new PolicyState(sCurrentTransition, sFromTransition, sToTransition, policyName);
          
          // The state is added before its signatures are parsed, so it stays in the collection
          // even when the method later returns false.
          collection.add(currentPolicyState);

          if (null != branchResult && !branchResult.trim().isEmpty()) {
            String[] results = branchResult.split("\\"+  BAR);

            // A lone token cannot form a pair and is ignored.
            if (results.length > 1) {
              int count = results.length / 2;
              // An odd token count returns false at once, leaving the state already added and any
              // states added earlier in the collection.
              if (count * 2 != results.length) return false;
              
              // True means at least one signature/branch pair was read for the matched state.
              out = true;
              for (int j = 0 ;j < count; j++) currentPolicyState.setTransition(results[j].trim(), results[j + count].trim());
            } 
          }
        }
      }
    }
    catch (MatrixException e){
      e.printStackTrace();
      return false;
    }

    return out;  
  }

  /**
   * Count the Policy States of a given Policy
   * 
   * @param context    the Context
   * @param policyName the policy name for which we want to know the Policy States' count
   *                   
   * {@link #getPolicyStatesCount(Context, String)}
   * <p><b>Exceptions:</b> {@link MatrixException} if the operation fails (returns 0).
   * @return the Policy States' count
   */
  public static int getPolicyStatesCount(Context context, String policyName) {
    String            policyStringCmd    = "print policy $1 select $2 dump $3";
    String            sParsedValues      = null;
    ArrayList<String> policySelects      = new ArrayList<String>();
    int               out                = 0;
    
    policySelects.addAll(Arrays.asList(policyName, "state", BAR));

    MQLCommand mqlCmd = new MQLCommand();
    try{
      mqlCmd.executeCommand(context, policyStringCmd, policySelects);
      sParsedValues = mqlCmd.getResult();
      if (null == sParsedValues || sParsedValues.trim().isEmpty()) {
        return out;
      }
      
      String[] transitionList = sParsedValues.split("\\"+  BAR);
      out = transitionList.length;
    }
    catch (MatrixException e){
      e.printStackTrace();
    }
    
    return out;  
  } 
  
  /**
   * Create the Policy States Collection of a given Policy
   * 
   * @param context    the Context
   * @param policyName the policy name from which we want to create the Policy States Collection
   *                   
   * {@link #createPolicyStates(Context, String)}
   * <p><b>Exceptions:</b> {@link MatrixException} if the operation fails (still create the collection but cleared).
   * @return a non null Policy States Collection object ; however, if exception occurs, the Collection will be empty.
   */
  public static PolicyStateList createPolicyStates(Context context, String policyName) { 
    String            policyStringCmd = "print policy $1 select $2 dump $3";
    ArrayList<String> policySelects   = new ArrayList<String>();
    PolicyStateList out;
    
    out = new PolicyStateList();
    policySelects.addAll(Arrays.asList(policyName, "state", BAR));

    MQLCommand mqlCmd = new MQLCommand();
    try{
      mqlCmd.executeCommand(context, policyStringCmd, policySelects);
      String sParsedValues = mqlCmd.getResult();
      if (null == sParsedValues || sParsedValues.trim().isEmpty()) {
        return out;
      }
      
      String[] transitionList = sParsedValues.split("\\"+  BAR);

      // A single state gets empty from and to and is added without querying its signatures.
      if (transitionList.length == 1) {
        // there is a single state into this policy
        String sCurrentTransition = transitionList[0].trim();
        out.add(new PolicyState(sCurrentTransition, "", "", policyName));
        
        return out;
      }

      for (int i = 0 ; i < transitionList.length ; i++) {
        String sCurrentTransition = transitionList[i].trim();

        String  sFromTransition  = i > 0 ? transitionList[i - 1].trim() : "";
        String  sToTransition    = i ==  transitionList.length - 1 ? "": transitionList[i + 1].trim();

        String        policyCmd       = "print policy $1 select $2 $3 dump $4";
        
        String        selectableName  = "state["+ sCurrentTransition +"].signature";
        String        promoteRequires = selectableName +".branch";

        MQLCommand policyCommand  = new MQLCommand();

        ArrayList<String> policyOptions = new ArrayList<String>();

        policyOptions.addAll(Arrays.asList(policyName, selectableName, promoteRequires));

        policyOptions.add(BAR);

        policyCommand.executeCommand(context,policyCmd, policyOptions);
        String branchResult = policyCommand.getResult();

        PolicyState currentPolicyState  = new PolicyState(sCurrentTransition, sFromTransition, sToTransition, policyName);

        out.add(currentPolicyState);

        if (null != branchResult && !branchResult.trim().isEmpty()) {
          String[] results = branchResult.split("\\"+  BAR);

          if (results.length > 1) {
            int count = results.length / 2;
            // An odd signature/branch token count clears every state added so far, not just this
            // one.
            if (count * 2 != results.length) {
              out.clear();
              return out;
            }
            
            for (int j = 0 ;j < count; j++) currentPolicyState.setTransition(results[j].trim(), results[j + count].trim());
          }
        }
      }
    }
    catch (MatrixException e){
      e.printStackTrace();
      // Cleared so that states added before the exception are not returned.
      out.clear();
    }
    
    return out;  
  }
}
