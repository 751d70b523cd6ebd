package com.novell.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Holds a prompt, an optional default name and the name a handler supplies. The default is never
 * copied into the input name, so getName stays null unless setName is called.
 */
public class NameCallback implements Callback {

    // The prompt String
    private String mPrompt;

    // The default name used as the default input name
    private String mDefaultName;

    // The user-provided input name
    private String mInputName;

    /** 
     * Constructs a NameCallback
     *
     * @param prompt the prompt Used to provide information about the name for which
     * the user is prompted
     */
    public NameCallback(String prompt){
    	this.mPrompt = prompt;
    }

    /**
     * Constructs a NameCallback with a default name.
     *
     * @param prompt the prompt Used to provide information about the name for which
     * the user is prompted (together with the default name).
     *
     * @param defaultName The default name string. This is the name that will be
     * used as the default when prompting the user.
     */
    public NameCallback(String prompt, String defaultName){
    	this.mPrompt = prompt;
    	this.mDefaultName = defaultName;
    }

    /**
     * Get the prompt String that asks for a name
     * 
     * @return the prompt String.
     */
    public String getPrompt() {
        return mPrompt;
    }

    /**
     * Sets the name
     * 
     * @param inputName the name obtained from the user.  
     */
    public void setName(String inputName){
    	this.mInputName = inputName;
    }

    /**
     * Get the user-provided name. 
     * 
     * @return the user-provided name. Returns null if the
     * user provided no name.
     */
    public String getName(){
    	// A handler that wants to fall back to the default must read getDefaultName itself.
    	return mInputName;
    }

    /**
     * Get the default name. 
     * 
     * @return the default passed into the constructor.
     * Returns null if no name was passed in.
     */
    public String getDefaultName(){
    	return mDefaultName;
    }
}
