/*
 * An orientation listener that passes each raw sensor angle through a jitter filter before handing
 * it to onOrientationChangedWithFilter, which does nothing here and is meant to be overridden. The
 * filter remembers the direction the angle last moved and ignores reversals of up to its threshold
 * (1 degree here), so a reading that flickers between 90 and 91 keeps reporting 90. enable clears
 * the filter's reported angle and direction.
 */
package com.galnorel.livewallpaper.gl.util;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

public class MyGSensorListener extends OrientationEventListener {
    static String TAG = "MyGSensorListenner";
    static boolean DEBUG_ORIENTATION = false;
    GSensorJitterFilter mGSensorNoiseFilter = new GSensorJitterFilter(1);

    public MyGSensorListener(Context context) {
        super(context);
    }

    public MyGSensorListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        onOrientationChangedWithFilter(mGSensorNoiseFilter.watch(orientation));
    }

    public void onOrientationChangedWithFilter(int orientation) {

    }
    
    @Override
    public void enable() {
        super.enable();
        mGSensorNoiseFilter.reset();
    }

    @Override
    public void disable() {
        super.disable();
    }

    public static class GSensorJitterFilter {
        /**
         * Returns the signed turn from oldNum to newNum in (−180, 180]; e.g. 350→10 gives 20 and
         * 10→350 gives −20, while zero stays zero.
         */
        static final int getCircleDegreeDiffer(int newNum ,int oldNum){
            int differ = (newNum - oldNum)%360;
            if(differ<=0) differ+=360;
            if(differ>180) differ-=360;
            return differ;
        }
        private int mJitterThreshold = 1;
        /**
         * The last direction of movement: −1 decreasing, 0 at rest, 1 increasing.
         */
        private int mTurn = 0;
        private int mLastOrientation = -1;
        /**
         * The value returned to callers; it is −1 after reset.
         */
        private int mCurOrientation = -1;
        GSensorJitterFilter(){
        }
        GSensorJitterFilter(int jitterThreshold){
            mJitterThreshold = jitterThreshold;
        }
        
        public int watch(int orientation){
            int result = -1;
            // An unknown orientation resets the filter and returns -1.
            if(orientation == ORIENTATION_UNKNOWN){
                reset();
                result = mCurOrientation;
            }else{
                int differ = getCircleDegreeDiffer(orientation, mLastOrientation);
                mLastOrientation = orientation;
                
                // With threshold 1, a change of −1, 0 or 1 degree counts as jitter.
                boolean jitter = (differ>=-mJitterThreshold&&differ<=mJitterThreshold);
                switch(mTurn){
                    // While decreasing, further decreases are always accepted. An upward step is
                    // accepted only beyond the threshold and switches the direction to up either
                    // way. No change returns to rest.
                    case -1:{

                        if(differ < 0){
                            mCurOrientation = orientation;
                        }else if(differ > 0){
                            if(!jitter){
                                mCurOrientation = orientation;
                            }
                            mTurn = 1;
                        }else{
                            mTurn = 0;
                        }
                        break;
                    }
                    // From rest, a change beyond the threshold is accepted and sets the direction.
                    // A change within it sets the direction but keeps the old value, which can
                    // still be −1 right after a reset.
                    case 0:{
                        if(differ > 0){
                            if(!jitter){
                                mCurOrientation = orientation;
                            }
                            mTurn = 1;
                        }else if(differ < 0){
                            if(!jitter){
                                mCurOrientation = orientation;
                            }
                            mTurn = -1;
                        } else {
                            mCurOrientation = orientation;
                        }
                        break;
                    }
                    // While increasing, mirrors the decreasing case: rises are always accepted,
                    // and a drop is accepted only beyond the threshold.
                    case 1:{
                        if(differ > 0){
                            mCurOrientation = orientation;
                        }else if(differ < 0){
                            if(!jitter){
                                mCurOrientation = orientation;
                            }
                            mTurn = -1;
                        } else {
                            mTurn = 0;
                        }
                        break;
                    }
                    default:break;
                }
                
                if (DEBUG_ORIENTATION)Log.v(TAG, "watch = " + mTurn + "," + mLastOrientation + "," + mCurOrientation);
                
                result = mCurOrientation;
            }
            return result;
        }
        public void reset(){
            mCurOrientation = -1;
            mTurn = 0;
        }
    }
}
