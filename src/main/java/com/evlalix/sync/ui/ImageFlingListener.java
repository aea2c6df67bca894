/*
 * Turns horizontal flings on the image browser into moves to the adjacent image, but only when the
 * photo view is scrolled to the edge in the direction of the swipe. Flings before the browser has
 * started are consumed without effect.
 */
package com.evlalix.sync.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ImageFlingListener extends GestureDetector.SimpleOnGestureListener {

    final ImageBrowser browser;

    ImageFlingListener(ImageBrowser browser){
        this.browser = browser;
    }
    @Override
    public boolean onFling(MotionEvent e1,
                           MotionEvent e2,
                           float velocityX,
                           float velocityY)
    {
        if(!browser.started){
            return true;
        }
        // A leftward swipe needs over 100 px of travel and over 800 px/s. For example, x going
        // from 500 to 350 at -1000 px/s qualifies, and it opens the next image (true) only at the
        // right edge.
        if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
            if(browser.photoView.isAtRightEdge()){
                browser.openAdjacent(true);
            }
            return false;
        }
        // This is the mirror case: a rightward swipe opens the previous image (false), and only at
        // the left edge.
        if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
            if(browser.photoView.isAtLeftEdge()){
                browser.openAdjacent(false);
            }
            return false;
        }
        return true;
    }
}
