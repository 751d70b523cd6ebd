package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;

/**
 * Identifies this mechanism by the SASL name DEVICE.
 */
public class SASLDeviceMechanism extends SASLMechanism {

  public SASLDeviceMechanism(SASLAuthentication saslAuthentication) { super(saslAuthentication); }

  @Override
  protected String getName() {
    return "DEVICE";
  }
}
