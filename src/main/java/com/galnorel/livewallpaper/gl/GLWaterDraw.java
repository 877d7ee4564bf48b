/*
 * Renders and animates an OpenGL ES water scene whose water level follows the battery level and
 * tilts toward the device's sensor orientation, with bubbles rising through it. The host calls
 * resize when the surface changes, loadBitmap once a GL context exists, then run with a
 * millisecond timestamp followed by drawFrame on every frame; run updates all positions and
 * drawFrame only issues draw calls. Input reaches it through the DeviceEnvironment callbacks, the
 * bubble setters and moveIcePosition, which all write shared fields that the next run reads. A
 * small state machine (NORMAL fill, TWEEN calm-down, RESTORE idle, LEFT_SHIFT/RIGHT_SHIFT while
 * tilting) decides how the ripple, ice and bubbles move.
 */
package com.galnorel.livewallpaper.gl;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.opengl.GLU;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.galnorel.livewallpaper.R;
import com.galnorel.livewallpaper.gl.sprite.GLBackgroundItem;
import com.galnorel.livewallpaper.gl.sprite.GLBubbleItems;
import com.galnorel.livewallpaper.gl.sprite.GLIceItem;
import com.galnorel.livewallpaper.gl.sprite.GLSurfaceItem;
import com.galnorel.livewallpaper.gl.sprite.GLWaterBodyItem;
import com.galnorel.livewallpaper.gl.sprite.Grid;
import com.galnorel.livewallpaper.gl.util.MyGLUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class GLWaterDraw {

    /**
     * Texture names are shared statically and stay -1 until loadBitmap assigns them from
     * MyGLUtils.LoadTexture.
     */
    public static int sBackTexture       = -1;    
    public static int sIceTexture        = -1;
    public static int sWaterBody         = -1;
    public static int sSurfaceAboveTexture = -1;    
    public static int sSurfaceBelowTexture= -1;

    /**
     * World size in orthographic units, not pixels; resize swaps the two values for portrait so
     * scene coordinates stay independent of the display resolution.
     */
    public int mWorldWidth = 1280;
    public int mWorldHeight = 800;
    
    StringBuilder mStringBuilder = new StringBuilder(30);
    
    DeviceEnvironment mScreen = new DeviceEnvironment();
     
    /**
     * Only changeState and the NORMAL reset in onScreenRotationChanged move this, so the
     * transition rules in changeState are always applied.
     */
    private int mCurState = NORMAL; //Init State
    private long mCurrentTime = 1;
    private long mPreviousTime = 0;
    private float mFPS = 0;

    /**
     * mDegree is the displayed water tilt, stepped toward mSensorOrientation by increaseDegree;
     * mDegreeIncrease is 0 once they match.
     */
    private float mDegree = 0;
    private float mDegreeIncrease = 0;
    /**
     * mWaterHeight is the target horizon distance from the top of the world, recomputed from the
     * battery each frame; mInitWaterHeight is how far the fill animation has risen so far.
     */
    private float mWaterHeight = 360;
    private float mInitWaterHeight = 0;
    
    private Shader mWaterShader = null;
    Matrix mWaterLocalMatrix = new Matrix();

    private final LinkedList<Bubble> mBubbleList = new LinkedList<Bubble>();    
    
    private boolean mIsCreateChargingBubble = false;    
    private long mChargingBubbleTime = 0;
    private int mRandomBubbleRepeat = 0;
    private long mRandomBubbleTime = 0;
    private boolean mIsCreateTouchBubble = false;
    private int mTouchBubbleX = 0;
    private int mTouchBubbleY = 0;
    private int mTouchBubbleAction = MotionEvent.ACTION_MOVE; 
    private int mTouchBubbleRepeat = 0;
    private long mTouchBubbleTime = 0;
    private boolean mIsCreate2ndTouchBubble = false;
    private int m2ndTouchBubbleX = 0;
    private int m2ndTouchBubbleY = 0;
    private int m2ndTouchBubbleAction = MotionEvent.ACTION_UP; 
    private int m2ndTouchBubbleRepeat = 0;
    
    /**
     * mTimePeriod is the surface wave phase, advanced by mTimePeriodInc each frame; the increment
     * also sets mAmplitude through getCurrentAmplitude.
     */
    private float mTimePeriod = 0;
    private float mTimePeriodInc = 0.01f;
    private float mAmplitude = 3;
    private final float[] mVerts = new float[82*2];
    
    private RectF mDstHorizonRect = new RectF();
    private float mHorizonX = 0;
    private float mHorizonY = 0;
    private int mHorizonH = 80; 
    private int mHorizonW = 2272;
    
    private float mIceX = 0;
    private float mIceY = 0;
    private int mIceW = 0;
    
    private int mIceH = 0;
    /**
     * -200 marks that no scroll offset has been recorded yet; see moveIcePosition.
     */
    private float mIceOffset = -200;
    private RectF mIceClip = new RectF();

    /**
     * mContainRect receives the bounds of the world rectangle rotated about the horizon centre,
     * filled by calculateBoundingRect in run and read by the water body and charging bubbles.
     */
    private Rect mContainRect = new Rect();
    private Rect mScreenRect = new Rect();

    private GLBackgroundItem mGLBackgroundItem = new GLBackgroundItem();
    private GLIceItem mGLIceItem = new GLIceItem();
    private GLWaterBodyItem mGLWaterBodyItem = new GLWaterBodyItem();    
    private GLSurfaceItem mGLSurfaceItem = new GLSurfaceItem();
    private GLBubbleItems mGLBubbleItems = new GLBubbleItems();
    
    public GLWaterDraw(GLWaterPaperService paper) {

    }
    
    /**
     * The projection maps world units to the viewport with y growing upward, while horizon and
     * bubble positions are kept with y measured down from the top, hence the mWorldHeight - y
     * conversions in run.
     */
    void resize(GL10 gl,int w, int h){
        // Set basic projection
        gl.glClearColor(1, 1, 1, 1);        
        gl.glEnable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glViewport(0, 0, w, h);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        //Resize World size by orientation
        if(w>h){
            mWorldWidth = 1280;
            mWorldHeight = 800;
        } else {
            mWorldWidth = 800;
            mWorldHeight = 1280;
        }

        GLU.gluOrtho2D(gl, 0, mWorldWidth, 0, mWorldHeight);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Bubbles need the world size too, so this must follow the orientation switch above.
        mGLBubbleItems.setScreen(mWorldWidth, mWorldHeight);
        
    }
    
    /**
     * Draws back to front: the opaque background first, then blended layers with a
     * premultiplied-alpha blend function. The ice is drawn between the below-surface and
     * above-surface textures, so the upper surface layer covers it.
     */
    public void drawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        Grid.beginDrawing(gl, true, false);
     
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        //Draw Background
        mGLBackgroundItem.draw(gl,sBackTexture);
        
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);   
        
        mGLWaterBodyItem.draw(gl,sWaterBody);   
        
        mGLSurfaceItem.draw(gl,sSurfaceBelowTexture);   
    
        mGLIceItem.draw(gl,sIceTexture);      
        
        mGLSurfaceItem.draw(gl,sSurfaceAboveTexture);   
        
        mGLBubbleItems.draw(gl,mBubbleList);
        gl.glDisable(GL10.GL_BLEND);
        Grid.endDrawing(gl);
           
    }


///////// Texture Load /////////
    public void loadBitmap(Context context,GL10 gl) {  
        // Must run on the GL thread with a current context; drawFrame uses whatever names are
        // stored here.
        sBackTexture = MyGLUtils.LoadTexture(gl, context, R.drawable.gl_background_small,true);   
        sIceTexture = MyGLUtils.LoadTexture(gl, context, R.drawable.ice_cube,true);
        sWaterBody = MyGLUtils.LoadTexture(gl, context, R.drawable.gl_waterbody_small,true);
        sSurfaceBelowTexture = MyGLUtils.LoadTexture(gl, context, R.drawable.water_surface_below_re,true);
        sSurfaceAboveTexture = MyGLUtils.LoadTexture(gl, context, R.drawable.water_surface_above_re,true);
        for (int i = 0 ;i<mGLBubbleItems.mBubbleItem.length;i++ ){
            mGLBubbleItems.mBubbleItem[i].setTexture(MyGLUtils.LoadTexture(gl, context, mGLBubbleItems.mBubbleItem[i].mDrawableId,true));
        }
        
    }

    /**
     * Linear map from wave speed to wave height: 0.015 gives 3 and 0.035 gives 8; for example
     * 0.025 gives 5*0.01/0.02+3 = 5.5.
     */
    private static float getCurrentAmplitude(float timeperiodinc) {
        return (5*(timeperiodinc - 0.015f))/0.02f + 3;
    }

    /**
     * NORMAL is always accepted and restarts the fill from zero with the tilt snapped to the
     * screen rotation. RESTORE is accepted only from TWEEN, and TWEEN is refused while already in
     * TWEEN or RESTORE, so a settled scene does not restart its calm-down. The shift states have
     * no case and are always accepted.
     */
    private void changeState(int state) {
        switch (state) {
            case NORMAL:
                mInitWaterHeight = 0;
                mDegree = mScreen.mScreenRotation;
                mScreen.mSensorOrientation = mScreen.mScreenRotation;
                break;
            case RESTORE:
                if (mCurState != TWEEN)
                    return;
                break;
            case TWEEN:
                if (mCurState == RESTORE || mCurState == TWEEN)
                    return;
                break;
        }
        mCurState = state;
    }

    //Add a significant delay when rotating
    public boolean getIsDelayFPS() {
        // Any state other than NORMAL counts as animating.
        return mCurState != NORMAL;
    }

    /**
     * Timestamps that do not advance are bumped by 1 ms so the frame delta is never zero or
     * negative. f is the delta in units of the configured frame time, clamped to 1..6, and scales
     * every per-frame step so motion tracks real time; a 100 ms stall still moves things at most
     * six frames' worth.
     */
    public void run(long now) {

        if (now <= mPreviousTime)
            now = mPreviousTime + 1;
        float f = MyFloatMath.bound((now - mPreviousTime) / ConfigLoader.getInstance().fix_sec_per_frame,
                1.0f, 6.0f);
        mCurrentTime = now;
        // Integer division of longs, so a 30 ms delta gives 33.
        mFPS = 1000/(now - mPreviousTime);
        
        //Calculate Screen Rotation
        float local_screen_rotation = 0;
        // Tilt is applied only outside NORMAL, and it is relative to the current screen rotation;
        // during the fill the water stays level.
        if(mCurState!=NORMAL) {
            //Real Waterfront degree
            local_screen_rotation =mScreen.eraseScreenOrientation(increaseDegree(f));            
        } 
        final float dFront = MyFloatMath.toRadians(local_screen_rotation);
        final float cosFront = FloatMath.cos(dFront);
        final float sinFront = FloatMath.sin(dFront);
        mScreenRect.set(0, 0, mWorldWidth, mWorldHeight); 
        Utils.Graph.calculateBoundingRect(mHorizonX, mHorizonY, local_screen_rotation,mScreenRect,mContainRect);
        switch (mCurState) {
            // Rises 4 units per frame step; the comparison uses mWaterHeight from the previous
            // frame's calculateWaterFront. On reaching it, random bubbles are held off for 3
            // seconds and the calm-down starts.
            case NORMAL:
                mTimePeriodInc = 0.035f;
                mInitWaterHeight += 4*f;
                mAmplitude = getCurrentAmplitude(mTimePeriodInc);
                if (mInitWaterHeight >= mWaterHeight) {
                    mRandomBubbleTime = mCurrentTime + 3000;
                    changeState(TWEEN);
                }
                break;
            // Ice drifts against the tilt direction; when increaseDegree reports the tilt has
            // caught up, control returns to TWEEN, which the shift states may enter because
            // changeState only blocks TWEEN from TWEEN or RESTORE.
            case RIGHT_SHIFT:
                mIceX -= 3*f;
                if(mDegreeIncrease ==0) {
                    changeState(TWEEN);
                }
                checkCreateBubble(cosFront, sinFront);
                
                break;
            case LEFT_SHIFT:
                mIceX += 3*f;
                if(mDegreeIncrease ==0) {
                    changeState(TWEEN);
                }
                checkCreateBubble(cosFront, sinFront);
                break;
            case TWEEN:
                // From 0.035 this takes 100 frames to reach 0.015, shrinking the waves from 8 to 3
                // before the scene settles in RESTORE.
                mTimePeriodInc -=0.0002f;
                mAmplitude = getCurrentAmplitude(mTimePeriodInc);
                if(mTimePeriodInc<=0.015f) {
                    mTimePeriodInc = 0.015f;
                    mAmplitude = 3;
                    changeState(RESTORE);
                }
                checkCreateBubble(cosFront, sinFront);  
                break;
                
            case RESTORE:
                checkCreateBubble(cosFront, sinFront);
                break;   
   
        } 
            mTimePeriod +=  mTimePeriodInc*f;               
        // Must run before the sprites are placed, since they all read mHorizonX and mHorizonY.
        calculateHorizonPosition();
        
        mDstHorizonRect.left = -mHorizonW/2;
        mDstHorizonRect.right = mHorizonW/2;
        mDstHorizonRect.top = mHorizonH - 40; //Enable some offset when round
        mDstHorizonRect.bottom = mWorldHeight - mHorizonY;   

       
            
            mGLBackgroundItem.moveToWorld(0, mWorldHeight);
            
            //Surface
            mGLSurfaceItem.moveToWorld(mHorizonX, mWorldHeight - mHorizonY);
            mGLSurfaceItem.moveTo(0, 0, 0, local_screen_rotation);
            mGLSurfaceItem.prepareHorizonMesh(mTimePeriod, mAmplitude);
            mGLSurfaceItem.loadMesh(false);
                    
            //Waterbody
            mGLWaterBodyItem.moveToWorld(mHorizonX, mWorldHeight - mHorizonY);
            mGLWaterBodyItem.moveTo(0, -(mHorizonH - 40), 0, local_screen_rotation);
            mGLWaterBodyItem.setBoundaryHeight(mContainRect.bottom);
           
            //Ice
            mIceX = mGLIceItem.calculateIceX(mWorldWidth,mWorldHeight,mIceX);
            float icey = mGLIceItem.calculateIceY(mTimePeriod, mAmplitude, mIceX,mGLSurfaceItem.mWidth);
            mGLIceItem.moveToWorld(mHorizonX, mWorldHeight - mHorizonY);
            mGLIceItem.moveTo(mIceX, icey , 0, local_screen_rotation);
      
            // Bubbles move and are recycled after the horizon is updated, so the removal test uses
            // this frame's surface.
            calculateAllBubblePositions(dFront, cosFront, sinFront, f);
            mGLBubbleItems.setRotate(local_screen_rotation);
        
        // Stored last so the next call's delta and the timestamp guard use this frame.
        mPreviousTime = now;
    }

    /**
     * Steps the displayed tilt toward the sensor by f times an increment chosen from the circular
     * difference, snapping exactly onto the target when the remaining difference is no larger than
     * the step, so it cannot overshoot and oscillate.
     */
    private float increaseDegree(float f) {
        if (mScreen.mSensorOrientation != mDegree) {
            float differ = MyFloatMath.getCircleDegreeDiffer(
                    mScreen.mSensorOrientation, mDegree);
            mDegreeIncrease = MyFloatMath.getAppropriateIncValue(differ, 10, 0.5f,0.13f);

            float degreeinc = f * mDegreeIncrease;
            if (Math.abs(differ) <= Math.abs(degreeinc)) {
                mDegree = mScreen.mSensorOrientation;
            } else {
                mDegree += degreeinc;
            }
        } else {
            mDegreeIncrease = 0;
        }
        return mDegree;
    }


    private void calculateHorizonPosition() {
       mScreen.calculateWaterFront();
    }

    // ============================================================
    // Bubble Creation
    // ============================================================
    
	public void setContinueCreateChargingBubble(boolean isContinue) {
		if (ConfigLoader.getInstance().test_force_charge){
			mIsCreateChargingBubble = true ;
		}else{
			mIsCreateChargingBubble = isContinue ; 
		}
	}

	public void setContinueCreateTouchBubble(boolean isContinue) {
		mIsCreateTouchBubble = isContinue;
	}
	
    public void setContinueCreate2ndTouchBubble(boolean isContinue) {
        mIsCreate2ndTouchBubble = isContinue;
    }	
	
	/**
	 * Scales display pixels to world units, multiplying before the integer divide; with a
	 * 320-pixel-wide display and an 800-wide world, x = 160 becomes 400. The first DOWN or MOVE
	 * after creation stopped is turned into DOWN, and a pending DOWN is not overwritten until
	 * createTouchBubble consumes it, so a fast MOVE cannot cancel the opening burst. Any other
	 * action stops creation.
	 */
	public void setTouchBubbleCreatePosition(int x , int y,int action)
	{
		x = mWorldWidth*x/mScreen.mDisplayWidth;
		y = mWorldHeight*y/mScreen.mDisplayHeight;
        mTouchBubbleX = x;
        mTouchBubbleY = y;
	    if (action == MotionEvent.ACTION_DOWN||action == MotionEvent.ACTION_MOVE) {	
            if (!mIsCreateTouchBubble) {
                mIsCreateTouchBubble = true; 
                action = MotionEvent.ACTION_DOWN;
            }
            if(mTouchBubbleAction != MotionEvent.ACTION_DOWN){
                mTouchBubbleAction = action;
            }
        } else {
            mIsCreateTouchBubble = false ;
        }
	}

    /**
     * Same as the first finger, except the position is stored only on DOWN or MOVE, so lifting
     * keeps the last drag point.
     */
    public void set2ndTouchBubbleCreatePosition(int x, int y, int action) {
        x = mWorldWidth * x / mScreen.mDisplayWidth;
        y = mWorldHeight * y / mScreen.mDisplayHeight;

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            m2ndTouchBubbleX = x;
            m2ndTouchBubbleY = y;
            if (!mIsCreate2ndTouchBubble) {
                mIsCreate2ndTouchBubble = true;
                action = MotionEvent.ACTION_DOWN;
            }
            if (m2ndTouchBubbleAction != MotionEvent.ACTION_DOWN) {
                m2ndTouchBubbleAction = action;
            }
        } else {
            mIsCreate2ndTouchBubble = false;
        }
    }
		
	/**
	 * Called once per frame outside NORMAL. Charging bubbles come every 395 ms. Random bubbles
	 * come in bursts: when the count is spent and the time is reached, the next five calls each
	 * create one and the next burst is scheduled 3 seconds later.
	 */
	private void checkCreateBubble(float cosFront,float sinFront){
	    if(mCurrentTime >= mChargingBubbleTime) {
	        if(mIsCreateChargingBubble) {
	            createChargingBubble(cosFront,sinFront);
	            mChargingBubbleTime = mCurrentTime+395;
	        }
	    }
	    
        if(mRandomBubbleRepeat<=0) {
            if(mCurrentTime >= mRandomBubbleTime) {
                mRandomBubbleRepeat = 5;
                mRandomBubbleTime = mCurrentTime+3000;
            }
        } else {
            mRandomBubbleRepeat --;
            createRandomBubble(cosFront,sinFront);
        }
        
        // A pending DOWN or an unfinished burst on either finger makes every frame create touch
        // bubbles; otherwise a held finger creates one every 50 ms.
        if(mTouchBubbleRepeat<=0 && mTouchBubbleAction !=MotionEvent.ACTION_DOWN) {
            if(m2ndTouchBubbleRepeat<=0 && m2ndTouchBubbleAction !=MotionEvent.ACTION_DOWN)   {
                //Normal Continus
                if(mIsCreateTouchBubble && mCurrentTime >= mTouchBubbleTime){
                    mTouchBubbleTime = mCurrentTime + 50;
                    createTouchBubble();
                }   
            } else {
                //Second Finger Begin. Create Some Bubbles soon!
                mTouchBubbleTime = mCurrentTime;
                createTouchBubble();
            }          
        } else {
            //Finger Begin. Create Some Bubbles soon!
            mTouchBubbleTime = mCurrentTime;
            createTouchBubble();
        }

	}
	
    /**
     * The centre bubble sits mContainRect.bottom from the horizon along the tilted downward
     * direction. Extra bubbles are spaced 200 units along the surface direction on each side; for
     * example, left = -640 gives (640-100)/200 = 2 bubbles on that side.
     */
    private void createChargingBubble(float cosFront, float sinFront) {



        final float midY = mHorizonY + mContainRect.bottom * cosFront;
        final float midX = mHorizonX + mContainRect.bottom * sinFront;
        createBubble(midX, midY, TYPE_CHARGE,0);

        final int DISTANCE = 200;
        final int MARGIN = 100;
        int left_bubble_num = (Math.abs(mContainRect.left)- MARGIN) / (DISTANCE);
        int right_bubble_num = (Math.abs(mContainRect.right)- MARGIN) / (DISTANCE);
        for(int i =1;i<=left_bubble_num;i++) {
            final float x = midX - DISTANCE * i * cosFront;
            final float y = midY + DISTANCE * i * sinFront;
            createBubble(x, y, TYPE_CHARGE,i);            
        }
        for(int i =1;i<=right_bubble_num;i++) {
            final float x = midX + DISTANCE * i * cosFront;
            final float y = midY - DISTANCE * i * sinFront;
            createBubble(x, y, TYPE_CHARGE,i);            
        }
    }

    private void createTouchBubble() {

        // A DOWN arms a five-step burst: the count becomes 4 after the decrement, giving four
        // jittered bubbles before plain ones. The masks give x +16 when the count is 3 or 1 and +0
        // when it is 4 or 2, and y +1 when the count is odd.
        if(mTouchBubbleAction==MotionEvent.ACTION_DOWN){
            mTouchBubbleAction = MotionEvent.ACTION_MOVE;
            mTouchBubbleRepeat = 5;
        } 
        
        mTouchBubbleRepeat --;
        if(mTouchBubbleRepeat>0){
            createBubble(mTouchBubbleX + ((mTouchBubbleRepeat<<4)&0x111),
                    mTouchBubbleY + (mTouchBubbleRepeat&0x01), TYPE_TOUCH);
        } else {
            createBubble(mTouchBubbleX, mTouchBubbleY, TYPE_TOUCH);
        }
        
        if(m2ndTouchBubbleAction==MotionEvent.ACTION_DOWN){
            m2ndTouchBubbleAction = MotionEvent.ACTION_MOVE;
            m2ndTouchBubbleRepeat = 5;
        } 
        
        // Unlike the first finger, the plain second-finger bubble is made only while that finger
        // is still down.
        m2ndTouchBubbleRepeat --;
        if(m2ndTouchBubbleRepeat>0){
            createBubble(m2ndTouchBubbleX + ((m2ndTouchBubbleRepeat<<4)&0x111),
                    m2ndTouchBubbleY + (m2ndTouchBubbleRepeat&0x01), TYPE_TOUCH);
        } else if(mIsCreate2ndTouchBubble){
            
            createBubble(m2ndTouchBubbleX, m2ndTouchBubbleY, TYPE_TOUCH);
        }
    }
    
    /**
     * createX is uniform in [-k/2, k/2) along the surface; with no tilt the bubble lands at
     * horizonX + createX, mWaterHeight below the horizon.
     */
    private void createRandomBubble(float cosFront, float sinFront) {

        int k = Math.min(mWorldHeight,mWorldWidth);
        float createX = (float) Math.random()*k-k/2;
        float x = mHorizonX + mWaterHeight * sinFront + createX* cosFront;
        float y = mHorizonY + mWaterHeight * cosFront - createX* sinFront; 
        createBubble(x,y,TYPE_RANDOM);
    }
    
    /**
     * id in [0,1) drives both the image choice and the motion. For non-charge types, flag picks
     * the wobble direction from its parity and an image index from flag%3: doubled and made odd
     * when flag%8 < 3, else left even. For example, flag 10 gives index 3 and shift 0.8*(4+id).
     */
    private final Bubble createBubble(float x, float y, int type) {
        float id = (float)Math.random();
        Bubble v;
        if(type == TYPE_CHARGE){
            int v_index = (int)(id*Bubble.CHARGEBUBBLEIDS.length);
            v= Bubble.obtain(id, x, y, type, v_index);     
            mBubbleList.add(v);
            
        } else {
            
            int flag = (int)(id*4*Bubble.BUBBLEIDS.length);
            int n = flag%2;
            int v_index = flag%3;
            if((flag%8) < 3) {
            	v_index = (v_index<<1)|1;
            	v= Bubble.obtain(id, x, y, type, v_index);
            } else {
            	v_index = (v_index<<1);
                v= Bubble.obtain(id, x, y, type, v_index);
            }
            v.shift = (n<1)? 0.8f*(v_index+1+id):-0.8f*(v_index+1-id);
            mBubbleList.add(v);
        }
        return v;
        
     }

 
    /**
     * Staggers the starting wobble of bubbles in a row: index 0, 1, 2, 3 give offsets 0, 2, 4, 1.
     */
    private void createBubble(float x, float y , int type, int index){
        Bubble v = createBubble(x,y,type);
        v.offset = (index<<1)%5;
    }
    
	   // ============================================================
	   // Bubble Calculation
	   // ============================================================   
    private void calculateAllBubblePositions(float dFront, float cosFront, float sinFront,float f){
        // Removing through the iterator avoids ConcurrentModificationException while recycling
        // during the walk.
        final Iterator<Bubble> itr = mBubbleList.iterator();
        while (itr.hasNext()) {
           Bubble v = itr.next();

           calculateBubblePosition(v,cosFront,sinFront,f);

           // Projects the bubble's offset from the horizon onto the tilted vertical, positive
           // below the surface; with no tilt it is simply v.y - mHorizonY. A bubble is recycled
           // once it rises within mHorizonH (80) units of the surface.
           final float rot_y = -(v.x - mHorizonX)
                   * FloatMath.sin(-dFront) + (v.y - mHorizonY)
                   * FloatMath.cos(-dFront);
           
           if(rot_y<=mHorizonH) //Recycle Bubble
           {
               v.recycle();
               itr.remove();
           } 
        }//while
    }

    /**
     * Positions are in top-down coordinates, so subtracting along cos/sin moves a bubble up toward
     * the tilted surface.
     */
    private static void calculateBubblePosition(final Bubble v, final float cosFront,final float sinFront,final float f){

        float v_offset;
        float h_offset;
        switch(v.type) {
        case TYPE_CHARGE:
            // Speed grows by 0.1 per frame, so charging bubbles accelerate steadily and rise in
            // straight lines.
            v.speed +=0.1f;
            v_offset = 9.0f*f+v.speed;
            h_offset = 0;
            final float y = v.y - v_offset*cosFront - h_offset*sinFront;
            final float x = v.x - v_offset*sinFront + h_offset*cosFront;
            v.set(x, y);
            v.setTranslate(x,y);  
            break;
            
        case TYPE_RANDOM: // Same Algorithm
        case TYPE_TOUCH:
            // Larger image indices and ids accelerate faster. The sideways wobble reverses once it
            // passes ±(bitmapid+1)*5, for example ±5 for image 0, and it is added only to the
            // drawn translation, not to the stored position.
            v.speed +=0.15f *(v.bitmapid+1+v.id);
            v_offset = (10f+v.speed)*f;
            final float ny = v.y - v_offset*cosFront;
            final float nx = v.x - v_offset*sinFront;
            v.set(nx, ny);
            final int maxOffset = (v.bitmapid+1)*5;
            if(v.offset>maxOffset||v.offset<-maxOffset) {
                v.shift = -v.shift;
            }
            v.offset +=v.shift;
            final float bx = nx + v.offset*cosFront;
            final float by = ny - v.offset*sinFront;
            v.setTranslate(bx, by);
            break;
        default: //Insert Wave, No Movement
            // Other types sway on a sine of the wall-clock time modulo 1000000 and rise at a
            // constant 10 units per frame step.
            final float now = System.currentTimeMillis() % 1000000;
            v_offset = 10f *f;
            h_offset = 8*FloatMath.sin(v.id*3.1415927f +now);
            final float y_n = v.y - v_offset*cosFront - h_offset*sinFront;
            final float x_n = v.x - v_offset*sinFront + h_offset*cosFront;
            v.set(x_n, y_n);
            v.setTranslate(x_n,y_n);  
            break;
        }
    }

    
    public void moveIcePosition(float scrollX) {
        // mIceOffset starts at -200, so the first call only records the scroll. Later calls move
        // the ice cube by the scroll distance.
        if(mIceOffset<=-200){
            // For example, scrolls of 100 then 150 move the ice by 50; any stored scroll of -200
            // or less is treated as unrecorded again.
            mIceOffset = scrollX;
        } else {
            mIceX += (scrollX - mIceOffset); 
            mIceOffset = scrollX;
        }
    }


    
    private static final int RIGHT_SHIFT = 2;
    private static final int LEFT_SHIFT = 3;
    private static final int TWEEN = 4;
    private static final int RESTORE = 1;
    private static final int NORMAL = 0;
    
    private static final int TYPE_CHARGE = 0;
    private static final int TYPE_RANDOM = 1;
    private static final int TYPE_TOUCH = 2;

    /**
     * Inner class, so its callbacks read and change the drawer's state, degree, wave speed and
     * horizon fields directly.
     */
    class DeviceEnvironment
    {
        int mDisplayHeight = 480;
        int mDisplayWidth = 320;
        int mStatusbarHeight = 25;
        int mBatteryLife = 100;  
        int mScreenRotation = Surface.ROTATION_0;
        int mSensorOrientation = 0;
    	
        final void onBatteryChanged(int level) {
        	// A non-negative test value from the configuration overrides the real level.
        	if (ConfigLoader.getInstance().test_default_battery>=0){
        		 mBatteryLife = ConfigLoader.getInstance().test_default_battery;
        	}else{
	            //Keep battery level within 5..96
	            mBatteryLife = MyFloatMath.bound(level,5,96);
	   		}    
       }
        
        final void onScreenRotationChanged(int newScreenOrientation) {
            mScreenRotation = newScreenOrientation;
            // A new screen rotation restarts the fill animation from the bottom.
            changeState(NORMAL);
        }

        final void onSensorOrientationChanged(int newSensorOrientation) {
            // An unknown reading, or disabled rotation, makes the water follow the screen rotation.
            if((newSensorOrientation==OrientationEventListener.ORIENTATION_UNKNOWN)||(!ConfigLoader.getInstance().enable_rotation)){
                //NO Auto Rotation
                mSensorOrientation = mScreenRotation; 
            } else {
                //Ignore small changes while the water is settled
                if((mCurState == TWEEN||mCurState ==RESTORE)&&
                		(Math.abs(MyFloatMath.getCircleDegreeDiffer(mSensorOrientation, newSensorOrientation)) <= 2)) {
                    return;
                }
                mSensorOrientation = newSensorOrientation;
            }
            
            // Tilting speeds up the waves in proportion to how far the water lags the sensor, but
            // never slows them; slowing is left to TWEEN.
            float differ = MyFloatMath.getCircleDegreeDiffer(
            		mSensorOrientation,
                    mDegree);          
        	                

            float v = Math.abs(MyFloatMath.getAppropriateIncValue(differ,0.035f,0.02f, 0.001f));

            if(v > mTimePeriodInc) {
                mTimePeriodInc = v;
                mAmplitude = getCurrentAmplitude(mTimePeriodInc);
            }

            // During the fill, sensor changes are recorded but do not start a shift; afterwards,
            // the sign of the lag picks the shift direction.
            if(mCurState!=NORMAL) {
                if (differ > 0) {
                    changeState(RIGHT_SHIFT);
                } else if (differ < 0) {
                    changeState(LEFT_SHIFT);
                } 
            }
        }

        final void onSurfaceChanged(int width, int height,
                int newRotation, int statusbarHeight) {     
            // The display size stored here is the divisor in the touch coordinate scaling, so
            // touches are mapped wrongly until it is set.
            mDisplayHeight = height;
            mDisplayWidth = width;
            mScreenRotation = newRotation;
            mStatusbarHeight = statusbarHeight;
        }

        /**
         * All three angles start equal so the first frames show no tilt animation.
         */
        final void onSurfaceCreated(int newScreenOrientation) {
            mScreenRotation = newScreenOrientation; 
            mSensorOrientation = newScreenOrientation; 
            mDegree = newScreenOrientation;
        }
        
        final float eraseScreenOrientation(float absoluteOrientation) {
            return absoluteOrientation - mScreenRotation;
        }

        void calculateWaterFront(){
            // The horizon's reach from the centre grows with the distance of the battery level
            // from 50. In a 1280x800 world with a 25-unit status bar, max height is 400-25-30 =
            // 345; battery 96 gives 345*46/50 = 317, so the full-fill target is 400+317 = 717 from
            // the top.
            int halfWorldHeight = (mWorldHeight>>1);
            int halfWorldWidth = (mWorldWidth>>1);            
            int max_height_ratio = halfWorldHeight 
                    - mStatusbarHeight - 30;
            int max_width_ratio = halfWorldWidth
                    - mStatusbarHeight - 30;
            
            int battery_abs_range =  Math.abs(mBatteryLife - 50);
            max_height_ratio = (max_height_ratio)* battery_abs_range/50;
            max_width_ratio = max_width_ratio *battery_abs_range/50;
            
            if(mCurState==NORMAL) {
                //Init Horizon X,Y (Degree 0)
                mHorizonX = halfWorldWidth;
                // The fill starts with the horizon at the bottom of the world and rises as
                // mInitWaterHeight grows.
                mHorizonY = mWorldHeight - mInitWaterHeight;
                //Set Waterfront Distance towards top
                mWaterHeight = halfWorldHeight
                + ((mBatteryLife>=50)?max_height_ratio:-max_height_ratio); //Battery
            } else {
            
	            //Modify Horizon X,Y
                float localDegree = mDegree - mScreenRotation;
	          	// Above 50% the horizon is pushed toward the top, below 50% toward the bottom;
	          	// tilting then swings it around the world centre on an ellipse with radii
	          	// max_width_ratio and max_height_ratio.
	          	float vertical_degree = (mBatteryLife>=50)? 0:180;
	          	final float runRad = MyFloatMath.toRadians(vertical_degree+localDegree);
	       
	            mHorizonX = halfWorldWidth
	                    - FloatMath.sin(runRad) * max_width_ratio;
	            mHorizonY = halfWorldHeight
	                    - FloatMath.cos(runRad) * max_height_ratio;
            }
        }
    }
    
}
