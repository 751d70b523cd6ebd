package org.jivesoftware.smack.sasl;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.Base64;

/**
 * Identifies this mechanism by the SASL name XOAUTH2.
 */
public class SASLXOAuth2Mechanism extends SASLMechanism {

  public SASLXOAuth2Mechanism(SASLAuthentication saslAuthentication) { super(saslAuthentication); }

  @Override
  protected String getName() {
    return "XOAUTH2";
  }

  /**
   * Sends the initial response user=NAME^Aauth=Bearer TOKEN^A^A, the password being the access token.
   */
  @Override
  public void authenticate(String username, String host, String password) throws IOException, XMPPException {
    byte[] response = ("user=" + username + "\u0001auth=Bearer " + password + "\u0001\u0001").getBytes("UTF-8");
    getSASLAuthentication().send(new AuthMechanism(getName(), Base64.encodeBytes(response, Base64.DONT_BREAK_LINES)));
  }

  /**
   * A challenge carries the server's error report: it is answered with an empty response.
   */
  @Override
  public void challengeReceived(String challenge) throws IOException {
    getSASLAuthentication().send(new Response());
  }
}
