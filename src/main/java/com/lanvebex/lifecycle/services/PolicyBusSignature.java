/*
 * Immutable record of one lifecycle signature: its name, signer and comment plus signed, approved,
 * rejected and ignored flags, set only by the constructor and read through getters.
 * PolicyBusSignatureList creates these with empty text and all flags false.
 */
package com.lanvebex.lifecycle.services;

public class PolicyBusSignature
{
  private String _signatureName;

  private String _signatureSigner;

  private String _signatureComment;

  private boolean _signatureIsSigned;

  private boolean _signatureIsApproved;

  private boolean _signatureIsRejected;

  private boolean _signatureIsIgnored;

  /**
   * Parameter order is name, comment, signer, which differs from the field order; both are plain
   * Strings, so swapped arguments compile silently.
   */
  public PolicyBusSignature(String name, String comment, String signer, boolean signed, boolean approved,
                            boolean rejected, boolean ignored) {
    _signatureName = name;
    _signatureSigner = signer;
    _signatureComment = comment;
    _signatureIsSigned = signed;
    _signatureIsApproved = approved;
    _signatureIsRejected = rejected;
    _signatureIsIgnored = ignored;
  }

  public String getName()
  {
    return _signatureName;
  }

  public String getSigner()
  {
    return _signatureSigner;
  }

  public String getComment()
  {
    return _signatureComment;
  }

  public boolean isSigned()
  {
    return _signatureIsSigned;
  }

  public boolean isApproved()
  {
    return _signatureIsApproved;
  }

  public boolean isRejected()
  {
    return _signatureIsRejected;
  }

  public boolean isIgnored()
  {
    return _signatureIsIgnored;
  }

}
