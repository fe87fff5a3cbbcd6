/*
 * Shows a new fragment over android.R.id.content with slide animations, first detaching whatever
 * is on top in the current tab. app.type picks the tab. The top is the last fragment in that tab's
 * list kept on H2HApplication, or, when that list is empty, the tab's root fragment found by its
 * tag. Callers append the new fragment to the matching list only after this call, so the list's
 * last entry is still the outgoing screen here.
 */
package com.garrivia.harvesttohand;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentAddToStack {
	/**
	 * Read once, when the class is loaded.
	 */
	static H2HApplication app = H2HApplication.getInstance();
	
	static void addFragmentToStack(FragmentActivity activity, Fragment fragment, String tag){
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The first two animations play for this add and detach; the last two play when the change
		// is popped.
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		// Any other type detaches nothing.
		if(app.type.equals("Explore")){
			if(app.myFragments.size() > 0){
				// The last entry is the screen currently shown on top in this tab.
				Fragment prevFragment = app.myFragments.get(app.myFragments.size() - 1);
				ft.detach(prevFragment);
			} else {
				Fragment prevFragment = fm.findFragmentByTag("Explore");
				if(prevFragment != null){
					ft.detach(prevFragment);
				}
			}
		} else if(app.type.equals("Events")){
			if(app.myEventFragments.size() > 0){
				Fragment prevFragment = app.myEventFragments.get(app.myEventFragments.size() - 1);
				ft.detach(prevFragment);
			} else {
				Fragment prevFragment = fm.findFragmentByTag("Events");
				if(prevFragment != null){
					ft.detach(prevFragment);
				}
			}
		} else if(app.type.equals("Favorites")){
				if(app.myFavoriteFragments.size() > 0){
					Fragment prevFragment = app.myFavoriteFragments.get(app.myFavoriteFragments.size() - 1);
					ft.detach(prevFragment);
				} else {
					Fragment prevFragment = fm.findFragmentByTag("Favorites");
					if(prevFragment != null){
						ft.detach(prevFragment);
					}
				}
		}
		// The new fragment is added rather than replacing anything; the detached one is kept in
		// the manager, not removed.
		ft.add(android.R.id.content, fragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

}
