/*
 * A Gallery that logs an analytics event on every fling and changes the horizontal speed before
 * the default handling. Speeds above 900 become 950. Exactly -2400 becomes -400. Any other
 * positive speed below 900 becomes 950 and any other negative speed becomes -950. A speed of
 * exactly 900 is passed through unchanged.
 */
package com.garrivia.harvesttohand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.flurry.android.FlurryAgent;

public class SuperGallery extends Gallery {

    public SuperGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SuperGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperGallery(Context context) {
        super(context);
    }
    
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
    	FlurryAgent.logEvent("HOME_IMAGE_SCROLLED");
        if (velocityX > 900.00f) velocityX = 950f;
        else if (velocityX < 900.00f) {
        	if (velocityX == -2400.00f) velocityX = -400f;
        	else if(velocityX > 0) velocityX = 950f;
        	else velocityX = -950f;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
