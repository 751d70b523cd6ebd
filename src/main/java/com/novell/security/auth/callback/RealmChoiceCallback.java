package com.novell.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Offers a list of realms and records the indexes a handler picks. Indexes are positions in the
 * choices array, which is held by reference and returned as the same array.
 */
public class RealmChoiceCallback implements Callback {

    // The prompt String
    private String mPrompt;
    
    // The authentication realm options
    private String[] mChoices;
    
    // The index of the authentication realms that should be chosen by default
    private int mDefaultChoice;
    
    // Whether or not the selection of multiple realms is allowed
    private boolean mMultipleSelectionsAllowed;
    
    // The indexes of the authentication realms that were selected by the user
    private int[] mSelections;
    
    /** 
     * Constructs a RealmChoiceCallback
     *
     * @param prompt The prompt used to describe the options.
     * 
     * @param choices The set of authentication realms allowed for selection.
     * Each realm is stored as a separate String in the choices array.
     *
     * @param defaultChoice This is the realm to be selected by default.
     * It is the index into the choices array.
     *
     * @param multipleSelectionsAllowed If true, multiple authentication realm selections
     * allowed. 
     */
    public RealmChoiceCallback(String prompt, String[] choices, 
				int defaultChoice, boolean multipleSelectionsAllowed){
    	this.mPrompt = prompt;
    	this.mChoices = choices;
    	// Stored as given; it is not compared with the length of choices.
    	this.mDefaultChoice = defaultChoice;
    	this.mMultipleSelectionsAllowed = multipleSelectionsAllowed;
    }

    /**
     * Get the prompt used to describe the realm choices
     * 
     * @return the prompt used to describe the options
     */
    public String getPrompt() {
    	return mPrompt;
    }

    /**
     * Get the authentication realms options
     * 
     * @return the authentication realms options
     */
    public String[] getChoices(){
    	return mChoices;
    }

    /**
     * Get the default Realm index
     * 
     * @return the default Realm index
     */
    public int getDefaultChoice(){
    	return mDefaultChoice;
    }

    /**
     * Whether or not multiple selection of authentication realms is allowed
     * 
     * @return "true" if multiple selections of authentication realms is allowed. 
     */
    public boolean allowMultipleSelections(){
    	return mMultipleSelectionsAllowed;
    }

    /**
     * Get the indexes for the chosen authentication realms
     * 
     * @return the array of indexes of the selected Realm choices
     */
    public int[] getSelectedIndexes(){
    	// Null until one of the setters has stored a selection.
    	return mSelections;
    }

    /**
     * Sets the indexes of the chosen authentication realms  
     * 
     * @param selections the indexes of the selected authentication realms.
     * If the multiple selection is not allowed, then this parameter will be ignored
     */
    public void setSelectedIndexes(int[] selections){
    	// When multiple selections are not allowed, the call does nothing and any earlier
    	// selection remains. Use setSelectedIndex to record a single choice.
    	if (mMultipleSelectionsAllowed){

    		this.mSelections = selections;      	
    	}
    }

    /**
     * Sets the index of the chosen authentication realm  
     * 
     * @param selection the index of the selected authentication realm.
     *
     */
    public void setSelectedIndex(int selection){
    	// Always replaces any earlier selection with a one-element array, whether or not multiple
    	// selections are allowed. The index is not range-checked.
    	this.mSelections = new int[1];
    	this.mSelections[0] = selection;
    		      	
    }   
}
