package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * Identifies this mechanism by the SASL name XOAUTH2.
 */
public class SASLXOAuth2Mechanism extends SASLMechanism {

  public SASLXOAuth2Mechanism(SASLAuthentication saslAuthentication) { super(saslAuthentication); }

  @Override
  protected String getName() {
    return "XOAUTH2";
  }
}
