/*
 * Holds two lists of Pair entries, one for identifiers and one for attributes, each starting
 * empty; the getters return the lists themselves, so callers can fill them in place.
 */
package com.melvitro.hl7.command.base;

import java.util.ArrayList;

public class PreMatchFields {
    private ArrayList<Pair> IDs = new ArrayList<Pair>();
    private ArrayList<Pair> Attributes = new ArrayList<Pair>();

    public ArrayList<Pair> getAttributes() {
	return Attributes;
    }
    
    public void setAttributes(ArrayList<Pair> attributes) {
	Attributes = attributes;
    }
    
    public ArrayList<Pair> getIDs() {
	return IDs;
    }
    
    public void setIDs(ArrayList<Pair> ds) {
	IDs = ds;
    }
}
