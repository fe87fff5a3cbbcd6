/*
 * A serializable value made of an abbreviation, a description and a server timestamp, all set once
 * by the constructor. toString returns the description, so the type is shown by its description
 * wherever it is turned into text.
 */
package com.garrivia.harvesttohand;

import java.io.Serializable;

public class SourceType implements Serializable {	
	private String mAbbrev;
	private String mDescription;
	private long mServerTimestamp;
		
	/**
	 * @return the mAbbrev
	 */
	public String getAbbrev() {
		return mAbbrev;
	}

	/**
	 * @return the mDescription
	 */
	public String getDescription() {
		return mDescription;
	}

	public long getServerTimestamp(){
		return mServerTimestamp;
	}
	
	public String toString() {
		return mDescription;
	}
	
	public SourceType(String abbrev, String description, long serverTimestamp){
		mAbbrev = abbrev;
		mDescription = description;
		mServerTimestamp = serverTimestamp;
	}
}
