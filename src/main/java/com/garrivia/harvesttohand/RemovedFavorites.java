/*
 * Keeps one process-wide list of removed Favorite objects. The first getInstance call creates it;
 * callers then add to it, read it and clear it.
 */
package com.garrivia.harvesttohand;

import java.util.ArrayList;

public class RemovedFavorites {
	private static RemovedFavorites instance = null;
	
	private ArrayList<Favorite> removedFavorites;
	
	protected RemovedFavorites(){
		removedFavorites = new ArrayList<Favorite>();
	}

	public static RemovedFavorites getInstance(){
		if(instance==null){
			instance = new RemovedFavorites();
		}
		return instance;
	}
	
	public void favoriteRemoved(Favorite fav){
		removedFavorites.add(fav);
	}
	
	public ArrayList<Favorite> getRemovedFavorites(){
		// Returns the live list itself, so changes made by a caller change the shared list.
		return removedFavorites;
	}
	
	public void clearRemovedFavorites(){
		removedFavorites.clear();
	}
	
}
