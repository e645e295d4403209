/*
 * Builds a list of PolicyBusSignature entries for one lifecycle branch.
 * createPolicyBusSignatureList takes the signature names stored in the PolicyStateBranch, which
 * PolicyStateBranchList filled from PolicyState transitions, and adds one entry per name with
 * empty signer and comment and every flag false. The entries therefore carry only names, not any
 * object's actual signing status.
 */
package com.lanvebex.lifecycle.services;

import java.util.ArrayList;
import java.util.Set;

import matrix.db.Context;
import matrix.util.List;

//
// Datas for a lifecycle signature
//
//===========================================================================
public class PolicyBusSignatureList extends List<PolicyBusSignature>
{
  private static final long serialVersionUID = -4597641669101839489L;
  private static final String STATE = "state";

  private static final String BRANCHSTATE = "branch.state";

  private static final String SIGNATURE = "signature";

  private static final String STARTOFSTATE = STATE + "[";

  private static final String STARTOFBRANCHSTATE = BRANCHSTATE + "[";

  private static final String SIGNATUREWITHBRACKETS = "].signature[";

  private static final String BAR = "|";

  public final static String NAME = "name";

  public final static String COMMENT = "comment";

  public final static String SIGNER = "signer";

  public final static String SIGNED = "signed";

  public final static String APPROVED = "approved";

  public final static String REJECTED = "rejected";

  public final static String IGNORED = "ignored";

  public static PolicyBusSignatureList createPolicyBusSignatureList(Context context,
                                                                    PolicyStateBranch branch,
                                                                    String policyname)
  {
    PolicyBusSignatureList list = new PolicyBusSignatureList();

    getSignatureAttributes(context, branch, list, policyname);

    return list;
  }

  private static void getSignatureAttributes(Context context, PolicyStateBranch branch,
                                             PolicyBusSignatureList list,
                                             String policyname)
  {
    // The branch's own HashSet is read, so entries follow its iteration order, which is
    // unspecified; an empty set gives an empty list.
    Set<String> signatures = branch.getSignatureSet();
    int signatureNumber = signatures.size();
    @SuppressWarnings("unused")
    int start = 0;
    ArrayList<String> signatureNames = new ArrayList<>();
    // Copied into a list so the names can be read by index.
    signatureNames.addAll(signatures);

    for (int i = 0; i < signatureNumber; ++i)
    {
      String signatureName = signatureNames.get(i);
      // Comment and signer are empty strings, not null, and all four flags start false.
      PolicyBusSignature sig = new PolicyBusSignature(signatureName, "", "", false,
                                                      false, false, false);
      list.add(sig);
    }
  }
}
