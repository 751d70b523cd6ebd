package org.jivesoftware.smack.sasl;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.Base64;

/**
 * Identifies this mechanism by the SASL name DEVICE.
 */
public class SASLDeviceMechanism extends SASLMechanism {

  public SASLDeviceMechanism(SASLAuthentication saslAuthentication) { super(saslAuthentication); }

  @Override
  protected String getName() {
    return "DEVICE";
  }

  /**
   * Sends the initial response in the PLAIN layout: an empty authorization id, NUL, the user name,
   * NUL, the password.
   */
  @Override
  public void authenticate(String username, String host, String password) throws IOException, XMPPException {
    byte[] response = ("\u0000" + username + "\u0000" + password).getBytes("UTF-8");
    getSASLAuthentication().send(new AuthMechanism(getName(), Base64.encodeBytes(response, Base64.DONT_BREAK_LINES)));
  }

  /**
   * The server sends no challenge in this mechanism: any is answered with an empty response.
   */
  @Override
  public void challengeReceived(String challenge) throws IOException {
    getSASLAuthentication().send(new Response());
  }
}
