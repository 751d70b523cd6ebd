package org.jivesoftware.smack;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Creates a WebSocket connection configuration. The default parameters are:
 * <ul>
 * <li>SASL authentication enabled.
 * </ul>
 */
public class WebSocketConnectionConfiguration extends ConnectionConfiguration 
{
  private boolean mWss;
  private String	mFilePath;
  private String	mApiKey;
  private String 	mAccessToken;
  private String 	mServiceId;
  private String 	mApplicationId;
  
  
  /**
   * Creates a WebSocket connection configuration.
   * @param wss - A boolean indicating if the connection should use Secure Socket layer or not.
   * @param host - The host of the Web server.
   * @param port - The port value.
   * @param filePath - The file path used for the WebSocket connection.
   * @param domain - The domain value.
   * @param serviceId - The service ID to be used.
   * @param applicationId - The application ID to be used. 
   * @param apiKey - The API key to be used.
   * @param accessToken - The access token string.
   */
	public WebSocketConnectionConfiguration(
			boolean wss, 
			String host, 
			int port, 
			String filePath,
			String domain,
			String serviceId, 
			String applicationId,
			String apiKey,
			String accessToken) 
	{
		super(host, port, domain);
	  mWss = wss;
		mFilePath = filePath;
		// A null path becomes the root, so getURI can call isEmpty without a null check.
		if (mFilePath == null)
			mFilePath = "/";
	  mApiKey = apiKey;
	  mAccessToken = accessToken;
	  mServiceId = serviceId;
	  mApplicationId = applicationId;

	  // Set here, after super, so this configuration always starts with SASL enabled.
	  setSASLAuthenticationEnabled(true);
	}
	
	/**
	 * Return a boolean value indicating whether the connection should be a <i>secure</i> connection. To create 
	 * a secure connection, SSL/TLS is used.
	 * @return True if the connection should be a secure connection.
	 */
	public boolean isSecureConnection(){
		return mWss;
	}
	
	/**
	 * Get the URI value to be used in the WebSocket connection.
	 * @return The URI value to be used in the WebSocket connection.
	 * @throws URISyntaxException - Thrown if there was a problem generating the URI.
	 */
	public URI getURI() throws URISyntaxException{
		// Makes sure the path starts with a slash and stores the result, so later calls see the
		// prefixed path. For example "chat" becomes "/chat" and an empty path becomes "/".
		if (mFilePath.isEmpty() || mFilePath.charAt(0) != '/')
			mFilePath = '/' + mFilePath;

		return new URI((mWss? "wss://": "ws://") + getHost()+":" + getPort() + mFilePath);
	}
	
	/**
	 * Get the API key string to be used.
	 * @return Get the API key string to be used.
	 */
	public String getApiKey(){
		return mApiKey;
	}
	/**
	 * Get the access token string to be used.
	 * @return The access token string to be used.
	 */
	public String getAccessToken(){
		return mAccessToken;
	}
	/**
	 * Get the service ID string to be used.
	 * @return The service ID string to be used.
	 */
	public String getServiceId(){
		return mServiceId;
	}
	/**
	 * Get the application ID string to be used.
	 * @return The application ID string to be used.
	 */
	public String getApplicationId(){
		return mApplicationId;
	}
	
	/**
	 * Get the WebSocket support version.
	 * @return The WebSocket support version => "1.10.1".
	 */
	public String getVersion(){
		// A fixed string that does not depend on any setting of this configuration.
		return "1.10.1";
	}
}
