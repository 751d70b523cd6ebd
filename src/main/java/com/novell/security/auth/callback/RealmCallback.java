package com.novell.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Asks a handler for a service endpoint as free text, with an optional default. The default and
 * the input are kept apart, and getText does not fall back to getDefaultText.
 */
public class RealmCallback implements Callback {

    // The prompt String
    private String mPrompt;

    // The defaultUrl used as the default input Url
    private String mDefaultText;

    // The service endpoint obtained from the user
    private String mInputText;

    /** 
     * Constructs a RealmCallback
     *
     * @param prompt the prompt Used to provide information about the service endpoint for which
     * the user is prompted
     */
    public RealmCallback(String prompt){
    	this.mPrompt = prompt;
    }

    /**
     * Constructs a RealmCallback with a default text.
     *
     * @param prompt the Used to provide information about the service endpoint for which
     * the user is prompted (together with the default text).
     *
     * @param defaultText The default text for the service endpoint.
     */
    public RealmCallback(String prompt, String defaultText){
    	this.mPrompt = prompt;
    	this.mDefaultText = defaultText;
    }

    /**
     * Get the prompt String that asks for a service endpoint
     * 
     * @return the prompt String.
     */
    public String getPrompt() {
    	return mPrompt;
    }

    /**
     * Get the default text. 
     * 
     * @return the default passed into the constructor.
     * Returns null if no text was passed in.
     */
    public String getDefaultText(){
		return mDefaultText;    	
    }

    /**
     * Sets the service endpoint
     * 
     * @param inputText the service endpoint obtained from the user.  
     */
    public void setText(String inputText){
    	// Stored as given; the endpoint text is not checked for any format.
    	this.mInputText = inputText;
    }

    /**
     * Get the user-provided service endpoint. 
     * 
     * @return the user-provided service endpoint. Returns null if the
     * user provided no text.
     */
    public String getText(){
    	return mInputText;
    }
}
