package com.novell.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Carries a prompt out to a callback handler and the access token it hands back.
 */
public class AccessTokenCallback implements Callback {

    // The prompt String
    private String mPrompt;

    // The access token
    private String mAccessToken;

    /** 
     * Constructs a AccessTokenCallback
     * 
     * @param prompt the prompt Used to provide information about the token for which
     * the service endpoint prompts
     */
    public AccessTokenCallback(String prompt){
    	this.mPrompt = prompt;
    }

    /**
     * Get the prompt String that asks for an access token
     * 
     * @return the prompt String.
     */
    public String getPrompt() {
    	return mPrompt;
    }

    /**
     * Sets the access token
     * 
     * @param accessToken the access token
     */
    public void setAccessToken(String accessToken){
    	this.mAccessToken = accessToken;
    }

    /**
     * Get the access token requested by the <code>AccessTokenCallback</code> 
     * 
     * @return the access token
     */
    public String getAccessToken(){
    	// Null until setAccessToken has been called; the token comes back exactly as it was set.
    	return mAccessToken;
    }
}
